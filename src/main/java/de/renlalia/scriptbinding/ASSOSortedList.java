/*
 * Drives a sorted list control from scripts. Rows are created through ASApp.runOnUiThread while
 * the script thread waits on two volatile fields. Views that implement ScriptBinding are then
 * attached to those rows, and rows are added, by calling the view directly. Row positions come
 * back to scripts as strings, and visibility and refresh are posted like in the other wrappers.
 */
package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.util.Util;
import de.renlalia.views.gui.ASSortedListView;
import de.renlalia.views.gui.ASViewInterface;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOSortedList extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 6119030965497029765L;
	
	private ASSortedListView ivWrappedInstance;
	/**
	 * Holds the result of the last createRow. The posted task writes it and the waiting script
	 * thread reads it.
	 */
	private volatile Object ivResult;
	/**
	 * The posted task sets this after ivResult. Because both fields are volatile, the waiting
	 * thread also sees the result once it sees true here.
	 */
	private volatile boolean ivRowCreated;

	public ASSOSortedList() {
		
	}
	
	public ASSOSortedList(String aControlId) {
		this.ivWrappedInstance = (ASSortedListView) ASApp.ControlManager.getControl(aControlId);
	}
	
	public ASViewInterface getWrappedInstance(){
		return this.ivWrappedInstance;
	}

	@Override
	public String getClassName() {
		return "ASSOSortedList";
	}
	
	public void jsFunction_refreshView() {
		if (this.ivWrappedInstance != null) {
			ASApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivWrappedInstance.refreshView();
				}
			});
		}
	}

	/**
	 * Converts the row number to a string before handing it to Rhino, so row 3 reaches the script
	 * as "3", not as a number.
	 */
	public Object jsFunction_getSelectedRow() {
		Integer lRow = ivWrappedInstance.getSelectedRow();
		return Context.javaToJS(lRow.toString(), ASApp.ScriptingScope);
	}

	/**
	 * Applies the same string conversion as getSelectedRow.
	 */
	public Object jsFunction_getCurrentRow() {
		Integer lRow = ivWrappedInstance.getCurrentRow();
		return Context.javaToJS(lRow.toString(), ASApp.ScriptingScope);
	}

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

	/**
	 * Runs on the calling thread, unlike refreshView and setVisible.
	 */
	public void jsFunction_clearRows() {
		ivWrappedInstance.clearRows();
	}

	/**
	 * Blocks the script thread until the UI thread has created the row, polling every 10 ms; a row
	 * the view could not create comes back as null. If no control is wrapped, it returns null at once.
	 */
	public Object jsFunction_createRow(final int aWidth, final int aHeight, final String aColor) {
		// Both fields are reset before posting, so a flag left true by an earlier call cannot end
		// this wait early or return that call's row.
		ivResult = null;
		ivRowCreated = false;

		if (ivWrappedInstance != null) {
			ASApp.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ivResult = ivWrappedInstance.createRow(aWidth, aHeight, aColor);
					ivRowCreated = true;
				}
			});

			// wait until the row has been created on the UI thread
			while (!ivRowCreated) {
				Util.sleep(10);
			}
		}
		return ivResult;
	}

	/**
	 * aRowData is cast to ASSortedListView.RowData and aView to ScriptBinding, so the script must
	 * pass a RowData and a binding such as ASSOText.
	 */
	public void jsFunction_addView(Object aRowData, Object aView) {
		ivWrappedInstance.addView((ASSortedListView.RowData) aRowData, (ScriptBinding) aView);
	}

	/**
	 * Called directly on the script thread, with the same RowData cast as addView.
	 */
	public void jsFunction_addRow(Object aRowData) {
		ivWrappedInstance.addRow((ASSortedListView.RowData) aRowData);
	}
}
