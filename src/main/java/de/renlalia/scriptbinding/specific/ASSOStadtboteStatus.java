/*
 * Exposes a courier status control from the GUI to scripts, found by its control id through
 * ASApp.ControlManager. The script can only switch the control on or off, and that call does
 * nothing when no control was found.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.specific.ASKurierStatus;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOStadtboteStatus extends ScriptableObject implements Scriptable
{
	private static final long serialVersionUID = -6830840897988307140L;
	
	private ASKurierStatus ivWrappedInstance;
	
	public ASSOStadtboteStatus() 
	{	}
	
	public ASSOStadtboteStatus(String aControlId)
	{
		// The cast throws ClassCastException if the id names a control of another type; an unknown
		// id leaves the field null.
		ivWrappedInstance = (ASKurierStatus) ASApp.ControlManager.getControl(aControlId);
	}
	
	public String getClassName()
	{
		return "ASSOStadtboteStatus";
	}
	
	public void jsFunction_setEnabled(boolean aEnabled)
	{
		if (ivWrappedInstance != null)
			ivWrappedInstance.setEnabled(aEnabled);
	}
}
