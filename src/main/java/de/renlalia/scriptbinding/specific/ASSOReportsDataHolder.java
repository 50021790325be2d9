/*
 * Wraps a ReportsDataHolder as a Rhino script object, so that scripts can load report XML and read
 * report ids. The holder is shared through ASApp.GlobalData under the id given to the constructor,
 * so every script object built with the same id works on the same holder. The methods prefixed
 * jsFunction_ are the ones Rhino exposes as script functions.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.ReportsDataHolder;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOReportsDataHolder extends ScriptableObject implements Scriptable
{
	private static final long serialVersionUID = -2669838155587220843L;

	private ReportsDataHolder ivWrappedInstance;

	/**
	 * Rhino's class registration needs a no-argument constructor; an object built this way wraps
	 * nothing until a script constructs one with an id.
	 */
	public ASSOReportsDataHolder()
	{
	}

	public ASSOReportsDataHolder(String aId)
	{
		// A null id or the script value "undefined" leaves the wrapped holder null, and then every
		// jsFunction_ call throws NullPointerException.
		if (aId != null)
			if (!aId.equals("undefined"))
			{
				ivWrappedInstance = (ReportsDataHolder) ASApp.GlobalData.getData(aId);
				// The first object for an id creates the holder and stores it globally; later
				// objects with that id reuse it.
				if (ivWrappedInstance == null)
				{
					ivWrappedInstance = new ReportsDataHolder();
					ASApp.GlobalData.putData(aId, ivWrappedInstance);
				}
			}
	}

	public String getClassName()
	{
		return "ASSOReportsDataHolder";
	}

	public void jsFunction_fromXML(String aXML)
	{
		ivWrappedInstance.fromXML(aXML);
	}

	public int jsFunction_getNumberOfReports(String aXML)
	{
		return ivWrappedInstance.getNumberOfReports();
	}

	public String jsFunction_getReportIdByIndex(int aIndex)
	{
		return ivWrappedInstance.getReportIdByIndex(aIndex);
	}
}
