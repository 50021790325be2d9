/*
 * Wraps one ASEditText, found by control id. Scripts can set and read its text, read its length,
 * colour it, enable it and ask whether persisted data exists. Setters go through
 * ASApp.runOnUiThread with a null check inside the Runnable, while reads happen on the script's
 * thread.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.util.Util;
import de.renlalia.views.gui.ASEditText;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOEdit extends ScriptableObject implements Scriptable {
	private static final long serialVersionUID = 6896791512251378296L;
	private ASEditText ivWrappedInstance = null;

	public ASSOEdit(){}

	public ASSOEdit( String aControlId ){
		this.ivWrappedInstance = (ASEditText)(ASApp.ControlManager.getControl(aControlId));
	}

	@Override
	public String getClassName() {
		return "ASSOEdit";
	}

	public void jsFunction_setText(final String aText){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOEdit.this.ivWrappedInstance != null )
				{
					ASSOEdit.this.ivWrappedInstance.setText(aText);
				}
			}
		});
	}

	public String jsFunction_getText(){
		// When no control is wrapped, the script gets null instead of a string.
		return (this.ivWrappedInstance != null) ? this.ivWrappedInstance.getText().toString() : null;
	}

	public int jsFunction_getTextLength(){
		return this.ivWrappedInstance.getText().length();
	}


	public void jsFunction_setBackgroundColor(final String aColor){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOEdit.this.ivWrappedInstance != null )
				{
					// Util.translateColor turns the script's colour string into the int the view
					// takes.
					ASSOEdit.this.ivWrappedInstance.setBackgroundColor(Util.translateColor(aColor));
				}
			}
		});
	}

	public void jsFunction_setEnabled(final boolean aEnabled){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOEdit.this.ivWrappedInstance != null )
				{
					ASSOEdit.this.ivWrappedInstance.setEnabled(aEnabled);
				}
			}
		});
	}

	public String jsFunction_isPersistentDataAvailable(){
		// Returns the text "false" when there is no control, and otherwise "true" or "false" from
		// the view, so scripts compare the result against the string "true".
		return (this.ivWrappedInstance != null &&  this.ivWrappedInstance.isPersistentDataAvailable()) ? "true" : "false";
	}
}
