/*
 * Lets a script ask one ASCameraView, found by control id, to take a picture. The request is
 * wrapped in a Runnable for ASApp.runOnUiThread and does nothing when no camera was found.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASCameraView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOCamera extends ScriptableObject implements Scriptable {
	
	private static final long serialVersionUID = 5318382264656213185L;
	private ASCameraView ivWrappedInstance = null;
	
	public ASSOCamera(){}
	
	public ASSOCamera( String aControlId ){
		this.ivWrappedInstance = (ASCameraView)(ASApp.ControlManager.getControl(aControlId));
	}
	
	@Override
	public String getClassName() {
		return "ASSOCamera";
	}

	/**
	 * Returns nothing to the script; any captured image is handled by ASCameraView itself.
	 */
	public void jsFunction_takePicture(){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOCamera.this.ivWrappedInstance != null )
				{
					ASSOCamera.this.ivWrappedInstance.takePicture();
				}		
			}
		});
	}

}
