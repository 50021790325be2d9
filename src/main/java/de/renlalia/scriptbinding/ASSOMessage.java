/*
 * Holds a message id, a session id and a string key/value payload that scripts fill through the
 * jsFunction_ methods, each of which delegates to the plain Java setter, and toString renders all
 * of it as nested XML-style tags.
 */
package de.renlalia.scriptbinding;

import java.util.HashMap;
import java.util.Set;

import org.mozilla.javascript.ScriptableObject;

public class ASSOMessage extends ScriptableObject {

    private static final long serialVersionUID = 8780297871284765965L;
    private String ivId;
    private String ivSessionId;
    /**
     * A HashMap keeps no insertion order, so toString lists payload entries in hash order, and
     * adding an existing key replaces its value.
     */
    private HashMap<String, String> ivPayload = new HashMap<String, String>();

    @Override
    public String getClassName() {
        return "ASSOMessage";
    }

    public void setId(String aId) {
        ivId = aId;
    }

    public void jsFunction_setId(String aId) {
        setId(aId);
    }

    public void setSessionId(String aSessionId) {
        ivSessionId = aSessionId;
    }

    public void jsFunction_setSessionId(String aSessionId) {
        setSessionId(aSessionId);
    }

    public String getId() {
        return ivId;
    }

    public String getSessionId() {
        return ivSessionId;
    }

    public void addNode(String aKey, String aValue) {
        ivPayload.put(aKey, aValue);
    }

    public void jsFunction_addNode(String aKey, String aValue) {
        addNode(aKey, aValue);
    }

    /**
     * Returns the live map, so changes made by the caller show up in this message.
     */
    public HashMap<String, String> getPayload() {
        return ivPayload;
    }

    @Override
    public String toString() {
        // An unset id or session prints as the text null, and keys and values are written exactly
        // as given; with id 7, no session and payload a=1 the result is the lines <message>,
        // <id>7</id>, <session>null</session>, <payload>, <a>1</a>, </payload>, </message>.
        String result = "<message>\n";
        result += "<id>" + getId() + "</id>\n";
        result += "<session>" + getSessionId() + "</session>\n";
        result += "<payload>\n";
        Set<String> keySet = ivPayload.keySet();
        for (String key : keySet) {
            result += "<" + key + ">" + ivPayload.get(key) + "</" + key + ">\n";
        }
        result += "</payload>\n";
        result += "</message>\n";
        return result;
    }
}
