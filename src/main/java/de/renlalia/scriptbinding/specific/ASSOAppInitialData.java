/*
 * Lets a script hand an XML string to AppInitialData.fromXML.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.dataholder.specific.AppInitialData;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOAppInitialData class.
 *
 *************************************************************/
public class ASSOAppInitialData extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 7416603003223618476L;

	public ASSOAppInitialData() {

	}

	@Override
	public String getClassName() {
		return "ASSOAppInitialData";
	}


	public void jsFunction_fromXML( String aXML )
	{
		// A new AppInitialData is built on each call and dropped afterwards, so the wrapper keeps
		// no parsed state; any lasting effect comes from fromXML itself.
		new AppInitialData().fromXML(aXML);
	}
}
