package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASViewInterface;

import java.util.ArrayList;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * @class ControlManager
 *
 * This class provides the possibility to
 * get a view control through the control id.
 */
public class ControlManager extends ScriptableObject {

	/**
	 * for serialize 
	 */
	private static final long serialVersionUID = -5801057855358056914L;

	/**
	 * ivControls private reference for controls
	 */
	private ArrayList<ASViewInterface> ivControls = new ArrayList<ASViewInterface>();

	/**
	 * Returns the name of the used by the prototype
	 * @return ControlManager 
	 */
	public String getClassName() {
		// Scripts see this object under the class name returned here.
		return "ControlManager";
	}

	/**
	 * add the control to a list
	 * @param aControl the control to add
	 */
	public void addControl(ASViewInterface aControl) {
		// addControl locks the list itself, while most other methods lock this object.
		synchronized (ivControls) {
			ivControls.add(aControl);
		}
	}

	/**
	 * Returns the control for the given id.
	 * @param aControlId the control id
	 * @return the control
	 */
	public synchronized ASViewInterface getControl(String aControlId) {
		synchronized (ivControls) {
			ASViewInterface controlInstance = null;
			Iterator<ASViewInterface> iter = ivControls.iterator();

			while (iter.hasNext()) {
				ASViewInterface control = iter.next();
				// aControlId must not be null. The loop does not stop at a match, so when several
				// controls share an id, the one added last is returned. If no control matches, the
				// result is null.
				if (aControlId.equals(control.getASId())) {
					controlInstance = control;
				}
			}
			return controlInstance;
		}
	}

	/**
	 * As a function of rhino integrated version of getControl
	 * @param aControlId controlId
	 * @return control
	 */
	public synchronized Object jsFunction_getControl(String aControlId) {
		return Context.javaToJS(getControl(aControlId), ASApp.ScriptingScope);
	}

	/**
	 * Refreshes a control.
	 * @param aControlId control id
	 */
	public synchronized void jsFunction_reloadControl(String aControlId) {
		ASViewInterface controlInstance = null;
		Iterator<ASViewInterface> iter = ivControls.iterator();

		while (iter.hasNext()) {
			ASViewInterface control = iter.next();
			// Unlike getControl, a null id here matches controls whose id is null. As there, the
			// last match wins, and an unknown id refreshes nothing.
			if (aControlId == null ? control.getASId() == null : aControlId.equals(control.getASId())) {
				controlInstance = control;
			}
		}
		if (controlInstance != null) {
			controlInstance.refreshView();
		}
	}

	/**
	 * Empties the list of internal controls.
	 */
	public synchronized void clearControls() {
		ivControls.clear();
	}

	/**
	 * Stores data from internal controls persistently.
	 */
	public void persistDataInternal() {
		Iterator<ASViewInterface> iter = ivControls.iterator();
		while (iter.hasNext()) {
			ASViewInterface control = iter.next();
			control.persistData();
		}
	}

	/**
	 * Reads stored persistent data from internal controls.
	 */
	public void restoreDataInternal() {
		Iterator<ASViewInterface> iter = ivControls.iterator();
		while (iter.hasNext()) {
			ASViewInterface control = iter.next();
			control.restoreData();
		}
	}

	/**
	 * Remove all persistent data of all internal controls.
	 */
	public void removePersistentData() {
		String key, viewId = ASApp.CurrentActivity.getLayout().getASId();
		Iterator<ASViewInterface> iter = ivControls.iterator();
		while (iter.hasNext()) {
			ASViewInterface control = iter.next();
			// Keys are the layout id, an underscore, then the control id. For example, layout
			// "main" and control "name" remove every key starting with "main_name", which includes
			// keys of a control "name2".
			key = viewId + "_" + control.getASId();
			ASApp.GlobalData.removeDataWithKeyPrefix(key);
		}
	}
}
