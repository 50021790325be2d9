/*
 * Wraps one appointment of an AppointmentDataHolder for Rhino scripts. The two-id constructor
 * finds the holder in ASApp.DataManager by control id and then the appointment inside it by
 * appointment id. Each jsFunction_ method returns one field of that appointment unchanged.
 * Execution and end times are offered as a date string, a time string and separate year, month,
 * day, hour and minute ints. Each of the four categories has a getter for its value and a getter
 * for its String form.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.AppointmentDataHolder;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOAppointment class.
 *
 *************************************************************/
public class ASSOAppointment extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -2669838155587220843L;
	/**
	 * Stays null until the two-id constructor finds an appointment; every script getter
	 * dereferences it without a check.
	 */
	private AppointmentDataHolder.AppointmentHolder ivWrappedInstance;

	public ASSOAppointment() {

	}

	/**
	 * Both ids must be non-null and not "undefined", the string Rhino passes for an undefined
	 * script value; otherwise the field stays null and each getter throws NullPointerException.
	 */
	public ASSOAppointment(String aAppointmentDataHolderId, String aAppointmentId) {
		if(aAppointmentDataHolderId != null && !aAppointmentDataHolderId.equals("undefined"))
		{
			if(aAppointmentId != null && !aAppointmentId.equals("undefined"))
			{
				// Throws ClassCastException if another type is stored under the id, and
				// NullPointerException on the next line if no holder exists under it.
				AppointmentDataHolder appointmentDataHolder = (AppointmentDataHolder)ASApp.DataManager.getControlData(aAppointmentDataHolderId);
				// Whatever getAppointmentById returns for an unknown id is stored as is, and a bad
				// result only shows up when a getter is called.
				ivWrappedInstance = appointmentDataHolder.getAppointmentById(aAppointmentId);
			}
		}
	}

	@Override
	public String getClassName() {
		return "ASSOAppointment";
	}

	public String jsFunction_getHeadline()
	{
		return ivWrappedInstance.getText();
	}

	public String jsFunction_getText()
	{
		return ivWrappedInstance.getText();
	}

	public String jsFunction_getId()
	{
		return ivWrappedInstance.getId();
	}

	public String jsFunction_getExecdateString()
	{
		return ivWrappedInstance.getExecdateString();
	}

	public String jsFunction_getExectimeString()
	{
		return ivWrappedInstance.getExectimeString();
	}

	/**
	 * Execution date parts come as separate ints, so scripts must combine year, month, day, hour
	 * and minute themselves; the month numbering is whatever getExecdateMonth returns.
	 */
	public int jsFunction_getExecdateYear()
	{
		return ivWrappedInstance.getExecdateYear();
	}

	public int jsFunction_getExecdateMonth()
	{
		return ivWrappedInstance.getExecdateMonth();
	}
	
	public int jsFunction_getExecdateDay()
	{
		return ivWrappedInstance.getExecdateDay();
	}
	
	public int jsFunction_getExecdateHour()
	{
		return ivWrappedInstance.getExecdateHour();
	}
	
	public int jsFunction_getExecdateMinute()
	{
		return ivWrappedInstance.getExecdateMinute();
	}
	
	public String jsFunction_getEnddateString()
	{
		return ivWrappedInstance.getEnddateString();
	}

	public String jsFunction_getEndtimeString()
	{
		return ivWrappedInstance.getEndtimeString();
	}

	/**
	 * End date parts follow the same split as the execution date parts above.
	 */
	public int jsFunction_getEnddateYear()
	{
		return ivWrappedInstance.getEnddateYear();
	}

	public int jsFunction_getEnddateMonth()
	{
		return ivWrappedInstance.getEnddateMonth();
	}

	public int jsFunction_getEnddateDay()
	{
		return ivWrappedInstance.getEnddateDay();
	}

	public int jsFunction_getEnddateHour()
	{
		return ivWrappedInstance.getEnddateHour();
	}

	public int jsFunction_getEnddateMinute()
	{
		return ivWrappedInstance.getEnddateMinute();
	}

	/**
	 * Categories 1 to 4 each pair a getAppCatN getter with a getAppCatNString getter, and both
	 * forward to the holder unchanged.
	 */
	public String jsFunction_getAppCat1()
	{
		return ivWrappedInstance.getAppCat1();
	}

	public String jsFunction_getAppCat1String()
	{
		return ivWrappedInstance.getAppCat1String();
	}

	public String jsFunction_getAppCat2()
	{
		return ivWrappedInstance.getAppCat2();
	}

	public String jsFunction_getAppCat2String()
	{
		return ivWrappedInstance.getAppCat2String();
	}

	public String jsFunction_getAppCat3()
	{
		return ivWrappedInstance.getAppCat3();
	}

	public String jsFunction_getAppCat3String()
	{
		return ivWrappedInstance.getAppCat3String();
	}

	public String jsFunction_getAppCat4()
	{
		return ivWrappedInstance.getAppCat4();
	}

	public String jsFunction_getAppCat4String()
	{
		return ivWrappedInstance.getAppCat4String();
	}

	public String jsFunction_getUserFirstname()
	{
		return ivWrappedInstance.getUserFirstname();
	}

	public String jsFunction_getUserName()
	{
		return ivWrappedInstance.getUserName();
	}
	
	/**
	 * Scripts use this count to bound the index passed to the two ByIndex participant getters;
	 * what an out-of-range index does depends on AppointmentHolder.
	 */
	public int jsFunction_getNumberOfParticipants()
	{
		return ivWrappedInstance.getNumberOfParticipants();
	}
	
	public String jsFunction_getParticipantByIndex( int aIndex )
	{
		return ivWrappedInstance.getParticipantByIndex( aIndex );
	}
	public String jsFunction_getParticipantIdByIndex( int aIndex )
	{
		return ivWrappedInstance.getParticipantIdByIndex( aIndex );
	}

	public String jsFunction_getEID()
	{
		return ivWrappedInstance.getEID();
	}
}
