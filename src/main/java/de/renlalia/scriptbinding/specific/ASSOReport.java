/*
 * Wraps one report of a ReportsDataHolder for scripts. The two-id constructor looks the holder up
 * in ASApp.GlobalData rather than in DataManager, then finds the report by id. Each jsFunction_
 * method returns one field of that report; the creation time is offered as a string and as
 * separate year, month, day, hour and minute ints.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.ReportsDataHolder;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOReport class.
 *
 *************************************************************/
public class ASSOReport extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -2669838155587220843L;
	/**
	 * Null unless both ids were given; every script getter dereferences it without a check.
	 */
	private ReportsDataHolder.ReportDataHolder ivWrappedInstance;

	public ASSOReport() {

	}

	public ASSOReport(String aReportDataHolderId, String aReportId) {
		// Either id being null or "undefined" leaves the wrapper empty.
		if(aReportDataHolderId != null && !aReportDataHolderId.equals("undefined"))
		{
			if(aReportId != null && !aReportId.equals("undefined"))
			{
				// GlobalData is the store here, so a holder registered only in DataManager is not
				// found; a missing holder throws NullPointerException on the next line, and
				// another type throws ClassCastException.
				ReportsDataHolder reportsDataHolder = (ReportsDataHolder)ASApp.GlobalData.getData(aReportDataHolderId);
				ivWrappedInstance = reportsDataHolder.getReportById( aReportId );
			}
		}
	}

	@Override
	public String getClassName() {
		return "ASSOReport";
	}

	public String jsFunction_getText()
	{
		return ivWrappedInstance.getText();
	}

	/**
	 * Returns a Java boolean, which Rhino passes to the script as a JavaScript boolean.
	 */
	public boolean jsFunction_isConfidential()
	{
		return ivWrappedInstance.isConfidential();
	}

	public String jsFunction_getId()
	{
		return ivWrappedInstance.getId();
	}

	public String jsFunction_getCreateTimeString()
	{
		return ivWrappedInstance.getCreateTimeString();
	}


	/**
	 * Year, month, day, hour and minute come from the holder as separate ints, and their ranges,
	 * such as where months start, are set by ReportDataHolder.
	 */
	public int jsFunction_getCreateTimeYear()
	{
		return ivWrappedInstance.getCreateTimeYear();
	}


	public int jsFunction_getCreateTimeMonth()
	{
		return ivWrappedInstance.getCreateTimeMonth();
	}


	public int jsFunction_getCreateTimeDay()
	{
		return ivWrappedInstance.getCreateTimeDay();
	}


	public int jsFunction_getCreateTimeHour()
	{
		return ivWrappedInstance.getCreateTimeHour();
	}


	public int jsFunction_getCreateTimeMinute()
	{
		return ivWrappedInstance.getCreateTimeMinute();
	}


	public String jsFunction_getFirstname()
	{
		return ivWrappedInstance.getFirstname();
	}

	public String jsFunction_getName()
	{
		return ivWrappedInstance.getName();
	}

	public String jsFunction_getUserId()
	{
		return ivWrappedInstance.getUserId();
	}

	public String jsFunction_getEID()
	{
		return ivWrappedInstance.getEID();
	}

	public String jsFunction_getComp()
	{
		return ivWrappedInstance.getComp();
	}

	public String jsFunction_getComp2()
	{
		return ivWrappedInstance.getComp2();
	}

	/**
	 * The hq id and hq name come from two separate getters on the report.
	 */
	public String jsFunction_getHqId()
	{
		return ivWrappedInstance.getHqId();
	}

	public String jsFunction_getHqName()
	{
		return ivWrappedInstance.getHqName();
	}
}
