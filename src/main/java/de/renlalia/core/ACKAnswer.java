/*
 * Reads an acknowledgement XML. The serial comes from the root's "ser" attribute and the command
 * text from a "com" child. The values stay in the fields until the next parse. Failures are
 * logged, not thrown, so after a failed parse the getters return earlier values or the defaults 0
 * and null.
 */
package de.renlalia.core;

import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.XMLUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ACKAnswer
{
	private long ivSerial;
	
	private String ivCommand;
	
	public long getSerial()
	{
		return ivSerial;
	}
	
	public String getCommand()
	{
		return ivCommand;
	}
	
	public void parse(String aXML)
	{
		try
		{
			// Create the document builder
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder= factory.newDocumentBuilder();
			StringReader sr = new StringReader(aXML);
			InputSource is = new InputSource(sr);
			Document doc = builder.parse(is);
			Node root = doc.getDocumentElement();

			ivSerial = XMLUtils.getLongFromNodeAttribute(root, "ser");
			
			Node node = XMLUtils.getChildByName(root, "com");
			
			// If no "com" child is present, the command from an earlier parse is kept.
			if (node != null)
			{
				ivCommand = XMLUtils.getStringFromNodeValue(node);
			}
			
		}
		catch(Exception ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}
}
