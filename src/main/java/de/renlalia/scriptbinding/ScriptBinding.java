/*
 * Lets a script binding hand back the view instance it wraps.
 */
package de.renlalia.scriptbinding;

import de.renlalia.views.gui.ASViewInterface;

public interface ScriptBinding {
	
	public ASViewInterface getWrappedInstance();
}
