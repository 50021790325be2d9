/*
 * Shows a status panel built from an XML element: for MODUS_KURIER a location and vehicle row plus
 * a row of battery, time and connection fields, and for any other mode that row with an account
 * field plus an upload row. fromXML parses position, colour, mode and action scripts, builds the
 * rows, runs the onCreate and onLoad scripts, then starts a background thread. Every 500 ms that
 * thread posts a UI-thread update that reads device information, global data and the core service
 * into the text views. The setters store texts that the update loop reads on its next tick. The
 * loop ends once onDetachedFromWindow clears ivRefreshStatus.
 */
package de.renlalia.views.gui.specific;

import android.content.Context;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.core.DeviceInformations;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;
import de.renlalia.views.gui.ASView;
import de.renlalia.views.gui.ASViewInterface;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;

public class ASKurierStatus extends ASView implements ASViewInterface  {

	/**
	 * Selects which rows fromXML builds; any value other than MODUS_KURIER gets the account field
	 * and the upload row.
	 */
	private static int MODUS_KURIER = 0;
	private static int MODUS_MOEBLER = 1;
	
	/**
	 * The id from the XML attribute, returned by getASId and baked into the generated scripts; the
	 * Android view id is a separate temporary id.
	 */
	private String ivId;
	private float ivX;
	private float ivY;
	private float ivWidth;
	private float ivHeight;
	private String ivBackgroundColorName;
	/**
	 * Read in fromXML only; views that exist in just one mode are null in the other, which is why
	 * the setters and the update loop null-check them.
	 */
	private int ivModus;
	
	private String ivOnCreateScript;
	private String ivOnLoadScript;
	private String ivOnClickScript;

	private TextView ivConnection;
	private TextView ivBattery;
	private TextView ivLocation;
	private TextView ivVehicle;
	private TextView ivTime;
	private TextView ivImageUploads;
	private TextView ivImageUploadPercent;
	private TextView ivAccount;

	/**
	 * Doubles as the loop's run flag: the refresh thread keeps going while this field is non-null.
	 */
	private Thread ivRefreshStatus;
	/**
	 * Read on every refresh tick and joined with the signal strength, so setConnectionText takes
	 * effect on the next tick rather than at once.
	 */
	private String ivConnectionText;
	
	/**
	 * Set only by setLocationText when the location view exists, so the location branch of the
	 * update loop runs only in courier mode.
	 */
	private String ivLastLocationText;
	
	
	private DeviceInformations ivDeviceInformations;
	
	/**
	 * Registers each instance with the app's control manager before any XML is read.
	 */
	public ASKurierStatus(Context context) {
		super(context);
		ASApp.ControlManager.addControl(this);
	}

	/**
	 * Order matters: coordinates are parsed before the main layout is sized from
	 * getASLayoutParams, and scripts run before the refresh thread starts, so texts they set are
	 * shown on the first tick.
	 */
	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		// Android needs its own integer id; the string id from the XML is kept apart in ivId.
		this.setId(ASApp.getNextTempId());
		
		// layout und position definieren
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");

		Node lNode;
		lNode = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
		if (lNode != null) {
			ivBackgroundColorName = XMLUtils.getStringFromNodeValue(lNode);
			this.setBackgroundColor(Util.translateColor(ivBackgroundColorName));
		}
		
		// Defaults to courier; a modus value matched neither case-insensitively as "kurier" nor
		// "moebler" also keeps courier.
		ivModus = MODUS_KURIER;
		lNode = XMLUtils.getNodeElementByName(aNodeElement, "modus");
		if (lNode != null) {
			if (XMLUtils.getStringFromNodeValue(lNode).equalsIgnoreCase("kurier")) {
				ivModus = MODUS_KURIER;
			} else if (XMLUtils.getStringFromNodeValue(lNode).equalsIgnoreCase("moebler")) {
				ivModus = MODUS_MOEBLER;
			} 
			this.setBackgroundColor(Util.translateColor(ivBackgroundColorName));
		}
		
		LinearLayout mainLayout = new LinearLayout(this.getContext());
		mainLayout.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(1, 0, 0, 1);
		// Fills the whole control: the size comes from the parsed width and height, offset 0,0
		// within this absolute layout.
		this.addView(mainLayout, new AbsoluteLayout.LayoutParams(this.getASLayoutParams().width, this.getASLayoutParams().height, 0, 0));
	
		// kurier
		if (ivModus == MODUS_KURIER) {
			// Courier row: location and vehicle with equal weight 1, so each gets half the width.
			LinearLayout lineLayout = new LinearLayout(this.getContext());
			lineLayout.setBackgroundColor(Color.TRANSPARENT);
			lineLayout.setOrientation(LinearLayout.HORIZONTAL);
			mainLayout.addView(lineLayout, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
	
			ivLocation = new TextView(this.getContext());
			ivLocation.setText("Standort: -");
			ivLocation.setBackgroundColor(Color.TRANSPARENT);
			ivLocation.setTextColor(Color.WHITE);
			ivLocation.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			lineLayout.addView(ivLocation);
	
			ivVehicle = new TextView(this.getContext());
			ivVehicle.setText("Fahrzeug: -");
			ivVehicle.setBackgroundColor(Color.TRANSPARENT);
			ivVehicle.setTextColor(Color.WHITE);
			ivVehicle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			lineLayout.addView(ivVehicle);
	
		}
		
		// Always built; each field has weight 1, so three fields share the width in courier mode
		// and four in the other mode.
		LinearLayout lineLayout2 = new LinearLayout(this.getContext());
		lineLayout2.setBackgroundColor(Color.TRANSPARENT);
		lineLayout2.setOrientation(LinearLayout.HORIZONTAL);
		lineLayout2.setPadding(0, 5, 0, 0);
		mainLayout.addView(lineLayout2, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
		
		ivBattery = new TextView(this.getContext());
		ivBattery.setText("Unbekannt");
		ivBattery.setBackgroundColor(Color.BLACK);
		ivBattery.setTextColor(Color.WHITE);
		ivBattery.setGravity(android.view.Gravity.CENTER);
		ivBattery.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		lineLayout2.addView(ivBattery);
		
		ivTime = new TextView(this.getContext());
		ivTime.setText("12:30");
		ivTime.setBackgroundColor(Color.BLACK);
		ivTime.setTextColor(Color.WHITE);
		ivTime.setGravity(android.view.Gravity.CENTER);
		ivTime.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		lineLayout2.addView(ivTime);

		ivConnection = new TextView(this.getContext());
		ivConnection.setText("verbunden");
		ivConnection.setBackgroundColor(Color.BLACK);
		ivConnection.setTextColor(Color.WHITE);
		ivConnection.setGravity(android.view.Gravity.CENTER);
		ivConnection.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		lineLayout2.addView(ivConnection);

		// moebler
		if (ivModus != MODUS_KURIER) {
			ivAccount = new TextView(this.getContext());
			ivAccount.setText("Account");
			ivAccount.setBackgroundColor(Color.BLACK);
			ivAccount.setTextColor(Color.WHITE);
			ivAccount.setGravity(android.view.Gravity.CENTER);
			ivAccount.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			lineLayout2.addView(ivAccount);
		}

		// Upload row, only outside courier mode; the update loop fills these two views and skips
		// them when null.
		if (ivModus != MODUS_KURIER) {
			LinearLayout lineLayout3 = new LinearLayout(this.getContext());
			lineLayout3.setBackgroundColor(Color.YELLOW);
			lineLayout3.setOrientation(LinearLayout.HORIZONTAL);
			lineLayout3.setPadding(0, 5, 0, 0);
			mainLayout.addView(lineLayout3, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
			
			ivImageUploads = new TextView(this.getContext());
			ivImageUploads.setText("Bild uploads: 0");
			ivImageUploads.setBackgroundColor(Color.BLACK);
			ivImageUploads.setTextColor(Color.WHITE);
			ivImageUploads.setGravity(android.view.Gravity.CENTER);
			ivImageUploads.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			lineLayout3.addView(ivImageUploads);
	
			ivImageUploadPercent = new TextView(this.getContext());
			ivImageUploadPercent.setText("% aktueller Upload: -");
			ivImageUploadPercent.setBackgroundColor(Color.BLACK);
			ivImageUploadPercent.setTextColor(Color.WHITE);
			ivImageUploadPercent.setGravity(android.view.Gravity.CENTER);
			ivImageUploadPercent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			lineLayout3.addView(ivImageUploadPercent);
		}
		
		// Each action element is matched by its event attribute, case-insensitively; a failing
		// element is logged and the loop goes on with the next one.
		List<Node> lActionNodes = XMLUtils.getElementsByName(aNodeElement, "action");
		if (lActionNodes != null && lActionNodes.size() > 0) {
			for (Node node : lActionNodes) {
				if (node != null) {
					try {
						Node attrib = node.getAttributes().getNamedItem("event");
						if (attrib != null) {
							if (attrib.getNodeValue().equalsIgnoreCase("onClick")) {
								if (XMLUtils.getStringFromNodeValue(node) != null) {
									// The script comes from the CDATA content; a later action with
									// the same event overwrites the earlier script.
									ivOnClickScript = XMLUtils.getCDATAEncapsulatedString(node);
									if (ivOnClickScript != null && ivOnClickScript.length() > 0) {
										// Installed only for a non-empty script; a second onClick
										// action replaces this listener, since a view holds one
										// click listener.
										this.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View arg0) {
												try {
													ASApp.evaluateString(ivOnClickScript, false);
												} catch (Exception ex) {
													ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
												}
											}
										});
									}
								}
							} else if (attrib.getNodeValue().equalsIgnoreCase("onCreate")) {
								if (XMLUtils.getStringFromNodeValue(node) != null) {
									ivOnCreateScript = XMLUtils.getCDATAEncapsulatedString(node);
								}
							} else if (attrib.getNodeValue().equalsIgnoreCase("onLoad")) {
								if (XMLUtils.getStringFromNodeValue(node) != null) {
									ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(node);
								}
							}
						}
					} catch (Exception ex) {
						ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
					}
				}
			}
		}
		
		// onCreate and onLoad evaluate their scripts synchronously here; restoreData sits between
		// them and does nothing in this class.
		onCreate();
		restoreData();
		onLoad();
		
		// The refresh thread shows this text until setConnectionText replaces it; a text that the
		// onCreate or onLoad script set is kept.
		if (ivConnectionText == null)
			ivConnectionText="Unbekannt";

		// Captured once; the refresh loop reads plugged status, battery level and signal strength
		// from this object.
		ivDeviceInformations = ASApp.DeviceInformations;
		// Statusanzeige alle 500 ms im UI-Thread aktualisieren
		ivRefreshStatus = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The loop runs only while ivRefreshStatus is non-null; onDetachedFromWindow sets
				// it to null when the view leaves its screen.
				while (ivRefreshStatus != null) 
				{
					// Sleeps before posting, so the first update appears about 500 ms after start
					// and the initial texts set above show until then.
					Util.sleep(500L);
					ASApp.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							{
								// Plugged status 0 and the AC and USB values each pick a fixed
								// prefix; any other value keeps "Unbekannt" and the level is
								// appended right after it.
								String lBatteryStatus="Unbekannt";
								switch (ivDeviceInformations.getPluggedStatus())
								{
								case 0:
									lBatteryStatus="G, E, ";
									break;
								case BatteryManager.BATTERY_PLUGGED_AC:
									lBatteryStatus="V, L, ";
									break;
								case BatteryManager.BATTERY_PLUGGED_USB:
									lBatteryStatus="V, L, ";
									break;
								}
								// Example: plugged via AC at level 80 gives "V, L, 80%".
								lBatteryStatus +=ivDeviceInformations.getBatteryLevel() + "%";
								ivBattery.setText(lBatteryStatus);
							}
							{
								// Example: connection text "Unbekannt" and signal strength 75 give
								// "Unbekannt, 75%".
								String lText = ivConnectionText;
								lText += ", "+ivDeviceInformations.getSignalStrength() + "%";
								ivConnection.setText(lText);
								
								if(ivAccount != null && ASApp.getAccount() != null)
									ivAccount.setText(ASApp.getAccount());
							}
							{
							    // The corrected timestamp is treated as seconds, so it is
							    // multiplied by 1000 for Date; hours and minutes are zero-padded,
							    // so 9:05 shows as "09:05".
							    Date date = new Date(Util.getCorrectedTimestamp() * 1000L);
							    String hours = String.format("%02d", date.getHours());
							    String minutes = String.format("%02d", date.getMinutes());
							    ivTime.setText(hours + ":" + minutes);
							}
							// Shows the zip code from global data in parentheses only when it
							// differs case-insensitively from the last location text, e.g.
							// "Standort: A (10115)"; with no zip the text is left unchanged.
							if(ivLastLocationText != null)
							{
								String currentPLZ=(String)ASApp.GlobalData.getData("curr_zip");
								
								if(currentPLZ!=null)								
								{
									if(!currentPLZ.equalsIgnoreCase(ivLastLocationText))
									   ivLocation.setText("Standort: " + ivLastLocationText + " (" + currentPLZ + ")");
									else
									   ivLocation.setText("Standort: " + ivLastLocationText);
								}
							}
							{
								// If the service call fails the count is reset to 0, so the fields
								// show "-" instead of a stale count.
								int currentNumberOfUploads=0;
								int currentUploadPercentage=0;
								try
								{
									currentNumberOfUploads=ASApp.CoreService.getNumberOfQueuedUploads();																		
									currentUploadPercentage=ASApp.CoreService.getCurrentUploadPercentage();																		
								}
								catch(Exception ex)
								{
									currentNumberOfUploads=0;
								}
								// With uploads queued the count and percentage are shown; with
								// none both fields show "-" whatever the percentage.
								if(currentNumberOfUploads > 0)
								{
									if(ivImageUploads != null)
										ivImageUploads.setText("Laufende Uploads: " + currentNumberOfUploads);
									if(ivImageUploadPercent != null)
										ivImageUploadPercent.setText("% aktueller Upload: " + currentUploadPercentage);
								}
								else
								{
									if(ivImageUploads != null)
										ivImageUploads.setText("Laufende Uploads: -");
									if(ivImageUploadPercent != null)
										ivImageUploadPercent.setText("% aktueller Upload: -");
								}
							}
						}
					});
				}
			}
		});
		ivRefreshStatus.start();
	}

	/**
	 * Clearing the field ends the refresh loop after its current sleep; the thread is not
	 * interrupted.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ivRefreshStatus = null;
	}

	@Override
	public void persistData() 
	{
	}
	
	@Override
	public void restoreData() {
	}

	@Override
	public void refreshView() {
	}
	
	public void setLocationText(String aLocationText) 
	{
		// Only the courier mode has a location line.
		if (ivLocation == null)
			return;
		// Stored for the refresh loop, which rewrites the line each tick once a zip code is
		// available.
		ivLastLocationText=aLocationText;
		ivLocation.setText("Standort: " + aLocationText);
	}

	public void setVehicleText(String aVehicleText) {
		// Only the courier mode has a vehicle line.
		if (ivVehicle != null)
			ivVehicle.setText("Fahrzeug: " + aVehicleText);
	}
	
	/**
	 * Only stores the text; the connection view changes on the next refresh tick, about 500 ms
	 * later at most.
	 */
	public void setConnectionText(String aConnectionText) 
	{
		ivConnectionText = aConnectionText;
	}
	
	/**
	 * Applies immediately; the connection view exists in both modes once fromXML has run.
	 */
	public void setConnectionTextColor(String aConnectionTextColor) {
		ivConnection.setTextColor(Util.translateColor(aConnectionTextColor));
	}
	
	/**
	 * Builds a new object on each call, truncating the parsed floats, so a width of 120.7 becomes
	 * 120.
	 */
	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		return new AbsoluteLayout.LayoutParams((int) ivWidth, (int) ivHeight, (int) ivX, (int) ivY);
	}

	@Override
	public String getASId() {
		return ivId;
	}

	/**
	 * Prepends a line binding the variable button to the script-side object for this id, e.g.
	 * button = new ASSOKurierStatus("status1"); followed by the onLoad script.
	 */
	@Override
	public String getOnLoadScript() {
		String lScript = "var button;\n";
		lScript += "\n";
		lScript += "button = new ASSOKurierStatus(\"" + getASId() + "\");\n";
		lScript += "\n";
		lScript += ivOnLoadScript;
		return lScript;
	}

	@Override
	public void onLoad() {
		String lScript = getOnLoadScript();
		// The script is evaluated only when the onLoad action was non-empty; errors are logged and
		// do not stop fromXML.
		if (ivOnLoadScript != null && ivOnLoadScript.length() > 0) {
			try {
				ASApp.evaluateString(lScript, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	/**
	 * Same prefix as the onLoad script, followed by the onCreate action's script.
	 */
	@Override
	public String getOnCreateScript() {
		String lScript = "var button;\n";
		lScript += "\n";
		lScript += "button = new ASSOKurierStatus(\"" + getASId() + "\");\n";
		lScript += "\n";
		lScript += ivOnCreateScript;
		return lScript;
	}

	@Override
	public void onCreate() {
		String lScript = getOnCreateScript();
		// Runs only for a non-empty onCreate script; evaluation errors are logged and construction
		// continues.
		if (ivOnCreateScript != null && ivOnCreateScript.length() > 0) {
			try {
				ASApp.evaluateString(lScript, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}
}
