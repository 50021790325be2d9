/*
 * Collects device state for the rest of the app: the latest location fix from the GPS and network
 * providers, the GSM signal strength scaled to 0–99, the battery level and plug state and, when
 * enabled, repeated Wi-Fi scans. The constructor registers the listeners and receivers that
 * ASConfiguration selects. Their callbacks write the instance fields, and the getters read those
 * fields, so a getter returns what the most recent callback stored, or zero or null before the
 * first one. Static helpers query the system services directly on each call. exit() removes the
 * location updates, the battery receiver and the Wi-Fi receiver again.
 */
package de.renlalia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import de.renlalia.app.ASApp;
import de.renlalia.app.ASConfiguration;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.ScriptUtil;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.util.List;

import org.w3c.dom.Node;

public class DeviceInformations implements SensorEventListener {
    /**
     * Most recent fix from either provider; while it is null, getCurrentLocation returns null.
     */
    private Location ivLastLocation;
    private long ivLastPositionTimestamp;

    private Context ivContext;
    /**
     * Handed out by getCurrentLocation and advanced only for non-null results, so successive
     * readings can be told apart.
     */
    private long ivGeneration;

    private LocationManager ivLocationManager;
    private GpsStatus.Listener ivGpsStatusListener;

    private TelephonyManager ivTelephonyManager;
    /**
     * Written by the signal listener; stays 0 until the first signal callback arrives.
     */
    private int ivSignalStrength;

    /**
     * Edge flag for the Wi-Fi scan: set when the watched network first appears, so only one
     * arrival request is sent per stay in range, and cleared when a scan no longer sees it or the
     * request fails.
     */
    private boolean ivWIFIWasInRange;
    
	/**
	 * Both values come straight from the last battery broadcast and stay 0 until it arrives.
	 */
	private int ivBatteryLevel;
	private int ivPluggedStatus;

	private WifiManager ivWifiManager;
	private WifiReceiver ivWifiReceiver;

    /**
     * ivContext is set before initBatteryStatus runs because exitBatteryStatus unregisters through
     * it. GPS and Wi-Fi setup depend on the configuration, but the phone and battery listeners are
     * always registered.
     */
    public DeviceInformations(Context aContext) {
        ivContext = aContext;
        ivLastLocation = null;
        ivGeneration = 0;
        ivLastPositionTimestamp = 0;
        if (ASConfiguration.isGPSOn()) initGPSStatus(aContext);
        initPhoneStatus(aContext);
        initBatteryStatus(aContext);
        if (ASConfiguration.isWifiScanOn()) initWifiManager(aContext);
    }

    /**
     * deinitialize device informations
     *
     */
    public void exit() {
        // stopGPS and exitBatteryStatus both tolerate having nothing registered. The Wi-Fi
        // receiver is nulled after unregistering, so a second exit does not unregister it again.
        stopGPS();
        exitBatteryStatus();
        if (ivWifiReceiver != null) {
            ivContext.unregisterReceiver(ivWifiReceiver);
            ivWifiReceiver = null;
        }
    }

    /**
     * initializes the gps status
     *
     * @param aContext              the context
     */
    public void initGPSStatus(Context aContext) {
        ivGpsStatusListener = new GpsStatus.Listener() {
            public void onGpsStatusChanged(int event) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_STARTED:
                        break;
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        break;
                }
            }
        };
        ivLocationManager = (LocationManager) aContext.getSystemService(
                Context.LOCATION_SERVICE);

        // register for GPS events
        ivLocationManager.addGpsStatusListener(ivGpsStatusListener);

        // Each enabled provider registers the same listener for updates at most every 10000 ms and
        // after 50 m of movement. A provider that is disabled at this moment is not registered by
        // this call.
        if (ivLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // register for Location events
            ivLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                     10000L,
                                                     50.0F,
                                                     locationListener);
        }
        if (ivLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // register for Location events
            ivLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                     10000L,
                                                     50.0F,
                                                     locationListener);
        }
    }

    /**
     * unregisters the gps services and updates
     *
     */
    public void stopGPS() {
        // The null check covers configurations with GPS off, where initGPSStatus never ran.
        if ( ivLocationManager != null ) ivLocationManager.removeUpdates(locationListener);
    }

//GPS
    /**
     * detects a location change
     *
     */
    private final LocationListener locationListener = new LocationListener() {
        // Whichever provider reports last wins, so a network fix can replace a more accurate GPS
        // fix.
        public void onLocationChanged(Location location) {
            ivLastLocation = location;
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };



//PHONE
    /**
     * initializes the phone status
     *
     * @param aContext              the context
     */
    private void initPhoneStatus(Context aContext) {
        ivTelephonyManager = (TelephonyManager) aContext.getSystemService(
                Context.TELEPHONY_SERVICE);

        class SignalStrengthListener extends PhoneStateListener {
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            	// signalStrength ist ein Wert von 0 bis 31 (0 sehr schlecht, 31 maximal)
            	ivSignalStrength = (int)(signalStrength.getGsmSignalStrength() * 3.225);
                // The raw value is multiplied by 3.225 and then truncated: 20 gives 64 and 31
                // gives 99 (from 99.975). Anything that would exceed 99, such as a raw 99 giving
                // 319, is clamped to 99.
                if (ivSignalStrength > 99) {
                	ivSignalStrength = 99;
                }
            }
        }

        SignalStrengthListener phoneStatusListener = new SignalStrengthListener();
        // Of the requested events, only signal strength changes update state here.
        ivTelephonyManager.listen(phoneStatusListener,
                                  PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                                  | PhoneStateListener.LISTEN_CELL_LOCATION
                                  | PhoneStateListener.LISTEN_SIGNAL_STRENGTH
                                  | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    /**
     * get current signal strength (0-99)
     *
     * @return signal strength
     */
    public int getSignalStrength() {
        return ivSignalStrength;
    }

    /**
     * get current location
     *
     * @return location
     */
    public LocationInfo getCurrentLocation() {
        // Builds a new LocationInfo on each call, but every result references the same stored
        // Location object.
        LocationInfo result;

        if (ivLastLocation != null) {
            int source;

            // Any provider other than GPS is reported as source 2.
            if ( ivLastLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                source = 1; // gps
            } else {
                source = 2; // network
            }

            result              = new LocationInfo();
            result.Source       = source;
            result.Accuracy     = ivLastLocation.getAccuracy();
            result.Location     = ivLastLocation;

            // A fix without a positive time falls back to the corrected clock, which is multiplied
            // by 1000 to match the millisecond Location time.
            if ( ivLastLocation.getTime() > 0 ) {
                ASLogging.log(ASLogging.SEVERITY_VERBOSE, "timestamp: " + ivLastLocation.getTime());
                result.Time = result.Location.getTime();
            } else {
                ASLogging.log(ASLogging.SEVERITY_VERBOSE, "setting time to current time");
                result.Time = Util.getCorrectedTimestamp() * 1000;
            }

            // Post-increment: this result carries the current count and the next non-null call
            // gets one more.
            result.Generation = ivGeneration++;
        } else {
        	ASLogging.log(ASLogging.SEVERITY_VERBOSE, "location == null");
            result = null;
        }

        return result;
    }

// BATTERY
    /**
     * initialize battery status
     *
     * @param aContext              the application context
     */
    private void initBatteryStatus(Context aContext) {

        // Unregistering first keeps a repeated call from registering the receiver twice. When
        // nothing is registered yet, the resulting exception is swallowed in exitBatteryStatus.
        exitBatteryStatus();

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
        // right after registering.
        aContext.registerReceiver(mBatInfoReceiver, filter);
    }

    /**
     * deinitialize battery status
     *
     */
    private void exitBatteryStatus() {
        // Unregistering a receiver that is not registered throws, and that exception is ignored,
        // so this method can be called at any time.
        try     {
            ivContext.unregisterReceiver(mBatInfoReceiver);
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context arg0, Intent intent) {

             // The level is stored as the raw EXTRA_LEVEL, not divided by EXTRA_SCALE. A missing
             // extra yields 0 for the level and -1 for the plug state.
             ivBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
             ivPluggedStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }

    };

    public int getBatteryLevel() {
            return ivBatteryLevel;
    }

    public int getPluggedStatus() {
            return ivPluggedStatus;
    }

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void onSensorChanged(SensorEvent event) {
		
	}
	
	public GsmCellLocation getCellLocation(Context aContext) {
		TelephonyManager tel = (TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE);
		// If the telephony service reports no cell location, the cast passes null through.
		return (GsmCellLocation) tel.getCellLocation();
	}
	
	public boolean isFakePositionsEnabled(Context aContext) {
        String locationProvidersAllowed = Settings.Secure.getString(aContext.getContentResolver(),
                                                                    Settings.Secure.ALLOW_MOCK_LOCATION);
        // Only the setting string "1" counts as enabled; null or any other value gives false.
        return "1".equals(locationProvidersAllowed);
	}
	
	public static String getICCID(Context aContext) {
		TelephonyManager tMgr = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE); 
		return tMgr.getSimSerialNumber();
	}
	
	public static String getIMSI(Context aContext) {
		TelephonyManager tMgr = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE); 
		return tMgr.getSubscriberId();
	}
	
	public static String getIMEI(Context aContext) {
		TelephonyManager tMgr = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE); 
		return tMgr.getDeviceId();
	}
	
	/**
	 * Returns null when there is no Wi-Fi service or no connection info.
	 */
	public static String getMACAddress(Context aContext) {
		WifiManager wManager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
		if (wManager != null) {
			WifiInfo mInfo = wManager.getConnectionInfo();
			if (mInfo != null) {
				return mInfo.getMacAddress();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public static String getModelName() {
		return Build.MODEL;
	}
	
	public static String getBuildVersion() {
		// Build.ID is the build label; the numeric platform level comes from getSDKVersion.
		return Build.ID;
	}
	
	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * WIFI Manager initialisieren
	 * @param aContext  the application context
	 */
	private void initWifiManager(Context aContext) {
		// After this method starts the first scan, every scan result requests the next one, so
		// scanning continues until exit unregisters the receiver.
		ivWIFIWasInRange = false;
		ivWifiManager = (WifiManager)aContext.getSystemService(Context.WIFI_SERVICE);
		ivWifiReceiver = new WifiReceiver();
		
		aContext.registerReceiver(ivWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ivWifiManager.startScan();
	}
		
    /**
     * Gefundene wifis verarbeiten
     */
    private class WifiReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
        	  boolean wifiFound = false;
        	  List<ScanResult> wifiList = ivWifiManager.getScanResults();
        	  // Checks every result against the fixed SSID, and a match sets wifiFound for the
        	  // check at the end of the scan.
        	  for (int i = 0; i < wifiList.size(); i++) {
        		  ScanResult sr = wifiList.get(i);
        		  if (sr.SSID.equals("IKEA")) {
        			  wifiFound = true;
        			  System.out.println("WIFI IKEA found");
        			  // Only the first scan that sees the network after it was absent sends the
        			  // arrival request; later scans while it stays in range send nothing.
        			  if (ivWIFIWasInRange == false) {
        				  ivWIFIWasInRange = true;
        				  // the request runs off the main thread, which onReceive runs on and which may not use the network
        				  new AsyncTask<Void, Void, String>() {
        					  @Override
        					  protected String doInBackground(Void... aParams) {
        						  ScriptUtil su = new ScriptUtil();
        						  try {
        							  System.out.println("sende melde request");
        							  // The operation XML carries the app auth token, the current
        							  // UTC time and the mode wlan, and is URL-encoded into the
        							  // operation query parameter.
        							  return Util.processHTTPRequest(ASApp.Instance.getServiceURL() + "/?operation=" + su.jsFunction_urlEncode(
        									  "<operation op=\"vehicle_arriving\" auth=\"" + ASApp.Instance.getServiceAuthToken() + "\"><time>"
        									  + su.jsFunction_getUTCTime() + "</time><mode>" + "wlan" + "</mode></operation>"));
        						  } catch (Exception e) {
        							  // not reported: the next scan that still sees the network sends it again
        							  ivWIFIWasInRange = false;
        							  return null;
        						  }
        					  }

        					  @Override
        					  protected void onPostExecute(String answer) {
        						  try {
        							  // onPostExecute runs on the main thread, where the toast can
        							  // be shown. A toast appears only when the root attribute
        							  // succ is 1, and parse errors are dropped.
        							  if (answer != null) {
        								  Node root = Util.parseXML(answer);
        								  if (XMLUtils.getIntFromNodeAttribute(root, "succ") == 1) {
        									  Toast.makeText(ivContext, "Fahrzeug angemeldet", Toast.LENGTH_SHORT).show();
        								  }
        							  }
        							  System.out.println("answer: " + answer);
        						  } catch (Exception e) {
        						  }
        					  }
        				  }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        			  }                		  
        		  } 
        	  }
        	  // Losing the network clears the flag, so its next appearance sends a new request.
        	  if (wifiFound == false) {
        		  ivWIFIWasInRange = false;
        	  }
        	  // Requesting the next scan keeps the receiver cycling.
        	  ivWifiManager.startScan();
           }
     } 
}
