package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASRadioButtonGroup;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper around a radio button group, resolved by control id.
 */
public class ASSORadioButtonGroup extends ScriptableObject implements Scriptable {

    /**
     * To support Java serialization you need also need to specify the
     * serialVersionUID. This way the generated Class-object is given a unique
     * identifier, so that it can be compared to an existing Class-object when
     * deserializing.
     */
    private static final long serialVersionUID = 5875809295550366266L;
    /**
     * Null when the id is unknown; the queued calls then do nothing.
     */
    private ASRadioButtonGroup ivWrappedInstance;

    /**
     * Constructor to support creation of new object.
     */
    public ASSORadioButtonGroup() {
    }

    /**
     * Constructor used when an instance of the object is newly created.
     */
    public ASSORadioButtonGroup(String aControlId) {
        ivWrappedInstance = (ASRadioButtonGroup) ASApp.ControlManager.getControl(aControlId);
    }

    /**
     * Returns the script class name.
     */
    @Override
    public String getClassName() {
        return "ASSORadioButtonGroup";
    }

    /**
     * Buttons are added asynchronously, so a checked state set later in the same script still runs
     * after the add in queue order.
     */
    public void jsFunction_addButton(final String aTitle) {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.addButton(aTitle);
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
     * The id is passed as given; its meaning and range are decided by the group view.
     */
    public void jsFunction_setButtonChecked(final int aId) {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.setButtonChecked(aId);
                }
            }
        });
    }

    /**
     * Reads synchronously without a null guard, and may not yet reflect setButtonChecked calls
     * still queued on the UI thread.
     */
    public int jsFunction_getCheckedButton() {
        return ivWrappedInstance.getCheckedButton();
    }

    /**
     * INVISIBLE keeps the group's layout space.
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
