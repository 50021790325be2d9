/*
 * Wraps a text control for scripts, either looked up by id in ASApp.ControlManager or built fresh
 * by createView. It implements ScriptBinding, so the wrapped view can be handed to other controls
 * through getWrappedInstance. Changes to text, colours, size and visibility are posted through
 * ASApp.runOnUiThread, while the id is read directly.
 */
package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.util.Util;
import de.renlalia.views.gui.ASTextView;
import de.renlalia.views.gui.ASViewInterface;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOText extends ScriptableObject implements Scriptable, ScriptBinding {

	private static final long serialVersionUID = 4579599576447710560L;
	private ASTextView ivWrappedInstance;
	
	public ASSOText() {
		
	}
	
	public ASSOText(String aControlId) {
		this.ivWrappedInstance = (ASTextView) ASApp.ControlManager.getControl(aControlId);
	}
	
	/**
	 * Returns the current view, which createView may have replaced, or null when nothing is
	 * wrapped.
	 */
	@Override
	public ASViewInterface getWrappedInstance() {
		return this.ivWrappedInstance;
	}
	
	@Override
	public String getClassName() {
		return "ASSOText";
	}
	
	/**
	 * Replaces any control from the id constructor with a new ASTextView on ASApp.CurrentActivity,
	 * built on the calling thread. Later calls act on this new view.
	 */
	public void jsFunction_createView(Object aParent, String aX, String aY, String aWidth, String aHeight) {
		ivWrappedInstance = new ASTextView(ASApp.CurrentActivity);
		ivWrappedInstance.createTextView(aParent, aX, aY, aWidth, aHeight);
	}
	
	public void jsFunction_setText(final String aText) {
		if(ivWrappedInstance != null) {
			ASApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivWrappedInstance.setText(aText);
				}
			});
		}
	}
	
	public int jsFunction_getId() {
		return ivWrappedInstance.getId();
	}
	
	public void jsFunction_setColor(final String aColor) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setTextColor(Util.translateColor(aColor));
				}
			}
		});
	}
	
	/**
	 * Script numbers arrive as double and are narrowed to float for the view.
	 */
	public void jsFunction_setTextSize(final double aSize) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setTextSize((float) aSize);
				}
			}
		});
	}
	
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
	 * The field is checked before posting, so with no view nothing is queued.
	 */
	public void jsFunction_setVisible(final boolean aVisible) {
		if(ivWrappedInstance != null) {
			ASApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!aVisible) {
						ivWrappedInstance.setVisibility(View.INVISIBLE);
					}
					else {
						ivWrappedInstance.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
}
