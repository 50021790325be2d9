// Stand-in for the mapsforge map library (org.mapsforge.android.maps.overlay.ArrayItemizedOverlay),
// not on Maven Central: an ItemizedOverlay keeping its items in a list.
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay whose items are added one by one.
 */
public class ArrayItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private final List<OverlayItem> ivItems = new ArrayList<OverlayItem>();

	public ArrayItemizedOverlay(Drawable aDefaultMarker) {
		super(aDefaultMarker);
	}

	/**
	 * Unlike mapsforge, this stub does not redraw the map after adding an item.
	 */
	public void addItem(OverlayItem aOverlayItem) {
		ivItems.add(aOverlayItem);
	}

	@Override
	protected OverlayItem createItem(int aIndex) {
		return ivItems.get(aIndex);
	}

	@Override
	public int size() {
		return ivItems.size();
	}
}
