/*
 * Lets scripts drive one animated text control, looked up by id from ASApp.ControlManager. The
 * setText and stopAnimation calls are wrapped in Runnables for ASApp.runOnUiThread and are skipped
 * when no control was found. getId reads the control directly on the caller's thread.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASAnimatedTextView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOAnimatedText extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 4579599576447710560L;
	private ASAnimatedTextView ivWrappedInstance = null;

	public ASSOAnimatedText(){}

	public ASSOAnimatedText( String aControlId ){
		// The cast assumes the id names an ASAnimatedTextView; a control of another type raises
		// ClassCastException here.
		this.ivWrappedInstance = (ASAnimatedTextView)(ASApp.ControlManager.getControl(aControlId));
	}

	@Override
	public String getClassName() {
		return "ASSOAnimatedText";
	}

	public void jsFunction_setText(final String aText)
	{
		if ( this.ivWrappedInstance != null )
		{
			ASApp.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					ASSOAnimatedText.this.ivWrappedInstance.setText(aText);
				}
			});
		}
	}   
	
	public int jsFunction_getId(){
		return this.ivWrappedInstance.getId();
	}
	
	public void jsFunction_stopAnimation(){
		if ( this.ivWrappedInstance != null )
		{
			ASApp.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					ASSOAnimatedText.this.ivWrappedInstance.stopAnimation();
				}
			});
		}
	}

}
