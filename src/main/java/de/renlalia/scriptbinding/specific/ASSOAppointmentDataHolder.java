/*
 * Gives scripts access to an AppointmentDataHolder registered in ASApp.DataManager, and creates
 * and registers an empty one when the id is unknown. A script loads a month with
 * loadCalendarForMonth and then reads appointment ids by going from year to month to day to a list
 * position. ASSOAppointment takes a holder id and an appointment id in the same way to wrap a
 * single entry.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.AppointmentDataHolder;

import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOAppointmentDataHolder class.
 *
 *************************************************************/
public class ASSOAppointmentDataHolder extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -2669838155587220843L;
	private AppointmentDataHolder ivWrappedInstance;

	public ASSOAppointmentDataHolder() {

	}

	public ASSOAppointmentDataHolder(String aId) {
		if(aId != null && !aId.equals("undefined"))
		{
			ivWrappedInstance = (AppointmentDataHolder)ASApp.DataManager.getControlData(aId);
			// The lookup goes through getControlData, but a missing holder is stored with put into
			// the map from getData(), under the same id.
			if( ivWrappedInstance == null )
			{
				AppointmentDataHolder appointmentDataHolder = new AppointmentDataHolder();
				ASApp.DataManager.getData().put( aId, appointmentDataHolder );
				ivWrappedInstance = appointmentDataHolder;
			}
		}
	}

	@Override
	public String getClassName() {
		return "ASSOAppointmentDataHolder";
	}


	/**
	 * Function returns the appointmentid for the given date, index
	 * @param aYear
	 * @param aMonth
	 * @param aDay
	 * @param aIndex
	 */
	public String jsFunction_getAppointmentIdForDayAndIndex( int aYear, int aMonth, int aDay, int aIndex )
	{
		// Each level of the chain is dereferenced without a check, so a null year, month or day
		// holder throws NullPointerException.
		AppointmentDataHolder.YearDataHolder yearDataHolder = ivWrappedInstance.getDataYear(aYear);
		AppointmentDataHolder.MonthDataHolder monthDataHolder = yearDataHolder.getDataForMonth( aMonth-1 ); // month index is zero-based
		AppointmentDataHolder.DayDataHolder dayDataHolder = monthDataHolder.getDataForDay( aDay );
		List<AppointmentDataHolder.AppointmentHolder> appointments = dayDataHolder.getAppointments();
		// List.get throws IndexOutOfBoundsException unless 0 <= aIndex < the number of
		// appointments that day.
		AppointmentDataHolder.AppointmentHolder appointment = appointments.get( aIndex );

		return appointment.getId();
	}

	public void jsFunction_loadCalendarForMonth( int aYear, int aMonth )
	{
		// aMonth is passed on unchanged here, while getAppointmentIdForDayAndIndex subtracts one
		// before its month lookup; a script passing 3 reaches month index 2 in that method.
		ivWrappedInstance.loadCalendarForMonth( aYear, aMonth );
	}
}
