// Stand-in for the mapsforge map library (org.mapsforge.android.maps.overlay.Overlay), not on
// Maven Central: a layer the stand-in MapView draws on top of its background.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;

import org.mapsforge.android.maps.MapView;

/**
 * A layer drawn on a MapView.
 */
public abstract class Overlay {

	public abstract void draw(Canvas aCanvas, MapView aMapView);
}
