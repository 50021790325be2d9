/*
 * Exposes one ASCheckbox, found by control id, so scripts can enable or disable it, tick or untick
 * it, and read whether it is ticked. Both setters go through ASApp.runOnUiThread with a null check
 * inside the Runnable. isChecked reads the box on the calling thread.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASCheckbox;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOCheckbox extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 5318382264656213185L;
	private ASCheckbox ivWrappedInstance = null;

	public ASSOCheckbox(){}

	public ASSOCheckbox( String aControlId ){
		this.ivWrappedInstance = (ASCheckbox)(ASApp.ControlManager.getControl(aControlId));
	}

	@Override
	public String getClassName() {
		return "ASSOCheckbox";
	}

	public void jsFunction_setEnabled(final boolean aEnabled){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOCheckbox.this.ivWrappedInstance != null )
				{
					ASSOCheckbox.this.ivWrappedInstance.setEnabled(aEnabled);
				}
			}
		});
	} 

	public void jsFunction_setChecked(final boolean aChecked){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOCheckbox.this.ivWrappedInstance != null )
				{
					ASSOCheckbox.this.ivWrappedInstance.setChecked(aChecked);
				}
			}
		});
	}

	/**
	 * Returns a real boolean, whereas the date picker and edit wrappers report persistence as
	 * strings.
	 */
	public boolean jsFunction_isChecked(){
		return this.ivWrappedInstance.isChecked();
	}
}
