/*
 * Runs as an Android service that polls a server for vehicles arriving at a fixed location and
 * queues each vehicle's user data for a bound client. onStart logs in once, waiting for a
 * background task that stores the service URL and auth token. Only if that succeeds does it create
 * the queue and start a thread that queries the server every 2.5 s. Clients take entries through
 * the binder one at a time: getArrivedVehicleData returns the head and refuses further reads until
 * unlockData removes it. onDestroy clears the thread reference, which ends polling after the
 * current pass.
 */
package de.renlalia.core;

import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.UncaughtExceptionHandler;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class IKEAService extends Service {

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static IKEAService INSTANCE;
	/**
	 * Set before login runs, so a later start of the same instance only logs, even when that login
	 * failed.
	 */
	private boolean ivIsRunning = false;

	/**
	 * Volatile, so the polling loop sees the null written by onDestroy.
	 */
	private volatile Thread ivThread;

	private String ivServiceURL;
	private String ivAuthToken;
	private String ivServiceAnswer;

	private List<String> ivArrivedVehicleData;
	
	/**
	 * True while a client holds the head entry; unlockData clears it.
	 */
	private boolean dataLocked = false;

	private final IIKEAService.Stub mBinder = new IIKEAService.Stub() {
		// Returns the head without removing it. Example: with two entries queued, the first call
		// returns the first entry and a second call returns null; after unlockData, the next call
		// returns the second entry.
		public String getArrivedVehicleData() {
			if ( dataLocked == false ) {
				synchronized (ivArrivedVehicleData) {
					if (ivArrivedVehicleData.size() > 0) {
						dataLocked = true;
						return ivArrivedVehicleData.get(0);
					} else {
						return null;
					}
				}
			} else {
				return null;
			}
		}

		public void unlockData() {
			try {
				synchronized (ivArrivedVehicleData) {
					// On an empty list, remove(0) throws and the catch skips the unlock.
					ivArrivedVehicleData.remove(0);
				}
				dataLocked = false;
			} catch (Exception e) {
			}
		}

		public String getServiceURL() {
			return ivServiceURL;
		}

		public String getAuthToken() {
			return ivAuthToken;
		}

		public String getServiceAnswer() {
			return ivServiceAnswer;
		}
	};

	public IBinder onBind(Intent intent) {
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "onBind called");
		return mBinder;
	}

	@Override
	public void onCreate() {
		INSTANCE = this;
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "IKEAService created");
	}

	@Override
	public void onDestroy() {
		INSTANCE = null;
		// ends the polling loop
		ivThread = null;
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "IKEAService stopped");
	}

	public void onStart(Intent intent, int startid) {
		if (ivIsRunning == false) {
			ivIsRunning = true;
			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "IKEAService started");
			
			// login() blocks this call until the background request has finished.
			if (login()) {
				ivArrivedVehicleData = new ArrayList<String>();
				starteThread();
			}

		} else {
			ASLogging.log(ASLogging.SEVERITY_VERBOSE,
					"IKEAService already running");
		}
	}

	/**
	 * starts the thread polling for arriving vehicles
	 */
	private void starteThread() {
		// A non-null reference means a polling thread already exists, so a second one is never
		// created.
		if (ivThread == null) {
			ivThread = new Thread(new Runnable() {
				public void run() {

					ASLogging.log(ASLogging.SEVERITY_VERBOSE,
							"core message thread started");
					// set uncaught exception handler for this thread
					Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
							CoreService.INSTANCE));
					while (ivThread != null) {
						checkForArrivingVehicle();
						Util.sleep(2500);
					}
				}
			});
			ivThread.start();
		}
	}

	/**
	 * asks the service for arriving vehicles and queues their user data
	 */
	private void checkForArrivingVehicle() {
		// Any failure in the request or the parsing drops this pass; the loop tries again after
		// the pause.
		try {
			String data = URLEncoder
					.encode("<operation op=\"get_arriving_vehicles\" auth=\""
							+ ASApp.Instance.getServiceAuthToken()
							+ "\">"
							+ "<state>0</state>"
							+ "<loc>ikea_altona_1</loc>"
							+ "<set_state_recognized>1</set_state_recognized>"
							+ "</operation>");
			String xmlString = Util.processHTTPRequest(ivServiceURL
					+ "/?operation=" + data);
			if (xmlString != null) {
				Node root = Util.parseXML(xmlString);
				Node vehiclesNode = XMLUtils.getChildByName(root, "vehicles");
				if (vehiclesNode != null) {
					List<Node> vehicles = XMLUtils.getElementsByName(vehiclesNode, "vehicle");
					if (vehicles != null) {
						// A notification sound plays once per poll that returns vehicles, and a
						// failure to play it does not stop the queuing.
						if (vehicles.size() > 0) {
							try {
						        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
						        r.play();
							} catch (Exception e) {
								e.printStackTrace();
							}
							Iterator<Node> it = vehicles.iterator();
							while (it.hasNext()) {
								Node vehicle = it.next();
								Node userNode = XMLUtils.getChildByName(vehicle, "user");
								// Vehicles without a user element are skipped; each other vehicle
								// adds its user text followed by a newline.
								if (userNode != null) {
									synchronized (ivArrivedVehicleData) {
										String vehicleData = new String();
										vehicleData += XMLUtils.getStringFromNodeValue(userNode);
										vehicleData += "\n";
										ivArrivedVehicleData.add(vehicleData);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * logs in at the init service in the background and waits for its answer
	 */
	private boolean login() {
		boolean result = false;
		try {
			// execute(...).get() makes the caller wait for the background result, and any
			// exception while waiting counts as a failed login.
			result = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = false;
					try {
						String xmlString = "<init><mac>" + Util.getMAC(IKEAService.this) + "</mac></init>"; 
						String data = URLEncoder
								.encode(xmlString);
						String answer = Util.processHTTPRequest("http://app.service.example/cgi-bin/vudi_init/?operation="+data);
						ivServiceAnswer = answer;
						if ( answer != null ) {
							Node root = Util.parseXML(answer);
							// A succ value of 1 is the only success case. Otherwise the raw answer
							// kept above is replaced by the text of the err element.
							if ( XMLUtils.getIntFromNodeAttribute(root, "succ") == 1 ) {
								Node n = XMLUtils.getChildByName(root, "srv_url");
								ivServiceURL = XMLUtils.getStringFromNodeValue(n);
								n = XMLUtils.getChildByName(root, "auth");
								ivAuthToken = XMLUtils.getStringFromNodeValue(n);
								result = true;
							} else {
								Node n = XMLUtils.getChildByName(root, "err");
								ivServiceAnswer = XMLUtils.getStringFromNodeValue(n);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
			}.execute((Void) null).get();

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
}
