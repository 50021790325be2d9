// Stand-in for the mapsforge map library (org.mapsforge.android.maps.overlay.OverlayItem), not on
// Maven Central: a position with its marker (title and snippet are not shown by the stand-in).
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import org.mapsforge.core.GeoPoint;

/**
 * One item of an ItemizedOverlay.
 */
public class OverlayItem {

	private final GeoPoint ivPoint;
	private final Drawable ivMarker;

	/**
	 * Title and snippet are dropped; mapsforge keeps them for getTitle and getSnippet.
	 */
	public OverlayItem(GeoPoint aPoint, String aTitle, String aSnippet, Drawable aMarker) {
		ivPoint = aPoint;
		ivMarker = aMarker;
	}

	public GeoPoint getPoint() {
		return ivPoint;
	}

	public Drawable getMarker() {
		return ivMarker;
	}
}
