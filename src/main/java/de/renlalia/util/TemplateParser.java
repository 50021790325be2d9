package de.renlalia.util;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.AbsoluteLayout;

import de.renlalia.app.ASApp;
import de.renlalia.app.ASConfiguration;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.views.gui.ASView;
import de.renlalia.views.gui.ASViewInterface;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TemplateParser implements ASViewInterface {
	
	/**
	 * Static, so every instance shares it: the MD5 of the last text that load parsed, which lets
	 * load skip identical text; the constructor and setTemplateURL reset it so the next load
	 * parses again.
	 */
	private static String ivTemplateHash = null;
	private String ivTemplateURL = null;
	/**
	 * Direct "view" children of the last parsed root; null until load or setTemplateXML succeeds.
	 */
	private List<Node> ivRootNodeList = null;
	
	/**
	 * This parser is passed as the parent interface of the new view.
	 */
	private ASView readViewLayout(Context aContext, Element aRootElement) throws Exception {
		ASView layout = new ASView(aContext);
		layout.fromXML(this, aRootElement);
		return layout;
	}
	
	public TemplateParser() {
		ivTemplateHash = null;
		ivTemplateURL = ASConfiguration.getXmlUrl();
	}
	
	public void setTemplateURL(String aURL) {
		ivTemplateHash = null;
		this.ivTemplateURL = aURL;
	}
	
	/**
	 * Returns the raw template text, or null when no prefix matches or the HTTP request fails (the
	 * exception is logged); the "http" test also matches "https" URLs.
	 */
	public String loadXML(Context aContext) {
		String result = null;
		if (ivTemplateURL.startsWith("http")) {
			try {
				result = Util.processHTTPRequest(ivTemplateURL);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		} else if (ivTemplateURL.startsWith("file://")) {
			String filename = ivTemplateURL.substring(7);
			result = Util.loadTextfile(Util.getSDCardPath() + "/" + filename);
		} else if (ivTemplateURL.startsWith("asset://")) {
			result = Util.readTextfileFromAssets(ivTemplateURL.substring(8));
		}
		return result;
	}
	
	/**
	 * Returns 0 when a new template was parsed, 1 when the text is null, empty or has the same
	 * hash as the last one, and -1 after a logged configuration, IO or SAX error; other exceptions
	 * propagate.
	 */
	public int load(Context aContext) throws Exception {
		int result = -1;
		String xmlString = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			xmlString = loadXML(aContext);
				
			// After a reset the stored hash is null, so equals is false and the text is parsed.
			if ((xmlString != null) && (xmlString.length() > 0) && !(Util.getMD5(xmlString).equals(ivTemplateHash))) {
				StringReader reader = new StringReader(xmlString);
				InputSource inputSource = new InputSource(reader);
									
				// The hash is stored before parsing, so identical text that failed to parse is
				// treated as unchanged on the next call.
				ivTemplateHash = Util.getMD5(xmlString);
				Document doc = builder.parse(inputSource);
				Node root = doc.getDocumentElement();
					
				// getChildByName returns the first direct child whose name ends with the given
				// text; ASApp fields change only when their node exists, so missing blocks keep
				// earlier values.
				Node globalCallbackScriptNode = XMLUtils.getChildByName(root, "globalcallback");
				if (globalCallbackScriptNode != null) {
					ASApp.GlobalCallbackScript = XMLUtils.getCDATAEncapsulatedString(globalCallbackScriptNode);
				}
				
				globalCallbackScriptNode = XMLUtils.getChildByName(root, "globaldialogcallback");
				if (globalCallbackScriptNode != null) {
					ASApp.GlobalDialogCallbackScript = XMLUtils.getCDATAEncapsulatedString(globalCallbackScriptNode);
				}
				
				Node globalConnectionLostScriptNode = XMLUtils.getChildByName(root, "globalconnectionlost");
				if (globalConnectionLostScriptNode != null) {
					ASApp.GlobalConnectionLostScript = XMLUtils.getCDATAEncapsulatedString(globalConnectionLostScriptNode);
				}
				
				Node soundConfigXMLNode = XMLUtils.getChildByName(root, "soundconfigxml");
				if (soundConfigXMLNode != null) {
					ASApp.initSoundConfig(XMLUtils.getCDATAEncapsulatedString(soundConfigXMLNode));
				}
				
				Node scriptNode = XMLUtils.getChildByName(root, "scripts");
				if (scriptNode != null) {
					ASApp.GlobalScripts = XMLUtils.getCDATAEncapsulatedString(scriptNode);
				} 
				// Controls from the previous template are dropped before its views are replaced.
				ASApp.ControlManager.clearControls();
				
				ivRootNodeList = XMLUtils.getElementsByName(root, "view");
				result = 0;
			} else {
				result = 1;
			}
		} catch (ParserConfigurationException ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		} catch (IOException ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		} catch (SAXException ex) {
			// The raw text is logged verbosely so the failing input can be inspected.
			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "xml: " + xmlString);
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
		
		return result;
	}
	
	/**
	 * Same parsing and return codes as load, but for a supplied string, with no fetch or hash
	 * check; ivTemplateHash is left untouched.
	 */
	public int setTemplateXML(String aTemplateXML) throws Exception {
		int result = -1;
		try {			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			if ((aTemplateXML != null) && (aTemplateXML.length() > 0)) {
				StringReader reader = new StringReader(aTemplateXML);
				InputSource inputSource = new InputSource(reader);
									
				Document doc = builder.parse(inputSource);
				Node root = doc.getDocumentElement();
					
				Node globalCallbackScriptNode = XMLUtils.getChildByName(root, "globalcallback");
				if (globalCallbackScriptNode != null) {
					ASApp.GlobalCallbackScript = XMLUtils.getCDATAEncapsulatedString(globalCallbackScriptNode);
				}
				
				globalCallbackScriptNode = XMLUtils.getChildByName(root, "globaldialogcallback");
				if (globalCallbackScriptNode != null) {
					ASApp.GlobalDialogCallbackScript = XMLUtils.getCDATAEncapsulatedString(globalCallbackScriptNode);
				}
				
				Node globalConnectionLostScriptNode = XMLUtils.getChildByName(root, "globalconnectionlost");
				if (globalConnectionLostScriptNode != null) {
					ASApp.GlobalConnectionLostScript = XMLUtils.getCDATAEncapsulatedString(globalConnectionLostScriptNode);
				}
				
				Node soundConfigXMLNode = XMLUtils.getChildByName(root, "soundconfigxml");
				if (soundConfigXMLNode != null) {
					ASApp.initSoundConfig(XMLUtils.getCDATAEncapsulatedString(soundConfigXMLNode));
				}
				
				Node scriptNode = XMLUtils.getChildByName(root, "scripts");
				if (scriptNode != null) {
					ASApp.GlobalScripts = XMLUtils.getCDATAEncapsulatedString(scriptNode);
				} 
				ASApp.ControlManager.clearControls();
				
				ivRootNodeList = XMLUtils.getElementsByName(root, "view");
				result = 0;
			} else {
				result = 1;
			}
		} catch (ParserConfigurationException ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		} catch (IOException ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		} catch (SAXException ex) {
			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "xml: " + aTemplateXML);
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
		
		return result;
	}
	
	/**
	 * Clears controls, then with aViewId >= 0 builds the first view whose "id" attribute equals it
	 * (a missing id reads as 0); a negative id selects views with root="true" in any letter case.
	 */
	public ASView createView(Context aContext, int aViewId) {
		ASView layout = null;
		ASApp.ControlManager.clearControls();
		if ((ivRootNodeList != null) && (ivRootNodeList.size() > 0)) {
			if (aViewId >= 0) {
				for (int i=0; i<ivRootNodeList.size(); i++) {
					Element element = (Element)ivRootNodeList.get(i);
					if (XMLUtils.getIntFromNodeAttribute(element, "id") == aViewId) {
						try {
							// If building throws, break is skipped and later elements with the
							// same id are tried.
							layout = readViewLayout(aContext, element);
							break;
						} catch (Exception ex) {
							ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
						}
					}
				}
			} else {
				for (int i=0; i<ivRootNodeList.size(); i++) {
					Element element = (Element)ivRootNodeList.get(i);
					String nodeValue = XMLUtils.getStringFromNodeAttribute(element, "root");
					if ((nodeValue != null) && nodeValue.equalsIgnoreCase("true")) {
						// Load root layout
						try {
							// Without a break every root view is built, and the last one that
							// builds is returned.
							layout = readViewLayout(aContext, element);
						} catch (Exception ex) {
							// Failures here are uploaded rather than logged.
							Util.uploadException(aContext, ex);
						}	
					}
				}
			}
		}
		
		return layout;
	}
	
	/**
	 * Does nothing here; the same holds for the remaining lifecycle callbacks below.
	 */
	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		// Both branches give the same screen-sized params at origin 0,0, so orientation does not
		// change the result.
		int orientation = ASApp.Instance.getResources().getConfiguration().orientation;
		AbsoluteLayout.LayoutParams layoutParams = null;
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutParams = new AbsoluteLayout.LayoutParams(Util.SCREEN_WIDTH, Util.SCREEN_HEIGHT, 0, 0);
		} else {
			layoutParams = new AbsoluteLayout.LayoutParams(Util.SCREEN_WIDTH, Util.SCREEN_HEIGHT, 0, 0);		
		}
		
		return layoutParams;
	}

	@Override
	public String getASId() {
		return null;
	}
	
	@Override
	public String getOnLoadScript() {
		return null;
	}
	
	@Override
	public void onLoad() {
	}

	@Override
	public void refreshView() {
	}
	
	@Override
	public void persistData() {
	}
	
	@Override
	public void restoreData() {
	}
}
