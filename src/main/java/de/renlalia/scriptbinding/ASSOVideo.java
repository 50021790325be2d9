/*
 * Lets scripts start playback of a video control fetched by id from ASApp.ControlManager.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASVideoView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOVideo extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 5490433451524374469L;
	private ASVideoView ivWrappedInstance;

	public ASSOVideo() {
		
	}
	
	public ASSOVideo(String aControlId) {
		this.ivWrappedInstance = (ASVideoView) ASApp.ControlManager.getControl(aControlId);
	}
	
	@Override
	public String getClassName() {
		return "ASSOVideo";
	}
	
	/**
	 * Start is posted through ASApp.runOnUiThread and skipped inside the task when no control is
	 * wrapped, which includes the case where the no-argument constructor was used.
	 */
	public void jsFunction_start() {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.start();
				}
			}
		});
	}
}
