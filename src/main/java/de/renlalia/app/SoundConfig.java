/*
 * Parses an XML text into a list of Sound entries, one for each "sound" element that XMLUtils
 * finds under the document root, each holding the text of its "id" and "name" children. parseXML
 * builds the list and getSounds hands out that same list object, so getSounds stays null until a
 * parse has found sound elements.
 */
package de.renlalia.app;

import de.renlalia.util.XMLUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SoundConfig
{
	private List<Sound> ivSounds;
	
	public boolean parseXML(String aXML)
	{
		boolean ret = false;
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder= factory.newDocumentBuilder();
			
			Document xmlDocument = builder.parse(new InputSource(new StringReader(aXML)));

			List<Node> soundNodes = XMLUtils.getElementsByName(xmlDocument.getDocumentElement(), "sound");
			
			if (soundNodes != null)
			{
				// The list is assigned before the loop fills it, so an exception partway through
				// leaves a partly filled list in ivSounds while parseXML reports false.
				ivSounds = new ArrayList<Sound>();
				
				for (Node soundNode : soundNodes)
				{
					Sound sound = new Sound();

					Node node;
					
					node = XMLUtils.getChildByName(soundNode, "id");
					sound.Id = XMLUtils.getStringFromNodeValue(node);
					
					node = XMLUtils.getChildByName(soundNode, "name");
					sound.Name = XMLUtils.getStringFromNodeValue(node);
										
					ivSounds.add(sound);
				}
			}

			// Reached even when no "sound" list came back; only an exception during parsing or
			// lookup makes the result false.
			ret = true;
		}
		catch(Exception ex)
		{
		}

		return ret;
	}
	
	public List<Sound> getSounds()
	{
		return ivSounds;
	}
	
	public class Sound
	{
		public String Id;
		public String Name;
	}
}
