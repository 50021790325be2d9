/*
 * Shows an offline map file from the SD card with markers for the current position and for each
 * POI sent in the intent, plus a strip of buttons along the top that recentre the map. onCreate
 * reads the extras written by the map view's click listener (poilist, showposition, show_poi,
 * default_poi_index, zoom). It puts every marker into one shared overlay, sets the centre and
 * zoom, then lays the button strip over the map. POI markers are bitmaps that erstelleDrawable
 * draws with the POI title as a label.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.app.R;
import de.renlalia.util.Util;
import de.renlalia.core.LocationInfo;

import java.io.File;

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

public class ASOSMMapViewActivity extends MapActivity {

	/**
	 * Set in onCreate before initPositionScrollView runs, which builds one button per entry.
	 */
	private POIList ivPOIList;
	/**
	 * Created lazily by whichever marker comes first, and stays null when there is neither a
	 * position nor a POI.
	 */
	private ArrayItemizedOverlay ivPOIOverlay;

	private MapView ivMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same map file that the calling view checks. When the file is missing, the view is
		// popped and no content is set.
		File map_file = new File(Util.getSDCardPath() + "/germany.map");
		if (map_file.exists()) {
			RelativeLayout lMainLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			lMainLayout.setLayoutParams(lLayoutParams);

			ivPOIList = (POIList) this.getIntent().getExtras()
					.getSerializable("poilist");

			// MapView erstellen und konfigurieren
			ivMapView = new MapView(this);
			ivMapView.setMapFile(map_file);

			// Wenn die momentane Position gezeigt werden soll, wird zunächst
			// ein Overlay erzeugt
			if ((this.getIntent().getExtras() != null)
					&& (this.getIntent().getExtras()
							.getBoolean("showposition"))) {
				LocationInfo lLocInfo = ASApp.DeviceInformations
						.getCurrentLocation();
				if (lLocInfo != null) {
					Drawable marker = getResources().getDrawable(
							R.drawable.marker_position);
					marker = ItemizedOverlay.boundCenter(marker);

					// The position marker is added before the POIs, so it is the first item in the
					// shared overlay.
					GeoPoint lPoint = new GeoPoint(lLocInfo.Location
							.getLatitude(), lLocInfo.Location.getLongitude());

					if (this.ivPOIOverlay == null) {
						this.ivPOIOverlay = new ArrayItemizedOverlay(null);
					}
					OverlayItem overlayitem = new OverlayItem(lPoint, "", "",
							marker);

					this.ivPOIOverlay.addItem(overlayitem);

				}
			}

			// POIs setzen
			for (int i = 0; i < ivPOIList.POIs.size(); i++) {
				POI lPOI = ivPOIList.POIs.get(i);

				// GeoPoint takes latitude first, while addPOI receives longitude first, so the
				// order is swapped on purpose here.
				GeoPoint lPoint = new GeoPoint(lPOI.Latitude,
						lPOI.Longitude);

				if (lPoint != null) {
					Drawable marker = erstelleDrawable(lPOI.Title);
					marker = ItemizedOverlay.boundCenter(marker);
					if (this.ivPOIOverlay == null) {
						this.ivPOIOverlay = new ArrayItemizedOverlay(null);
					}
					OverlayItem overlayitem = new OverlayItem(lPoint, "", "",
							marker);

					this.ivPOIOverlay.addItem(overlayitem);
				}

			}

			// If there is no position and no POIs, there is no overlay to add.
			if (this.ivPOIOverlay != null) {
				ivMapView.getOverlays().add(this.ivPOIOverlay);
			}

			// Das wichtigste ... die Zentrumslage
			if ((this.getIntent().getExtras() != null)
					&& (this.getIntent().getExtras().getBoolean("show_poi"))) {
				if (this.getIntent().getExtras().getBoolean("show_poi") && ivPOIList.POIs.size() > 0) {
					POI lPOI = null;

					// A negative index centers on POI 0; an empty list keeps the default centre. An
					// index past the end throws.
					if (this.getIntent().getIntExtra("default_poi_index", -1) >= 0) {
						lPOI = ivPOIList.POIs.get(this.getIntent().getIntExtra(
								"default_poi_index", -1));
					} else {
						lPOI = ivPOIList.POIs.get(0);
					}
					GeoPoint lPoint = new GeoPoint(lPOI.Latitude,
							lPOI.Longitude);
					// When show_poi is false or the list is empty, no centre is set here.
					ivMapView.setCenter(lPoint);

				}
			}

			ivMapView.setClickable(true);
			ivMapView.setBuiltInZoomControls(true);
			// The zoom extra is narrowed to a byte, and getInt returns 0 when the extra is absent.
			// The map view sends 17 unless a script changed it.
			ivMapView.getController().setZoom(
					(byte) this.getIntent().getExtras().getInt("zoom"));
			ivMapView.getMapZoomControls().setShowMapZoomControls(true);

			// The map is added before the scroll strip, so the strip, added later to the same
			// RelativeLayout, is drawn on top of the map.
			lMainLayout.addView(ivMapView);

			// Scrollleiste zum anklicken der Positionen einfügen
			this.initPositionScrollView(this, lMainLayout);

			setContentView(lMainLayout);
		} else {
			// With no map file, the current view is popped and no content view is set.
			ASApp.Instance.getViewManager().jsFunction_popView(null);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds a 60-pixel-high bar aligned to the top of the layout. If a location is known it holds
	 * an "S" button for the current position, then one button per POI labelled with its
	 * ShortTitle. Each click centres the map on that point. The location button keeps the location
	 * read when this method runs.
	 */
	private void initPositionScrollView(Context aContext, RelativeLayout aLayout) {
		LayoutInflater inflater = getLayoutInflater();
		HorizontalScrollView hsv = new HorizontalScrollView(this);

		RelativeLayout.LayoutParams lScrollViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 60);
		lScrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// ARGB value: black with an alpha of 0xA0, about 63 percent opaque, so the map shows
		// through.
		hsv.setBackgroundColor(0xA0000000);
		hsv.setLayoutParams(lScrollViewParams);

		LinearLayout.LayoutParams lLinearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		final LinearLayout linearlayout = new LinearLayout(this);
		linearlayout.setBackgroundColor(Color.TRANSPARENT);
		linearlayout.setOrientation(LinearLayout.HORIZONTAL);
		linearlayout.setLayoutParams(lLinearLayoutParams);

		final LocationInfo lLocInfo = ASApp.DeviceInformations.getCurrentLocation();
		if (lLocInfo != null) {
			View lCurrentPositionButtonView = inflater.inflate(
					R.layout.map_scollview_pos_button, null);
			ImageButton lCurrentPositionButtonImageButton = (ImageButton) lCurrentPositionButtonView
					.findViewById(R.id.map_scrollview_pos_button_image);
			lCurrentPositionButtonImageButton
					.setImageResource(R.drawable.marker_position);
			lCurrentPositionButtonImageButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							GeoPoint lPoint = new GeoPoint(
									lLocInfo.Location.getLatitude(),
									lLocInfo.Location.getLongitude());
							ivMapView.getController().setCenter(lPoint);
						}
					});
			TextView lCurrentPositionButtonTextView = (TextView) lCurrentPositionButtonView
					.findViewById(R.id.map_scrollview_pos_button_text);
			lCurrentPositionButtonTextView.setText("S");
			linearlayout.addView(lCurrentPositionButtonView);
		}

		for (int i = 0; i < this.ivPOIList.POIs.size(); i++) {
			final POI lPOI = this.ivPOIList.POIs.get(i);

			View lButtonView = inflater.inflate(
					R.layout.map_scollview_pos_button, null);
			// Handler setzen
			ImageButton lButtonImageButton = (ImageButton) lButtonView
					.findViewById(R.id.map_scrollview_pos_button_image);
			lButtonImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GeoPoint lPoint = new GeoPoint(lPOI.Latitude,
							lPOI.Longitude);
					ivMapView.getController().setCenter(lPoint);
				}
			});
			TextView lButtonTextView = (TextView) lButtonView
					.findViewById(R.id.map_scrollview_pos_button_text);
			lButtonTextView.setText(lPOI.ShortTitle);
			linearlayout.addView(lButtonView);

		}

		hsv.addView(linearlayout);

		aLayout.addView(hsv);

	}

	/**
	 * Draws a marker with a text label. The bitmap is max(40, text width) wide and 160 high, and
	 * the marker image's bottom edge sits at y=80, the vertical middle. boundCenter then centres
	 * the drawable on the GeoPoint, so the marker's bottom edge lands on the location. Example: a
	 * 100-pixel title and a 20x30 marker give a 100x160 bitmap with the marker drawn at (40, 50).
	 */
	private Drawable erstelleDrawable(String aTitle) {
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setTextSize(12);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.LEFT);

		Paint pb = new Paint();
		pb.setColor(Color.LTGRAY);
		pb.setAlpha(200);
		// Die Breite des Textes ermitteln
		float textbreite = p.measureText(aTitle);
		// The minimum of 40 keeps the bitmap width above zero for an empty title, whose measured
		// width is 0.
		int lBreite = Math.max(40, (int) textbreite);
		int lHoehe = 160;

		// Die Bitmap erstellen, in die der Text gezeichnet werden soll
		Bitmap bitmap = Bitmap.createBitmap(lBreite, lHoehe,
				Bitmap.Config.ARGB_4444);

		// Das Canvas-Objekt erzeugen
		Canvas canvas = new Canvas(bitmap);

		// Das Bild des Markers laden
		Drawable marker = getResources()
				.getDrawable(R.drawable.marker_destination);

		// The cast requires marker_destination to load as a BitmapDrawable.
		Bitmap markerBitmap = ((BitmapDrawable) marker).getBitmap();

		canvas.drawBitmap(markerBitmap, (textbreite / 2) - markerBitmap.getWidth() / 2,
				80 - markerBitmap.getHeight(), p);

		canvas.drawRect(0, 32, textbreite, 15, pb);

		// Den Text malen
		canvas.drawText(aTitle, 0, 30, p);

		// Die Bitmap in ein Drawable umwandeln
		return new BitmapDrawable(bitmap);
	}

}
