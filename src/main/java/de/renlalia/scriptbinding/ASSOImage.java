package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASImageView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper around an image view, looked up by control id when the object is created.
 */
public class ASSOImage extends ScriptableObject implements Scriptable {

    /**
     * To support Java serialization you need also need to specify the
     * serialVersionUID. This way the generated Class-object is given a unique
     * identifier, so that it can be compared to an existing Class-object when
     * deserializing.
     */
    private static final long serialVersionUID = 5318382264656213185L;
    /**
     * Stays null when no control with the given id exists, and every call then silently does
     * nothing.
     */
    private ASImageView ivWrappedInstance;

    /**
     * Constructor to support creation of new object.
     */
    public ASSOImage() {
    }

    /**
     * Constructor used when an instance of the object is newly created.
     */
    public ASSOImage(String aControlId) {
        // The cast throws ClassCastException if the id names a control of another type.
        ivWrappedInstance = (ASImageView) ASApp.ControlManager.getControl(aControlId);
    }

    /**
     * Returns the script class name.
     */
    @Override
    public String getClassName() {
        return "ASSOImage";
    }

    /**
     * Each call is queued on the UI thread and returns to the script before the image changes.
     */
    public void jsFunction_nextImage() {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The null check runs on the UI thread, so a missing control is skipped rather
                // than thrown into the script.
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.nextImage();
                }
            }
        });
    }

    public void jsFunction_previousImage() {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.previousImage();
                }
            }
        });
    }

    /**
     * The file name is passed to the view unchanged; this wrapper does no checks on it.
     */
    public void jsFunction_loadImage(final String aFilename) {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.loadImage(aFilename);
                }
            }
        });
    }
}
