package de.renlalia.views.gui;

import android.content.Context;

/**
 * View Klasse für den "mapview" Skriptbefehl.
 * Die Karte des ASOSMMapView; ASSOMapView spricht sie über ihre Id an.
 */
public class ASMapView extends ASOSMMapView {

	public ASMapView(Context aContext) {
		super(aContext);
	}
}
