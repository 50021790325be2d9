// Stand-in for the mapsforge map library (org.mapsforge.core.GeoPoint), not on Maven Central:
// only the members the app calls, plus what the other stand-in classes need.
package org.mapsforge.core;

import java.io.Serializable;

/**
 * A geographic position in degrees.
 */
public class GeoPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double ivLatitude;
	private final double ivLongitude;

	/**
	 * Unlike mapsforge, equals is not overridden, so equal positions compare as different.
	 */
	public GeoPoint(double aLatitude, double aLongitude) {
		ivLatitude = aLatitude;
		ivLongitude = aLongitude;
	}

	public double getLatitude() {
		return ivLatitude;
	}

	public double getLongitude() {
		return ivLongitude;
	}
}
