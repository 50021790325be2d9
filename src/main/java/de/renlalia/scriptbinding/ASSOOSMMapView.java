/*
 * Exposes an OSM map control to scripts. The constructor fetches the control by id from the
 * control manager. Every jsFunction_ except setPOIAddress posts its work to the UI thread through
 * ASApp.runOnUiThread, so a script call returns before the view has changed. Each posted task
 * skips the call when no control was found.
 */
package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASOSMMapView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOOSMMapView extends ScriptableObject implements Scriptable {

	/**
	 * To support Java serialization you need also need to specify the serialVersionUID. This
	 * way the generated Class-object is given a unique identifier, so that it can be compared to
	 * an existing Class-object when deserializing.
	 */
	private static final long serialVersionUID = 6841680541937133310L;
	/**
	 * Null after the no-argument constructor or a failed lookup; the null check inside each posted
	 * task turns script calls into no-ops in that case.
	 */
	private ASOSMMapView ivWrappedInstance;

	/**
	 * Constructor to support creation of new object.
	 */
	public ASSOOSMMapView() {
	}

	/**
	 * Constructor used when an instance of the object is newly created.
	 */
	public ASSOOSMMapView(String aControlId) {
		// The cast throws ClassCastException if the id names a control of another type; a null
		// lookup result passes the cast and leaves the field null.
		ivWrappedInstance = (ASOSMMapView) ASApp.ControlManager.getControl(aControlId);
	}

	/**
	 * Returns the script class name.
	 */
	@Override
	public String getClassName() {
		return "ASSOOSMMapView";
	}

	public void jsFunction_setShowPOI(final boolean aShowPOI) {
		// The parameter is final because the anonymous Runnable captures it and reads it later on
		// the UI thread.
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					ivWrappedInstance.setShowPOI(aShowPOI);
				}
			}
		});
	}

	/**
	 * Takes no argument despite its setter-style name; it asks the view to show all POIs.
	 */
	public void jsFunction_setShowAllPOIs() {
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					ivWrappedInstance.showAllPOIs();
				}
			}
		});
	}

	public void jsFunction_setPOIAddress(final String aZip, final String aCity, final String aStreet, final String aStreetNumber) {
		// Intentionally does nothing for this view.
	}

	public void jsFunction_clearPOIs() {
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					ivWrappedInstance.clearPOIs();
				}
			}
		});
	}

	/**
	 * Coordinates arrive longitude first, then latitude, and are passed on in that same order.
	 */
	public void jsFunction_addPOI(final String aShortTitle, final String aTitle, final double aLongitude, final double aLatitude) {
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					ivWrappedInstance.addPOI(aShortTitle, aTitle, aLongitude, aLatitude);
				}
			}
		});
	}

	/**
	 * The index is forwarded without any range check in this class.
	 */
	public void jsFunction_setDefaultPOIIndex(final int aDefaultPOIIndex) {
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					ivWrappedInstance.setDefaultPOIIndex(aDefaultPOIIndex);
				}
			}
		});
	}

	public void jsFunction_setShowCurrentPosition(final boolean aShowCurrentPosition) {
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					ivWrappedInstance.setShowCurrentPosition(aShowCurrentPosition);
				}
			}
		});
	}

	public void jsFunction_showArea(final String aPolygonList, final String aColor) {
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					ivWrappedInstance.showArea(aPolygonList, aColor);
				}
			}
		});
	}

	public void jsFunction_setEnabled(final boolean aEnabled) {
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					ivWrappedInstance.setEnabled(aEnabled);
				}
			}
		});
	}

	/**
	 * false maps to INVISIBLE rather than GONE, so the hidden map still takes up its layout space.
	 */
	public void jsFunction_setVisible(final boolean aVisible) {
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					if (aVisible) {
						ivWrappedInstance.setVisibility(View.VISIBLE);
					} else {
						ivWrappedInstance.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}
}
