/*
 * Exposes an AppCategory held in ASApp.DataManager to Rhino scripts. The id constructor fetches it
 * by control id, and each jsFunction_ method passes one index or id query straight to it.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.AppCategory;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOAppCategories class.
 *
 *************************************************************/
public class ASSOAppCategories extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -7248430937459974814L;
	private AppCategory ivWrappedInstance;

	/**
	 * Leaves ivWrappedInstance null, and every script method then throws NullPointerException, so
	 * only the id constructor yields a usable object.
	 */
	public ASSOAppCategories() {

	}
	
	public ASSOAppCategories(String aId) {
		// Rhino turns an undefined script value into the string "undefined" when it passes it as a
		// String parameter, so that value is treated like null and leaves the wrapper empty.
		if(aId != null && !aId.equals("undefined"))
		{
			// Throws ClassCastException if the entry under aId is not an AppCategory; a missing
			// entry leaves the field null.
			ivWrappedInstance = (AppCategory)ASApp.DataManager.getControlData(aId);
		}
	}

	@Override
	public String getClassName() {
		return "ASSOAppCategories";
	}

	public int jsFunction_getNumberOfCategories()
	{
		return ivWrappedInstance.getNumberOfCategories();
	}

	public String jsFunction_getCategoryByIndex( int aIndex )
	{
		return ivWrappedInstance.getCategoryByIndex(aIndex);
	}

	public String jsFunction_getIdByIndex( int aIndex )
	{
		return ivWrappedInstance.getIdByIndex(aIndex);
	}

	public int jsFunction_getIndexById( String aId )
	{
		return ivWrappedInstance.getIndexById(aId);
	}
}
