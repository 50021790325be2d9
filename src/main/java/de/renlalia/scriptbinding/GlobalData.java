package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;

import java.util.HashMap;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * @class GlobalData
 *
 * This class manages all application data.
 * It is a scripted object for use with mozilla rhino.
 */
public class GlobalData extends ScriptableObject implements Scriptable {

	/**
	 * for serialize 
	 */
	private static final long serialVersionUID = -570318541316925339L;

	/**
	 * Hash map for strings
	 */
	private HashMap<String, Object> ivData = new HashMap<String, Object>();

	/**
	 * Standard constructor of the object for data management.
	 */
	public GlobalData() {
	}

	@Override
	public String getClassName() {
		return "GlobalData";
	}

	/**
	 * Returns data stored for the given key.
	 * @param aKey key for which to return the stored data.
	 * @return data which was stored for the key
	 */
	public Object getData(String aKey) {
		return this.ivData.get(aKey);
	}

	/**
	 * Returns data stored for the given key.
	 * As a function of rhino integrated version of getData
	 * @param aKey key for which to return the stored data.
	 * @return data which was stored for the key
	 */
	public Object jsFunction_getData(String aKey) {
		return getData(aKey);
	}

	/**
	 * Stores data for the given key and notifies the view manager.
	 * @param aKey key for which the data should be stored.
	 * @param aData data to store for the key
	 */
	public void putData(String aKey, Object aData) {
		if (ivData.containsKey(aKey)) {
			ivData.remove(aKey);
		}
		this.ivData.put(aKey, aData);
		// The view manager is notified after the value is stored, so dataChanged sees the new
		// value. Every put notifies, even when the value has not changed.
		ASApp.Instance.getViewManager().dataChanged(aKey);
	}

	/**
	 * Stores data for the given key.
	 * @param aKey key for which the data should be stored.
	 * @param aData data to store for the key
	 */
	public void jsFunction_putData(String aKey, Object aData) {
		putData(aKey, aData);
	}

	/**
	 * Removes the stored data for the given key.
	 * @param aKey key for which to return the stored data.
	 */
	public void removeData(String aKey) {
		// Unlike putData, removing a key does not notify the view manager.
		this.ivData.remove(aKey);
	}

	/**
	 * Removes all data which begins with the given prefix.
	 * @param aKeyPrefix key prefix of keys which to remove.
	 */
	public void removeDataWithKeyPrefix(String aKeyPrefix) {
		boolean foundDelete;
		do {
			foundDelete = false;
			// Each removal ends the pass and a new pass starts, so the key set is never changed
			// during an iteration. 3 matching keys take 4 passes.
			for (String key : this.ivData.keySet()) {
				if (key.startsWith(aKeyPrefix)) {
					removeData(key);
					foundDelete = true;
					break;
				}
			}
		} while (foundDelete);
	}

	/**
	 * Removes the stored data for the given key.
	 * @param aKey key for which to return the stored data.
	 */
	public void jsFunction_removeData(String aKey) {
		removeData(aKey);
	}

	/**
	 * Returns whether data is stored for the given key
	 * @param aKey key for which to check the availability og data
	 * @return \"true\" or \"false\"
	 */
	public String dataAvailable(String aKey) {
		// A key stored with a null value still counts as available.
		if (ivData.containsKey(aKey)) {
			return "true";
		} else {
			return "false";
		}
	}

	/**
	 * Returns whether data is stored for the given key
	 * As a function of rhino integrated version of dataAvailable
	 * @param aKey key for which to check the availability og data
	 * @return \"true\" or \"false\"
	 */
	public String jsFunction_dataAvailable(String aKey) {
		return dataAvailable(aKey);
	}
}
