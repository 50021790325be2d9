/*
 * Exposes a scroll-view control to scripts as a Rhino object named ASSOScrollView. The id
 * constructor fetches the control from ASApp.ControlManager and casts it, and each script call
 * hands its view work to ASApp.runOnUiThread. With the no-argument constructor nothing is wrapped,
 * so neither call touches a view.
 */
package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASScrollView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOScrollView extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 6119030965497029765L;
	
	private ASScrollView ivWrappedInstance;

	public ASSOScrollView() {
		
	}
	
	public ASSOScrollView(String aControlId) {
		this.ivWrappedInstance = (ASScrollView) ASApp.ControlManager.getControl(aControlId);
	}
	
	@Override
	public String getClassName() {
		return "ASSOScrollView";
	}
	
	/**
	 * The wrapped control is checked before posting, so an empty wrapper queues no task at all.
	 */
	public void jsFunction_refreshView() {
		if(this.ivWrappedInstance != null) {
			ASApp.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ivWrappedInstance.refreshView();
					
				}
			});
		}
	}
	
	/**
	 * Sets both the control's own visible flag and the Android visibility. False yields INVISIBLE
	 * rather than GONE, so the view keeps its layout space.
	 */
	public void jsFunction_setVisible(final boolean aVisible) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setVisible(aVisible);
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
