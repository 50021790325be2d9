/*
 * Lets scripts set the location and vehicle text on an ASKurierStatus control found by id in
 * ASApp.ControlManager. Each setter hands the change to ASApp.runOnUiThread in a Runnable, so the
 * control is only touched inside that Runnable and not directly on the calling thread.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.specific.ASKurierStatus;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOKurierStatus class.
 *
 *************************************************************/
public class ASSOKurierStatus extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -2248403998067122231L;
	private ASKurierStatus ivWrappedInstance;

	public ASSOKurierStatus() {

	}

	public ASSOKurierStatus(String aControlId) {
		if(aControlId != null && !aControlId.equals("undefined"))
		{
			// A control of another type throws ClassCastException; a missing one leaves the field
			// null.
			ivWrappedInstance = (ASKurierStatus)ASApp.ControlManager.getControl(aControlId);
		}
	}

	@Override
	public String getClassName() {
		return "ASSOKurierStatus";
	}

	/**
	 * The parameter is final because the anonymous Runnable captures it.
	 */
	public void jsFunction_setLocation( final String aLocation )
	{
		ASApp.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// A null control makes the setter do nothing instead of throwing, unlike the data
				// wrappers.
				if( ivWrappedInstance != null )
					ivWrappedInstance.setLocationText(aLocation);
			}
		});
	}

	public void jsFunction_setVehicle( final String aVehicle )
	{
		ASApp.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				if( ivWrappedInstance != null )
					ivWrappedInstance.setVehicleText(aVehicle);
			}
		});
	}

}
