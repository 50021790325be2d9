/*
 * A button-shaped control that is built from an XML node, runs script snippets for its create,
 * load and click events, and on click opens the map activity with its settings passed as intent
 * extras. fromXML reads geometry, text, enabled, visible and action elements, stores one script
 * per event name, then runs the create script, restoreData and the load script in that order. The
 * setters for zoom, POIs, area and position only change fields. The click listener reads those
 * fields when it builds the intent, so settings made by scripts apply to the next map that opens.
 * processHTTPRequest posts an XML body to a URL and returns the response text.
 */
package de.renlalia.views.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.w3c.dom.Node;

public class ASOSMMapView extends Button implements ASViewInterface {

	private float ivX;
	private float ivY;
	private float ivWidth;
	private float ivHeight;
	private String ivId;
	private boolean ivEnabled;
	private Context ivContext;
	private POIList ivPOIList;
	/**
	 * Index into ivPOIList that the activity centres on. It starts at 0, and clearPOIs sets it to
	 * -1, which the activity treats the same as 0.
	 */
	private int ivDefaultPOIIndex;
	private String ivOnLoadScript;
	private String ivOnCreateScript;
	private String ivOnClickScript;
	private boolean ivShowArea;
	private String ivAreaPolygonList;
	private String ivAreaColor;
	private boolean ivShowCurrentPosition;
	private int ivZoomLevel;
	private boolean ivShowPOI;

	/**
	 * Registers the control with the control manager and gives it a temporary view id, which
	 * fromXML falls back to when the node has no id attribute.
	 */
	public ASOSMMapView(Context context) {
		super(context);
		this.ivContext = context;
		this.ivPOIList = new POIList();
		ASApp.ControlManager.addControl(this);
		this.setId(ASApp.getNextTempId());
	}

	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		this.ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		if (this.ivId == null) {
			// With no id attribute, a view id of 12 gives the ASId "12", which the generated
			// scripts then pass to ASSOOSMMapView.
			this.ivId = ((Integer) this.getId()).toString();
		}
		// These defaults are reset on every fromXML call, so a zoom of 17 holds until a script
		// calls setZoomLevel.
		ivShowCurrentPosition = false;
		this.ivZoomLevel = 17;
		
		this.ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent,
				aNodeElement, "x");
		this.ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent,
				aNodeElement, "y");
		this.ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent,
				aNodeElement, "width");
		this.ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(
				aParent, aNodeElement, "height");

		// Text laden
		Node lNode = XMLUtils.getNodeElementByName(aNodeElement, "text");
		if (lNode != null) {
			setText(XMLUtils.getStringFromNodeValue(lNode));
		}

		// Enabled setzen
		lNode = XMLUtils.getNodeElementByName(aNodeElement, "enabled");
		if (lNode != null) {
			ivEnabled = XMLUtils.getBooleanFromNodeValue(lNode);
			setEnabled(ivEnabled);
		}

		// visible setzen
		lNode = XMLUtils.getNodeElementByName(aNodeElement, "visible");
		if (lNode != null) {
			if (XMLUtils.getBooleanFromNodeValue(lNode)) {
				setVisibility(VISIBLE);
			} else {
				setVisibility(INVISIBLE);
			}
		}

		List<Node> nodeList = XMLUtils.getElementsByName(aNodeElement, "action");
		if ((nodeList != null) && (nodeList.size() > 0)) {
			for (Node actionNode : nodeList) {
				if (actionNode != null) {
					try {
						Node eventNode = actionNode.getAttributes()
								.getNamedItem("event");
						// Prüfen ob onCreate
						if (eventNode != null) {
							// Event names match case-insensitively, and a later action with the
							// same event overwrites the script stored earlier.
							if (eventNode.getNodeValue().equalsIgnoreCase(
									"onCreate")) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
									ivOnCreateScript = XMLUtils
											.getCDATAEncapsulatedString(actionNode);
								}
							} else if (eventNode.getNodeValue()
									.equalsIgnoreCase("onLoad")) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
									ivOnLoadScript = XMLUtils
											.getCDATAEncapsulatedString(actionNode);
								}
							} else if (eventNode.getNodeValue()
									.equalsIgnoreCase("onClick")) {
								if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
									ivOnClickScript = XMLUtils
											.getCDATAEncapsulatedString(actionNode);
									// Prüfen ob wir ein onClick haben. Wenn ja
									// OnClickListener setzen
									if ((ivOnClickScript != null)
											&& (ivOnClickScript.length() > 0)) {
										// The listener is only installed when an onClick script is
										// present, so without one a click does not open the map.
										this.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													File map_file = new File(
															Util.getSDCardPath()
																	+ "/germany.map");
													// The map file is checked before the click script
													// runs, so when it is missing neither the script nor
													// the activity is started, and only the error is
													// shown.
													if (map_file.exists()) {
														// The click script is evaluated before any extras
														// are read from the fields below.
														ASOSMMapView.this
																.onClick();
														Intent in = new Intent(
																ASOSMMapView.this.ivContext,
																ASOSMMapViewActivity.class);
														in.putExtra(
																"zoom",
																ASOSMMapView.this.ivZoomLevel);
														in.putExtra(
																"showposition",
																ASOSMMapView.this.ivShowCurrentPosition);
														in.putExtra(
																"show_poi",
																ASOSMMapView.this.ivShowPOI);
														in.putExtra(
																"show_all_pois",
																true);
														// The activity reads this back with getSerializable
														// and casts it to POIList.
														in.putExtra(
																"poilist",
																ASOSMMapView.this.ivPOIList);
														in.putExtra(
																"default_poi_index",
																ASOSMMapView.this.ivDefaultPOIIndex);
														in.putExtra(
																"show_area",
																ASOSMMapView.this.ivShowArea);
														// The polygon and colour extras are only sent after
														// showArea has been called, and nothing in this
														// class sets ivShowArea back to false.
														if (ASOSMMapView.this.ivShowArea) {
															in.putExtra(
																	"area_polygons",
																	ASOSMMapView.this.ivAreaPolygonList);
															in.putExtra(
																	"area_color",
																	ASOSMMapView.this.ivAreaColor);
														}

														((Activity) ASOSMMapView.this.ivContext)
																.startActivityForResult(
																		in, 1);
													} else {
														Util.showError("Kartenmaterial nicht gefunden");
													}
												} catch (Exception e) {
													ASLogging
															.logException(
																	ASLogging.SEVERITY_ERROR,
																	e);
												}
											}
										});
									}
								}
							}
						}
					} catch (Exception e) {
						ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
					}
				}
			}
		}

		// restoreData is a no-op here, so in effect the create script runs, then the load script.
		this.onCreate();
		this.restoreData();
		this.onLoad();

	}

	@Override
	public void refreshView() {

	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		return new AbsoluteLayout.LayoutParams((int) ivWidth, (int) ivHeight,
				(int) ivX, (int) ivY);
	}

	@Override
	public String getASId() {
		return this.ivId;
	}

	@Override
	public String getOnLoadScript() {
		// Prefixes the stored script with a mapview variable bound to this control's id. A null
		// script is appended as the text "null", so onLoad tests the field rather than this
		// result.
		String lScript = "var mapview;\n";
		lScript += "\n";
		lScript += "mapview = new ASSOOSMMapView(\"" + this.getASId()
				+ "\");\n";
		lScript += "\n";
		lScript += this.ivOnLoadScript;
		return lScript;
	}

	@Override
	public void onLoad() {
		String lOnLoadScript = this.getOnLoadScript();

		if ((this.ivOnLoadScript != null) && (this.ivOnLoadScript.length() > 0)) {
			try {
				ASApp.evaluateString(lOnLoadScript, false);
			} catch (Exception e) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}
	}

	@Override
	public void persistData() {

	}

	@Override
	public void restoreData() {

	}

	public String getOnCreateScript() {
		String lScript = "var mapview;\n";
		lScript += "\n";
		lScript += "mapview = new ASSOOSMMapView(\"" + this.getASId()
				+ "\");\n";
		lScript += "\n";
		lScript += this.ivOnCreateScript;
		return lScript;
	}

	public void onCreate() {
		String lOnCreateScript = this.getOnCreateScript();

		if ((this.ivOnCreateScript != null)
				&& (this.ivOnCreateScript.length() > 0)) {
			try {
				ASApp.evaluateString(lOnCreateScript, false);
			} catch (Exception e) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}
	}

	public String getOnClickScript() {
		String lScript = "var mapview;\n";
		lScript += "\n";
		lScript += "mapview = new ASSOOSMMapView(\"" + this.getASId()
				+ "\");\n";
		lScript += "\n";
		lScript += this.ivOnClickScript;
		return lScript;
	}

	public void onClick() {
		String lOnClickScript = this.getOnClickScript();

		if ((this.ivOnClickScript != null) && (this.ivOnClickScript.length() > 0)) {
			try {
				// Unlike the create and load scripts, this one is evaluated with the
				// single-argument overload.
				ASApp.evaluateString(lOnClickScript);
			} catch (Exception e) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}
	}

	public void setPOIAddress(String aZipCode, String aCity, String aStreet,
			String aStreetNumber) {
	}

	public void clearPOIs() {
		// A -1 index makes the activity fall back to the first POI once new POIs are added.
		this.ivDefaultPOIIndex = -1;
		this.ivPOIList.POIs.clear();
	}

	public void addPOI(String aShortTitle, String aTitle, double aLongitude,
			double aLatitude) {
		POI lPOI = new POI();
		lPOI.ShortTitle = aShortTitle;
		lPOI.Title = aTitle;
		lPOI.Longitude = aLongitude;
		lPOI.Latitude = aLatitude;
		// POIs are appended in call order. The activity builds markers and scroll buttons in this
		// order, and setDefaultPOIIndex counts positions in it.
		this.ivPOIList.addPOI(lPOI);
	}

	public void setDefaultPOIIndex(int aDefaultPOIIndex) {
		this.ivDefaultPOIIndex = aDefaultPOIIndex;
	}

	/**
	 * Sends aMessageXML as a POST body and collects the response line by line, so each line gets a
	 * trailing newline (a response "a\r\nb" becomes "a\nb\n"). It returns null only when the URL
	 * cannot be built. Any later exception is logged, and the text read so far, possibly empty, is
	 * returned.
	 */
	public String processHTTPRequest(String aURL, String aMessageXML) {
		URL lURL;
		StringBuffer lResultStringBuffer = null;
		try {
			lURL = new URL(aURL);
			lResultStringBuffer = new StringBuffer();
			// Message an den Webservice senden
			HttpURLConnection lHttp = (HttpURLConnection) lURL.openConnection();

			// HttpURLConnection konfigurieren
			lHttp.setUseCaches(false);
			lHttp.setDoInput(true);
			lHttp.setDoOutput(true);
			lHttp.setRequestMethod("POST");
			lHttp.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			lHttp.setRequestProperty("Content-length",
					Integer.valueOf(aMessageXML.getBytes().length).toString());
			lHttp.setRequestProperty("Connection", "close");

			DataOutputStream lDos = new DataOutputStream(
					lHttp.getOutputStream());

			lDos.write(aMessageXML.getBytes());
			lDos.flush();

			BufferedReader lInputReader = new BufferedReader(
					new InputStreamReader(lHttp.getInputStream(), "UTF-8"));

			String lReadString;
			while ((lReadString = lInputReader.readLine()) != null) {
				lResultStringBuffer.append(lReadString);
				lResultStringBuffer.append("\n");
			}

			lInputReader.close();
			lHttp.disconnect();

		} catch (Exception e) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
		}

		if (lResultStringBuffer != null) {
			return lResultStringBuffer.toString();
		} else {
			return null;
		}

	}

	public void setShowPOI(boolean aShowPOI) {
		this.ivShowPOI = aShowPOI;
	}

	public void showAllPOIs() {

	}

	public void setShowCurrentPosition(boolean aShowCurrentPosition) {
		this.ivShowCurrentPosition = aShowCurrentPosition;
	}

	public void showArea(String aPolygonList, String aColor) {
		this.ivShowArea = true;
		this.ivAreaPolygonList = aPolygonList;
		this.ivAreaColor = aColor;
	}

	public void setZoomLevel(int aZoomLevel) {
		this.ivZoomLevel = aZoomLevel;
	}

        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
        }
	
}
