// Stand-in for the mapsforge map library (org.mapsforge.android.maps.MapZoomControls), not on
// Maven Central: only keeps the flag the app sets; the stand-in draws no zoom buttons.
package org.mapsforge.android.maps;

/**
 * The zoom controls of a MapView.
 */
public class MapZoomControls {

	private boolean ivShowMapZoomControls;

	public void setShowMapZoomControls(boolean aShowMapZoomControls) {
		ivShowMapZoomControls = aShowMapZoomControls;
	}
}
