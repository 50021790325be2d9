/*
 * Lets scripts fill and drive a spinner control fetched by id from ASApp.ControlManager. Setters,
 * entry adding and refresh are each posted through ASApp.runOnUiThread, with a null check inside
 * the task. The selected index and the persistent-data flag are read directly on the calling
 * thread, which requires a wrapped control.
 */
package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASSpinnerView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOSpinner extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -7376416976253423797L;
	private ASSpinnerView ivWrappedInstance;
	
	public ASSOSpinner() {
		
	}
	
	public ASSOSpinner(String aControlId) {
		this.ivWrappedInstance = (ASSpinnerView) ASApp.ControlManager.getControl(aControlId);
	}
	
	@Override
	public String getClassName() {
		return "ASSOSpinner";
	}
	
	public void jsFunction_refreshView() {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.refreshView();
				}
			}
		});
	}
	
	/**
	 * Hiding uses INVISIBLE rather than GONE, so the spinner keeps its space in the layout.
	 */
	public void jsFunction_setVisible(final boolean aVisible) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					if(!aVisible) {
						ivWrappedInstance.setVisibility(View.INVISIBLE);
					}
					else {
						ivWrappedInstance.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	public void jsFunction_setNumberOfEntries(final int aNumberOfEntries) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setNumberOfEntries(aNumberOfEntries);
				}
			}
		});
	}
	
	/**
	 * Each entry is appended by its own posted task, in the order the script calls this.
	 */
	public void jsFunction_addEntry(final String aEntryText) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.addEntry(aEntryText);
				}
			}
		});
	}
	
	public void jsFunction_setSelectedItemIndex(final int aIndex) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setSelectedItemIndex(aIndex);
				}
			}
		});
	}
	
	public int jsFunction_getSelectedItemIndex() {
		return ivWrappedInstance.getSelectedItemPosition();
	}
	
	/**
	 * Answers with the string "true" or "false". In JavaScript both are non-empty and therefore
	 * truthy, so scripts must compare against "true".
	 */
	public String jsFunction_isPersistentDataAvailable() {
		return (this.ivWrappedInstance.isPersistentDataAvailable() ? "true" : "false");
	}
}
