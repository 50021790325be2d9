/*
 * Holds the fields of an authentication answer parsed from an XML string. parseXML reads named
 * direct children of the root element, a nested upd element for update details, and an alt_conn
 * list of conn entries. It sets Error to 0 on success or 1 on any exception. Fields are assigned
 * only when their element exists and are never reset, so a reused instance keeps values from an
 * earlier answer. Parsing also has a side effect: a non-empty alt_conn list is handed to
 * DBUtil.setServerList.
 */
package de.renlalia.app;

import de.renlalia.util.DBUtil;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class AuthAnswerHolder {
    public String GUIType;
    public String Cust;
    public String HQ;
    public String Account;
    public String UserId;
    public String State;
    public String CurrentVersion;
    public String DownloadURL;
    public long Filesize;
    public long Systime;
    public int Error;
    
    /**
     * Any exception, including parse errors and anything thrown by the helper calls, is caught and
     * only sets Error to 1; fields assigned before it keep their values.
     */
    public void parseXML(String aXML) {    	
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // If the parser lacks this feature, the answer is still parsed, with DTDs allowed.
            try {
                // reject DTDs so the server answer cannot pull in external entities
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
            Document xmlDocument = docBuilder.parse(new InputSource(new StringReader(aXML)));            
            // The root element is read; every lookup below searches its direct
            // children by name.
            Node xmlRootNode = xmlDocument.getDocumentElement();
            
            Node node = XMLUtils.getChildByName(xmlRootNode, "gui_type");
            if (node != null) {
                GUIType = XMLUtils.getStringFromNodeValue(node);
            }

            node = XMLUtils.getChildByName(xmlRootNode, "cust");
            if (node != null) {
                Cust = XMLUtils.getStringFromNodeValue(node);
            }

            node = XMLUtils.getChildByName(xmlRootNode, "hq");
            if (node != null) {
                HQ = XMLUtils.getStringFromNodeValue(node);
            }

            node = XMLUtils.getChildByName(xmlRootNode, "account");
            if (node != null) {
                Account = XMLUtils.getStringFromNodeValue(node);
            }

            node = XMLUtils.getChildByName(xmlRootNode, "user_id");
            if (node != null) {
                UserId = XMLUtils.getStringFromNodeValue(node);
            }

            node = XMLUtils.getChildByName(xmlRootNode, "state");
            if (node != null) {
                State = XMLUtils.getStringFromNodeValue(node);
            }

            node = XMLUtils.getChildByName(xmlRootNode, "sys_time");
            if (node != null) {
                String utcTime = XMLUtils.getStringFromNodeValue(node);
                // The sys_time text is converted by Util.utcToTimestamp before being stored.
                Systime = Util.utcToTimestamp(utcTime);
            }

            // Version, file size and download URL live inside upd, not directly under the root;
            // they are searched only among upd's children.
            Node updateNode = XMLUtils.getChildByName(xmlRootNode, "upd");
            if (updateNode != null) {
            
                node = XMLUtils.getChildByName(updateNode, "version");
                if (node != null) {
                    CurrentVersion = XMLUtils.getStringFromNodeValue(node);
                }
            
                node = XMLUtils.getChildByName(updateNode, "filesize");
                if (node != null) {
                    Filesize = XMLUtils.getLongFromNodeValue(node);
                }
            
                node = XMLUtils.getChildByName(updateNode, "url");
                if (node != null) {
                    DownloadURL = XMLUtils.getStringFromNodeValue(node);
                }
            }
            // add alternative server connections to the database
            Node connectionNode = XMLUtils.getChildByName(xmlRootNode, "alt_conn");
            if (connectionNode != null)
            {
            	// Each conn element's text becomes one entry, in the order XMLUtils returns them.
            	List<Node> serverNodes = XMLUtils.getElementsByName(connectionNode, "conn");
            	if (serverNodes != null && serverNodes.size() > 0) {
            		List<String> serverList = new ArrayList<String>();
                
            		for (Node serverNode : serverNodes) {            		            		
            			String server = XMLUtils.getStringFromNodeValue(serverNode);
            			serverList.add(server);
            		}
            	    
            		// An alt_conn without conn entries skips the database call.
            		if (serverList != null && serverList.size() > 0) {	
            			DBUtil.setServerList(serverList);
            		}
            	}
            }
            
            // Reached only when every step above succeeded.
            Error = 0;
			        
        } catch (Exception e) {
            Error = 1;
        }
    }
}
