package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASImagePickerView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper around an image picker control, resolved by id when constructed.
 */
public class ASSOImagePicker extends ScriptableObject implements Scriptable {

    /**
     * To support Java serialization you need also need to specify the
     * serialVersionUID. This way the generated Class-object is given a unique
     * identifier, so that it can be compared to an existing Class-object when
     * deserializing.
     */
    private static final long serialVersionUID = -6949599308315774847L;
    private ASImagePickerView ivWrappedInstance;

    /**
     * Constructor to support creation of new object.
     */
    public ASSOImagePicker() {
    }

    /**
     * Constructor used when an instance of the object is newly created.
     */
    public ASSOImagePicker(String aControlId) {
        // A wrong control type fails here with ClassCastException; an unknown id leaves the field
        // null.
        ivWrappedInstance = (ASImagePickerView) ASApp.ControlManager.getControl(aControlId);
    }

    /**
     * Returns the script class name.
     */
    @Override
    public String getClassName() {
        return "ASSOImagePicker";
    }

    /**
     * Queued on the UI thread; a later getText in the same script may still return the old text.
     */
    public void jsFunction_setText(final String aText) {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.setText(aText);
                }
            }
        });
    }

    /**
     * Reads on the calling thread with no null guard, so it needs a resolved control; unlike the
     * setters, it throws rather than doing nothing.
     */
    public String jsFunction_getText() {
        return ivWrappedInstance.getText().toString();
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
     * Hidden means INVISIBLE, which keeps the space the control occupies.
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

    /**
     * The prefix is applied asynchronously and passed through unchanged.
     */
    public void jsFunction_setFilenamePrefix(final String aPrefix) {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.setFilenamePrefix(aPrefix);
                }
            }
        });
    }
}
