/*
 * Exposes a time picker control, fetched by id from ASApp.ControlManager, to scripts. Text,
 * enabled state, hour and minute are set on tasks posted through ASApp.runOnUiThread, and each
 * task checks for a wrapped control. The text, the selected hour and minute, and the
 * persistent-data flag are read directly on the calling thread.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASTimePicker;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOTimePicker extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -7157908242798686656L;
	private ASTimePicker ivWrappedInstance;

	public ASSOTimePicker() {
		
	}
	
	public ASSOTimePicker(String aControlId) {
		this.ivWrappedInstance = (ASTimePicker) ASApp.ControlManager.getControl(aControlId);
	}
	
	@Override
	public String getClassName() {
		return "ASSOTimePicker";
	}
	
	public void jsFunction_setText(final String aText) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setText(aText);
				}
			}
		});
	}
	
	/**
	 * Converts the view's text to a plain String for the script.
	 */
	public String jsFunction_getText() {
		return this.ivWrappedInstance.getText().toString();
	}
	
	public void jsFunction_setEnabled(final boolean aEnabled) {
		ASApp.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setEnabled(aEnabled);
				}
			}
		});
	}
	
	/**
	 * Returns the string "true" or "false", and both are truthy in JavaScript, so scripts must
	 * compare against "true".
	 */
	public String jsFunction_isPersistentDataAvailable() {
		return (this.ivWrappedInstance.isPersistentDataAvailable() ? "true" : "false");
	}
	
	public void jsFunction_setHour(final int aHour) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setHour(aHour);
				}
			}
		});
	}
	
	/**
	 * The hour comes back as a string, not a number, even though setHour takes an int.
	 */
	public String jsFunction_getSelectedHour() {
		return this.ivWrappedInstance.getSelectedHour();
	}
	
	public void jsFunction_setMinute(final int aMinute) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setMinute(aMinute);
				}
			}
		});
	}
	
	public String jsFunction_getSelectedMinute() {
		return this.ivWrappedInstance.getSelectedMinute();
	}
}
