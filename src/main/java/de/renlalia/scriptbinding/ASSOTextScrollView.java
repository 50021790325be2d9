/*
 * Exposes a scrollable list of text rows to scripts, fetched by id from ASApp.ControlManager.
 * Setting the row count, adding rows and refreshing are posted through ASApp.runOnUiThread, with
 * the null check inside the task. Clearing, reading selections and changing selections call the
 * view directly on the script's thread, so they need a wrapped control.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.specific.ASSOParticipantList;
import de.renlalia.views.gui.ASTextScrollView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOTextScrollView extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -2583717900437449890L;
	
	private ASTextScrollView ivWrappedInstance;

	public ASSOTextScrollView() {
		
	}
	
	public ASSOTextScrollView(String aControlId) {
		this.ivWrappedInstance = (ASTextScrollView) ASApp.ControlManager.getControl(aControlId);
	}
	
	@Override
	public String getClassName() {
		return "ASSOTextScrollView";
	}
	
	/**
	 * Clears on the calling thread, not through ASApp.runOnUiThread.
	 */
	public void jsFunction_clear() {
		this.ivWrappedInstance.clear();
	}
	
	public void jsFunction_clearSelections() {
		this.ivWrappedInstance.clearSelections();
	}
	
	public void jsFunction_setNumberOfRows(final int aNumberOfRows) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.setNumberOfRows(aNumberOfRows);
				}
			}
		});
	}
	
	public void jsFunction_addTextRow(final String aText) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.addTextRow(aText);
				}
			}
		});
	}
	
	/**
	 * The colour string is passed unchanged to addTextRowWithColor, unlike the wrappers that first
	 * translate it with Util.translateColor.
	 */
	public void jsFunction_addTextRowWithBackgroundColor(final String aText, final String aColor) {
		ASApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ivWrappedInstance != null) {
					ivWrappedInstance.addTextRowWithColor(aText, aColor);
				}
			}
		});
	}
	
	public int jsFunction_getNumberOfSelectedRows() {
		return this.ivWrappedInstance.getNumberOfSelectedRows();
	}
	
	/**
	 * Reads directly from the view on the script's thread, like getNumberOfSelectedRows.
	 */
	public int jsFunction_getSelectedRowNumberByIndex(int aIndex) {
		return this.ivWrappedInstance.getSelectedRowNumberByIndex(aIndex);
	}
	
	public void jsFunction_setSelectedRow(int aIndex) {
		this.ivWrappedInstance.setSelectedRow(aIndex);
	}
	
	/**
	 * Takes the participant list wrapper itself and hands it to the view unchanged.
	 */
	public void jsFunction_setSelectedParticipants(ASSOParticipantList aList) {
		this.ivWrappedInstance.setSelectedParticipants(aList);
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

}
