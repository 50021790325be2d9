/*
 * Wraps a CustomerSpecial record stored under an id in ASApp.DataManager.getData(), and creates
 * and stores an empty one when the id is unknown. Scripts load the record with fromXML and then
 * read its identity, address and contact fields. Each getter forwards to the record unchanged.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.CustomerSpecial;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOCustomerSpecial class.
 *
 *************************************************************/
public class ASSOCustomerSpecial extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -4593151539208439157L;
	/**
	 * Set here so that an object made by the no-arg constructor, or with a null or "undefined" id,
	 * holds a fresh record that is not registered, and its getters do not throw
	 * NullPointerException; the id constructor replaces this record.
	 */
	private CustomerSpecial ivWrappedInstance = new CustomerSpecial();

	public ASSOCustomerSpecial() {

	}

	public ASSOCustomerSpecial(String aCustomerSpecialId) {
		if(aCustomerSpecialId != null && !aCustomerSpecialId.equals("undefined"))
		{
			// Replaces the default record; a different type stored under the id throws
			// ClassCastException, and a missing entry is created below.
			ivWrappedInstance = (CustomerSpecial)ASApp.DataManager.getData().get(aCustomerSpecialId);
			if( ivWrappedInstance == null )
			{
				ivWrappedInstance = new CustomerSpecial();
				// Storing the new record under the same id lets later wrappers with that id reach
				// data loaded through this one.
				ASApp.DataManager.getData().put(aCustomerSpecialId, ivWrappedInstance);
			}
		}
	}

	@Override
	public String getClassName() {
		return "ASSOCustomerSpecial";
	}

	public void jsFunction_fromXML( String aXML )
	{
		ivWrappedInstance.fromXML( aXML );
	}
	

	public String jsFunction_getId()
	{
		return ivWrappedInstance.getId();
	}

	public String jsFunction_getEID()
	{
		return ivWrappedInstance.getEID();
	}

	public String jsFunction_getName()
	{
		return ivWrappedInstance.getName();
	}

	/**
	 * Some script names differ from the Java getters: getComp2 and getStreet forward to
	 * getCustomerComp2 and getCustomerStreet.
	 */
	public String jsFunction_getComp2()
	{
		return ivWrappedInstance.getCustomerComp2();
	}

	public String jsFunction_getStreet()
	{
		return ivWrappedInstance.getCustomerStreet();
	}

	public String jsFunction_getHouseNumber()
	{
		return ivWrappedInstance.getHouseNumber();
	}

	public String jsFunction_getCity()
	{
		return ivWrappedInstance.getCity();
	}

	public String jsFunction_getZIP()
	{
		return ivWrappedInstance.getZIP();
	}

	public String jsFunction_getPhone()
	{
		return ivWrappedInstance.getPhone();
	}

	public String jsFunction_getPhone2()
	{
		return ivWrappedInstance.getPhone2();
	}

}
