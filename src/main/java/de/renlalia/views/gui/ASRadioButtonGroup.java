/*
 * Builds a group of radio buttons from an XML control node and ties selection changes to a script.
 * fromXML sets orientation, id, converted geometry, enabled, visible and alpha, then reads the
 * onClick, onCreate and onLoad action scripts. An onClick script with text installs a
 * checked-change listener that runs it with the id of the newly checked button. addButton adds
 * buttons one at a time and numbers them 1, 2, 3 in the order added. These numbers are what
 * setButtonChecked accepts and what getCheckedButton and the onClick script receive. After
 * parsing, fromXML runs onCreate, restoreData and onLoad in that order.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.util.List;

import org.w3c.dom.Node;

public class ASRadioButtonGroup extends RadioGroup implements ASViewInterface {

	// CONTROL FIELDS
	private String ivId;
	private float ivX;
	private float ivY;
	private float ivWidth;
	private float ivHeight;
	private boolean ivEnabled;
	private String ivOnLoadScript;
	private String ivOnCreateScript;
	private String ivOnClickScript;
	/**
	 * Id for the next button added. It starts at 1 and grows by one per addButton, so ids follow
	 * insertion order within this group.
	 */
	private int ivButtonId;
	private Context ivContext;
	
	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		// Float coordinates are truncated to whole pixels; a height of 80.6 becomes 80.
		return new AbsoluteLayout.LayoutParams((int) ivWidth, (int) ivHeight, (int) ivX,
				(int) ivY);
	}

	public ASRadioButtonGroup(Context aContext) {
		super(aContext);
		ivContext = aContext;
		ivButtonId = 1;
		ASApp.ControlManager.addControl(this);
		setId(ASApp.getNextTempId());
	}

	public void fromXML(ASViewInterface aParent, Node aNodeElement) {

		// Vertical is set before parsing, so a node without an orientation child stays vertical.
		setOrientation(RadioGroup.VERTICAL); 
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		if (ivId == null) {
			// Without an id attribute, the temporary view id from the constructor becomes the
			// script id as a decimal string.
			ivId = Integer.valueOf(getId()).toString();
		}

		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent,
				aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent,
				aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent,
				aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent,
				aNodeElement, "height");

		Node childNode = XMLUtils.getNodeElementByName(aNodeElement, "enabled");
		if (childNode != null) {
			ivEnabled = XMLUtils.getBooleanFromNodeValue(childNode);
			this.setEnabled(ivEnabled);
		}

		childNode = XMLUtils.getNodeElementByName(aNodeElement, "visible");
		if (childNode != null) {
			if (XMLUtils.getBooleanFromNodeValue(childNode) == true) {
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.INVISIBLE);
			}
		}

		childNode = XMLUtils.getNodeElementByName(aNodeElement, "orientation");
		if (childNode != null) {
			// Only the exact lower-case value horizontal switches the layout. Any other value,
			// including Horizontal, leaves it vertical.
			if ("horizontal".equals( XMLUtils.getStringFromNodeValue(childNode))) {
				setOrientation(RadioGroup.HORIZONTAL);
			}
			else {
				setOrientation(RadioGroup.VERTICAL);
			}
		}
		
		childNode = XMLUtils.getNodeElementByName(aNodeElement, "alpha");
		if (childNode != null) {
			try {
				// An unparsable alpha value is logged and the view keeps its current alpha. The
				// rest of the node is still read.
				float alpha = XMLUtils.getFloatFromNodeValue(childNode);
				Util.setAlphaForView(this, alpha);
			}
			catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}

		List<Node> actionNodes = XMLUtils.getElementsByName(aNodeElement,
				"action");
		if (actionNodes != null && actionNodes.size() > 0) {
			for (Node actionNode : actionNodes) {
				if (actionNode != null) {
					try {
						Node eventNode = actionNode.getAttributes()
								.getNamedItem("event");
						if (eventNode != null) {

							// Event names match without regard to case, and each error on one
							// action node is logged before the next node is tried.
							if (eventNode.getNodeValue().equalsIgnoreCase(
									"onClick") == true) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
									ivOnClickScript = XMLUtils
											.getCDATAEncapsulatedString(actionNode);

									// The listener is installed only for non-empty onClick text. A
									// later onClick action replaces both the stored script and the
									// listener.
									if (ivOnClickScript != null
											&& ivOnClickScript.length() > 0) {
										setOnCheckedChangeListener(new OnCheckedChangeListener() {							
											// RadioGroup calls this for user taps and for
											// programmatic check calls such as setButtonChecked.
											// Clearing the selection passes -1.
											public void onCheckedChanged(RadioGroup group, int checkedId) {
												try {
													onClick(checkedId);
												} catch (Exception e) {
													ASLogging.logException(ASLogging.SEVERITY_ERROR,  e);
												}
											}
										});
									}

								}
							} else if (eventNode.getNodeValue()
									.equalsIgnoreCase("onCreate") == true) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
									ivOnCreateScript = XMLUtils
											.getCDATAEncapsulatedString(actionNode);
								}
							} else if (eventNode.getNodeValue()
									.equalsIgnoreCase("onLoad") == true) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
									ivOnLoadScript = XMLUtils
											.getCDATAEncapsulatedString(actionNode);
								}
							}
						}
					} catch (Exception ex) {
						ASLogging.logException(
								ASLogging.SEVERITY_ERROR, ex);
					}
				}
			}
		}

		// Execute onCreate Script
		onCreate();
		// Restore persisted data
		restoreData();
		// Execute onLoad Script
		onLoad();
	}

	@Override
	public String getASId() {
		return ivId;
	}

	public String getOnCreateScript() {
		String retVal = "var radioButtonGroup;\n";
		retVal += "\n";
		// For id "g1" this line reads radioButtonGroup = new ASSORadioButtonGroup("g1"); before
		// the onCreate script.
		retVal += "radioButtonGroup = new ASSORadioButtonGroup(\""
				+ this.getASId() + "\");\n";
		retVal += "\n";
		retVal += ivOnCreateScript;
		return retVal;
	}

	// Override this method if you do not want to call a javascript method
	public void onCreate() {
		String script = getOnCreateScript();
		// The script is built first but evaluated only when onCreate text was parsed, and errors
		// are logged.
		if (ivOnCreateScript != null && ivOnCreateScript.length() > 0) {
			try {
				ASApp.evaluateString(script, false);
			} catch (Exception ex) {
				ASLogging.logException(
						ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	@Override
	public String getOnLoadScript() {
		String retVal = "var radioButtonGroup;\n";
		retVal += "\n";
		retVal += "radioButtonGroup = new ASSORadioButtonGroup(\""
				+ this.getASId() + "\");\n";
		retVal += "\n";
		retVal += ivOnLoadScript;
		return retVal;
	}

	// Override this method if you do not want to call a javascript method
	@Override
	public void onLoad() {
		String script = getOnLoadScript();
		// Runs only with non-empty onLoad text; fromXML calls this after onCreate and restoreData.
		if (ivOnLoadScript != null && ivOnLoadScript.length() > 0) {
			try {
				ASApp.evaluateString(script, false);
			} catch (Exception ex) {
				ASLogging.logException(
						ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	public String getOnClickScript(int aCheckedId) {
		String retVal = "var radioButtonGroup;\n";
		retVal += "var checkedId;\n";
		retVal += "\n";
		retVal += "radioButtonGroup = new ASSORadioButtonGroup(\""
				+ this.getASId() + "\");\n";
		// Exposes the selected button's number to the script. A checked id of 2 gives checkedId =
		// 2; just before the user's onClick code.
		retVal += "checkedId = " + aCheckedId + ";\n";
		retVal += "\n";
		retVal += ivOnClickScript;
		return retVal;
	}

	// Override this method if you do not want to call a javascript method
	public void onClick(int aCheckedId) {
		String script = getOnClickScript(aCheckedId);
		// Evaluates only when an onClick script with text was parsed, and evaluation errors are
		// logged rather than thrown.
		if (ivOnClickScript != null && ivOnClickScript.length() > 0) {
			try {
				ASApp.evaluateString(script, false);
			} catch (Exception ex) {
				ASLogging.logException(
						ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	@Override
	public void refreshView() {
	}

	@Override
	public void restoreData() {
	}

	@Override
	public void persistData() {
	}

	/**
	 * Creates a radio button with black text and the next sequential id, and appends it as the
	 * last child. The counter advances only after the view is added, so the first button gets 1
	 * and the second gets 2.
	 */
	public void addButton(String aTitle) {
		RadioButton radioButton = new RadioButton(ivContext);
		radioButton.setId(ivButtonId);
		radioButton.setText(aTitle);
		radioButton.setTextColor(Color.BLACK);
		addView(radioButton);
		ivButtonId++;
	}

	public void setButtonChecked(int aId) {
		// Checking a button fires the checked-change listener, so an installed onClick script runs
		// here as well.
		check(aId);
	}

	public int getCheckedButton() {
		// Returns the id that addButton assigned to the checked button, or -1 when none is
		// checked.
		return getCheckedRadioButtonId();
	}
}
