/*
 * A button control built from an XML element, placed at absolute coordinates, that opens
 * ASImagePickerActivity for a filename prefix. fromXML reads id, position, size, text, prefix,
 * enabled, visible, selection and the onCreate, onLoad and onClick action scripts, then runs
 * onCreate, restoreData and onLoad in that order. Each script is evaluated after a prelude that
 * binds the script variable imagepicker to an ASSOImagePicker for this control's id. A click runs
 * the onClick script and then starts the picker, passing the prefix and selection flag as intent
 * extras. processHTTPRequest posts an XML message to a URL and returns the response text.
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
import de.renlalia.util.ParserUtils;
import de.renlalia.util.XMLUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The Class ASImagePickerView.
 */
public class ASImagePickerView extends Button implements ASViewInterface {

	/** The iv id. */
	private String ivId;

	/** The iv on load script. */
	private String ivOnLoadScript;

	/** The iv on create script. */
	private String ivOnCreateScript;

	/** The iv on click script. */
	private String ivOnClickScript;

	/** The iv x. */
	private float ivX;

	/** The iv y. */
	private float ivY;

	/** The iv height. */
	private float ivHeight;

	/** The iv width. */
	private float ivWidth;

	/** The iv enabled. */
	private boolean ivEnabled;

	/** The iv selection allowed. */
	private boolean ivSelectionAllowed;

	/** The iv filename prefix. */
	private String ivFilenamePrefix;

	/** The iv context. */
	private Context ivContext;

	/**
	 * Instantiates a new aS image picker view.
	 * 
	 * @param context the context
	 */
	public ASImagePickerView(Context context) {
		super(context);
		ivContext = context;
		// The temporary id set next serves as the control id when the XML element has no id
		// attribute.
		ASApp.ControlManager.addControl(this);
		setId(ASApp.getNextTempId());
	}

	/**
	 * From xml.
	 * 
	 * @param aParent       the a parent
	 * @param aNodeElement  the a node element
	 */
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		if (ivId == null) {
			// E.g. a temporary id of 42 gives the control id "42".
			ivId = Integer.valueOf(this.getId()).toString();
		}

		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");

		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");

		Node node = XMLUtils.getNodeElementByName(aNodeElement, "text");
		if (node != null) {
			setText(XMLUtils.getStringFromNodeValue(node));
		}

		node = XMLUtils.getNodeElementByName(aNodeElement, "prefix");
		if (node != null) {
			ivFilenamePrefix = XMLUtils.getStringFromNodeValue(node);
		}

		node = XMLUtils.getNodeElementByName(aNodeElement, "enabled");
		if (node != null) {
			ivEnabled = XMLUtils.getBooleanFromNodeValue(node);
			// ivEnabled and setEnabled change only when an enabled node exists; otherwise the
			// Button's default stays.
			setEnabled(ivEnabled);
		}

		node = XMLUtils.getNodeElementByName(aNodeElement, "visible");
		if (node != null) {
			if (XMLUtils.getBooleanFromNodeValue(node)) {
				setVisibility(VISIBLE);
			} else {
				// INVISIBLE keeps the button's layout slot, unlike GONE.
				setVisibility(INVISIBLE);
			}
		}

		// Selection defaults to true and is passed to the picker, which hides checkboxes and the
		// accept button when it is false.
		ivSelectionAllowed = true;
		node = XMLUtils.getNodeElementByName(aNodeElement, "selection");
		if (node != null) {
			ivSelectionAllowed = XMLUtils.getBooleanFromNodeValue(node);
		}

		// Actions...
		List<Node> nodeList = XMLUtils.getElementsByName(aNodeElement, "action");
		if (nodeList != null && nodeList.size() > 0) {
			Iterator<Node> iterator = nodeList.iterator();
			while (iterator.hasNext()) {
				Node actionNode = iterator.next();
				if (actionNode != null) {
					try {
						// The event name is matched ignoring case; actions without an event
						// attribute or with another name are ignored, and a later action for the
						// same event overwrites an earlier one.
						Node eventNode = actionNode.getAttributes().getNamedItem("event");
						if (eventNode != null) {
							if (eventNode.getNodeValue().equalsIgnoreCase("onCreate")) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
									ivOnCreateScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
								}
							} else if (eventNode.getNodeValue().equalsIgnoreCase("onLoad")) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
									ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
								}
							} else if (eventNode.getNodeValue().equalsIgnoreCase("onClick")) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
									ivOnClickScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
									if (ivOnClickScript != null && ivOnClickScript.length() > 0) {

										// The listener is set only for a non-empty onClick script,
										// so without one, tapping the button does not open the
										// picker.
										this.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												try {
													// The script runs before the picker starts; an
													// exception from either step, including ivContext
													// not being an Activity, is logged.
													ASImagePickerView.this.onClick();
													Intent intent = new Intent(ivContext, ASImagePickerActivity.class);
													intent.putExtra("filename_prefix", ivFilenamePrefix);
													intent.putExtra("selection_allowed", ivSelectionAllowed);
													((Activity) ivContext).startActivity(intent);
												} catch (Exception ex) {
													ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
												}
											}
										});
									}
								}
							}
						}

					} catch (Exception ex) {
						ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
					}
				}
			}
		}
		// onCreate runs before onLoad; restoreData between them is empty in this class.
		onCreate();
		restoreData();
		onLoad();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.renlalia.views.gui.ASViewInterface#getASLayoutParams()
	 */
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		// Float coordinates are truncated to int, e.g. an x of 10.7 becomes 10.
		return new AbsoluteLayout.LayoutParams((int) ivWidth, (int) ivHeight, (int) ivX, (int) ivY);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.renlalia.views.gui.ASViewInterface#getASId()
	 */
	public String getASId() {
		return ivId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.renlalia.views.gui.ASViewInterface#getOnLoadScript()
	 */
	public String getOnLoadScript() {
		String script = "var imagepicker;\n";
		script = script + "\n";
		// For id "pick1" the prelude reads var imagepicker; then imagepicker = new
		// ASSOImagePicker("pick1"); followed by the stored script.
		script = script + "imagepicker = new ASSOImagePicker(\"" + getASId() + "\");\n";
		script = script + "\n";
		script = script + ivOnLoadScript;
		return script;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.renlalia.views.gui.ASViewInterface#onLoad()
	 */
	public void onLoad() {
		String script = this.getOnLoadScript();
		// The prelude is built even for an empty script, but nothing is evaluated unless the
		// stored script is non-empty.
		if (ivOnLoadScript != null && ivOnLoadScript.length() > 0) {
			try {
				ASApp.evaluateString(script, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	/**
	 * Gets the on create script.
	 * 
	 * @return the on create script
	 */
	public String getOnCreateScript() {
		String script = "var imagepicker;\n";
		script = script + "\n";
		script = script + "imagepicker = new ASSOImagePicker(\"" + getASId() + "\");\n";
		script = script + "\n";
		script = script + ivOnCreateScript;
		return script;
	}

	/**
	 * Runs the on create script.
	 */
	public void onCreate() {
		String script = this.getOnCreateScript();
		if (ivOnCreateScript != null && ivOnCreateScript.length() > 0) {
			try {
				ASApp.evaluateString(script, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.renlalia.views.gui.ASViewInterface#refreshView()
	 */
	public void refreshView() {
	}

	/**
	 * Gets the on click script.
	 * 
	 * @return the on click script
	 */
	public String getOnClickScript() {
		String script = "var imagepicker;\n";
		script = script + "\n";
		script = script + "imagepicker = new ASSOImagePicker(\"" + getASId() + "\");\n";
		script = script + "\n";
		script = script + ivOnClickScript;
		return script;
	}

	/**
	 * Runs the on click script.
	 */
	public void onClick() {
		String script = this.getOnClickScript();
		if (ivOnClickScript != null && ivOnClickScript.length() > 0) {
			try {
				ASApp.evaluateString(script);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	/**
	 * Empty; nothing is saved for this control.
	 */
	public void persistData() {
	}

	/**
	 * Empty, though fromXML calls it between the create and load scripts.
	 */
	public void restoreData() {
	}

	public void setVisibility(int aVisibility) {
		super.setVisibility(aVisibility);
	}

	/**
	 * Process HTTP request.
	 * 
	 * @param aURL       the a url
	 * @param aMessageXML the a message xml
	 * @return the string
	 */
	public String processHTTPRequest(String aURL, String aMessageXML) {
		URL url;
		StringBuffer result = null;
		try {
			url = new URL(aURL);
			result = new StringBuffer();
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setUseCaches(false);
			http.setDoInput(true);
			http.setDoOutput(true);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The length comes from the same byte array written below, so the header matches the
			// body size, e.g. "<a/>" gives "4".
			http.setRequestProperty("Content-length", (new Integer(aMessageXML.getBytes().length)).toString());
			http.setRequestProperty("Connection", "close");
			DataOutputStream dos = new DataOutputStream(http.getOutputStream());
			dos.write(aMessageXML.getBytes());
			dos.flush();
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
			String str;
			// Lines are rejoined with "\n", so the result always ends in a newline and the
			// original line endings are replaced.
			while ((str = inputReader.readLine()) != null) {
				result.append(str);
				result.append("\n");
			}
			inputReader.close();
			http.disconnect();
		} catch (Exception ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
		// Returns null only when the failure came before the buffer was created, such as a
		// malformed URL; a later failure returns what was read so far, possibly "".
		return ((result != null) ? result.toString() : null);
	}

	public void setFilenamePrefix(String aFilenamePrefix) {
		// The click listener reads the field at click time, so a new prefix applies to the next
		// opening of the picker.
		ivFilenamePrefix = aFilenamePrefix;
	}

}
