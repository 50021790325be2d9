/*
 * Button that opens a 24-hour TimePickerDialog when tapped and keeps the chosen hour and minute,
 * running script snippets taken from its XML node. fromXML reads the geometry, title, enabled
 * state and the onCreate, onLoad and onSetTime action scripts. It then runs onCreate, restores any
 * time saved in ASApp.GlobalData under a layout-and-control key, and runs onLoad. Each script gets
 * a preamble that binds a timepicker variable to this control's id, and the onSetTime script also
 * binds hour and minute.
 */
package de.renlalia.views.gui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.TimePicker;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.XMLUtils;

import java.util.List;

import org.w3c.dom.Node;

public class ASTimePicker extends Button implements ASViewInterface {
	
	private float ivX;
	private float ivY;
	private float ivWidth;
	private float ivHeight;
	private String ivId;
	private boolean ivEnabled;
	private String ivOnCreateScript;
	private String ivOnLoadScript;
	private String ivOnSetTimeScript;
	private TimePickerDialog ivTimePickerDialog;
	/**
	 * Current time, 0 until restored or picked; it seeds the dialog and is written into the
	 * onSetTime script.
	 */
	private int ivHour;
	private int ivMinute;

	/**
	 * Registers with ASApp.ControlManager at construction, before fromXML has set the XML id.
	 */
	public ASTimePicker(Context context) {
		super(context);
		ASApp.ControlManager.addControl(this);
	}

	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		// The Android view id is a fresh temporary one, while the XML id stays in ivId for script
		// binding and persistence keys.
		this.setId(ASApp.getNextTempId());
		
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
		Node lNode = XMLUtils.getNodeElementByName(aNodeElement, "title");
		if (lNode != null) {
			this.setText(XMLUtils.getStringFromNodeValue(lNode));
		}
		
		lNode = XMLUtils.getNodeElementByName(aNodeElement, "enabled");
		if (lNode != null) {
			// Without an enabled element the button keeps its default state, and ivEnabled stays
			// false without being applied.
			ivEnabled = XMLUtils.getBooleanFromNodeValue(lNode);
			this.setEnabled(ivEnabled);
		}
		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onButtonClicked();
			}
		});
		
		// An action whose event matches none of the three names is ignored, and a later action for
		// the same event replaces an earlier one. An exception from one action is logged and the
		// loop moves on to the next.
		List<Node> lNodes = XMLUtils.getElementsByName(aNodeElement, "action");
		if (lNodes != null && lNodes.size() > 0) {
			for (Node lActionNode:lNodes) {
				if (lActionNode != null) {
					try {
						Node lEventNode = lActionNode.getAttributes().getNamedItem("event");
						if (lEventNode != null) {
							if (lEventNode.getNodeValue().equalsIgnoreCase("onCreate")) {
								if (XMLUtils.getStringFromNodeValue(lActionNode) != null) {
									ivOnCreateScript = XMLUtils.getStringFromNodeValue(lActionNode);
								}
							}
							
							if (lEventNode.getNodeValue().equalsIgnoreCase("onLoad")) {
								if (XMLUtils.getStringFromNodeValue(lActionNode) != null) {
									// The onLoad body is read through getCDATAEncapsulatedString,
									// while the other two events use getStringFromNodeValue.
									ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(lActionNode);
								}
							}
							
							if (lEventNode.getNodeValue().equalsIgnoreCase("onSetTime")) {
								if (XMLUtils.getStringFromNodeValue(lActionNode) != null) {
									ivOnSetTimeScript = XMLUtils.getStringFromNodeValue(lActionNode);
								}
							}
						}

					} catch (Exception ex) {
						ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
					}
				}
			}
		}
		
		// Order matters: restoreData needs ivId set and may fire onSetTime with the saved time, so
		// that script runs before onLoad.
		onCreate();
		restoreData();
		onLoad();
	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		return new AbsoluteLayout.LayoutParams((int)ivWidth, (int)ivHeight, (int)ivX, (int)ivY);
	}

	@Override
	public String getASId() {
		return ivId;
	}
	
	public void setHour(int aHour) {
		ivHour = aHour;
	}
	
	/**
	 * Hour is not padded while minute is, so 9:05 yields "9" and "05".
	 */
	public String getSelectedHour() {
		return new Integer(ivHour).toString();
	}
	
	public void setMinute(int aMinute) {
		ivMinute = aMinute;
	}
	
	public String getSelectedMinute() {
		return String.format("%02d", ivMinute);
	}
	
	public String getOnCreateScript() {
		String lScript = "var timepicker;\n";
		lScript += "\n";
		lScript += "timepicker = new ASSOTimePicker(\"" + this.getASId() + "\");\n";
		lScript += "\n";
		lScript += ivOnCreateScript;
		
		return lScript;
	}

	public void onCreate() {
		String lScript = getOnCreateScript();
		// The script is built first but is evaluated only when a non-empty onCreate body exists,
		// so a null body, which would append the text "null", never runs.
		if (ivOnCreateScript != null && ivOnCreateScript.length() > 0) {
			try {
				ASApp.evaluateString(lScript, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	@Override
	public String getOnLoadScript() {
		String lScript = "var timepicker;\n";
		lScript += "\n";
		lScript += "timepicker = new ASSOTimePicker(\"" + this.getASId() + "\");\n";
		lScript += "\n";
		lScript += ivOnLoadScript;
		
		return lScript;
	}

	@Override
	public void onLoad() {
		String lScript = getOnLoadScript();
		if (ivOnLoadScript != null && ivOnLoadScript.length() > 0) {
			try {
				ASApp.evaluateString(lScript, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}
	
	
	
	
	
	/**
	 * Builds the script for the onSetTime event.
	 */
	public String getOnSetTimeScript() {
		String lScript = "var hour;\n";
		lScript += "var minute;\n";
		lScript += "var timepicker;\n";
		lScript += "\n";
		// Values go in as unpadded literals, so 14:05 gives hour = 14; and minute = 5;.
		lScript += "hour = " + ivHour + ";\n";
		lScript += "minute = " + ivMinute + ";\n";
		lScript += "timepicker = new ASSOTimePicker(\"" + this.getASId() + "\");\n";
		lScript += "\n";
		lScript += ivOnSetTimeScript;
		
		return lScript;
	}
	
	public void onSetTime() {
		String lScript = getOnSetTimeScript();
		if (ivOnSetTimeScript != null && ivOnSetTimeScript.length() > 0) {
			try {
				ASApp.evaluateString(lScript, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}
	
	
	
	
	
	public void onButtonClicked() {
		TimePickerDialog.OnTimeSetListener lTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker aView, int aHourOfDay, int aMinute) {
				// The fields are updated before onSetTime so the generated script sees the chosen
				// values.
				ivHour = aHourOfDay;
				ivMinute = aMinute;
				onSetTime();
			}
		};
		
		// The dialog opens at the last stored time in 24-hour mode, and a new dialog is built on
		// every click.
		ivTimePickerDialog = new TimePickerDialog(this.getContext(), lTimeSetListener, ivHour, ivMinute, true);
		ivTimePickerDialog.show();
	}

	@Override
	public void refreshView() {
		
	}

	@Override
	public void persistData() {
		// Keys combine the current layout's id and this control's id, so layout "main" and control
		// "start" give "main_start_hour" and "main_start_minute".
		String lControlPrefix = ASApp.CurrentActivity.getLayout().getASId() + "_" + getASId();
		ASApp.GlobalData.putData(lControlPrefix + "_hour", new Integer(ivHour).toString());
		ASApp.GlobalData.putData(lControlPrefix + "_minute", new Integer(ivMinute).toString());
	}

	public boolean isPersistentDataAvailable() {
		String lControlPrefix = ASApp.CurrentActivity.getLayout().getASId() + "_" + getASId();
		// Only the hour key is checked, and dataAvailable's result is compared with the string
		// "true".
		return ASApp.GlobalData.dataAvailable(lControlPrefix + "_hour").equals("true");
	}
	
	@Override
	public void restoreData() {
		String lControlPrefix = ASApp.CurrentActivity.getLayout().getASId() + "_" + getASId();
		if (isPersistentDataAvailable()) {
			// Restored values are parsed from the stored strings, then onSetTime replays the
			// script as if the user had picked that time.
			ivHour = new Integer((String)ASApp.GlobalData.getData(lControlPrefix + "_hour"));
			ivMinute = new Integer((String)ASApp.GlobalData.getData(lControlPrefix + "_minute"));
			onSetTime();
		}
	}
}
