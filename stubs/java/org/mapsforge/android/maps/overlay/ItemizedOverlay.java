// Stand-in for the mapsforge map library (org.mapsforge.android.maps.overlay.ItemizedOverlay),
// not on Maven Central: draws the marker of each item at the item's position.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.MapView;

/**
 * An overlay of items, each drawn with its own marker or the default marker.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable ivDefaultMarker;

	public ItemizedOverlay(Drawable aDefaultMarker) {
		ivDefaultMarker = aDefaultMarker;
	}

	/**
	 * Sets the bounds of the marker so that its centre is at the item's position.
	 */
	public static Drawable boundCenter(Drawable aBalloon) {
		int lWidth = aBalloon.getIntrinsicWidth();
		int lHeight = aBalloon.getIntrinsicHeight();
		aBalloon.setBounds(-lWidth / 2, -lHeight / 2, lWidth - lWidth / 2, lHeight - lHeight / 2);
		return aBalloon;
	}

	protected abstract Item createItem(int aIndex);

	public abstract int size();

	@Override
	public void draw(Canvas aCanvas, MapView aMapView) {
		for (int i = 0; i < size(); i++) {
			Item lItem = createItem(i);
			Drawable lMarker = lItem.getMarker() != null ? lItem.getMarker() : ivDefaultMarker;
			if (lMarker != null) {
				Point lPoint = aMapView.toPixels(lItem.getPoint());
				aCanvas.save();
				aCanvas.translate(lPoint.x, lPoint.y);
				lMarker.draw(aCanvas);
				aCanvas.restore();
			}
		}
	}
}
