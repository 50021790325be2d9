// Stand-in for the mapsforge map library (org.mapsforge.android.maps.MapView), not on Maven
// Central. It renders no map: it draws a plain background and the markers of its overlays, placed
// with a Mercator projection around the centre at the current zoom level.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

/**
 * A map showing overlays around a centre at a zoom level.
 */
public class MapView extends View {

	// Without a centre the view shows the middle of Germany, the area of germany.map.
	private GeoPoint ivCenter = new GeoPoint(51.0, 10.0);
	int ivZoomLevel = 14;
	private File ivMapFile;
	private boolean ivBuiltInZoomControls;
	private final List<Overlay> ivOverlays = new ArrayList<Overlay>();
	private final MapController ivMapController = new MapController(this);
	private final MapZoomControls ivMapZoomControls = new MapZoomControls();

	/**
	 * Accepts any Context; mapsforge throws when the context is not a MapActivity.
	 */
	public MapView(Context aContext) {
		super(aContext);
	}

	/**
	 * Keeps the map file; the stand-in does not read it.
	 */
	public void setMapFile(File aMapFile) {
		ivMapFile = aMapFile;
	}

	public List<Overlay> getOverlays() {
		return ivOverlays;
	}

	public void setCenter(GeoPoint aGeoPoint) {
		ivCenter = aGeoPoint;
		invalidate();
	}

	/**
	 * Only kept; mapsforge shows or hides its zoom buttons here.
	 */
	public void setBuiltInZoomControls(boolean aShowZoomControls) {
		ivBuiltInZoomControls = aShowZoomControls;
	}

	public MapController getController() {
		return ivMapController;
	}

	public MapZoomControls getMapZoomControls() {
		return ivMapZoomControls;
	}

	/**
	 * Returns the screen position of a point: Mercator pixels at the zoom level (256 px tiles),
	 * relative to the centre, which sits in the middle of the view.
	 */
	public Point toPixels(GeoPoint aGeoPoint) {
		return new Point((int) (getWidth() / 2 + pixelX(aGeoPoint) - pixelX(ivCenter)),
				(int) (getHeight() / 2 + pixelY(aGeoPoint) - pixelY(ivCenter)));
	}

	private double pixelX(GeoPoint aGeoPoint) {
		return (aGeoPoint.getLongitude() + 180) / 360 * (256L << ivZoomLevel);
	}

	private double pixelY(GeoPoint aGeoPoint) {
		double lSin = Math.sin(Math.toRadians(aGeoPoint.getLatitude()));
		return (0.5 - Math.log((1 + lSin) / (1 - lSin)) / (4 * Math.PI)) * (256L << ivZoomLevel);
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		aCanvas.drawColor(Color.rgb(242, 239, 233));
		// The app may add a null overlay when it has nothing to show.
		for (Overlay lOverlay : ivOverlays) {
			if (lOverlay != null) lOverlay.draw(aCanvas, this);
		}
	}
}
