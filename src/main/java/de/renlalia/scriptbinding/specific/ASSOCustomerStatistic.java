/*
 * Binds a CustomerStatistic stored under an id in ASApp.DataManager.getData() to scripts, and
 * creates and stores an empty one when the id is unknown. A script parses XML into it with fromXML
 * and then reads an error number, an error description or a single value, all as strings.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.CustomerStatistic;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOCustomerStatistic class.
 *
 *************************************************************/
public class ASSOCustomerStatistic extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -4593151539208439157L;
	private CustomerStatistic ivWrappedInstance;

	public ASSOCustomerStatistic() {

	}

	/**
	 * With a null or "undefined" id the field stays null, and every script method throws
	 * NullPointerException.
	 */
	public ASSOCustomerStatistic(String aCustomerStatisticId) {
		if(aCustomerStatisticId != null && !aCustomerStatisticId.equals("undefined"))
		{
			ivWrappedInstance = (CustomerStatistic)ASApp.DataManager.getData().get(aCustomerStatisticId);
			if( ivWrappedInstance == null )
			{
				// The new statistic is put under the same id, so later wrappers that look that id
				// up in getData() share it and the results of fromXML.
				ivWrappedInstance = new CustomerStatistic();
				ASApp.DataManager.getData().put(aCustomerStatisticId, ivWrappedInstance);
			}
		}
	}

	@Override
	public String getClassName() {
		return "ASSOCustomerStatistic";
	}

	public void jsFunction_fromXML( String aXML )
	{
		ivWrappedInstance.fromXML( aXML );
	}

	public String jsFunction_getErrorNumber()
	{
		return ivWrappedInstance.getErrorNumber();
	}
	
	public String jsFunction_getErrorDescription()
	{
		return ivWrappedInstance.getErrorDescription();
	}

	public String jsFunction_getValue()
	{
		return ivWrappedInstance.getValue();
	}

}
