package de.renlalia.views.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import de.renlalia.app.ASApp;

import org.w3c.dom.Node;

/**
 * View Klasse für den "barcodescanner" Skriptbefehl.
 * Ein ASButton, der beim Klick den Barcode-Scanner (ZXing) startet. Das Ergebnis kommt mit
 * REQUEST_SCAN in ASActivity.onActivityResult an und geht an das onBarcodeScanned Skript der View.
 */
public class ASBarcodeScanner extends ASButton {

	/**
	 * Request code of the scan; 1 is taken by the photo button and the map.
	 */
	public static final int REQUEST_SCAN = 0xc0de;

	public ASBarcodeScanner(Context aContext) {
		super(aContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		super.fromXML(aParent, aNodeElement);

		// Replaces the listener ASButton sets for an onClick script: the script runs first, then
		// the scan starts, with or without a script.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				ASBarcodeScanner.this.onClick();
				// getContext() has to be an Activity here; only a missing scanner app is caught.
				try {
					((Activity) getContext()).startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
				} catch (ActivityNotFoundException ex) {
					// With no app to answer the scan intent, only this message shows and no
					// onBarcodeScanned script runs.
					ASApp.Instance.getViewManager().jsFunction_showMessage("Kein Barcode-Scanner installiert");
				}
			}
		});
	}
}
