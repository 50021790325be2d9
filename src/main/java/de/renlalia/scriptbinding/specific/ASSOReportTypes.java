/*
 * Exposes a ReportTypes list held in ASApp.DataManager to scripts. The id constructor fetches it
 * by control id, and scripts read the count and then names and ids by index.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.ReportTypes;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOReportTypes class.
 *
 *************************************************************/
public class ASSOReportTypes extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 2669557971441170989L;
	private ReportTypes ivWrappedInstance;

	public ASSOReportTypes() {

	}

	public ASSOReportTypes(String aId) {
		if(aId != null && !aId.equals("undefined"))
		{
			// A missing entry leaves the field null, and every script method then throws
			// NullPointerException; another type throws ClassCastException.
			ivWrappedInstance = (ReportTypes)ASApp.DataManager.getControlData(aId);
		}
	}

	@Override
	public String getClassName() {
		return "ASSOReportTypes";
	}

	/**
	 * The script name getNumberOfReports forwards to getNumberOfReportTypes, and its result bounds
	 * the index for the two ByIndex getters.
	 */
	public int jsFunction_getNumberOfReports()
	{
		return ivWrappedInstance.getNumberOfReportTypes();
	}

	public String jsFunction_getReportNameByIndex( int aIndex )
	{
		return ivWrappedInstance.getReportNameByIndex(aIndex);
	}

	public String jsFunction_getReportIdByIndex( int aIndex )
	{
		return ivWrappedInstance.getReportIdByIndex(aIndex);
	}
}
