/*
 * Parses a login response XML string and keeps the error number, error description, session token,
 * user id, real name, first name and HQ id read under its root element. The getters return null
 * until fromXML has filled the matching field. Each field is set only when its element is present,
 * so a field absent from a later response keeps its earlier value. The session token is also
 * written to ASApp.GlobalData under "sessiontoken". Configuration and parse errors are logged, and
 * they occur before any field is assigned, so no field changes.
 */
package de.renlalia.dataholder;

import de.renlalia.app.ASApp;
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

/**
 * Login success container
 */
public class ASLogin
{
	private String	ivErrorNumber;

	private String	ivErrorDescription;

	private String	ivUserId;

	private String	ivUserName;

	private String	ivUserFirstname;

	private String	ivHQId;

	private String	ivSessionToken;

	public void fromXML(String aXML)
	{
		try
		{
			DocumentBuilderFactory lvFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder lvBuilder;
			lvBuilder = lvFactory.newDocumentBuilder();
			// external entities are never loaded
			lvBuilder.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String aPublicId, String aSystemId)
				{
					// Every entity reference resolves to an empty stream, so a DOCTYPE with a
					// system id still parses, with that entity read as empty text.
					return new InputSource(new StringReader(""));
				}
			});
			// Null or empty input skips parsing entirely: nothing is logged and every field keeps
			// its previous value.
			if ((aXML != null) && (aXML.length() > 0))
			{
				StringReader lvReader = new StringReader(aXML);
				InputSource lvInputSource = new InputSource(lvReader);
				Document doc = lvBuilder.parse(lvInputSource);
				Node lvRootNode = doc.getDocumentElement();
				// getDocumentElement returns an Element, so the cast holds, and each lookup below
				// starts from the root element.
				if (XMLUtils.isElementAvailable((Element) lvRootNode, "err_no"))
				{
					ivErrorNumber = XMLUtils.getTextValue((Element) lvRootNode, "err_no");
				}
				if (XMLUtils.isElementAvailable((Element) lvRootNode, "err_desc"))
				{
					ivErrorDescription = XMLUtils.getTextValue((Element) lvRootNode, "err_desc");
				}
				if (XMLUtils.isElementAvailable((Element) lvRootNode, "session"))
				{
					ivSessionToken = XMLUtils.getTextValue((Element) lvRootNode, "session");
					// The token goes into the shared global data only when a session element is
					// present, so a response without one leaves any earlier token there.
					ASApp.GlobalData.putData("sessiontoken", ivSessionToken);
				}
				if (XMLUtils.isElementAvailable((Element) lvRootNode, "usrrealname"))
				{
					ivUserName = XMLUtils.getTextValue((Element) lvRootNode, "usrrealname");
				}
				if (XMLUtils.isElementAvailable((Element) lvRootNode, "usrrealfirstname"))
				{
					ivUserFirstname = XMLUtils.getTextValue((Element) lvRootNode, "usrrealfirstname");
				}
				if (XMLUtils.isElementAvailable((Element) lvRootNode, "usrid"))
				{
					ivUserId = XMLUtils.getTextValue((Element) lvRootNode, "usrid");
				}
				if (XMLUtils.isElementAvailable((Element) lvRootNode, "hqid"))
				{
					ivHQId = XMLUtils.getTextValue((Element) lvRootNode, "hqid");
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

	/**
	 * The error number is kept as the raw element text and is not converted to a number.
	 */
	public String getErrorNumber()
	{
		return ivErrorNumber;
	}

	public String getErrorDescription()
	{
		return ivErrorDescription;
	}

	public String getUserId()
	{
		return ivUserId;
	}

	public String getUserName()
	{
		return ivUserName;
	}

	public String getUserFirstname()
	{
		return ivUserFirstname;
	}

	public String getHQId()
	{
		return ivHQId;
	}

}
