/*
 * Exposes a spacer control, fetched by id from ASApp.ControlManager, to scripts through a single
 * call that shows or hides it on a task posted via ASApp.runOnUiThread.
 */
package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASSpacerView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOSpacer extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 5495103012859815994L;
	private ASSpacerView ivWrappedInstance;

	public ASSOSpacer() {
		
	}
	
	public ASSOSpacer(String aControlId) {
		this.ivWrappedInstance = (ASSpacerView) ASApp.ControlManager.getControl(aControlId);
	}
	
	@Override
	public String getClassName() {
		return "ASSOSpacer";
	}
	
	/**
	 * Hiding uses INVISIBLE, so the spacer still takes up its layout space. The null check runs
	 * inside the posted task.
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
