/*
 * Wraps a single customer of a CustomerList for scripts. The constructor finds the list in
 * ASApp.DataManager by control id and the customer in it by EID; each script method then returns
 * one customer field.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.CustomerList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOCustomer class.
 *
 *************************************************************/
public class ASSOCustomer extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 2669557971441170989L;
	private CustomerList.Customer ivWrappedInstance;

	public ASSOCustomer() {

	}

	/**
	 * Both ids must be non-null and not "undefined"; otherwise the field stays null and every
	 * getter throws NullPointerException.
	 */
	public ASSOCustomer(String aCustomerListId, String aCustomerEID) {
		if(aCustomerListId != null && !aCustomerListId.equals("undefined"))
		{
			if(aCustomerEID != null && !aCustomerEID.equals("undefined"))
			{
				// A missing list throws NullPointerException on the next line; for an unknown EID,
				// whatever getCustomerByEID returns is stored.
				CustomerList customerList = (CustomerList)ASApp.DataManager.getControlData(aCustomerListId);
				ivWrappedInstance = customerList.getCustomerByEID(aCustomerEID);
			}
		}
	}

	@Override
	public String getClassName() {
		return "ASSOCustomer";
	}

	public String jsFunction_getId()
	{
		return ivWrappedInstance.getId();
	}

	public String jsFunction_getEID()
	{
		return ivWrappedInstance.getEID();
	}

	public String jsFunction_getCustomerName()
	{
		return ivWrappedInstance.getCustomerName();
	}

	public String jsFunction_getCustomerPhone()
	{
		return ivWrappedInstance.getCustomerPhone();
	}

	/**
	 * The script name getComp2 forwards to getCustomerComp2.
	 */
	public String jsFunction_getComp2()
	{
		return ivWrappedInstance.getCustomerComp2();
	}

}
