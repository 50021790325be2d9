/*
 * Start-up screen of the app, which either installs a newer update package from the SD card or
 * prepares the database, WiFi and layout and starts the client. Once the core sends an
 * "apptemplate" command, onProcessCoreCommand loads the GUI template, rebuilds the job XML store,
 * replays saved and startup messages and starts the scheduler. ASApp holds the shared state, such
 * as the MainActivity reference, template and shutdown flags. The message thread is started in
 * onResume and stopped in onPause, so commands are handled only while this screen is in the
 * foreground.
 */
package de.renlalia.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import de.renlalia.core.CoreCommand;
import de.renlalia.core.MessageHandlerActivity;
import de.renlalia.dataholder.xmlparser.ASXMLHolder;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Constants;
import de.renlalia.util.DBUtil;
import de.renlalia.util.Util;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

public class MainActivity extends MessageHandlerActivity {
  public static String NAME1 = "RENLALIA";

  private ASConfiguration ivConfiguration;
  /**
   * Log area on the main layout that showError appends to; it is only assigned on the non-update
   * path of onCreate.
   */
  private EditText ivErrorlog;

  public MainActivity() {
  }

  /**
   * The path is resolved against the SD card root, and the installer is opened for the APK MIME
   * type with request code 1.
   */
  public void updateApp(String aFilepath) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(Uri.fromFile(new File(Util.getSDCardPath() + "/" + aFilepath)), "application/vnd.android.package-archive");
    startActivityForResult(i, 1);
  }

  private void startClient() {

    ASApp.Instance.initApp();
  }

  /**
   * If WiFi is on, it disconnects and deletes each configured network: it updates the network,
   * removes it and saves the configuration. After a 1000 ms pause it switches WiFi on, and it does
   * this in either case.
   */
  private void initWIFI() {
    WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
    if (wm.isWifiEnabled()) {
      wm.disconnect();
      List<WifiConfiguration> lWifiList = wm.getConfiguredNetworks();
      for (WifiConfiguration lWifi : lWifiList) {
        lWifi.preSharedKey = "12345";
        wm.updateNetwork(lWifi);
        wm.removeNetwork(lWifi.networkId);
        wm.saveConfiguration();
      }
      Util.sleep(1000);
    }
    wm.setWifiEnabled(true);
  }

  /**
   * Every entry in the "MapActivity" preferences is cleared on each normal start; commit writes
   * synchronously before the layout is built.
   */
  private void hotfixMapActivity() {
    SharedPreferences lSharedPref = this.getSharedPreferences("MapActivity", MODE_PRIVATE);
    SharedPreferences.Editor lEditor = lSharedPref.edit();
    lEditor.clear();
    lEditor.commit();
  }

  /**
   * Returns the first name in directory-listing order that starts with "appupdate", skipping the
   * name "appupdate.apk_download", or null if there is none or the directory does not exist.
   */
  private String getUpdateFilename() {
    File lDIR = new File(Util.getSDCardPath());
    if ((lDIR != null) && lDIR.exists()) {
      String[] lList = lDIR.list();
      for (String lFilename : lList) {
        if (lFilename.startsWith("appupdate") && !lFilename.equals("appupdate.apk_download")) {
          return lFilename;
        }
      }
    }
    return null;
  }

  /**
   * Takes the text after the first '-' and drops its last four characters, so "appupdate-1.25.apk"
   * gives "1.25.apk" and then 1.25. A name with no '-' throws ArrayIndexOutOfBoundsException, and
   * a part that is not a number throws NumberFormatException.
   */
  private float getVersionFromFilename(String aFilename) {
    String lVersionPart = aFilename.split("-")[1];
    return Float.parseFloat(lVersionPart.substring(0, lVersionPart.length() - 4));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean lDoAppUpdate = false;

    if (ASApp.Shutdown) {
      ASApp.Shutdown = false;
      finish();
    }

    // An update file is installed only if its version is strictly greater than Constants.VERSION;
    // a file with an equal or older version is deleted.
    String lUpdateFilename = getUpdateFilename();
    if (lUpdateFilename != null) {
      float lFilenameVer = getVersionFromFilename(lUpdateFilename);
      if (lFilenameVer > Float.parseFloat(Constants.VERSION)) {
        lDoAppUpdate = true;
      } else {
        Util.deleteFile(lUpdateFilename);
      }
    }

    // On the update path none of the setup below runs, so no layout is set and ivErrorlog stays
    // null.
    if (lDoAppUpdate) {
      updateApp(lUpdateFilename);
    } else {

      if (lUpdateFilename != null) {
        Util.deleteFile(lUpdateFilename);
      }

      // The reference is published before DBUtil and the client start, so that code running later
      // can reach this activity through ASApp.
      ASApp.MainActivity = this;

      DBUtil.init(this);
      DBUtil.removeOldCompletedJobs();

      if (ASConfiguration.isWifiDisabled()) {
        initWIFI();
      }

      hotfixMapActivity();

      ASApp.CheckForUpdates = true;

      ASLogging.log(ASLogging.SEVERITY_VERBOSE, "onCreate called");

      // requestWindowFeature has to come before setContentView, because Android rejects window
      // features once content is set.
      if (!ASConfiguration.getMode().equalsIgnoreCase(ASConfiguration.MODE_CORE)) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
      }
      setContentView(R.layout.main);

      TextView lVersionTextView = (TextView) findViewById(R.id.main_version);
      lVersionTextView.setText("Version " + Constants.VERSION);

      ivErrorlog = (EditText) findViewById(R.id.errorlog);
      ivErrorlog.setText("");

      // Called on the UI thread, so runOnUiThread runs the append at once, and that works only
      // because ivErrorlog was assigned just above.
      showError("Framework wird initialisiert...");
      startClient();
    }

  }

  /**
   * Each saved job row holds a full command in "job_xml"; only its payload goes into the XML
   * store.
   */
  private void restoreOfflineSession() {
    List<Hashtable<String, Object>> lList = DBUtil.getSavedJobList();
    if (lList != null) {
      for (Hashtable<String, Object> lHash : lList) {
        CoreCommand lJobCommand = new CoreCommand();
        lJobCommand.fromXML((String) lHash.get("job_xml"));

        ASXMLHolder.addXML(lJobCommand.getPayload());
        System.out.println("add job to queue");
      }
    }
  }

  @Override
  protected void onProcessCoreCommand(CoreCommand aCoreCommand) {
    // Only "apptemplate" is handled here; every other type goes to the superclass.
    if ("apptemplate".equals(aCoreCommand.getType())) {

      // The template is stored in the database only while the core is connected, so an offline
      // start keeps the copy that was stored last.
      if (ASApp.getCoreConnectionState() == Constants.CORE_CONNECTION_STATE_CONNECTED) {
        DBUtil.saveXML("apptemplate", aCoreCommand.getXMLString());
      }
      // The template is loaded from assets only once per process. A GUI type that matches no
      // branch leaves TemplateString null, and setTemplate then gets null.
      if (ASApp.TemplateString == null) {
        try {
          String lGUIType = ASApp.getGUIType();
          System.out.println("guiType: " + lGUIType);
          if ("sb".equals(lGUIType)) {
            ASApp.TemplateName = "template_stadtbote.xml";
            ASApp.TemplateString = Util.readTextfileFromAssets("template_stadtbote.xml");
          } else if ("htm".equals(lGUIType)) {
            ASApp.TemplateName = "template_moebler.xml";
            ASApp.TemplateString = Util.readTextfileFromAssets("template_moebler.xml");
          } else if ("htm_v".equals(lGUIType)) {
            ASApp.TemplateName = "template_moeblervmn.xml";
            ASApp.TemplateString = Util.readTextfileFromAssets("template_moebler_votian.xml");
          } else if ("hha".equals(lGUIType)) {
            ASApp.TemplateName = "template_hochbahn.xml";
            ASApp.TemplateString = Util.readTextfileFromAssets("template_hochbahn.xml");
          }

        } catch (Exception e) {
          ASLogging.log(ASLogging.SEVERITY_VERBOSE, "can't load template from assets");
        }
      }
      try {
        showError("App wird gestartet....");
        ASApp.dismissAllVisibleDialogs();
        // The message thread is stopped before the XML store is reset, so no command is processed
        // against a store that is only partly rebuilt.
        super.stopMessageThread(false);
        ASXMLHolder.init();

        // Offline, saved jobs are restored into the freshly initialised store; online they are not
        // added here.
        if (ASApp.getCoreConnectionState() == Constants.CORE_CONNECTION_STATE_OFFLINE) {
          restoreOfflineSession();
        }

        addProtocolsToGlobalData();

        ASApp.Instance.getViewManager().setTemplate(ASApp.TemplateString);

        ASApp.startScheduler();

        // empfangene XMLS aus DB schicken
        List<String> lStartupXMLs = DBUtil.readStartupMessages();
        if ((lStartupXMLs != null) && (lStartupXMLs.size() > 0)) {
          for (String lXML : lStartupXMLs) {
            ASApp.CoreService.postMessageXML(lXML);
          }
          DBUtil.clearStartupMessages();
        }
        // gespeicherte XMLs in Jobliste laden
        lStartupXMLs = DBUtil.getCompletedJobXMLs();
        // Completed jobs are re-added with state 1 in the payload rewritten to state 2, which
        // marks them apart from open jobs.
        if ((lStartupXMLs != null) && (lStartupXMLs.size() > 0)) {
          for (String lXML : lStartupXMLs) {
            CoreCommand lCommand = new CoreCommand();
            lCommand.fromXML(lXML);
            ASXMLHolder.addXML(lCommand.getPayload().replace("<state>1</state>", "<state>2</state>"));
          }
        }

        // A fixed choicelist command is parsed and processed like a received one, so its list is
        // there without the core sending it.
        String xml = "<command com=\"new\" ser=\"0\" type=\"choicelist\" ver=\"1\" id=\"1\" state=\"1\"><payload><![CDATA[<choicelist id=\"1\"><item id=\"1\">Klinikum Bogenhausen</item>" + "<item id=\"2\">Klinikum Großhadern</item><item id=\"3\">Klinikum Neuperlach</item> " + "<item id=\"4\">Klinikum Schwabing</item><item id=\"5\">Klinikum Harlaching</item> " + "<item id=\"6\">Krankenhaus Barmherzige Brüder</item><item id=\"7\">Krankenhaus Thalkirchen</item></choicelist>]]></payload></command>";
        CoreCommand lCoreCommand = new CoreCommand();
        lCoreCommand.fromXML(xml);
        processCommand(lCoreCommand);

        ASApp.CoreSchedulerStarted = true;
        // Setting the last ping one minute in the future gives the connection a 60 s head start
        // before a ping check can fail.
        ASApp.LastPingReceived = System.currentTimeMillis() + 60000;

        // 3 = GPS and network location both enabled
        if (Util.getLocationStatus(ASApp.Instance) != 3) {
          String lCommand = "";
          // Each code is turned into two flags: 1 means only GPS, 2 means only network location, 0
          // means neither. Any other value sends an empty gps_status command.
          switch (Util.getLocationStatus(ASApp.Instance)) {
          case 1:
            lCommand = "<gps_enabled>true</gps_enabled><network_enabled>false</network_enabled>";
            break;
          case 2:
            lCommand = "<gps_enabled>false</gps_enabled><network_enabled>true</network_enabled>";
            break;
          case 0:
            lCommand = "<gps_enabled>false</gps_enabled><network_enabled>false</network_enabled>";
            break;
          }
          lCommand = "<command com=\"gps_status\">" + lCommand + "</command>";

          ASApp.CoreService.postMessageXML(lCommand);
        }

      } catch (RemoteException e) {
        ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
      }
    } else {
      super.onProcessCoreCommand(aCoreCommand);
    }

  }

  @Override
  protected void onResume() {
    super.onResume();

    if (ASApp.Shutdown) {
      finish();
      ASApp.Shutdown = false;
    }
    // While an update file is pending, the message thread is not started and this activity is not
    // registered, so the installer can take over.
    if (getUpdateFilename() == null) {
      ASApp.MainActivity = this;
      super.startMessageThread();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stopped with true here, unlike the false used during template loading; onResume starts it
    // again.
    super.stopMessageThread(true);
    ASApp.clearActivity(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Starts the view and data timers that onPauseInternal stops, and activates the root layout when
   * no activity is current.
   */
  public void onResumeInternal() {
    ASApp.Instance.getViewManager().startTimer();
    ASApp.DataManager.startTimer();

    if (ASApp.CurrentActivity == null) {
      ASLogging.log(ASLogging.SEVERITY_VERBOSE, "ivCurrentActivity == null)");
      ASApp.Instance.getViewManager().jsFunction_activateRootLayout();
    }
    ASLogging.log(ASLogging.SEVERITY_VERBOSE, "ivCurrentActivity != null)");
  }

  public void onPauseInternal() {
    ASApp.Instance.getViewManager().stopTimer();
    ASApp.DataManager.stopTimer();
  }

  @Override
  public void onBackPressed() {
    // Back goes to the current layout; only when there is none does the whole app exit.
    if (ASApp.CurrentActivity != null) {
      ASApp.CurrentActivity.getLayout().onBackPressed();
    } else {
      ASApp.exitApp();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  public ASConfiguration getConfiguration() {
    return ivConfiguration;
  }

  /**
   * Safe to call from any thread: the text is logged and appended as a new line on the UI thread.
   */
  public void showError(final String aErrorMessage) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        ASLogging.log(ASLogging.SEVERITY_VERBOSE, aErrorMessage);
        ivErrorlog.append(aErrorMessage + "\n");
      }
    });
  }

  /**
   * Loads the assets "01.ap" to "14.ap" into global data, each under its two-digit number without
   * the extension.
   */
  private void addProtocolsToGlobalData() {
    String lProtocolText;

    lProtocolText = Util.readTextfileFromAssets("01.ap");
    ASApp.GlobalData.jsFunction_putData("01", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("02.ap");
    ASApp.GlobalData.jsFunction_putData("02", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("03.ap");
    ASApp.GlobalData.jsFunction_putData("03", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("04.ap");
    ASApp.GlobalData.jsFunction_putData("04", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("05.ap");
    ASApp.GlobalData.jsFunction_putData("05", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("06.ap");
    ASApp.GlobalData.jsFunction_putData("06", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("07.ap");
    ASApp.GlobalData.jsFunction_putData("07", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("08.ap");
    ASApp.GlobalData.jsFunction_putData("08", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("09.ap");
    ASApp.GlobalData.jsFunction_putData("09", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("10.ap");
    ASApp.GlobalData.jsFunction_putData("10", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("11.ap");
    ASApp.GlobalData.jsFunction_putData("11", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("12.ap");
    ASApp.GlobalData.jsFunction_putData("12", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("13.ap");
    ASApp.GlobalData.jsFunction_putData("13", lProtocolText);
    lProtocolText = Util.readTextfileFromAssets("14.ap");
    ASApp.GlobalData.jsFunction_putData("14", lProtocolText);
  }
}
