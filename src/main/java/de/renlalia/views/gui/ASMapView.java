package de.renlalia.views.gui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import de.renlalia.scriptbinding.ASLogging;

import java.io.IOException;
import java.util.List;

/**
 * View Klasse für den "mapview" Skriptbefehl.
 * Die Karte des ASOSMMapView; ASSOMapView spricht sie über ihre Id an.
 */
public class ASMapView extends ASOSMMapView {

	private Geocoder ivGeocoder;

	public ASMapView(Context aContext) {
		super(aContext);
		ivGeocoder = new Geocoder(aContext);
	}

	/**
	 * Looks the address up with the device's geocoder and adds the first place found as a POI.
	 */
	@Override
	public void setPOIAddress(String aZipCode, String aCity, String aStreet, String aStreetNumber) {
		final String lShortTitle = aStreet + " " + aStreetNumber;
		final String lTitle = lShortTitle + ", " + aZipCode + " " + aCity;
		// Before Android 13 the geocoder only answers while the caller waits.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			try {
				// Asks for at most one match, since only the first is used. An IOException counts
				// the same as no match.
				addPOI(lShortTitle, lTitle, ivGeocoder.getFromLocationName(lTitle, 1));
			} catch (IOException e) {
				addPOI(lShortTitle, lTitle, null);
			}
			return;
		}
		// From Android 13 the answer comes through the listener, after this method has returned.
		ivGeocoder.getFromLocationName(lTitle, 1, new Geocoder.GeocodeListener() {

			@Override
			public void onGeocode(List<Address> aAddresses) {
				addPOI(lShortTitle, lTitle, aAddresses);
			}

			@Override
			public void onError(String aMessage) {
				addPOI(lShortTitle, lTitle, null);
			}
		});
	}

	private void addPOI(String aShortTitle, String aTitle, List<Address> aAddresses) {
		// Null and empty results only log a warning; no POI is added. Longitude is passed before
		// latitude.
		if (aAddresses == null || aAddresses.isEmpty())
			ASLogging.log(ASLogging.SEVERITY_WARNING, "Adresse nicht gefunden: " + aTitle);
		else
			addPOI(aShortTitle, aTitle, aAddresses.get(0).getLongitude(), aAddresses.get(0).getLatitude());
	}
}
