package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.ASLogin;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper around a login data holder that is shared through the data manager under the
 * given id.
 */
public class ASSOLogin extends ScriptableObject implements Scriptable {

    /**
     * To support Java serialization you need also need to specify the
     * serialVersionUID. This way the generated Class-object is given a unique
     * identifier, so that it can be compared to an existing Class-object when
     * deserializing.
     */
    private static final long serialVersionUID = 540108700629656649L;
    private ASLogin ivWrappedInstance;

    /**
     * Constructor to support creation of new object.
     */
    public ASSOLogin() {
    }

    /**
     * Constructor used when an instance of the object is newly created.
     */
    public ASSOLogin(String aId) {
		// Without an id, or with the literal "undefined" that a script passes for a missing
		// argument, no holder is attached and every jsFunction call below throws
		// NullPointerException.
		if (aId != null && (aId.equals("undefined") == false)) {
			ivWrappedInstance = (ASLogin) ASApp.DataManager.getControlData(aId);
			// The first use of an id creates the holder and stores it, so later wrappers with the
			// same id share one instance.
			if (ivWrappedInstance == null) {
				ivWrappedInstance = new ASLogin();
				ASApp.DataManager.getData().put(aId, ivWrappedInstance);
			}
		}
    }

    /**
     * Returns the script class name.
     */
    @Override
    public String getClassName() {
        return "ASSOLogin";
    }

    /**
     * Parses the XML into the shared holder; the getters below return the values it extracts.
     */
    public void jsFunction_fromXML(String aXML) {
        ivWrappedInstance.fromXML(aXML);
    }

    public String jsFunction_getErrorNumber() {
        return ivWrappedInstance.getErrorNumber();
    }

    public String jsFunction_getErrorDescription() {
        return ivWrappedInstance.getErrorDescription();
    }

    public String jsFunction_getUserId() {
        return ivWrappedInstance.getUserId();
    }

    public String jsFunction_getUserName() {
        return ivWrappedInstance.getUserName();
    }

    public String jsFunction_getUserFirstname() {
        return ivWrappedInstance.getUserFirstname();
    }

    public String jsFunction_getHQId() {
        return ivWrappedInstance.getHQId();
    }
    
}
