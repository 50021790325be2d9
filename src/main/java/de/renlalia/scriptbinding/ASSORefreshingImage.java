package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASRefreshingImageView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper around a refreshing image view, resolved by control id.
 */
public class ASSORefreshingImage extends ScriptableObject implements Scriptable {

    /**
     * To support Java serialization you need also need to specify the
     * serialVersionUID. This way the generated Class-object is given a unique
     * identifier, so that it can be compared to an existing Class-object when
     * deserializing.
     */
    private static final long serialVersionUID = 8558483636017332755L;
    /**
     * Null when no control matches the id; init is then ignored.
     */
    private ASRefreshingImageView ivWrappedInstance;

    /**
     * Constructor to support creation of new object.
     */
    public ASSORefreshingImage() {
    }

    /**
     * Constructor used when an instance of the object is newly created.
     */
    public ASSORefreshingImage(String aControlId) {
        // A control of another type makes this cast throw ClassCastException.
        ivWrappedInstance = (ASRefreshingImageView) ASApp.ControlManager.getControl(aControlId);
    }

    /**
     * Returns the script class name.
     */
    @Override
    public String getClassName() {
        return "ASSORefreshingImage";
    }

    /**
     * The URL, count and delay go to the view unchanged on the UI thread; their units and valid
     * ranges are decided by the view.
     */
    public void jsFunction_init(final String aImageURL, final int aImageCount,
            final int aImageDelay) {
        ASApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ivWrappedInstance != null) {
                    ivWrappedInstance.initRefreshingImageView(aImageURL, aImageCount, aImageDelay);
                }
            }
        });
    }
}
