/*
 * Parses a customer search answer, given as an XML string, into an error number, an error
 * description and a list of customers. Each customer is read by Customer.fromXML from a customer
 * element under customer_list. The getters then work on that list by index or by EID, which needs
 * fromXML to have run. Parser errors are logged rather than thrown.
 */
package de.renlalia.dataholder.specific;

import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CustomerList
{
	private String 			ivErrorNumber;
	private String 			ivErrorDescription;
	private List<Customer> 	ivCustomer;
	
	public void fromXML(String aXML)
	{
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
			
			// A missing err_no counts as "0", while a missing err_desc keeps whatever an earlier
			// call stored.
			if(XMLUtils.isElementAvailable((Element)root,"err_no"))
				ivErrorNumber = XMLUtils.getTextValue((Element)root, "err_no");
			else
				ivErrorNumber = "0";
			
			if(XMLUtils.isElementAvailable((Element)root,"err_desc"))
				ivErrorDescription = XMLUtils.getTextValue((Element)root, "err_desc");
			
			// The list is rebuilt on every parse that gets this far. If parsing fails earlier, the
			// old list stays (null on the first call), and getNumberOfCustomer reports null as 0.
			ivCustomer = new ArrayList<>();
			
			Node customerListNode = XMLUtils.getChildByName(root, "customer_list");
			if(customerListNode!=null)
			{	
				List<Node> lvNodes = XMLUtils.getElementsByName(customerListNode, "customer");
				for( Node node : lvNodes )
				{
					Customer newEntry = new Customer();
					newEntry.fromXML(node);
					ivCustomer.add(newEntry);
				}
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
	
	public String getErrorNumber()
	{
		return ivErrorNumber;
	}
	
	public String getErrorDescription()
	{
		return ivErrorDescription;
	}
	
	public int getNumberOfCustomer()
	{
		return ivCustomer!=null?ivCustomer.size():0;
	}
	
	/**
	 * For the index getters, aIndex must lie between 0 and getNumberOfCustomer() minus 1.
	 */
	public String getCustomerNameByIndex(int aIndex)
	{
		return ivCustomer.get(aIndex).getCustomerName();
	}
	
	public String getCustomerCityByIndex(int aIndex)
	{
		return ivCustomer.get(aIndex).getCustomerCity();
	}
	
	public String getCustomerEIDByIndex(int aIndex)
	{
		return ivCustomer.get(aIndex).getEID();
	}
	
	public String getCustomerNameByEID(String aEID)
	{
		// Linear search: returns the name of the first customer whose EID equals aEID, or null
		// when none matches.
		String result = null;
		
		Iterator<Customer> it = ivCustomer.iterator();
		while(it.hasNext())
		{
			Customer c = it.next();
			if(c.getEID().equals(aEID))
			{
				result = c.getCustomerName();
				break;
			}
		}
		
		return result;
	}
	
	public String getCustomerComp2ByEID(String aEID)
	{
		// Same search as getCustomerNameByEID, but returns the comp2 value.
		String result = null;
		
		Iterator<Customer> it = ivCustomer.iterator();
		while(it.hasNext())
		{
			Customer c = it.next();
			if(c.getEID().equals(aEID))
			{
				result = c.getCustomerComp2();
				break;
			}
		}
		
		return result;
	}
	
	public Customer getCustomerByEID(String aEID)
	{
		// Same search, but returns the whole Customer, or null when no EID matches.
		Customer result = null;
		
		Iterator<Customer> it = ivCustomer.iterator();
		while(it.hasNext())
		{
			Customer c = it.next();
			if(c.getEID().equals(aEID))
			{
				result = c;
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Holds one customer entry. A new Customer is made per element, so every element missing from
	 * it leaves its field null.
	 */
	public class Customer
	{
		private String ivId;
		private String ivEID;
		private String ivCustomerName;
		private String ivCustomerComp2;
		private String ivCustomerCity;
		private String ivCustomerPhone;
		
		public void fromXML(Node aNode)
		{	
			ivId = XMLUtils.getStringFromNodeAttribute(aNode, "id");
			if( XMLUtils.isElementAvailable((Element)aNode,"eid") )
			{
				ivEID = XMLUtils.getTextValue((Element)aNode, "eid");
			}
			if( XMLUtils.isElementAvailable((Element)aNode,"comp") )
			{
				ivCustomerName = XMLUtils.getTextValue((Element)aNode, "comp");
			}
			if( XMLUtils.isElementAvailable((Element)aNode,"comp2") )
			{
				ivCustomerComp2 = XMLUtils.getTextValue((Element)aNode, "comp2");
			}
			if( XMLUtils.isElementAvailable((Element)aNode,"city") )
			{
				ivCustomerCity = XMLUtils.getTextValue((Element)aNode, "city");
			}
			if( XMLUtils.isElementAvailable((Element)aNode,"phone") )
			{
				ivCustomerPhone = XMLUtils.getTextValue((Element)aNode, "phone");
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
		
		public String getCustomerName()
		{
			return ivCustomerName;
		}
		
		public String getCustomerPhone()
		{
			return ivCustomerPhone;
		}
		
		public String getCustomerComp2()
		{
			return ivCustomerComp2;
		}
		
		public String getCustomerCity()
		{
			return ivCustomerCity;
		}
	}
}
