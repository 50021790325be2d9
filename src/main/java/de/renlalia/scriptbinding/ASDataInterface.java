/*
 * Declares a single contract: implementers hand back their data as a map keyed by strings.
 */
package de.renlalia.scriptbinding;

import java.util.HashMap;

public interface ASDataInterface {

	public HashMap<String, Object> getData();
	
}
