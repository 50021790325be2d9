/*
 * Gives scripts control over one ASButton found by id through ASApp.ControlManager: its text,
 * enabled state, visibility and background colour. Every setter builds a Runnable for
 * ASApp.runOnUiThread and checks for a missing button inside it, so calls made on an unresolved id
 * do nothing. getText instead reads the button directly and returns its text as a String.
 */
package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.util.Util;
import de.renlalia.views.gui.ASButton;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOButton extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 5318382264656213185L;
	private ASButton ivWrappedInstance = null;

	public ASSOButton(){}

	public ASSOButton( String aControlId ){
		this.ivWrappedInstance = (ASButton)(ASApp.ControlManager.getControl(aControlId));
	}

	@Override
	public String getClassName() {
		return "ASSOButton";
	}

	public void jsFunction_setText(final String aText)
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOButton.this.ivWrappedInstance != null )
				{
					ASSOButton.this.ivWrappedInstance.setText(aText);
				}
			}
		});
	} 

	public String jsFunction_getText()
	{
		// Runs on the caller's thread, unlike the setters, and converts the CharSequence to a
		// String for the script.
		return this.ivWrappedInstance.getText().toString();
	} 


	public void jsFunction_setEnabled(final boolean aEnabled)
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOButton.this.ivWrappedInstance != null )
				{
					ASSOButton.this.ivWrappedInstance.setEnabled(aEnabled);
				}
			}
		});
	} 

	public void jsFunction_setVisible(final boolean aVisible)
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOButton.this.ivWrappedInstance != null )
				{
					if (aVisible){
						ASSOButton.this.ivWrappedInstance.setVisibility(View.VISIBLE);
					}else{
						// INVISIBLE hides the button but keeps its layout space, so neighbouring
						// views do not shift.
						ASSOButton.this.ivWrappedInstance.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	public void jsFunction_setBackgroundColor(final String aColor){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOButton.this.ivWrappedInstance != null )
				{
					// The script passes a colour as a string, and Util.translateColor turns it
					// into the int that setBackgroundColor takes.
					ASSOButton.this.ivWrappedInstance.setBackgroundColor(Util.translateColor(aColor));
				}
			}
		});
	}
	
	
}
