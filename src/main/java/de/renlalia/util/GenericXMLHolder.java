/*
 * Holds flat string key/value pairs that are filled from the direct children of a parsed XML root,
 * written back as one root element wrapped in a CDATA section, and read through typed getters.
 * fromString and the setData overloads fill the one shared map. The getters turn missing or empty
 * values into 0, false or an empty string.
 */
package de.renlalia.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericXMLHolder
{
	/**
	 * Maps each element name to its text; a null value marks an element that had no child node.
	 */
	private HashMap<String, String> ivData;

	public GenericXMLHolder()
	{
		ivData = new HashMap<String, String>();
	}

	public boolean fromString(String aString)
	{
		try
		{
			String decodedXML = new String(aString);

			Node rootNode = Util.parseXML(decodedXML);

			int counter = 0;
			if (rootNode != null)
			{
				NodeList childs = rootNode.getChildNodes();
				if (childs != null)
				{
					while (counter < childs.getLength())
					{
						Node node = childs.item(counter);

						// Only the first child's value is kept, so <a>x</a> stores a mapped to x,
						// and a repeated element name overwrites the earlier entry.
						if (node.getFirstChild() != null)
							ivData.put(node.getNodeName(), node.getFirstChild().getNodeValue());
						else
							ivData.put(node.getNodeName(), null);
						counter++;
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Entries stored before the failure stay in the map.
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public String toString(String aRootNodeName)
	{
		String xmlString = "<![CDATA[";
		xmlString += "<" + aRootNodeName + ">";
		Set<String> keys = ivData.keySet();
		Iterator<String> iterator = keys.iterator();

		// Key order follows the HashMap, and a null value is written as the text null.
		while (iterator.hasNext())
		{
			String name = iterator.next();
			// Values are escaped so that &, < and > read back as text.
			xmlString += "<" + name + ">" + TextUtils.htmlEncode(String.valueOf(ivData.get(name))) + "</" + name + ">";			
		}
		xmlString += "</" + aRootNodeName + ">";		
		xmlString += "]]>";
		xmlString = xmlString.trim();
		
		return xmlString;
	}

	public void setData(String aKey, String aString)
	{
		ivData.remove(aKey);
		ivData.put(aKey, aString);
	}

	/**
	 * A null aInteger throws NullPointerException from toString.
	 */
	public void setData(String aKey, Integer aInteger)
	{
		ivData.remove(aKey);
		ivData.put(aKey, aInteger.toString());
	}

	public void setData(String aKey, Long aLong)
	{
		ivData.remove(aKey);
		ivData.put(aKey, aLong.toString());
	}

	public void setData(String aKey, Boolean aState)
	{
		ivData.remove(aKey);
		ivData.put(aKey, aState.toString());
	}

	public String getString(String aKey)
	{
		// The text null, matched in any case, also yields an empty string.
		if (ivData.get(aKey) == null || (ivData.get(aKey)).equalsIgnoreCase("null"))
			return "";
		else
			return (ivData.get(aKey));
	}

	public int getInt(String aKey)
	{
		// Non-numeric text makes Integer.parseInt throw NumberFormatException, which is not caught
		// here.
		if (ivData.get(aKey) == null || ((ivData.get(aKey)).length() == 0))
			return 0;
		else
			return Integer.parseInt(ivData.get(aKey));
	}

	public long getLong(String aKey)
	{
		if (ivData.get(aKey) == null || ivData.get(aKey).length() == 0)
			return 0;
		else
			return Long.parseLong(ivData.get(aKey));
	}

	public Boolean getBoolean(String aKey)
	{
		// Boolean.parseBoolean gives true only for true in any case, so yes or 1 reads as false.
		if (ivData.get(aKey) == null || ivData.get(aKey).length() == 0)
			return false;
		else
			return Boolean.parseBoolean(ivData.get(aKey));
	}
}
