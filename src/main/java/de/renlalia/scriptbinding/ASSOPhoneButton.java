package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASPhoneButton;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper around a phone button, resolved by control id.
 */
public class ASSOPhoneButton extends ScriptableObject implements Scriptable {

    /**
     * To support Java serialization you need also need to specify the
     * serialVersionUID. This way the generated Class-object is given a unique
     * identifier, so that it can be compared to an existing Class-object when
     * deserializing.
     */
    private static final long serialVersionUID = 7050363257766235563L;
    /**
     * Null when the id is unknown, which makes the queued setters no-ops.
     */
    private ASPhoneButton ivWrappedInstance;

    /**
     * Constructor to support creation of new object.
     */
    public ASSOPhoneButton() {
    }

    /**
     * Constructor used when an instance of the object is newly created.
     */
    public ASSOPhoneButton(String aControlId) {
        // Throws ClassCastException if the id belongs to another control type.
        ivWrappedInstance = (ASPhoneButton) ASApp.ControlManager.getControl(aControlId);
    }

    /**
     * Returns the script class name.
     */
    @Override
    public String getClassName() {
        return "ASSOPhoneButton";
    }

    /**
     * Asynchronous, so getText called right after may return the previous text.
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
     * Runs on the caller's thread without a null guard, so it needs a resolved control.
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
     * A hidden button becomes INVISIBLE and keeps its space.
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
