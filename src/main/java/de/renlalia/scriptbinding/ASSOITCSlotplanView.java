/*
 * Declares a scriptable class with no methods; its String constructor ignores the control id.
 */
package de.renlalia.scriptbinding;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOITCSlotplanView extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 5318382264656213185L;

	public ASSOITCSlotplanView(){}

	public ASSOITCSlotplanView( String aControlId ){
	}

	@Override
	public String getClassName() {
		// The script class name differs from the Java class name.
		return "ASSOITCSlotplan";
	}

}
