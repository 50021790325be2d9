/*
 * Base activity that drains commands received from the core connection on a background thread and
 * dispatches them by command name. startMessageThread loops until stopMessageThread clears the
 * thread field. On each pass, while no update is flagged in progress and the connection state is
 * above not-connected, it pulls every queued message from ASApp. processCommand routes ack, err,
 * new/upd/del, send_mssg and set_job_done to protected handlers, which subclasses can override.
 * Those handlers update ASXMLHolder, the saved-job tables in DBUtil or ASApp.GlobalData, and
 * several then run the global callback script with the type and command name.
 */
package de.renlalia.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.RemoteException;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.xmlparser.ASXMLHolder;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Base64;
import de.renlalia.util.Constants;
import de.renlalia.util.DBUtil;
import de.renlalia.util.UncaughtExceptionHandler;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class MessageHandlerActivity extends Activity {

    /**
     * Handle of the loop thread; setting it to null is the stop signal the loop checks at the top
     * of each pass.
     */
    private Thread ivProcessCoreCommandsThread;

    /**
     * Set to false when the loop starts and to true only after it exits; stopMessageThread polls
     * it when asked to wait.
     */
    private boolean ivThreadStopped;

    /**
     * While true the loop skips fetching messages entirely, so nothing is taken from ASApp until
     * it is cleared again.
     */
    private boolean ivUpdateInProgress;

    public MessageHandlerActivity() {
        // Installed as the process-wide default, so uncaught exceptions on any thread without
        // their own handler go to this handler bound to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
    }

    public void setUpdateInProgress(boolean aUpdateInProgress) {
        ivUpdateInProgress = aUpdateInProgress;
    }

    public boolean isUpdateInProgress() {
        return ivUpdateInProgress;
    }

    public void startMessageThread() {
        ivProcessCoreCommandsThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Reinstalls the default handler from the worker thread, again bound to this
                // activity.
                Thread.setDefaultUncaughtExceptionHandler(
                        new UncaughtExceptionHandler(MessageHandlerActivity.this));
                ASLogging.log(ASLogging.SEVERITY_VERBOSE, "message thread started");
                CoreCommand receivedCommand;
                ivThreadStopped = false;
                // Ends once stopMessageThread has nulled the field; the current pass, including
                // any drain in progress, finishes first.
                while (ivProcessCoreCommandsThread != null) {
                        if (!isUpdateInProgress()) {
                            try {
                                // Only above the not-connected state is the queue drained; the
                                // inner loop takes messages until getNextReceivedMessage returns
                                // null, so a burst of five queued messages is handled in a single
                                // pass.
                                if (ASApp.getCoreConnectionState() > Constants.CORE_CONNECTION_STATE_NOT_CONNECTED) {
                                        do {
                                            receivedCommand = ASApp.getNextReceivedMessage();
                                            if (receivedCommand != null) {
                                                processCommand(receivedCommand);
                                            }
                                        } while (receivedCommand != null);
                                }
                                // Brief pause after each drain; an exception from a handler lands
                                // in the catch below, is logged, and the loop keeps running.
                                Thread.sleep(1);
                            }
                            catch (Exception ex) {
                                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
                            }
                        }
                }
                ivThreadStopped = true;
            }
        });
        ivProcessCoreCommandsThread.start();
    }

    /**
     * Nulling the field lets the loop exit after its current pass; with aWaitForStop the caller
     * blocks, polling with Util.sleep(100), until the loop has set ivThreadStopped. With no thread
     * running it only logs.
     */
    protected void stopMessageThread(boolean aWaitForStop) {
        ASLogging.log(ASLogging.SEVERITY_VERBOSE, "stopping message thread..");
        if (ivProcessCoreCommandsThread != null) {
            ivProcessCoreCommandsThread = null;
            if (aWaitForStop) {
                while (!ivThreadStopped) {
                    Util.sleep(100);
                }
            }
        }
        ASLogging.log(ASLogging.SEVERITY_VERBOSE, ".. thread stopped");
    }

    /**
     * Synchronized, so commands handled here run one at a time per activity instance. Names are
     * matched exactly and case-sensitively; anything else is logged together with the raw XML and
     * otherwise dropped.
     */
    protected synchronized void processCommand(CoreCommand aCommand) {

        if (aCommand.getCommandName().equals("ack")) {
            processACKCommands(aCommand);
        }
        else if (aCommand.getCommandName().equals("err")) {
            processERRCommands(aCommand);
        }
        else if (aCommand.getCommandName().equals("new") ||
                aCommand.getCommandName().equals("upd") ||
                aCommand.getCommandName().equals("del")) {
            onProcessCoreCommand(aCommand);
        }
        else if (aCommand.getCommandName().equals("send_mssg")) {
            processSendMssgCommand(aCommand);
        }
        else if (aCommand.getCommandName().equals("set_job_done")) {
            processSetJobDoneCommand(aCommand);
        }
        else {
            ASLogging.log(ASLogging.SEVERITY_WARNING, "unknown command name " + aCommand.getClassName() + " found");
            ASLogging.log(ASLogging.SEVERITY_WARNING, "xml:" + aCommand.getXMLString());
        }
    }

    /**
     * Acknowledgements are accepted and ignored here.
     */
    protected void processACKCommands(CoreCommand aCommand) {

    }

    /**
     * Parses the payload as XML and acts only when its mssg child reads take_job. In that case the
     * user is shown the refusal text, the job named by job_id is removed from ASXMLHolder, and the
     * callback runs as job/del. Any exception is logged.
     */
    protected void processERRCommands(CoreCommand aCommand) {
        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc =
                    builder.parse(new InputSource(new StringReader(aCommand.getPayload())));

            Node rootNode = doc.getDocumentElement();

            Node node = XMLUtils.getChildByName(rootNode, "mssg");
            if (node != null && XMLUtils.getStringFromNodeValue(node).equals("take_job")) {
                ASApp.Instance.getViewManager().jsFunction_showMessage(
                        "Auftrag konnte nicht angenommen werden");
                ASXMLHolder.removeNode("job", XMLUtils.getStringFromNodeValue(
                        XMLUtils.getChildByName(rootNode,"job_id")));
                processGlobalCallbackScript("job", "del");
            }
        }
        catch (Exception ex) {
            ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
        }
    }

    /**
     * new and upd both merge the payload through processXMLChange. del removes the command's XML,
     * also drops the saved database copy when the type is job, and then runs the callback.
     */
    protected synchronized void onProcessCoreCommand(CoreCommand aCommand) {

        if (aCommand.getCommandName().equals("new")) {
            processXMLChange(aCommand);
        }
        else if (aCommand.getCommandName().equals("upd")) {
            processXMLChange(aCommand);
        }
        else if (aCommand.getCommandName().equals("del")) {
            ASXMLHolder.removeXML(aCommand.getXMLString());
            if (aCommand.getType().equals("job"))
                DBUtil.deleteSavedJob(aCommand.getId());
            processGlobalCallbackScript(aCommand.getType(), aCommand.getCommandName());
            ASLogging.log(ASLogging.SEVERITY_VERBOSE, "xml changed (" + aCommand.getType() + ":" + "del");
        }
    }

    /**
     * Posts a logout termination message to the core on a background thread, then waits
     * Util.sleep(2000) before returning. Exiting the app happens afterwards on the UI thread, and
     * it still happens when the post throws a RemoteException, which is only logged.
     */
    protected void processTermCommand() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ASApp.CoreService
                            .postMessageXML(
                            "<command com=\"send_mssg\" type=\"term\"><mode>logout</mode></command>");
                    Util.sleep(2000);
                } catch (RemoteException e) {
                    ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                ASApp.Instance.getViewManager().jsFunction_exitApp();
            }
        }.execute((Void)null);

    }

    protected void processSendMssgCommand(CoreCommand aCommand) {
        // Types are compared case-insensitively; any type other than curr_zip or dump_log is
        // ignored.
        if (aCommand.getType().equalsIgnoreCase("curr_zip")) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();

                String xmlString = aCommand.getXMLString();
                // A null or empty XML string, or a missing zip child, leaves the stored curr_zip
                // value unchanged.
                if (xmlString != null && xmlString.length() > 0) {
                    StringReader reader = new StringReader(xmlString);
                    InputSource inputSource = new InputSource(reader);
                    Node root = builder.parse(inputSource).getDocumentElement();

                    Node node = XMLUtils.getChildByName(root, "zip");
                    if (node != null) {
                        ASApp.GlobalData.putData("curr_zip", XMLUtils.getStringFromNodeValue(node));
                    }
                }
            } catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
        else if (aCommand.getType().equalsIgnoreCase("dump_log")) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                String xmlString = aCommand.getXMLString();
                // Defaults are a window ending now and starting 600 earlier in
                // Util.getCorrectedTimestamp units, verbose severity, and the system log included.
                // Each child of the request that is present overrides its default, so a request
                // with only a severity element keeps the default window.
                long startTimestamp = Util.getCorrectedTimestamp() - 600;
                long endTimestamp = Util.getCorrectedTimestamp();
                int severity = ASLogging.SEVERITY_VERBOSE;
                boolean syslogOn = true;

                StringBuilder syslog = new StringBuilder("");

                if (xmlString != null && xmlString.length() > 0) {
                    StringReader reader = new StringReader(xmlString);
                    InputSource inputSource = new InputSource(reader);
                    Node root = documentBuilder.parse(inputSource).getDocumentElement();

                    Node node = XMLUtils.getChildByName(root, "start_timestamp");
                    if (node != null) {
                        startTimestamp = XMLUtils.getLongFromNodeValue(node);
                    }
                    node = XMLUtils.getChildByName(root, "end_timestamp");
                    if (node != null) {
                        endTimestamp = XMLUtils.getLongFromNodeValue(node);
                    }
                    node = XMLUtils.getChildByName(root, "severity");
                    if (node != null) {
                        severity = XMLUtils.getIntFromNodeValue(node);
                    }
                    node = XMLUtils.getChildByName(root, "syslog");
                    if (node != null) {
                        syslogOn = XMLUtils.getBooleanFromNodeValue(node);
                    }
                }
                // logcat -d dumps the current buffer and exits, so the read loop ends at end of
                // stream; an IOException replaces the text with a fixed error note instead.
                if (syslogOn) {
                    try {
                        // Dump the current system log
                        Process process = Runtime.getRuntime().exec("logcat -d");
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));

                        syslog = new StringBuilder();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            syslog.append(line).append("\n");
                        }
                        System.out.println(syslog.toString());
                    } catch (IOException e) {
                        syslog = new StringBuilder("exception during logcat read");
                    }
                }
                // Each log is compressed, Base64-encoded and written to the SD card path as
                // syslog.txt or log.txt; an empty or null log is sent as an empty string.
                String log = DBUtil.dumpLoggedMessages(severity, startTimestamp, endTimestamp);
                String base64SysLog;
                if (syslog != null && syslog.length() > 0) {
                    base64SysLog = Base64.encodeBytes(Util.compress(syslog.toString()));
                    Util.saveFile(Util.getSDCardPath() + "/syslog.txt", base64SysLog.getBytes());
                } else {
                    base64SysLog = "";
                }
                String base64Log;
                if (log != null && log.length() > 0) {
                    base64Log = Base64.encodeBytes(Util.compress(log));
                    Util.saveFile(Util.getSDCardPath() + "/log.txt", base64Log.getBytes());
                } else {
                    base64Log = "";
                }

                // Base64 text contains no ']' characters, so it cannot close the CDATA sections
                // early.
                String message = "<command com=\"dump_log\">" +
                        "<syslog>" + "<![CDATA[" + base64SysLog + "]]>" + "</syslog>" +
                        "<log>" + "<![CDATA[" + base64Log + "]]>" + "</log>" +
                        "</command>";
                CoreCommand coreCommand = new CoreCommand();
                // The reply is sent back through a fresh CoreCommand's jsFunction_post.
                coreCommand.jsFunction_post(message);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    /**
     * Compares the id child of the command XML with each saved job's job_id. A match is moved from
     * the saved jobs to the completed jobs, and its XML in ASXMLHolder is replaced by the same
     * payload with state 1 changed to state 2. When no saved job matches, nothing changes.
     */
    protected void processSetJobDoneCommand(CoreCommand aCommand) {

        List<Hashtable<String, Object>> dataList = DBUtil.getSavedJobList();
        for (Hashtable<String, Object> data: dataList) {
            Node idNode = XMLUtils.getChildByName(Util.parseXML(aCommand.getXMLString()), "id");
            String jobId = XMLUtils.getStringFromNodeValue(idNode);
            String commandJobId = (String) data.get("job_id");
            if (commandJobId.equals(jobId)) {
                String xml = (String) data.get("job_xml");
                DBUtil.deleteSavedJob(jobId);
                DBUtil.saveCompletedJob(jobId, xml);
                ASXMLHolder.removeXML(xml);
                CoreCommand coreCommand = new CoreCommand();
                coreCommand.fromXML(xml);
                // Only the exact text <state>1</state> is rewritten to <state>2</state>; a state
                // written with extra whitespace is left as is.
                ASXMLHolder.addXML(
                        coreCommand.getPayload()
                                .replace("<state>1</state>", "<state>2</state>"));
            }
        }
    }

    /**
     * Merges the payload into ASXMLHolder. A job is also stored in the database, keyed by the root
     * element's id attribute, but only while the state is exactly connected; the callback then
     * runs.
     */
    protected void processXMLChange(CoreCommand aCommand) {
        boolean processScript = true;
        ASXMLHolder.addXML(aCommand.getPayload());
        if (ASApp.getCoreConnectionState() == Constants.CORE_CONNECTION_STATE_CONNECTED &&
                (aCommand.getType().equals("job"))) {
            Node jobNode = Util.parseXML(aCommand.getXMLString());
            String jobId = XMLUtils.getStringFromNodeAttribute(jobNode, "id");
            DBUtil.saveJobXML(jobId, aCommand.getXMLString());
        }
        if (processScript) {
            ASLogging.log(ASLogging.SEVERITY_VERBOSE,
                    "xml changed (" + aCommand.getType() + ":" + aCommand.getCommandName() + ")");
            processGlobalCallbackScript(aCommand.getType(), aCommand.getCommandName());
        }
        else {
            ASLogging.log(ASLogging.SEVERITY_VERBOSE, "xml changed, script call canceled");
        }
    }

    /**
     * Runs ASApp.GlobalCallbackScript, if it is set and non-empty, with two variables prepended.
     * For job/del the prefix declares type and command and assigns them "job" and "del" before the
     * script text.
     */
    protected static void processGlobalCallbackScript(String aType, String aCommand) {
        if (ASApp.GlobalCallbackScript != null && ASApp.GlobalCallbackScript.length() > 0) {
            String script = "var type;\n";
            script += "var command;\n";
            script += "\n";
            script += "type" + " = " + "\"" + escapeScriptString(aType) + "\";\n";
            script += "command" + " = " + "\"" + escapeScriptString(aCommand) + "\";\n";
            script += "\n";
            script += ASApp.GlobalCallbackScript;
            ASLogging.log(ASLogging.SEVERITY_VERBOSE, "executing ivGlobalCallbackScript");
            ASApp.evaluateString(script);
            ASLogging.log(ASLogging.SEVERITY_VERBOSE, "ivGlobalCallbackScript executed");
        }
        else {
            ASLogging.log(ASLogging.SEVERITY_VERBOSE, "ivGlobalCallbackScript == null");
        }
    }

    // Escapes a value for use inside a double-quoted script string literal
    private static String escapeScriptString(String aValue) {
        // Backslashes are escaped first so the ones added for quotes and line breaks are not
        // doubled; for example a"b becomes a\"b. A null value becomes the text null.
        return String.valueOf(aValue)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }
}
