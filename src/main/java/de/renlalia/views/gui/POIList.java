/*
 * Serializable list of POI objects in a public ArrayList; addPOI appends and accepts duplicates
 * and null.
 */
package de.renlalia.views.gui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class POIList implements Serializable {

	private static final long serialVersionUID = 2144016289889552100L;

	public List<POI> POIs = new ArrayList<POI>();

	public void addPOI(POI aPOI) {
		POIs.add(aPOI);
	}

}
