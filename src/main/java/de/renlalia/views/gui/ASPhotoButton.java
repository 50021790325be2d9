/*
 * Builds a camera button from an XML control node. It parses the same id, geometry, text, enabled,
 * visible and onCreate/onLoad action settings as the phone button, then on click asks the camera
 * app to save a picture into a new file. The file path combines the SD card path with a timestamp.
 * The file's bare name is stored in the shared global data under image_taken_filename. After
 * parsing, fromXML runs onCreate, restoreData and onLoad in that order, and each script is
 * preceded by a line that binds the variable button to this control's id.
 */
package de.renlalia.views.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.File;
import java.util.List;

import org.w3c.dom.Node;

public class ASPhotoButton extends Button implements ASViewInterface{

	// CONTROL FIELDS
	private String ivId;
	private float ivX;
	private float ivY;
	private float ivWidth;
	private float ivHeight;
	private boolean ivEnabled;
	private String ivOnLoadScript;
	private String ivOnCreateScript;
	private Context ivContext;
	/**
	 * Full path of the latest capture target; createImageFile rewrites it on each click.
	 */
	private String ivImageFileName;

	public String getOnLoadScript() {
		String retVal = "var button;\n";
		retVal += "\n";
		// For id "cam" this line becomes button = new ASSOPhotoButton("cam"); ahead of the stored
		// onLoad script.
		retVal += "button = new ASSOPhotoButton(\"" + this.getASId() + "\");\n";
		retVal += "\n";
		retVal += ivOnLoadScript;
		return retVal;
	}
	
	public void onLoad() {
		String script = getOnLoadScript();
		// Nothing runs unless an onLoad action supplied non-empty text, and evaluation errors are
		// logged rather than thrown.
		if (ivOnLoadScript != null && ivOnLoadScript.length() > 0) {
			try {
				ASApp.evaluateString(script, false);
			}
			catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR,  ex);
			}
		}
	}
	
	public void refreshView() {
	}
	
	public void restoreData() {
	}
	
	public void persistData() {
	}

	/**
	 * Registers with the control manager and takes a temporary view id, which serves as the script
	 * id when the XML gives none.
	 */
	public ASPhotoButton(Context context) {
		super(context);
		ivContext = context;
		ASApp.ControlManager.addControl(this);
		setId(ASApp.getNextTempId());
	}
	
	public AbsoluteLayout.LayoutParams getASLayoutParams(){
        // Float coordinates are truncated to int pixels, so an x of 15.8 becomes 15.
        return new AbsoluteLayout.LayoutParams((int) ivWidth, (int) ivHeight, (int) ivX, (int) ivY);
	}

	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		if (ivId == null) {
			// The fallback id is the temporary view id set in the constructor, written as a
			// decimal string.
			ivId = Integer.valueOf(getId()).toString();
		}
		
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");

		Node childNode = XMLUtils.getNodeElementByName(aNodeElement, "text");
		if (childNode != null) {
			setText(XMLUtils.getStringFromNodeValue(childNode));
		}
		
		childNode = XMLUtils.getNodeElementByName(aNodeElement, "enabled");
		if (childNode != null) {
			ivEnabled = XMLUtils.getBooleanFromNodeValue(childNode);
			this.setEnabled(ivEnabled);
		}
		
		childNode = XMLUtils.getNodeElementByName(aNodeElement, "visible");
		if (childNode != null) {
			if (XMLUtils.getBooleanFromNodeValue(childNode) == true) {
				setVisibility(View.VISIBLE);
			}
			else {
				setVisibility(View.INVISIBLE);
			}			
		}

		// Matching of onCreate and onLoad ignores case. A repeated event keeps the last script,
		// and an error on one action node is logged without stopping the others.
		List<Node> actionNodes = XMLUtils.getElementsByName(aNodeElement, "action");
		if (actionNodes != null && actionNodes.size() > 0) {
			for (Node actionNode : actionNodes) {
				if (actionNode != null) {
					try {
						Node eventNode = actionNode.getAttributes().getNamedItem("event");
						if (eventNode != null) {
			
							if (eventNode.getNodeValue().equalsIgnoreCase("onCreate") == true) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null)  {
									ivOnCreateScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
								}
							}
							else if (eventNode.getNodeValue().equalsIgnoreCase("onLoad") == true) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null)  {
									ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
								}
							}
						}
					}
					catch (Exception ex) {
						ASLogging.logException(ASLogging.SEVERITY_ERROR,  ex);
					}
				}
			}
		}
		
		this.setOnClickListener(new OnClickListener() {
		
			public void onClick(View arg0) {
				try {
		            // If createImageFile could not build the path it returns null. The exception
		            // that follows here is caught below, so the camera is not started.
		            File photo = createImageFile();
					
					// Remember the name of the file the picture is written to
					ASApp.GlobalData.putData("image_taken_filename", photo.getName());
					
					// EXTRA_OUTPUT makes the camera app write the full-size picture to the given
					// file rather than return it in the result data.
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// ivContext must be an Activity, and a failed cast is caught and reported with
					// a message. The activity receives the capture result under request code 1.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
					
					// Start the camera with request code 1
					(((Activity) ivContext)).startActivityForResult(takePictureIntent, 1);
					
				}
				catch(Exception e) {
					ASApp.Instance.getViewManager().jsFunction_showMessage("Anrufversuch gescheitert");
				}
			}
		});
		
		// Execute onCreate Script
		onCreate();
		// Restore persisted data
		restoreData();
		// Execute onLoad Script
		onLoad();
	}
	
	public String getASId() {
		return ivId;
	}
	
	public String getOnCreateScript() {
		String retVal = "var button;\n";
		retVal += "\n";
		retVal += "button = new ASSOPhotoButton(\"" + this.getASId() + "\");\n";
		retVal += "\n";
		retVal += ivOnCreateScript;
		return retVal;
	}
	
	public void onCreate() {
		String script = getOnCreateScript();
		if (ivOnCreateScript != null && ivOnCreateScript.length() > 0) {
			try {
				ASApp.evaluateString(script, false);
			}
			catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR,  ex);
			}
		}
	}
	
	/**
	 * Builds the target path as the SD card path, a slash and a corrected timestamp, and stores it
	 * in ivImageFileName. It wraps the path in a File without creating anything on disk. On any
	 * exception it logs the error and returns null.
	 */
	private File createImageFile() {
		File image = null;
		// Make path name
		try {
		  ivImageFileName = Util.getSDCardPath() + "/" + Util.getCorrectedTimestamp();
		  image = new File(ivImageFileName);
		}
		catch (Exception ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR,  ex);
		}

	  return image;
	}

}
