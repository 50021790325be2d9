/*
 * Script-visible command object for Rhino that both parses XML received from the core and builds
 * XML to send. fromXML sets the command name, type, id and payload from the root element. toXML
 * writes the command name and the name/value pairs that scripts add through jsFunction_addData,
 * framed by the packet header and footer. jsFunction_post and jsFunction_send pass the XML text
 * they are given, not this object's own XML, to ASApp.CoreService; send also returns the reply.
 */
package de.renlalia.core;

import android.os.RemoteException;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Base64;
import de.renlalia.util.XMLUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CoreCommand extends ScriptableObject implements Scriptable
{
	/**
	 * toXML writes these markers, each followed by "0815" and a newline, on the lines before and
	 * after the command element.
	 */
	public static final String PACKETHEADER = "ASCCH";
	public static final String PACKETFOOTER = "ASCCF";
	
	
	private static final long serialVersionUID = -3562208191805403108L;

	private String ivCommandName;
	private int ivCommand;
	private String ivId;
	private String ivVersion;
	private String ivPayload;
	private String ivType;
	private String ivXMLString;
	
	/**
	 * Filled only by jsFunction_addData and read only by toXML; each key becomes an element name,
	 * and a repeated key replaces the earlier value.
	 */
	private HashMap<String, String> ivData = new HashMap<String, String>();
	
	public String getClassName()
	{
		return "CoreCommand";
	}

	public void setVersion(String aVersion)
	{
		ivVersion = aVersion;
	}

	public String getVersion()
	{
		return ivVersion;
	}

	public void setCommand(int aCommand)
	{
		ivCommand = aCommand;
	}

	public int getCommand()
	{
		return ivCommand;
	}

	public void setId(String aId)
	{
		ivId = aId;
	}

	public String getId()
	{
		return ivId;
	}
	
	public void setCommandName(String aCommandName)
	{
		ivCommandName = aCommandName;
	}

	public String getCommandName()
	{
		return ivCommandName;
	}
	
	public void setType(String aType)
	{
		ivType = aType;
	}

	public String getType()
	{
		return ivType;
	}

	public void setPayload(String aPayload)
	{
		ivPayload = aPayload;
	}

	public String getPayload()
	{
		return ivPayload;
	}
	
	public void setXMLString(String aXMLString)
	{
		ivXMLString = aXMLString;
	}

	public String getXMLString()
	{
		return ivXMLString;
	}
	
	public void fromCore()
	{
	}

	public String toXML()
	{
		StringBuffer xmlStringBuffer = new StringBuffer();

		xmlStringBuffer.append(PACKETHEADER + "0815\n");
		
		xmlStringBuffer.append("<command com=\"" + ivCommandName + "\">\n");

		// HashMap iteration order decides the element order, not the order of insertion. Values go
		// into CDATA as they are; for example, addData("text", "hi") writes a text element that
		// wraps hi in CDATA.
		if (ivData != null && ivData.size() > 0)
		{
			Set<String> set = ivData.keySet();

			Iterator<String> iterator = set.iterator();

			while (iterator.hasNext())
			{
				String key = iterator.next();
				String value = ivData.get(key);
				xmlStringBuffer.append("<" + key + "><![CDATA[" + value + "]]></" + key + ">\n");
			}
		}

		xmlStringBuffer.append("</command>\n");
		
		xmlStringBuffer.append(PACKETFOOTER + "0815\n");

		return xmlStringBuffer.toString();
	}

	public void fromXML(String aXML)
	{
		try
		{
			// Create the document builder
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			// Null or empty input changes no field and logs nothing.
			if (aXML != null && aXML.length() > 0)
			{

				StringReader sr = new StringReader(aXML);
				InputSource is = new InputSource(sr);
				Document doc = builder.parse(is);

				Node root = doc.getDocumentElement();

				// The raw text is kept for every root name, including the ones not recognised.
				setXMLString(aXML);

				if (root.getNodeName().equals("command"))
				{
					// An absent attribute leaves the value from an earlier parse in place.
					if (XMLUtils.getStringFromNodeAttribute(root, "com") != null)
					{
						setCommandName(XMLUtils.getStringFromNodeAttribute(root, "com"));
					}
					
					if (XMLUtils.getStringFromNodeAttribute(root, "type") != null)
					{
						setType(XMLUtils.getStringFromNodeAttribute(root, "type"));
					}

					if (XMLUtils.getStringFromNodeAttribute(root, "id") != null)
					{
						setId(XMLUtils.getStringFromNodeAttribute(root, "id"));
					}
					
					Node node = XMLUtils.getChildByName(root, "payload");
					
					if (node != null)
					{
						String payloadString = XMLUtils.getCDATAEncapsulatedString(node);
						
						// No CDATA payload: take the payload's first child as XML
						if (payloadString == null || payloadString.equals("null"))
						{
							Node rootNode = node.getFirstChild();
							payloadString = XMLUtils.getXML(rootNode);
						}
						
						// An empty payload leaves any earlier payload unchanged.
						if (payloadString != null && payloadString.length() > 0)
						{
							String decodedPayloadString = payloadString;
							
							try
							{
								// The bytes are turned into text with the platform default
								// charset; if decoding throws, the text is kept as it was.
								decodedPayloadString = new String(Base64.decode(payloadString));
							}
							catch (Exception e)
							{
								// Not base64 encoded, no problem
							}
							
							setPayload(decodedPayloadString);
						}
					}
				}
				else if (root.getNodeName().equals("ack"))
				{
					setCommandName("ack");
				}
				else if (root.getNodeName().equals("err"))
				{
					setCommandName("err");
					// For "err" the payload is the whole received XML, not a payload child.
					setPayload(aXML);
				}
				else if (root.getNodeName().equals("ping"))
				{
					setCommandName("ping");
				}
				else
				{
					// For other root names only the name is taken; their attributes and children
					// are not read.
					setCommandName(root.getNodeName());
				}
			}
		}
		catch (Exception ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}

	public void jsFunction_post(String aCommand)
	{
		try
		{
			if (ASApp.CoreService != null)
			{
				// One-way: nothing is returned. When no core service is set, the call does
				// nothing.
				ASApp.CoreService.postMessageXML(aCommand);
			}
		}
		catch (RemoteException e)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
		}
	}

	public String jsFunction_send(String aCommand)
	{
		String ret = null;
		
		try
		{
			if (ASApp.CoreService != null)
			{
				// Stays null when no core service is set or the remote call fails.
				ret = ASApp.CoreService.sendMessageXML(aCommand);
			}
		}
		catch (RemoteException e)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
		}
		
		return ret;
	}

	public void jsFunction_setCommandName(String aCommandName)
	{
		setCommandName(aCommandName);
	}

	public void jsFunction_addData(String aName, String aData)
	{
		ivData.put(aName, aData);
	}
}
