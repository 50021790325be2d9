/*
 * Binds a CustomerList stored under an id in the map from ASApp.DataManager.getData() to scripts,
 * and creates and stores an empty list when none exists. A script fills the list with fromXML, can
 * check getErrorNumber and getErrorDescription, and then reads customers by index or by EID. Read
 * methods return whatever the last fromXML left in the shared list.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.CustomerList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOCustomerList class.
 *
 *************************************************************/
public class ASSOCustomerList extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -4593151539208439157L;
	private CustomerList ivWrappedInstance;

	public ASSOCustomerList() {

	}

	public ASSOCustomerList(String aCustomerListId) {
		if(aCustomerListId != null && !aCustomerListId.equals("undefined"))
		{
			// Reads the getData() map directly rather than going through getControlData, and
			// throws ClassCastException if a different type is stored under the id.
			ivWrappedInstance = (CustomerList)ASApp.DataManager.getData().get(aCustomerListId);
			if( ivWrappedInstance == null )
			{
				// The empty list is put under the same id, so later wrappers that look up that id
				// in getData() get this instance and the data loaded into it.
				ivWrappedInstance = new CustomerList();
				ASApp.DataManager.getData().put(aCustomerListId, ivWrappedInstance);
			}
		}
	}

	@Override
	public String getClassName() {
		return "ASSOCustomerList";
	}

	public void jsFunction_fromXML( String aXML )
	{
		// Parses into the shared list, so every wrapper holding this list sees the result.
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

	/**
	 * Bounds the index passed to the three ByIndex getters.
	 */
	public int jsFunction_getNumberOfCustomer()
	{
		return ivWrappedInstance.getNumberOfCustomer();
	}

	public String jsFunction_getCustomerNameByIndex( int aIndex )
	{
		return ivWrappedInstance.getCustomerNameByIndex(aIndex);
	}

	public String jsFunction_getCustomerCityByIndex( int aIndex )
	{
		return ivWrappedInstance.getCustomerCityByIndex(aIndex);
	}

	public String jsFunction_getCustomerEIDByIndex( int aIndex )
	{
		return ivWrappedInstance.getCustomerEIDByIndex(aIndex);
	}

	/**
	 * Looks a customer up by EID instead of by position; ASSOCustomer wraps one customer found the
	 * same way.
	 */
	public String jsFunction_getCustomerNameByEID( String aEID )
	{
		return ivWrappedInstance.getCustomerNameByEID(aEID);
	}

	public String jsFunction_getCustomerComp2ByEID( String aEID )
	{
		return ivWrappedInstance.getCustomerComp2ByEID(aEID);
	}

}
