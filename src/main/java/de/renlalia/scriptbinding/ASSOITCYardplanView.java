package de.renlalia.scriptbinding;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper that carries no state; both constructors ignore their arguments, and the
 * script-visible class name differs from this Java class name.
 */
public class ASSOITCYardplanView extends ScriptableObject implements Scriptable {

    /**
     * To support Java serialization you need also need to specify the
     * serialVersionUID. This way the generated Class-object is given a unique
     * identifier, so that it can be compared to an existing Class-object when
     * deserializing.
     */
    private static final long serialVersionUID = 5318382264656213185L;

    /**
     * Constructor to support creation of new object.
     */
    public ASSOITCYardplanView() {
    }

    /**
     * Constructor used when an instance of the object is newly created.
     */
    public ASSOITCYardplanView(String aControlId) {
    }

    /**
     * Returns the script class name.
     */
    @Override
    public String getClassName() {
        return "ASSOITCSlotplan";
    }
}
