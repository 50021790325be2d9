package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASOSMMapView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper around the OSM map view, resolved by control id.
 */
public class ASSOMapView extends ScriptableObject implements Scriptable {

    /**
     * To support Java serialization you need also need to specify the
     * serialVersionUID. This way the generated Class-object is given a unique
     * identifier, so that it can be compared to an existing Class-object when
     * deserializing.
     */
    private static final long serialVersionUID = 6841680541937133310L;
    /**
     * Null when the id is unknown; every call then does nothing.
     */
    private ASOSMMapView ivWrappedInstance;

    /**
     * Constructor to support creation of new object.
     */
    public ASSOMapView() {
    }

    /**
     * Constructor used when an instance of the object is newly created.
     */
    public ASSOMapView(String aControlId) {
        // A control of another type makes this cast throw ClassCastException.
        ivWrappedInstance = (ASOSMMapView) ASApp.ControlManager.getControl(aControlId);
    }

    /**
     * Returns the script class name.
     */
    @Override
    public String getClassName() {
        return "ASSOMapView";
    }

    /**
     * Queued on the UI thread, so the call returns before the map updates.
     */
    public void jsFunction_setShowPOI(final boolean aShowPOI) {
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
     * The four address parts are passed to the view unchanged and in this order.
     */
    public void jsFunction_setPOIAddress(final String aZIP, final String aCity,
            final String aStreet, final String aStreetNumber) {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.setPOIAddress(aZIP, aCity, aStreet, aStreetNumber);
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
	 * Hiding uses INVISIBLE, so the map keeps its layout space.
	 */
	public void jsFunction_setVisible(final boolean aVisible) {
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					if (aVisible) {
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
