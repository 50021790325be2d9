/*
 * Holds the app's shared state in static fields and drives startup, script evaluation, background
 * core communication and shutdown. onCreate installs the crash handler and creates the command
 * queue. The main activity must then call initApp, which builds the Rhino scope, exposes the
 * manager objects to scripts and, after a one-second delay, starts the mode chosen by
 * ASConfiguration: core service, HTTP template or offline template file. In core mode a polling
 * thread pulls XML messages from the bound core, turns them into CoreCommand objects and passes
 * them through processCommand into a synchronized FIFO that getNextReceivedMessage drains. Two
 * more threads report position and battery every 30 s and refresh the connection label every 10 s.
 * exitApp stops these threads by nulling the fields their loops test.
 */
package de.renlalia.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import de.renlalia.core.BatteryXMLCreator;
import de.renlalia.core.CoreCommand;
import de.renlalia.core.CoreService;
import de.renlalia.core.DeviceInformations;
import de.renlalia.core.ICoreService;
import de.renlalia.core.IIKEAService;
import de.renlalia.core.IKEAService;
import de.renlalia.core.PositionXMLCreator;
import de.renlalia.core.UDPPingService;
import de.renlalia.core.UDPPingServiceImpl;
import de.renlalia.dataholder.ASPreLogin;
import de.renlalia.dataholder.xmlparser.ASNode;
import de.renlalia.dataholder.xmlparser.ASNodeList;
import de.renlalia.dataholder.xmlparser.ASXMLHolder;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.ASSOAnimatedText;
import de.renlalia.scriptbinding.ASSOBarcodeScanner;
import de.renlalia.scriptbinding.ASSOBitmap;
import de.renlalia.scriptbinding.ASSOButton;
import de.renlalia.scriptbinding.ASSOCalendar;
import de.renlalia.scriptbinding.ASSOCamera;
import de.renlalia.scriptbinding.ASSOCheckbox;
import de.renlalia.scriptbinding.ASSODatePicker;
import de.renlalia.scriptbinding.ASSODialog;
import de.renlalia.scriptbinding.ASSODocumentView;
import de.renlalia.scriptbinding.ASSOEdit;
import de.renlalia.scriptbinding.ASSOHTTPRequest;
import de.renlalia.scriptbinding.ASSOITCSlotplanView;
import de.renlalia.scriptbinding.ASSOITCYardplanView;
import de.renlalia.scriptbinding.ASSOImage;
import de.renlalia.scriptbinding.ASSOImageButton;
import de.renlalia.scriptbinding.ASSOImagePicker;
import de.renlalia.scriptbinding.ASSOLogin;
import de.renlalia.scriptbinding.ASSOMapView;
import de.renlalia.scriptbinding.ASSOMessage;
import de.renlalia.scriptbinding.ASSOOSMMapView;
import de.renlalia.scriptbinding.ASSOPhoneButton;
import de.renlalia.scriptbinding.ASSOPhotoButton;
import de.renlalia.scriptbinding.ASSORadioButtonGroup;
import de.renlalia.scriptbinding.ASSORefreshingImage;
import de.renlalia.scriptbinding.ASSOScrollView;
import de.renlalia.scriptbinding.ASSOSpacer;
import de.renlalia.scriptbinding.ASSOScrollableText;
import de.renlalia.scriptbinding.ASSOSignature;
import de.renlalia.scriptbinding.ASSOSortedList;
import de.renlalia.scriptbinding.ASSOSpinner;
import de.renlalia.scriptbinding.ASSOText;
import de.renlalia.scriptbinding.ASSOTextScrollView;
import de.renlalia.scriptbinding.ASSOTimePicker;
import de.renlalia.scriptbinding.ASSOVideo;
import de.renlalia.scriptbinding.ASSOXMLHolder;
import de.renlalia.scriptbinding.ControlManager;
import de.renlalia.scriptbinding.DataManager;
import de.renlalia.scriptbinding.DataStorage;
import de.renlalia.scriptbinding.GlobalData;
import de.renlalia.scriptbinding.MessageData;
import de.renlalia.scriptbinding.MessageManager;
import de.renlalia.scriptbinding.PersistentStore;
import de.renlalia.scriptbinding.ReturnData;
import de.renlalia.scriptbinding.ScriptUtil;
import de.renlalia.scriptbinding.SoundManager;
import de.renlalia.scriptbinding.ViewManager;
import de.renlalia.scriptbinding.specific.ASSOAppCategories;
import de.renlalia.scriptbinding.specific.ASSOAppInitialData;
import de.renlalia.scriptbinding.specific.ASSOAppointment;
import de.renlalia.scriptbinding.specific.ASSOAppointmentDataHolder;
import de.renlalia.scriptbinding.specific.ASSOCustomer;
import de.renlalia.scriptbinding.specific.ASSOCustomerList;
import de.renlalia.scriptbinding.specific.ASSOCustomerSpecial;
import de.renlalia.scriptbinding.specific.ASSOCustomerStatistic;
import de.renlalia.scriptbinding.specific.ASSOKurierStatus;
import de.renlalia.scriptbinding.specific.ASSOParticipantList;
import de.renlalia.scriptbinding.specific.ASSOReport;
import de.renlalia.scriptbinding.specific.ASSOReportTypes;
import de.renlalia.scriptbinding.specific.ASSOReportsDataHolder;
import de.renlalia.util.Constants;
import de.renlalia.util.DBUtil;
import de.renlalia.util.TemplateParser;
import de.renlalia.util.UncaughtExceptionHandler;
import de.renlalia.util.Util;
import de.renlalia.views.gui.ASActivity;
import de.renlalia.views.gui.ASDialog;
import de.renlalia.views.gui.specific.ASKurierStatus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASApp extends Application
{
	/**
	 * Set in onCreate; the static helpers reach the application context and the view manager
	 * through it, so they need onCreate to have run first.
	 */
	public static ASApp					Instance;										
	public static MainActivity			MainActivity;							// main-activity
	public static ASActivity			CurrentActivity;						// main-view
	public static SharedPreferences		SharedPreferences;						// shared prefs for various values
	public static DeviceInformations	DeviceInformations;						// device information holder
	public static SoundManager			SoundManager;
	public static ControlManager		ControlManager;							// Control manager
	public static DataManager			DataManager;
	public static MessageManager		MessageManager;
	public static PersistentStore		PersistentStore;						// persistent store
	public static GlobalData			GlobalData;								// global
	public static DataStorage			LocalData;								// for data in complex forms
	public static DataStorage			ViewParameter;
	public static ReturnData			ReturnData;								// for using data passed from forms
	/**
	 * Binder proxy to the core service, set in onServiceConnected and cleared on disconnect or in
	 * exitApp; null means not bound, and most helpers below test it before calling.
	 */
	public static ICoreService			CoreService;							// core service
	public static String				GlobalCallbackScript;
	public static String				GlobalConnectionLostScript;
	public static String				GlobalDialogCallbackScript;
	public static ASLogging				Logging;
	/**
	 * Context and scope are built once in initApp; every evaluateString call runs against this one
	 * scope, so globals a script defines stay visible to later scripts.
	 */
	public static Context				ScriptContext;
	public static Scriptable			ScriptingScope;
	/**
	 * Prepended to every evaluated script when non-empty.
	 */
	public static String				GlobalScripts;
	public static String				TemplateString;
	public static String				TemplateName;
	public static SoundConfig			SoundConfig;
	public static boolean				CheckForUpdates;
	public static boolean				Shutdown;
	public static boolean				FailedLastTime = false;
	public static IIKEAService			IKEAService;
	public static ServiceConnection		IKEAServiceConnection;
	public static UDPPingService		UDPPingServiceRemote;
	public static ServiceConnection		UDPPingServiceConnection;
	public static ServiceConnection		CoreConnection;
	/**
	 * Wall-clock milliseconds of the most recent ping command, written by processPingCommand.
	 */
	public static long					LastPingReceived;
	/**
	 * Selects the exitApp branch: false shuts everything down, true only reloads a fixed template
	 * and then resets this flag to false.
	 */
	public static boolean				RealAppRunning;
	public static boolean				CoreSchedulerStarted;
	public static int					CurrentLayoutId;
	public static boolean				LockscreenOn;
	/**
	 * Created in initApp; the dialog helpers synchronize on it, so calling them before initApp
	 * throws a NullPointerException.
	 */
	public static List<Dialog>			VisibleDialogs;
	
	
	/**
	 * Each of these threads loops only while its own field is non-null, so exitApp stops them by
	 * setting the fields to null rather than interrupting them; a loop still finishes its current
	 * sleep first.
	 */
	private static Thread				ProcessCoreCommandsThread;
	private static Thread				SendPositionThread;
	private static Thread				PingThread;
	
	/**
	 * Counter for getNextTempId, reset to 1 in onCreate.
	 */
	private static int					TempId;
	/**
	 * A LinkedList used as a FIFO; every access in this class synchronizes on the list object
	 * itself.
	 */
	private static LinkedList<CoreCommand>ReceivedCoreCommands; // liste in die die empfangenen commands von der core reingestopft werden
	
	/**
	 * Keeps the handler that was installed before onCreate replaced it, so it remains reachable
	 * afterwards.
	 */
	public static  Thread.UncaughtExceptionHandler DefaultExceptionHandler;
	    
	/**
	 * The previous default handler has to be read before the new one is installed, or it could no
	 * longer be reached. Instance and Shutdown are set before configuration and the command queue
	 * are created, and files starting with update- are deleted on every start.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		DefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // UncaughtExceptionHandler init
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(ASApp.this));
        
		ASApp.Instance = this;
		ASApp.Shutdown = false;
		System.out.println("ASApp onCreateCalled");
		
		ASConfiguration.init(this);
		ASApp.TempId = 1;
		ASApp.ReceivedCoreCommands = new LinkedList<CoreCommand>();
		
		Util.deleteFilesWithPrefix("update-");
		
		Util.startTelnetServer();
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}
	
	/**
	 * Prefers the current activity unless it is null or finishing, then the main activity under
	 * the same test, else null; callers that post UI work must handle null.
	 */
	public static Activity getActivity()
	{
		if (CurrentActivity != null && !CurrentActivity.isFinishing())
			return CurrentActivity;
		else if (MainActivity != null && !MainActivity.isFinishing())
			return MainActivity;
		else
			return null;
	}
	
	// viewmanager
	private ViewManager	ivViewManager;

	/**
	 * Null until initApp assigns the ViewManager that was created through the script scope.
	 */
	public ViewManager getViewManager()
	{
		return this.ivViewManager;
	}
	
	/**
	 * Both overloads end in the same internal evaluation, which runs the script on the calling
	 * thread.
	 */
	public static Object evaluateString(String aScript,boolean aStartOwnThread)
	{
		return evaluateStringInternal(aScript);
	}
	
	public static Object evaluateString(String aScript)
	{
		return evaluateString(aScript,false);
	}

	/**
	 * Runs the script inside onPreExecute, which AsyncTask executes synchronously on the thread
	 * calling execute. doInBackground only hands back the stored value, and get() blocks until it
	 * arrives. The script therefore runs on the caller's thread, and the method returns its result
	 * or null on any failure.
	 */
	private static Object evaluateStringInternal(String aScript)
	{
		Object result = null;
		
		try
		{
			result = new AsyncTask<Void, Void, Object>() {
				
				Object result;
				
				@Override
				protected void onPreExecute() 
				{
					result = null;
					String  completeScript;
					// GlobalScripts and the script are joined with no separator, e.g. "var a=1;"
					// and "a+1" become "var a=1;a+1", so the prefix must end in a way that lets
					// the script follow.
					if (GlobalScripts != null && GlobalScripts.length() > 0)
             			completeScript = GlobalScripts + aScript;
             		else
             			completeScript = aScript;
					try 
					{
						// Context.enter binds a context to the current thread; both the success
						// path and the catch path call Context.exit, so the enter count stays
						// balanced.
						Context.enter();
						
						System.out.println("script: " + completeScript);
						result = ScriptContext.evaluateString(ScriptingScope, completeScript.trim(), "doit:", 1, null);
						System.out.println("script evaluate finished" + completeScript);
						Context.exit();
					}
					catch (Exception ex)
					{
						// On failure the complete script is logged, then the exception is logged
						// and uploaded; result stays null.
						Context.exit();
						ASLogging.log(ASLogging.SEVERITY_ERROR, completeScript.trim());
						ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
						Util.uploadException(ASApp.Instance.getApplicationContext(), ex);
					}
				}
				
				@Override
				protected Object doInBackground(Void... param) 
				{
					// Only delivers the value computed in onPreExecute; no script work happens on
					// the background thread.
					return result;
				}
				}.execute((Void)null).get();
		}
		catch (Exception ex)
		{
			// If get() is interrupted or fails, the outer result stays null.
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Post-increment returns the current value and then raises it, so after onCreate the calls
	 * yield 1, 2, 3 and so on.
	 */
	public static int getNextTempId()
	{
		 // synchron???
		return (TempId++);
	}
	
	// layout
	public static void activateLayout(int aLayoutId)
	{
		// The old activity is captured first so it can be finished after the new one has been
		// launched, whatever CurrentActivity holds by then.
		Activity oldActivity = ASApp.CurrentActivity;

		Intent activityIntent = new Intent(Instance.getApplicationContext(), ASActivity.class);
		
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context rather than from an activity.
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	activityIntent.putExtra("layoutid", aLayoutId);
    	
		ControlManager.clearControls();
    	
		// activity mit layoutid aurufen
		Instance.getApplicationContext().startActivity(activityIntent);
		
		// wenn eine alte activity da war, dann auch evt. übergang starten
		if (ASApp.CurrentActivity != null)
		{
			// The fade pair is applied only when a current activity exists.
			ASApp.CurrentActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
		
		// alte activity killen
		if (oldActivity != null)
		{
			oldActivity.finish();
		}
	}
	
	public static void exitApp()
	{
		// muss das komplette kurier-app beendet werden
		if (!ASApp.RealAppRunning)
		{
			if (DeviceInformations != null)
				DeviceInformations.exit();

			// Nulling these fields ends the loops of the command, position and ping threads, which
			// test them on every pass.
			ASApp.ProcessCoreCommandsThread = null;
			ASApp.SendPositionThread = null;
			ASApp.PingThread = null;
			ASApp.TemplateName = null;
			ASApp.TemplateString = null;
			ASDialog.DIALOGVISIBLE = false;
			
			if (ASApp.CurrentActivity != null)
			{
				// Shutdown is only raised when there is a current activity to finish.
				ASApp.Shutdown = true;
				ASApp.CurrentActivity.finish();
			}
			
			if (ASApp.MainActivity != null)
			{
				ASApp.MainActivity.finish();
			}
			
			// Pauses 500 ms after finishing the activities, before dropping their references and
			// stopping GPS, the core service, the wake lock and the database.
			Util.sleep(500);
			
			ASApp.CurrentActivity = null;
			ASApp.MainActivity = null;

			if (ASApp.DeviceInformations != null)
				ASApp.DeviceInformations.stopGPS();

			if (ASApp.CoreService != null)
			{
				try
				{
					// disconnect precedes stopCoreServices; if either throws RemoteException,
					// CoreService keeps its old value.
					ASApp.CoreService.disconnect();
					ASApp.CoreService.stopCoreServices();
					ASApp.CoreService = null;
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

			if (Globals.WakeLock != null)
			{
				// The wake lock is released once and its reference cleared, so a second exitApp
				// does not release it again.
				Globals.WakeLock.release();
				Globals.WakeLock = null;
			}
			
			DBUtil.exit();
		}
		else
		{
			try
			{
				// The timer is stopped while templates are swapped and started again after the
				// root layout is active; on any exception the error is logged and RealAppRunning
				// stays true.
				ASApp.Instance.getViewManager().stopTimer();
				ASApp.Instance.getViewManager().getTemplateParser().setTemplateURL("https://templates.example/app/prelogin.xml");
				ASApp.Instance.getViewManager().loadTemplates(ASApp.CurrentActivity);
				ASApp.Instance.getViewManager().jsFunction_activateRootLayout();
				ASApp.Instance.getViewManager().startTimer();
				ASApp.RealAppRunning = false;
			}
			catch (Exception ex)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	public static void initSoundConfig(String aXML)
	{
		// Each call replaces SoundConfig with a new instance filled from the given XML.
		SoundConfig = new SoundConfig();
		SoundConfig.parseXML(aXML);
	}

	public static void processGlobalDialogCallbackScript(int aButtonId, String aUserData)
	{
		// With no callback script set, the dialog result is only logged and nothing runs.
		if (ASApp.GlobalDialogCallbackScript != null && ASApp.GlobalDialogCallbackScript.length() > 0)
		{
			// user data is embedded in a script string literal and must not break out of it
			String escapedUserData = aUserData != null
					? aUserData.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
					: null;
			
			// Builds a prefix that sets buttonId as a string without var, so it becomes a global,
			// and sets userData, then appends the callback. Example: button 2 with user data a"b
			// yields buttonId = "2"; userData = "a\"b";. A null aUserData is concatenated as null
			// inside the quotes, so the script receives the string null.
			String fullCallbackScript = "var userData;\n";
			fullCallbackScript += "\n";
			fullCallbackScript += "buttonId = \"" + aButtonId + "\";\n";
			fullCallbackScript += "userData = \"" + escapedUserData + "\";\n";
			fullCallbackScript += "\n";
			fullCallbackScript += GlobalDialogCallbackScript;
			
			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "executing ivGlobalDialogCallbackScript");
			ASApp.evaluateString(fullCallbackScript);
			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "ivGlobalDialogCallbackScript executed");
		}
		else
		{
			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "ivGlobalDialogCallbackScript == null");
		}
	}

	public static void addDialogToList(Dialog aDialog)
	{
		// All dialog helpers lock this list, so additions and removals from other threads cannot
		// interleave with an iteration.
		synchronized(VisibleDialogs)
		{
			VisibleDialogs.add(aDialog);
		}
	}
	
	public static void removeDialogFromList(Dialog aDialog)
	{
		synchronized(VisibleDialogs)
		{
			VisibleDialogs.remove(aDialog);
		}
	}
	
	/**
	 * Hides but keeps every dialog in the list, so showAllVisibleDialogs can bring them back.
	 */
	public static void hideAllVisibleDialogs()
	{
		synchronized(VisibleDialogs)
		{
			if (VisibleDialogs.size()  > 0)
			{
				for (Dialog dialog : VisibleDialogs)
				{
					dialog.hide();
				}
			}
		}		
	}

	/**
	 * Dismisses only dialogs that are showing, but clears the whole list, including hidden ones.
	 */
	public static void dismissAllVisibleDialogs()
	{
		synchronized(VisibleDialogs)
		{
			if (VisibleDialogs.size()  > 0)
			{
				for (Dialog dialog : VisibleDialogs)
				{
					if (dialog.isShowing())
						dialog.dismiss();
				}
			}
			
			VisibleDialogs.clear();
		}
	}
	
	/**
	 * Hides every dialog and then shows each in list order; the nested call reenters the same
	 * monitor, which Java permits for the owning thread.
	 */
	public static void showAllVisibleDialogs()
	{
		synchronized(VisibleDialogs)
		{
			hideAllVisibleDialogs();
			if (VisibleDialogs.size()  > 0)
			{
				for (Dialog dialog : VisibleDialogs)
				{
					dialog.show();
				}
			}
		}
	}
	
	// core
	public static void initCoreCommunication() throws Exception
	{
		// Sends a reqobj request for the apptemplate with id root. The answer comes back later
		// through the polling thread started in initCore. The status texts reach the user only if
		// a main activity exists.
		ASApp.showError("Verbindung zur core hergestellt.");
		ASApp.showError("App Template wird geladen....");
		
		ASApp.CoreService
				.postMessageXML("<command com=\"reqobj\" ser=\"2345\">\n" +
								"<type>apptemplate</type>\n" +
								"<id>root</id>\n" +
								"</command>\n");
	}
	
	
	private static boolean isCoreRunning()
	{
		boolean result = false;
		
		// Asks for up to Integer.MAX_VALUE running services and compares each class name with the
		// core service's, stopping at the first match.
		ActivityManager manager = (ActivityManager) ASApp.Instance.getSystemService(android.content.Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if ("de.renlalia.core.CoreService".equals(service.service.getClassName()))
	        {
	        	System.out.println("core service is running!");
	        	result = true;
	            break;
	        }
	        else
	        {
	        	System.out.println("servicename: " + service.service.getClassName());
	        }
	    }
	    
	    if (result == false)
		{
			System.out.println("core service not running");
		}
		
	    return result;
	}
	
	public static int getCoreConnectionState()
	{
		// Returns -1 when no binder is present or the remote call throws; otherwise the state
		// reported by the core.
		if (ASApp.CoreService != null)
		{
			try
			{
				return ASApp.CoreService.getConnectionState();
			}
			catch (Exception ex)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
		
		return -1;
	}
	
	/* core-service */
	public static void initCore()
	{
		// Once bound, the callback connects the core and either requests the template or reports
		// why it could not connect.
		ASApp.CoreConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder boundService)
			{
				ASApp.CoreService = ICoreService.Stub.asInterface(boundService);
				try
				{
					// connect gets a fixed local host, the server list read from the database and
					// the offline flag; true leads straight to the template request.
					if (ASApp.CoreService.connect("127.0.0.1",	DBUtil.readServerList(), ASConfiguration.isCoreOfflineAllowed()))
					{
						ASApp.initCoreCommunication();
					}
					else
					{
						// Offline not allowed: a reported error is shown as is. Without one, a
						// generic message is shown and the core services are stopped.
						if (!ASConfiguration.isCoreOfflineAllowed())
						{
							if (ASApp.CoreService.getConnectionError() != null)
							{
								ASApp.showError(CoreService.getConnectionError());
							}
							else
							{
								ASApp.showError("Konnte keine Verbindung zur core herstellen.");
								ASApp.CoreService.stopCoreServices();
							}
						}
						else
						{
							// Offline allowed and an error reported: the error and a restart hint
							// are shown, and the services keep running.
							if (ASApp.CoreService.getConnectionError() != null)
							{
								ASApp.showError(CoreService.getConnectionError());
								ASApp.showError("Bitte beenden Sie die App und starten sie erneut. Sollte auch mehrere Versuche keine Erfolg haben kontaktieren Sie bitte Ihre Unternehmer-Betreuung");
							}
							else
							{
								ASApp.showError("Konnte keine Verbindung zur core herstellen.");
								// Offline allowed, no error: a stored apptemplate is queued as if
								// it had been received, otherwise the services are stopped.
								if (ASApp.isOfflineSessionPossible())
								{
									// jetzt können wir das gespeicherte apptemplate holen und eine offline session starten
									ASApp.showError("App wird im offline Modus gestartet");
									ASApp.restoreOfflineSession();
								}
								else
								{
									ASApp.CoreService.stopCoreServices();
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
				}
			}

			public void onServiceDisconnected(ComponentName className)
			{
				// Dropping the proxy makes getCoreConnectionState return -1, which pauses the
				// polling loop.
				ASApp.CoreService = null;
			}
		};

		// core nur starten, wenn sie noch nicht laempst laeuft.
		if (!isCoreRunning())
		{
			// startService is skipped when the scan finds CoreService already running. bindService
			// is called either way, and BIND_AUTO_CREATE creates the service if it is absent.
			ASApp.Instance.getApplicationContext().startService(
				new Intent(ASApp.Instance.getApplicationContext(), CoreService.class));
		}
		
		ASApp.Instance.getApplicationContext().bindService(
			new Intent(ASApp.Instance.getApplicationContext(), CoreService.class), ASApp.CoreConnection,
			android.content.Context.BIND_AUTO_CREATE);
		
		// neuen thread starten, der abgleich der liste vornimmt
		ASApp.ProcessCoreCommandsThread = new Thread(new Runnable(){
		// Polls only while the connection state is 2, draining every pending message; it sleeps
		// 1 ms on every pass. Setting ProcessCoreCommandsThread to null ends the loop.
		@Override
			public void run()
			{
				ASLogging.log(ASLogging.SEVERITY_VERBOSE, "message thread started");
				while (ASApp.ProcessCoreCommandsThread != null)
				{
					try
					{
						if ((ASApp.getCoreConnectionState() == Constants.CORE_CONNECTION_STATE_CONNECTED))
						{
							CoreCommand command = null;
							do
							{
								// nicht im main-thread!!
								if (ASApp.CoreService != null)
								{
									command = null;
									// An empty inbox yields null, which leaves command null and
									// ends the inner loop until the next pass.
									String xml = ASApp.CoreService.getNextReceivedMessage();
									if (xml != null)
									{
										command = new CoreCommand(); 
										command.fromXML(xml);
										if (command != null)
										{
											// The queue lock is held while processCommand runs;
											// processCommand takes the same lock again, which is
											// allowed because Java monitors are reentrant.
											synchronized(ASApp.ReceivedCoreCommands)
											{
												processCommand(command);
											}
										}
									}
								}
							}
							while (command != null);
						}
						Thread.sleep(1);
					}
					catch (Exception ex)
					{
						// fehlerbericht!
						ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
					}
					
				}
			}
		}
		);
		
		ASApp.ProcessCoreCommandsThread.start();
	}
	
	public static void initIKEAService()
	{
		ASApp.IKEAServiceConnection = new ServiceConnection() 
		{
			public void onServiceConnected(ComponentName className, IBinder boundService )
			{
				ASApp.IKEAService = IIKEAService.Stub.asInterface(boundService);
			}
			
			public void onServiceDisconnected(ComponentName className)
			{
				ASApp.IKEAService = null;
			}
		};
		
		// The service is started and bound unconditionally; IKEAService stays null until
		// onServiceConnected runs, so the getters at the end test it.
		ASApp.Instance.getApplicationContext().startService(new Intent(ASApp.Instance.getApplicationContext(), IKEAService.class));
		
		ASApp.Instance.getApplicationContext().bindService(
				new Intent(ASApp.Instance.getApplicationContext(), IKEAService.class), ASApp.IKEAServiceConnection,
				android.content.Context.BIND_AUTO_CREATE);
	}
	
	public static void initUDPPingService()
	{
		// Runs only when configured. It starts UDPPingServiceImpl; the connection object is
		// prepared but not bound in this method.
		if (ASConfiguration.isUDPPing())
		{
			ASApp.UDPPingServiceConnection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName className, IBinder boundService)
				{
					ASApp.UDPPingServiceRemote= UDPPingService.Stub.asInterface(boundService);
				}
	
				public void onServiceDisconnected(ComponentName className)
				{
					ASApp.UDPPingServiceRemote = null;
				}
			};
	
			ASApp.Instance.getApplicationContext()
					.startService(new Intent(ASApp.Instance.getApplicationContext(), UDPPingServiceImpl.class));
		}
	}	
	
	// allgemeine init-Methode für App
	public void initApp()
	{
		// Needs MainActivity set beforehand, since preferences, screen size, sound and device
		// information are all taken from it. The saved volume_warning value defaults to 100.
		ASApp.SharedPreferences = MainActivity.getPreferences(MODE_PRIVATE);
		
		Util.setScreenSize(MainActivity);
		
		Util.initSoundSystem(ASApp.MainActivity, ASApp.SharedPreferences.getInt("volume_warning", 100));
		
		// Build.PRODUCT values containing sdk, such as sdk_phone, match the pattern, so
		// DeviceInformations stays null there; exitApp checks it for that reason.
		if (!Build.PRODUCT.matches(".*_?sdk_?.*"))
		{
			ASApp.DeviceInformations = new DeviceInformations(ASApp.MainActivity);
		}
		
		ASApp.VisibleDialogs = new ArrayList<Dialog>();
		
		ASApp.RealAppRunning = false;
		ASApp.CoreSchedulerStarted = false;
		
		// Context.enter on this thread returns the context that every later evaluation uses.
		ASApp.ScriptContext = Context.enter();
		
		// Level -1 makes Rhino interpret scripts instead of compiling them to JVM bytecode, which
		// Android's runtime cannot load.
		ASApp.ScriptContext.setOptimizationLevel(-1);
		// Each reporter callback only prints a fixed text; runtimeError returns null instead of an
		// exception object.
		ASApp.ScriptContext.setErrorReporter(new ErrorReporter()
		{
			
			@Override
			public void warning(String message, String sourceName, int line, String lineSource, int lineOffset)
			{
				System.out.println("test");
			}
			
			@Override
			public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset)
			{
				System.out.println("test");
				return null;
			}
			
			@Override
			public void error(String message, String sourceName, int line, String lineSource, int lineOffset)
			{
				System.out.println("test");
			}
		});
		
		try
		{
			// Each host class must be registered with defineClass before newObject can create it
			// by class name; the instance is then stored in the scope under the name scripts use.
			ASApp.ScriptingScope = ASApp.ScriptContext.initStandardObjects();
						
			ScriptableObject.defineClass(ASApp.ScriptingScope, ViewManager.class);
			Scriptable viewManager = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "ViewManager");
			ASApp.ScriptingScope.put("viewManager", ASApp.ScriptingScope, viewManager);
			
			ScriptableObject.defineClass(ASApp.ScriptingScope, SoundManager.class);
			Scriptable soundManager = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "SoundManager");
			ASApp.ScriptingScope.put("soundManager", ASApp.ScriptingScope, soundManager);
			
			ScriptableObject.defineClass(ASApp.ScriptingScope, MessageManager.class);
			Scriptable messageManager = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "MessageManager");
			ASApp.ScriptingScope.put("messageManager", ASApp.ScriptingScope, messageManager);							

			ScriptableObject.defineClass(ASApp.ScriptingScope, PersistentStore.class);
			Scriptable persistentStore = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "PersistentStore");
			ASApp.ScriptingScope.put("persistentStore", ASApp.ScriptingScope, persistentStore);
			
			ScriptableObject.defineClass(ASApp.ScriptingScope, DataManager.class);
			Scriptable dataManager = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "DataManager");
			ASApp.ScriptingScope.put("dataManager", ASApp.ScriptingScope, dataManager);

			ScriptableObject.defineClass(ASApp.ScriptingScope, GlobalData.class);
			Scriptable globalData = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "GlobalData");
			ASApp.ScriptingScope.put("globalData", ASApp.ScriptingScope, globalData);			
			
			ScriptableObject.defineClass(ASApp.ScriptingScope, DataStorage.class);
			Scriptable localData = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "DataStorage");
			ASApp.ScriptingScope.put("localData", ASApp.ScriptingScope, localData);
			
			// A second DataStorage instance, from the class registered just above, serves as
			// viewParameter.
			Scriptable viewParameter = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "DataStorage");
			ASApp.ScriptingScope.put("viewParameter", ASApp.ScriptingScope, viewParameter);
			
			ScriptableObject.defineClass(ASApp.ScriptingScope, ReturnData.class);
			Scriptable returnData = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "ReturnData");
			ASApp.ScriptingScope.put("returnData", ASApp.ScriptingScope, returnData);
			
			ScriptableObject.defineClass(ASApp.ScriptingScope, ScriptUtil.class);
			Scriptable scriptUtil = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "ScriptUtil");
			ASApp.ScriptingScope.put("util", ASApp.ScriptingScope, scriptUtil);												

			// Logging mit allen Methoden 
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASLogging.class);
			Scriptable logging = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "ASLogging");
			ASApp.ScriptingScope.put("logging", ASApp.ScriptingScope, logging);												
		
			// Kurier spezifische Objekte
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOAppointmentDataHolder.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOAppointment.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOAppCategories.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOCustomerList.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOCustomerStatistic.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOCustomerSpecial.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOCustomer.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOParticipantList.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOAppInitialData.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOReportsDataHolder.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOReport.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOReportTypes.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOKurierStatus.class);
			
			((ViewManager)viewManager).init(ASApp.MainActivity);
			
			((DataManager) dataManager).initThreadReloading();
			
			// Controlmanager
			ScriptableObject.defineClass(ASApp.ScriptingScope, ControlManager.class);
			Scriptable controlManager = ASApp.ScriptContext.newObject(ASApp.ScriptingScope, "ControlManager");
			ASApp.ScriptingScope.put("controlManager", ASApp.ScriptingScope, controlManager);							
			
			// MessageData-Class
			ScriptableObject.defineClass(ASApp.ScriptingScope, MessageData.class);
			
			ScriptableObject.defineClass(ASApp.ScriptingScope, CoreCommand.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASPreLogin.class);
			
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOLogin.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOXMLHolder.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOHTTPRequest.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASNodeList.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASNode.class);
			
			// controls
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOText.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOAnimatedText.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSODialog.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOEdit.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSORefreshingImage.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOSortedList.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOScrollView.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOButton.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOImageButton.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOPhoneButton.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOPhotoButton.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOVideo.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOCamera.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOImage.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOSignature.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOCalendar.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOSpinner.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSODatePicker.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOTimePicker.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOImagePicker.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOScrollableText.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOTextScrollView.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOCheckbox.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOBarcodeScanner.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOMapView.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOOSMMapView.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSODocumentView.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOBitmap.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOOSMMapView.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOITCSlotplanView.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOITCYardplanView.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSORadioButtonGroup.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOSpacer.class);
			ScriptableObject.defineClass(ASApp.ScriptingScope, ASSOMessage.class);
						
			// The script objects are Java instances of the registered classes, so the casts hand
			// the same objects to Java code, and Java and scripts share their state.
			ASApp.Instance.ivViewManager = (ViewManager)viewManager;
			ASApp.SoundManager = (SoundManager)soundManager;
			ASApp.ControlManager = (ControlManager)controlManager;
			ASApp.DataManager = (DataManager)dataManager;
			ASApp.MessageManager = (MessageManager)messageManager;
			ASApp.PersistentStore = (PersistentStore)persistentStore;
			ASApp.GlobalData = (GlobalData)globalData;
			ASApp.LocalData = (DataStorage)localData;
			ASApp.ViewParameter = (DataStorage)viewParameter;
			ASApp.ReturnData = (ReturnData)returnData;
			ASApp.Logging = (ASLogging)logging;
						
			// init persistent store with mainActivity as context
			ASApp.PersistentStore.init(ASApp.MainActivity);
			
			// start verzoegert
			Thread initThread = new Thread()
			{
				// After a 1000 ms pause, starts the UDP ping service and then the configured mode.
				public void run()
				{
					try
					{
						Util.sleep(1000);
						
						ASApp.initUDPPingService();
						
						if (ASConfiguration.getMode().equals(ASConfiguration.MODE_CORE))
						{
							ASApp.initCore();
						}
						else if (ASConfiguration.getMode().equals(ASConfiguration.MODE_HTTP))
						{
							// For this asset template the service in initIKEAService is started as
							// well, before the template loads.
							if (ASConfiguration.getXmlUrl().equalsIgnoreCase("asset://template_itc.xml"))
							{
								ASApp.initIKEAService();
							}
							
							TemplateParser parser = ASApp.Instance.getViewManager().getTemplateParser();
							
							ASApp.TemplateName = "local.xml";
							parser.setTemplateURL(ASConfiguration.getXmlUrl());
							// loadTemplates returning 0 counts as success; only then is the XML
							// holder set up and the root layout activated, otherwise an error text
							// is shown.
							int result = ASApp.Instance.getViewManager().loadTemplates(ASApp.MainActivity);
							
							if (result == 0)
							{
								// xml holder initialisieren
								ASXMLHolder.init();								
								ASApp.showError("App wird gestartet");
								ASApp.Instance.getViewManager().jsFunction_activateRootLayout();
							}
							else
							{
								ASApp.showError("Template konnte nicht geladen werden!");
							}
						}
						else if (ASConfiguration.getMode().equals(ASConfiguration.MODE_OFFLINE))
						{
							TemplateParser parser = ASApp.Instance.getViewManager().getTemplateParser();
							
							ASApp.showError("Template wird geladen");
							
							// Offline mode reads template.xml from the SD card path and activates
							// the root layout without checking the load result.
							String xmlString = Util.loadTextfile(Util.getSDCardPath() + "/template.xml");
							
							ASApp.TemplateName = "local.xml";
							parser.setTemplateXML(xmlString);
														
							// xml holder initialisieren
							ASXMLHolder.init();
							
							ASApp.showError("App wird gestartet");
							ASApp.Instance.getViewManager().jsFunction_activateRootLayout();
						}
					}
					catch (Exception ex)
					{
						// Failures in any mode are only printed.
						ex.printStackTrace();
					}
				}
			};
			// Started at minimum priority; initApp returns without waiting for it.
			initThread.setPriority(Thread.MIN_PRIORITY);
			initThread.start();
			
			// position-core-thread
			if (ASConfiguration.getMode().equals(ASConfiguration.MODE_CORE))
			{
				ASApp.SendPositionThread = new Thread()
				{
					public void run()
					{
						// Each pass sleeps 30 s first and then sends position and battery as two
						// separate posts. It does so only when the device is online, the scheduler
						// flag is set and the core is connected. A null XML skips that post.
						while (ASApp.SendPositionThread != null)
						{
							Util.sleep(30000);
							
							if (Util.isOnline(ASApp.Instance) && ASApp.CoreSchedulerStarted && getCoreConnectionState() == Constants.CORE_CONNECTION_STATE_CONNECTED)
							{
								String xml = PositionXMLCreator.getXML();
								if (xml != null)
								{
									// kommando zum senden der position
									CoreCommand coreCommand = new CoreCommand();
									coreCommand.jsFunction_post(xml);
								}
								
								xml = BatteryXMLCreator.getXML();
								if (xml != null)
								{
									// kommando zum senden des akutellen ladezustands
									CoreCommand coreCommand = new CoreCommand();
									coreCommand.jsFunction_post(xml);
								}
							}
						}
					}
				};
				SendPositionThread.setPriority(Thread.MIN_PRIORITY);
				SendPositionThread.start();
				
				// ping-thread
				PingThread = new Thread()
				{
					public void run()
					{
						// Each pass sleeps 10 s before checking, so the first check comes 10 s
						// after the thread starts.
						while (PingThread != null)
						{
							Util.sleep(10000);
							
							// in preferences speichern, dass flugmodus aktiviert wurde
							if (Util.isAirplaneModeOn(ASApp.Instance.getApplicationContext()))
							{
								// The preference flag stores the startup message once per
								// airplane-mode period: the first detection saves it, and later
								// passes see the flag set. Leaving airplane mode removes the key,
								// so the next activation is recorded again.
								if (!Util.getBoolFromPreferences(Constants.PREFS_AIRPLANE_MODE_ON, false))
								{
									Util.putBoolToPreferences(Constants.PREFS_AIRPLANE_MODE_ON, true);
									// importante Nachricht wurde noch nicht geschickt, also dementsprechen in die db schreiben
									DBUtil.saveStartupMessage("<command com=\"send_mssg\" type=\"flightmode_activated\"><timestamp>" + Util.getCorrectedTimestamp() + "</timestamp></command>");
								}
							}
							else
							{
								Util.removeKeyFromPreferences(Constants.PREFS_AIRPLANE_MODE_ON);
							}
							
							// Updates the label only while a current activity exists and the
							// activated layout id is -1. NOT_CONNECTED and OFFLINE both show red,
							// CONNECTED shows green, and any other state leaves the label as it
							// is.
							if (CurrentActivity != null && ASApp.this.getViewManager().jsFunction_getActivatedLayoutId() == -1)
							{
								switch (getCoreConnectionState())
								{
									case Constants.CORE_CONNECTION_STATE_NOT_CONNECTED:
										ASApp.setConnectionText("nicht verbunden", "#ff0000");
										break;
									case Constants.CORE_CONNECTION_STATE_OFFLINE:
										ASApp.setConnectionText("nicht verbunden", "#ff0000");
										break;
									case Constants.CORE_CONNECTION_STATE_CONNECTED:
										ASApp.setConnectionText("verbunden", "#00ff00");
										break;
								}
							}
						}
					}
				};
				
				PingThread.setPriority(Thread.MIN_PRIORITY);
				PingThread.start();
			}
			
		}
		catch (Exception ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}
	
	public static void processCommand(CoreCommand aCommand)
	{
		// Routes a command by name. Example: upd goes to the lock-screen hook and is then queued
		// as well, ping only updates the timestamp, and an unlisted name such as reqobj is just
		// queued.
		boolean messageConsumed = false;
		
		// default-message: command in liste mit receivedcommands ablegen
		if (aCommand.getCommandName().equals("new") || aCommand.getCommandName().equals("upd") || aCommand.getCommandName().equals("del"))
		{
			// new, upd and del pass through the hook and are still queued, because messageConsumed
			// stays false for them.
			onProcessCoreCommand(aCommand);
		}
		else if (aCommand.getCommandName().equals("ping"))
		{
			// ping and term are consumed here and never reach the queue.
			processPingCommand();
			messageConsumed = true;
		}
		else if (aCommand.getCommandName().equals("term"))
		{
			onProcessTermCommand();
			messageConsumed = true;
		}
		
		if (!messageConsumed)
		{
			synchronized(ReceivedCoreCommands)
			{
				ReceivedCoreCommands.add(aCommand);
			}
		}
	}
	
	/**
	 * hier kann noch in übergeordneten Klassen zusätzliche verarbeitung stattfinden
	 */
	private static void onProcessCoreCommand(CoreCommand aCommand)
	{
		// Passes content-changing commands to the lock screen before they are queued.
		LockscreenActivity.xmlChanged(aCommand);
	}

	/**
	 * hier kann noch in übergeordneten Klassen zusätzliche verarbeitung stattfinden
	 */
	protected static void onProcessTermCommand()
	{
		
		// Posts the logout message off the main thread, waits 2000 ms, then exits through the view
		// manager in onPostExecute on the main thread. Only RemoteException is caught around the
		// post.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// server soll schlafen gehen
					ASApp.CoreService.postMessageXML("<command com=\"send_mssg\" type=\"term\"><mode>logout</mode></command>");
					Util.sleep(2000);
				}
				catch (RemoteException e)
				{
					ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
				}
					
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				ASApp.Instance.getViewManager().jsFunction_exitApp();
				
			}
			
		}.execute(new Void[] { null });
	}
	
	/**
	 * Only records when the last ping arrived; nothing in this class reads it.
	 */
	protected static void processPingCommand()
	{
		//	aktuellen zeitstempel merken
		LastPingReceived = System.currentTimeMillis();
	}
	
	public static void runOnUiThread(Runnable aRunnable)
	{
		// With no activity available, the runnable is silently dropped.
		Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(aRunnable);
		}
	}
	
	/**
	 * Waits on the runnable's monitor, which it holds while posting, so the runnable must call
	 * notify on itself (holding its monitor) when done; if no activity exists, it does not wait.
	 * Called on the UI thread, where the runnable runs at once, the caller blocks indefinitely.
	 */
	public static void runOnUiThreadSync(Runnable aRunnable)
	{
		try
		{	
			synchronized (aRunnable)
			{
				try
				{
					Activity activity = getActivity();
					if (activity != null)
					{
						activity.runOnUiThread(aRunnable);
						// wait releases the monitor so the runnable can lock it and notify.
						// Because the caller holds the monitor from before posting until wait
						// begins, the notify cannot slip in before the wait.
						aRunnable.wait();
					}
				}
				catch (Exception e)
				{
					ASLogging.logException(ASLogging.SEVERITY_VERBOSE, e);
				}
			}
		}
		catch (Exception e)
		{
			ASLogging.logException(ASLogging.SEVERITY_VERBOSE, e);
		}
	}
	
	public static void setConnectionText(final String aText, final String aColor)
	{
		// Acts only while the activated layout id is -1, and only if a control named sbstatus
		// exists; the label is changed on the UI thread.
		if (ASApp.Instance.getViewManager().jsFunction_getActivatedLayoutId() == -1)
		{
			// status-label setzen
			final ASKurierStatus status = ((ASKurierStatus)ASApp.ControlManager.getControl("sbstatus"));
			if (status != null)
			{
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						status.setConnectionText(aText);
						status.setConnectionTextColor(aColor);
					}
				});
			}
		}
	}
	
	private static void showError(String aText)
	{
		// Messages are dropped when no main activity exists.
		if (MainActivity != null)
		{
			MainActivity.showError(aText);
		}
	}

	public static void clearActivity(Activity aActivity)
	{
		// Compares by identity and clears only the fields that still point to the given activity,
		// so finishing an old activity does not clear a newer one.
		if (aActivity == MainActivity)
			MainActivity = null;
		
		if (CurrentActivity == aActivity)
			CurrentActivity = null;
	}
	
	/**
	 * Appends at the tail, so commands queued here are read after everything already waiting.
	 */
	public static void addCommandToQueue(CoreCommand aCommand)
	{
		synchronized(ASApp.ReceivedCoreCommands)
		{
			ASApp.ReceivedCoreCommands.add(aCommand);
		}
	}
	
	/**
	 * get next command received from core
	 */
	public static CoreCommand getNextReceivedMessage()
	{
		// poll returns the oldest command, or null when the queue is empty.
		synchronized(ASApp.ReceivedCoreCommands)
		{
			return ASApp.ReceivedCoreCommands.poll();
		}
	}
	
	
	// start the scheduler
	public static void startScheduler()
	{
		// A RemoteException is ignored, so callers get no sign that the scheduler did not start.
		try
		{
			ASApp.CoreService.startScheduler();
		}
		catch (RemoteException e)
		{
		}
	}
	
	// (Offline-)reStart der App
	private static boolean isOfflineSessionPossible()
	{
		// A stored apptemplate in the database is enough for an offline session.
		return DBUtil.getXMLByType("apptemplate") != null;
	}
	
	// offline starten der App
	private static void restoreOfflineSession()
	{
		// Parses the stored apptemplate and queues it as if it had just arrived from the core, so
		// it is handled like a live answer.
		String xml = DBUtil.getXMLByType("apptemplate");
		
		if (xml != null)
		{
			CoreCommand command = new CoreCommand();
			command.fromXML(xml);
			
			synchronized(ReceivedCoreCommands)
			{
				ReceivedCoreCommands.add(command);
			}
		}
	}
	
	/**
	 * Returns the text CoreService == null both when unbound and when the remote call throws.
	 */
	public static String getAccount()
	{
		if (ASApp.CoreService != null)
		{
			try
			{
				if (ASApp.CoreService != null)
				{
					return ASApp.CoreService.getAccount();
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return "CoreService == null";
	}
	
	/**
	 * Same fallback text as getAccount, when unbound or when the call fails.
	 */
	public static String getCustomer()
	{
		if (ASApp.CoreService != null)
		{
			try
			{
				return ASApp.CoreService.getCustomer();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
		return "CoreService == null";
	}
	
	/**
	 * Same fallback text as getAccount, when unbound or when the call fails.
	 */
	public static String getGUIType()
	{
		if (ASApp.CoreService != null)
		{
			try
			{
				return ASApp.CoreService.getGUIType();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
		return "CoreService == null";
	}
	
	
	/**
	 * Any exception, including one from an unbound service, yields null.
	 */
	public String getArrivingVehicleData()
	{
		String result = null;
		
		try
		{
			result = IKEAService.getArrivedVehicleData();
		}
		catch (Exception ex)
		{
			// null zurueckgeben
		}
		
		return result;
	}

	/**
	 * Exceptions are printed and swallowed, and the method returns null whether or not the unlock
	 * succeeded.
	 */
	public String unlockData()
	{
		String result = null;
		
		try
		{
			IKEAService.unlockData();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Null when the service is unbound or the call fails; the two getters below behave the same
	 * way.
	 */
	public String getServiceURL()
	{
		try
		{
			if (ASApp.IKEAService != null)
				return IKEAService.getServiceURL();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}

	public String getServiceAnswer()
	{
		try
		{
			if (ASApp.IKEAService != null)
				return IKEAService.getServiceAnswer();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}

	public String getServiceAuthToken()
	{
		try
		{
			if (ASApp.IKEAService != null)
				return IKEAService.getAuthToken();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
}
