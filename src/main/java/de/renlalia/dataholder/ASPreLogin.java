/*
 * Sends a licence key to a licence service and turns the XML answer into an error code, an error
 * message and a list of Licence records, exposed to scripts through Rhino's jsFunction_ methods.
 * jsFunction_sendLoginLessage calls sendPreLoginMessage, which builds a "getLicenceData"
 * ASSOMessage, posts it with Util.processHTTPRequest and passes the answer to fromXML. fromXML
 * reads err_no and err_desc and hands licapp_list to readLicAppList, which builds one Licence for
 * each licapp node. The script getters then read these shared fields. Until a list is parsed, the
 * app count is 0 and the by-index getters return null.
 */
package de.renlalia.dataholder;

import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.ASSOMessage;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Container with all Data from PreLogin
 */
public class ASPreLogin extends ScriptableObject implements Scriptable
{
	private static final long	serialVersionUID	= -355318723292952620L;

	private List<Licence>		ivLicenceList;

	private int					ivErrorCode;

	private String				ivErrorMessage;

	@Override
	public String getClassName()
	{
		// Rhino uses this value as the class name that scripts see.
		return "ASPreLogin";
	}

	/**
	 * Licence is an inner non-static class, so each instance belongs to an ASPreLogin.
	 * readLicAppList sets each of its fields from a licapp node.
	 */
	public class Licence
	{
		private String	ivId			= null;

		private String	ivTemplateURL	= null;

		private String	ivAppURL		= null;

		private String	ivName			= null;

		/**
		 * Defaults to true, but readLicAppList always sets it explicitly.
		 */
		private boolean	ivAuthReq		= true;

		public void setId(String aId)
		{
			ivId = aId;
		}

		public String getId()
		{
			return ivId;
		}

		public void setName(String aName)
		{
			ivName = aName;
		}

		public String getName()
		{
			return ivName;
		}

		public void setAppURL(String aURL)
		{
			ivAppURL = aURL;
		}

		public String getAppURL()
		{
			// fixed URL, the stored one is not used
			return "https://ht.groupware-host.example/mobile/groupwareXML.php";
		}

		public void setTemplateURL(String aURL)
		{
			ivTemplateURL = aURL;
		}

		public String getTemplateURL()
		{
			// fixed URL, the stored one is not used
			return "http://www.template-host.example/app/template_neu.xml";
		}

		public void setAuthReq(boolean aAuthReq)
		{
			ivAuthReq = aAuthReq;
		}

		public boolean getAuthReq()
		{
			return ivAuthReq;
		}
	}

	public ASPreLogin()
	{
	}

	/**
	 * Failures from building the message or from the HTTP call are logged at level 1 and leave the
	 * parsed state as it was before the call.
	 */
	public void sendPreLoginMessage(String aLicencekey)
	{
		try
		{
			ASSOMessage lvMessage = new ASSOMessage();
			lvMessage.setId("getLicenceData");
			lvMessage.addNode("licencekey", aLicencekey);
			ASLogging.log(10, "message: " + lvMessage);
			String lvXML = Util.processHTTPRequest("https://int.licence-service.example/intern/mobile/licenceXML.php", lvMessage);
			ASLogging.log(10, "answer: " + lvXML);
			fromXML(lvXML);
		}
		catch (Exception e)
		{
			ASLogging.logException(1, e);
		}
	}

	private void readLicAppList(Node aRootNode)
	{
		// A null node list leaves ivLicenceList untouched. Otherwise a new list replaces the old
		// one, even if no licapp entries follow.
		List<Node> lvNodeList = XMLUtils.getElementsByName(aRootNode, "licapp");
		if (lvNodeList != null)
		{
			ivLicenceList = new ArrayList<Licence>();
			for (Node lvNode : lvNodeList)
			{
				Licence lvLic = new Licence();
				lvLic.setId(XMLUtils.getStringFromNodeAttribute(lvNode, "id"));
				Node lvNamenode = XMLUtils.getNodeElementByName(lvNode, "name");
				lvLic.setName(XMLUtils.getCDATAEncapsulatedString(lvNamenode));
				Node lvTemplateURLNode = XMLUtils.getNodeElementByName(lvNode, "templateurl");
				// The suffix is appended to the base text as it stands, so a templateurl of
				// "base/" is stored as "base/template.xml".
				lvLic.setTemplateURL(XMLUtils.getCDATAEncapsulatedString(lvTemplateURLNode) + "template.xml");
				lvLic.setAppURL(XMLUtils.getCDATAEncapsulatedString(XMLUtils.getNodeElementByName(lvNode, "licenceurl")));
				Node lvAuthReq = XMLUtils.getNodeElementByName(lvNode, "authreq");
				String lvAuthReqString = XMLUtils.getStringFromNodeValue(lvAuthReq);
				// Only the exact string "1" means authentication is required. Values such as "0",
				// "true" or " 1" all give false.
				if (lvAuthReqString.equals("1"))
				{
					lvLic.setAuthReq(true);
				}
				else
				{
					lvLic.setAuthReq(false);
				}
				ivLicenceList.add(lvLic);
			}
		}
	}

	/**
	 * Every exception is caught and dropped, including the NullPointerException from a null aXML.
	 * Fields assigned before the failing step keep their new values, and the others keep their old
	 * ones.
	 */
	public void fromXML(String aXML)
	{
		try
		{
			DocumentBuilderFactory lvFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder lvBuilder = lvFactory.newDocumentBuilder();
			// external entities are never loaded
			lvBuilder.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String aPublicId, String aSystemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			StringReader lvReader = new StringReader(aXML);
			InputSource lvInputSource = new InputSource(lvReader);
			Document doc = lvBuilder.parse(lvInputSource);
			// This is the document's first child, which is the root element only when no comment,
			// processing instruction or DOCTYPE comes before it.
			Node lvRootNode = doc.getFirstChild();
			Node lvErrCodeNode = XMLUtils.getNodeElementByName(lvRootNode, "err_no");
			if (lvErrCodeNode != null)
			{
				ivErrorCode = XMLUtils.getIntFromNodeValue(lvErrCodeNode);
			}
			else
			{
				// A missing err_no resets the code to 0. A missing err_desc does not reset the
				// message, so an earlier message remains.
				ivErrorCode = 0;
			}
			Node lvErrDescriptionNode = XMLUtils.getNodeElementByName(lvRootNode, "err_desc");
			if (lvErrDescriptionNode != null)
			{
				ivErrorMessage = XMLUtils.getStringFromNodeValue(lvErrDescriptionNode);
			}
			Node lvLicAppNode = XMLUtils.getNodeElementByName(lvRootNode, "licapp_list");
			if (lvLicAppNode != null)
			{
				readLicAppList(lvLicAppNode);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The script-facing entry point for the send-and-parse round trip.
	 */
	public void jsFunction_sendLoginLessage(String aLicencekey)
	{
		sendPreLoginMessage(aLicencekey);
	}

	public int jsFunction_getErrorCode()
	{
		return ivErrorCode;
	}

	public String jsFunction_getErrorMessage()
	{
		return ivErrorMessage;
	}

	public int jsFunction_getNumberOfApps()
	{
		// Returns 0 until a licapp_list has been parsed.
		return (ivLicenceList != null) ? ivLicenceList.size() : 0;
	}

	public String jsFunction_getNameOfAppByIndex(int aIndex)
	{
		String lvReturn = null;
		if (ivLicenceList != null)
		{
			// aIndex must be in 0..getNumberOfApps()-1, otherwise List.get throws
			// IndexOutOfBoundsException.
			Licence lvLic = ivLicenceList.get(aIndex);
			lvReturn = lvLic.getName();
		}
		return lvReturn;
	}

	public String jsFunction_getAppIdByIndex(int aIndex)
	{
		String lvReturn = null;
		if (ivLicenceList != null)
		{
			// The same index rule applies as for the name lookup.
			Licence lvLic = ivLicenceList.get(aIndex);
			lvReturn = lvLic.getId();
		}
		return lvReturn;
	}

}
