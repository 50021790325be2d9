// Stand-in for the mapsforge map library (org.mapsforge.android.maps.MapController), not on Maven
// Central: only the members the app calls.
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

/**
 * Moves and zooms its MapView.
 */
public class MapController {

	private final MapView ivMapView;

	MapController(MapView aMapView) {
		ivMapView = aMapView;
	}

	/**
	 * Sets the zoom level, kept within 0..22, and returns the level set.
	 */
	public int setZoom(int aZoomLevel) {
		ivMapView.ivZoomLevel = Math.max(0, Math.min(22, aZoomLevel));
		ivMapView.invalidate();
		return ivMapView.ivZoomLevel;
	}

	public void setCenter(GeoPoint aGeoPoint) {
		ivMapView.setCenter(aGeoPoint);
	}
}
