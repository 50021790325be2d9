/*
 * Lets scripts set the text and background colour of a scrollable text control that is looked up
 * by id in ASApp.ControlManager. Each change is posted through ASApp.runOnUiThread, and the
 * control's view id is read directly.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.util.Util;
import de.renlalia.views.gui.ASScrollableTextView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOScrollableText extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -2978096125647468409L;
	private ASScrollableTextView ivWrappedInstance;
	
	public ASSOScrollableText() {
		
	}
	
	public ASSOScrollableText(String aControlId) {
		this.ivWrappedInstance = (ASScrollableTextView) ASApp.ControlManager.getControl(aControlId);
	}
	
	@Override
	public String getClassName() {
		return "ASSOScrollableText";
	}
	
	/**
	 * The null check happens before posting, so with no wrapped control the text is dropped and no
	 * task is queued.
	 */
	public void jsFunction_setText(final String aText) {
		if(this.ivWrappedInstance != null) {
			ASApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivWrappedInstance.setText(aText);					
				}
			});
		}
	}
	
	/**
	 * The colour string goes through Util.translateColor inside the posted task, and the null
	 * check runs there as well.
	 */
	public void jsFunction_setBackgroundColor(final String aColor) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setBackgroundColor(Util.translateColor(aColor));
				}
			}
		});
	}
	
	/**
	 * Reads the id on the calling thread, so a control must be wrapped.
	 */
	public int jsFunction_getId() {
		return ivWrappedInstance.getId();
	}
}
