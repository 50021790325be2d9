package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.util.Util;
import de.renlalia.views.gui.ASImageButton;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper around an image button, found by control id at construction.
 */
public class ASSOImageButton extends ScriptableObject implements Scriptable {

    /**
     * To support Java serialization you need also need to specify the
     * serialVersionUID. This way the generated Class-object is given a unique
     * identifier, so that it can be compared to an existing Class-object when
     * deserializing.
     */
    private static final long serialVersionUID = 5318382264656213185L;
    private ASImageButton ivWrappedInstance;

    /**
     * Constructor to support creation of new object.
     */
    public ASSOImageButton() {
    }

    /**
     * Constructor used when an instance of the object is newly created.
     */
    public ASSOImageButton(String aControlId) {
        // If the id is unknown the field stays null, and all calls below become no-ops.
        ivWrappedInstance = (ASImageButton) ASApp.ControlManager.getControl(aControlId);
    }

    /**
     * Returns the script class name.
     */
    @Override
    public String getClassName() {
        return "ASSOImageButton";
    }

    /**
     * Runs asynchronously on the UI thread, so the script sees no change until that queue runs.
     */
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

	public void jsFunction_setVisible(final boolean aVisible) {
		ASApp.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ivWrappedInstance != null) {
					// When hidden, the button becomes INVISIBLE rather than GONE, so it keeps its
					// layout space.
					if (aVisible) {
						ivWrappedInstance.setVisibility(View.VISIBLE);
					} else {
						ivWrappedInstance.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

    /**
     * The color string is converted by Util.translateColor on the UI thread, so any parse failure
     * surfaces there, not in the script.
     */
    public void jsFunction_setBackgroundColor(final String aColor) {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.setBackgroundColor(Util.translateColor(aColor));
                }
            }
        });
    }

    /**
     * The name is handed to the view as is; this wrapper does not resolve it.
     */
    public void jsFunction_setImageByName(final String aName) {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.setImageByName(aName);
                }
            }
        });
    }
}
