/*
 * Wraps one ASDatePicker found by control id so scripts can set and read its text, enabled state,
 * year, month and day. Every setter is handed to ASApp.runOnUiThread as a Runnable that skips a
 * missing control. The getters read the picker on the caller's thread and return strings rather
 * than numbers, even though the matching setters take ints.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASDatePicker;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSODatePicker extends ScriptableObject implements Scriptable {
	private static final long serialVersionUID = 5318382264656213185L;
	private ASDatePicker ivWrappedInstance = null;

	public ASSODatePicker(){}

	public ASSODatePicker( String aControlId ){
		this.ivWrappedInstance = (ASDatePicker)(ASApp.ControlManager.getControl(aControlId));
	}

	@Override
	public String getClassName() {
		return "ASSODatePicker";
	}

	public void jsFunction_setText(final String aText)
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODatePicker.this.ivWrappedInstance != null )
				{
					ASSODatePicker.this.ivWrappedInstance.setText(aText);
				}
			}
		});
	} 

	/**
	 * Converts the picker's CharSequence text to a String for the script.
	 */
	public String jsFunction_getText()
	{
		return this.ivWrappedInstance.getText().toString();
	} 


	public void jsFunction_setEnabled(final boolean aEnabled)
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODatePicker.this.ivWrappedInstance != null )
				{
					ASSODatePicker.this.ivWrappedInstance.setEnabled(aEnabled);
				}
			}
		});
	} 



	public String jsFunction_isPersistentDataAvailable(){
		// Returns the text "true" or "false" rather than a boolean. In script code any non-empty
		// string is truthy, so callers must compare the result against "true".
		return (this.ivWrappedInstance.isPersistentDataAvailable()) ? "true" : "false";
	}

	public void jsFunction_setYear(final int aYear)
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODatePicker.this.ivWrappedInstance != null )
				{
					// Year, month and day are set by three separate calls, each queued on its own,
					// and the int passes through unchecked.
					ASSODatePicker.this.ivWrappedInstance.setYear(aYear);
				}
			}
		});
	} 


	public String jsFunction_getSelectedYear()
	{
		// Comes back as a String, so scripts must convert it before doing arithmetic.
		return this.ivWrappedInstance.getSelectedYear();
	} 


	public void jsFunction_setMonth(final int aMonth)
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODatePicker.this.ivWrappedInstance != null )
				{
					ASSODatePicker.this.ivWrappedInstance.setMonth(aMonth);
				}
			}
		});
	} 


	public String jsFunction_getSelectedMonth()
	{
		return this.ivWrappedInstance.getSelectedMonth();
	} 

	public void jsFunction_setDay(final int aDay)
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODatePicker.this.ivWrappedInstance != null )
				{
					ASSODatePicker.this.ivWrappedInstance.setDay(aDay);
				}
			}
		});
	} 


	public String jsFunction_getSelectedDay()
	{
		return this.ivWrappedInstance.getSelectedDay();
	} 

}
