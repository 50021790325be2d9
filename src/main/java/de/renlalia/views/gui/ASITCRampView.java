/*
 * Button that opens ASITCRampActivity when tapped. fromXML reads id, position, size, label and
 * enabled state plus the onCreate and onLoad scripts. It then installs the click listener and runs
 * onCreate, restoreData and onLoad in that order. Scripts see the control under the name button as
 * an ASSOButton. persistData and restoreData do nothing.
 */
package de.renlalia.views.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.XMLUtils;

import org.w3c.dom.Node;

public class ASITCRampView extends Button implements ASViewInterface {

	/**
	 * Used both to build the Intent and, cast to Activity, to start it. If the context is not an
	 * Activity, the cast fails and the exception is only logged.
	 */
	private Context ivContext;
	private String ivId;
	private float ivX, ivY;
	private float ivWidth, ivHeight;
	private boolean ivEnabled;
	private String ivOnLoadScript, ivOnCreateScript;	
	/**
	 * Registers with the control manager and takes a temporary view id before any XML is read.
	 */
	public ASITCRampView(Context context) {
		super(context);
		ivContext=context;
		ASApp.ControlManager.addControl(this);
    	this.setId(ASApp.getNextTempId());
	}

	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		
		//Alle Attribute für einen Button aus dem XML setzen		
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement,"id");
		
		this.ivX = de.renlalia.util.ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x"); 
		this.ivY = de.renlalia.util.ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		this.ivWidth = de.renlalia.util.ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		this.ivHeight = de.renlalia.util.ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
		
		Node vNode = XMLUtils.getNodeElementByName(aNodeElement, "text");
		if(vNode != null){
			this.setText(XMLUtils.getStringFromNodeValue(vNode));	
		}

		vNode = XMLUtils.getNodeElementByName(aNodeElement, "enabled");
		if(vNode != null){
			// The enabled state changes only when the tag exists; otherwise the button keeps its
			// default.
			ivEnabled = XMLUtils.getBooleanFromNodeValue(vNode);
			this.setEnabled(ivEnabled);
		}
		
		//Alle Listener des XML holen
		java.util.List< Node> vList = XMLUtils.getElementsByName(aNodeElement, "action");
		// Only onCreate and onLoad events are recognised, ignoring case. Other events are ignored,
		// a later action replaces an earlier one with the same event, and an error on one action
		// is logged without stopping the loop.
		if ((vList != null) && (vList.size() > 0)) {
			for (Node vNodeAction : vList) {
				if (vNodeAction != null) {
					try {
						Node vAttrEvent = vNodeAction.getAttributes().getNamedItem("event");
						if (vAttrEvent != null) {
							if (vAttrEvent.getNodeValue().equalsIgnoreCase("onCreate")) {
								if (XMLUtils.getStringFromNodeValue(vNodeAction) != null) {
									this.ivOnCreateScript = XMLUtils.getCDATAEncapsulatedString(vNodeAction);
								}
							}else if (vAttrEvent.getNodeValue().equalsIgnoreCase("onLoad")) {
								if (XMLUtils.getStringFromNodeValue(vNodeAction) != null) {
									this.ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(vNodeAction);
								}
							}
						}
					} catch (Exception ex) {
						ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
					}
				}
			}
		}		
		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A failure to build or start the activity is logged, and the tap has no other
				// effect.
				try{		    	 
		    		  Intent vIntITCRampActivity = new Intent(ivContext, ASITCRampActivity.class);
		    		  ((Activity)ivContext).startActivity(vIntITCRampActivity);    			  
		    	}catch(Exception ex){
		    		ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
		    	}			
			}
		});
		
		this.onCreate();
		this.restoreData();
		this.onLoad();
		
	}

	//Erstellt den LayoutParam für den Button
	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		// Float geometry from the parser is truncated to whole values here.
		return new AbsoluteLayout.LayoutParams((int)ivWidth, (int)ivHeight, (int)ivX, (int)ivY);
	}

	@Override
	public void refreshView() {

	}

	@Override
	public String getASId() {
		return ivId;
	}
	
	@Override
	public String getOnLoadScript() {
		String vOnloadScript = "var button;" + "\n";
		vOnloadScript += "\n";
		vOnloadScript += "button = new ASSOButton(\"" + this.getASId() + "\");" + "\n";
		vOnloadScript += "\n";
		// The body is appended after the button binding. onLoad evaluates the result only when the
		// XML gave a non-empty script.
		vOnloadScript += this.ivOnLoadScript;

		return vOnloadScript;
	}

	@Override
	public void onLoad() {
		String vOnLoadScriptInline = this.getOnLoadScript();
		if ((this.ivOnLoadScript != null) && (this.ivOnLoadScript.length() > 0)) {
			try {
				ASApp.evaluateString(vOnLoadScriptInline, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
			}
		}
	}

	public String getOnCreateScript() {
		String vOnCreateScript = "var button;" + "\n";
		vOnCreateScript += "\n";
		vOnCreateScript += "button = new ASSOButton(\"" + this.getASId() + "\");" + "\n";
		vOnCreateScript += "\n";
		vOnCreateScript += this.ivOnCreateScript;

		return vOnCreateScript;
	}	
	
	public void onCreate() {
		String vOnCreateScriptInline = this.getOnCreateScript();
		// Without an onCreate body, or with an empty one, nothing is evaluated. A script error is
		// logged rather than thrown.
		if ((this.ivOnCreateScript != null) && (this.ivOnCreateScript.length() > 0)) {
			try {
				ASApp.evaluateString(vOnCreateScriptInline, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
			}
		}
	}
	
	@Override
	public void persistData() {
	}

	@Override
	public void restoreData() {
	}

}
