/*
 * Binds scripts to one ASCalendarView found by control id. Scripts can redraw it, set the selected
 * day, and read the selected day, month and year as ints. Refresh and day changes are posted
 * through ASApp.runOnUiThread and are skipped when no calendar was found, while the three getters
 * read the view directly.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.classes.calendar.ASCalendarView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOCalendar extends ScriptableObject implements Scriptable {
	private static final long serialVersionUID = 5318382264656213185L;
	private ASCalendarView ivWrappedInstance = null;

	public ASSOCalendar(){}

	public ASSOCalendar( String aControlId ){
		this.ivWrappedInstance = (ASCalendarView)(ASApp.ControlManager.getControl(aControlId));
	}

	@Override
	public String getClassName() {
		return "ASSOCalendar";
	}

	public void jsFunction_refreshView()
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOCalendar.this.ivWrappedInstance != null )
				{
					ASSOCalendar.this.ivWrappedInstance.refreshView();
				}
			}
		});
	}   
	/**
	 * The day passes to the view unchanged; no range check is made here.
	 */
	public void jsFunction_setSelectedDay(final int aDay )
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOCalendar.this.ivWrappedInstance != null )
				{
					ASSOCalendar.this.ivWrappedInstance.setSelectedDay(aDay);
				}
			}
		});
	}

	/**
	 * These getters return ints, unlike ASSODatePicker, whose getters return strings.
	 */
	public int jsFunction_getSelectedDay()
	{
		return this.ivWrappedInstance.getSelectedDay();
	}

	public int jsFunction_getSelectedMonth()
	{
		return this.ivWrappedInstance.getSelectedMonth();
	}

	public int jsFunction_getSelectedYear()
	{
		return this.ivWrappedInstance.getSelectedYear();
	}



}
