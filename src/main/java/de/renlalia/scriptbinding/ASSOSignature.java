/*
 * Wraps a signature-capture control for scripts. Clearing it and showing or hiding it are posted
 * through ASApp.runOnUiThread. Reading its vector and its validity happens at once on the calling
 * thread. Without a wrapped control, these readers fall back to null and false.
 */
package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASSignatureView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOSignature extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 5318382264656213185L;
	private ASSignatureView ivWrappedInstance;

	public ASSOSignature() {
		
	}
	
	public ASSOSignature(String aControlId) {
		this.ivWrappedInstance = (ASSignatureView) ASApp.ControlManager.getControl(aControlId);
	}
	
	@Override
	public String getClassName() {
		return "ASSOSignature";
	}
	
	/**
	 * Clears the captured signature inside the posted task, and does nothing if no control is
	 * wrapped.
	 */
	public void jsFunction_clear() {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.clear();
				}
			}
		});
	}
	
	/**
	 * Returns whatever the control produces as its vector, read synchronously on the script's
	 * thread.
	 */
	public String jsFunction_getVector() {
		if(this.ivWrappedInstance != null) {
			return this.ivWrappedInstance.getVector();
		}
		return null;
	}
	
	public boolean jsFunction_isValid() {
		if(ivWrappedInstance != null) {
			return ivWrappedInstance.isValid();
		}
		return false;
	}
	
	/**
	 * Only changes the Android visibility. False gives INVISIBLE, which still reserves the view's
	 * space in the layout.
	 */
	public void jsFunction_setVisible(final boolean aVisible) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					if(aVisible) {
						ivWrappedInstance.setVisibility(View.VISIBLE);
					}
					else {
						ivWrappedInstance.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}
}
