/*
 * Parses the detail answer for one customer from an XML string. It goes from the root to
 * customer_special and then to customer, and copies that element's id attribute and its address
 * and contact elements into fields that plain getters return. Parser errors are logged, not
 * thrown.
 */
package de.renlalia.dataholder.specific;

import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.XMLUtils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CustomerSpecial
{
	private String ivId;
	private String ivEID;
	private String ivName;
	private String ivComp2;
	private String ivStreet;
	private String ivHouseNumber;
	private String ivZIPCode;
	private String ivCity;
	private String ivPhone;
	private String ivPhone2;
	
	/**
	 * Fields are only written when their element is present, so calling this again on the same
	 * object keeps earlier values for any element that is now absent.
	 */
	public void fromXML(String aXML)
	{
		// Only ParserConfigurationException, IOException and SAXException are caught and logged;
		// runtime exceptions reach the caller.
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// resolve no external entities or DTDs
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String aPublicId, String aSystemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			StringReader stringreader = new StringReader(aXML);
			InputSource inputsource = new InputSource(stringreader);
			
			Document doc = builder.parse(inputsource);
			Node root = doc.getDocumentElement();
			
			// Expects the path root, then customer_special, then customer. The id and all fields
			// below come from that customer element.
			root = XMLUtils.getChildByName(root, "customer_special");
			root = XMLUtils.getChildByName(root, "customer");
			
			ivId = XMLUtils.getStringFromNodeAttribute(root, "id");
			
			if( XMLUtils.isElementAvailable((Element)root,"eid") )
			{
				ivEID = XMLUtils.getTextValue((Element)root, "eid");
			}
			if( XMLUtils.isElementAvailable((Element)root,"comp") )
			{
				ivName = XMLUtils.getTextValue((Element)root, "comp");
			}
			if( XMLUtils.isElementAvailable((Element)root,"comp2") )
			{
				ivComp2 = XMLUtils.getTextValue((Element)root, "comp2");
			}
			if( XMLUtils.isElementAvailable((Element)root,"phone") )
			{
				ivPhone = XMLUtils.getTextValue((Element)root, "phone");
			}
			if( XMLUtils.isElementAvailable((Element)root,"phone2") )
			{
				ivPhone2 = XMLUtils.getTextValue((Element)root, "phone2");
			}
			
			if( XMLUtils.isElementAvailable((Element)root,"street") )
			{
				ivStreet = XMLUtils.getTextValue((Element)root, "street");
			}
			if( XMLUtils.isElementAvailable((Element)root,"houseno") )
			{
				ivHouseNumber = XMLUtils.getTextValue((Element)root, "houseno");
			}
			if( XMLUtils.isElementAvailable((Element)root,"zipcode") )
			{
				ivZIPCode = XMLUtils.getTextValue((Element)root, "zipcode");
			}
			if( XMLUtils.isElementAvailable((Element)root,"city") )
			{
				ivCity = XMLUtils.getTextValue((Element)root, "city");
			}
		}
		catch (ParserConfigurationException ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
		catch (IOException ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
		catch (SAXException ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}
	
	public String getId()
	{
		return ivId;
	}
	
	public String getEID()
	{
		return ivEID;
	}
	
	public String getName()
	{
		return ivName;
	}
	
	public String getCustomerComp2()
	{
		return ivComp2;
	}
	
	public String getCustomerStreet()
	{
		return ivStreet;
	}
	
	public String getHouseNumber()
	{
		return ivHouseNumber;
	}
	
	public String getCity()
	{
		return ivCity;
	}
	
	public String getZIP()
	{
		return ivZIPCode;
	}
	
	public String getPhone()
	{
		return ivPhone;
	}
	
	public String getPhone2()
	{
		return ivPhone2;
	}
}
