/*
 * Builds a screen container from an XML element. fromXML reads the id, orientation, root flag,
 * position and size, background color, alpha and per-event script text, then starts a timer.
 * addChilds walks the element's children, creating one child control per recognised tag, and runs
 * the create, load and callback-registration scripts around that walk. Each event method runs its
 * stored script through ASApp.evaluateString, some after prepending variable declarations that
 * hand a value to the script. Incoming messages are queued and processed on the handler's thread.
 * fromXML must run before addChilds, because addChilds reads the stored element and scripts;
 * exitLayout stops the timer.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.MessageData;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.w3c.dom.Node;

public class ASView extends AbsoluteLayout implements ASViewInterface {

    // Members
    private Context ivContext;

    // Layout params
    private float ivX;
    /**
     * Bounds are kept as float but truncated to int by getASLayoutParams, which is how children
     * and ParserUtils read them.
     */
    private float ivY;
    private float ivWidth;
    private float ivHeight;

    // Common attributes
    private String ivId;
    /**
     * Raw bgcolor text as read from the XML; the background itself is set from Util.translateColor
     * of this value.
     */
    private String ivColorName;
    private String ivOrientation;
    /**
     * Value of the root attribute, only stored here and exposed through isRootLayout.
     */
    private boolean ivRootLayout;

    /**
     * Element this view was built from; addChilds walks its children, so fromXML must have set it
     * first or addChilds fails and uploads the exception.
     */
    private Node ivNodeElement;

    /**
     * Created in init; new Handler() binds to the Looper of the constructing thread, so posted
     * runnables run on that thread.
     */
    private Handler ivHandler;
    private Runnable ivOnMessageReceivedRunnable;
    /**
     * Thread-safe queue filled by onMessageReceived from any thread and drained one item per
     * posted runnable.
     */
    private final ConcurrentLinkedQueue<MessageData> ivReceivedMessageData = new ConcurrentLinkedQueue<MessageData>();
    /**
     * Timer whose tasks run on its own background thread and are forwarded to the UI thread;
     * exitLayout cancels it and sets it to null.
     */
    private Timer ivTimer;

    // Event scripts
    private String ivOnBackScript;
    /**
     * Scripts taken from action elements by their event attribute; fromXML stores some through
     * getCDATAEncapsulatedString and others as the plain node value, depending on the event.
     */
    private String ivOnCreateScript;
    private String ivOnLoadScript;
    private String ivOnMessageReceivedScript;
    private String ivOnRegisterCallbacksScript;
    private String ivOnRegisterDataChangedCallbacksScript;
    private String ivOnCallbackScript;
    private String ivOnDataChangedCallbackScript;
    private String ivOnBarcodeScannedScript;
    private String ivOnPhotoTakenScript;
    private String ivOnDialogCallbackScript;
    private String ivTimerCallbackScript;
	/**
	 * Light gray placeholder added hidden by addChilds; showWaitView and hideWaitView only work
	 * once addChilds has created it.
	 */
	private View ivWaitView;

    /**
     * Sets the bounds directly from the given ints; unlike the single-argument constructor, it
     * does not register the view with ControlManager.
     */
    public ASView(Context aContext, int aX, int aY, int aWidth, int aHeight) throws Exception {
        super(aContext);

        // init only builds the handler and the runnable, so it can run before the fields below are
        // assigned.
        init();

        ivContext = aContext;
        ivX = aX;
        ivY = aY;
        ivWidth = aWidth;
        ivHeight = aHeight;
    }

    /**
     * Registers the view with ControlManager and leaves the bounds at zero until fromXML assigns
     * them.
     */
    public ASView(Context aContext) {
        super(aContext);

        init();
        ASApp.ControlManager.addControl(this);

        ivContext = aContext;
    }

    /**
     * Starts with the parent's bounds; with an ASView parent each of the four getASLayoutParams
     * calls builds a new params object.
     */
    public ASView(Context aContext, ASViewInterface aParent) {
        super(aContext);

        init();

        ivContext = aContext;
        ivX = aParent.getASLayoutParams().x;
        ivY = aParent.getASLayoutParams().y;
        ivWidth = aParent.getASLayoutParams().width;
        ivHeight = aParent.getASLayoutParams().height;
    }

    /**
     * Shared by all constructors; new Handler() throws on a thread without a Looper, so views must
     * be constructed on a Looper thread such as the UI thread.
     */
    private void init() {
        ivHandler = new Handler();

        // One shared runnable is posted once per message and takes the oldest waiting message, so
        // every message is processed once, in the order received.
        ivOnMessageReceivedRunnable = new Runnable() {
            public void run() {
                try {
                    // onMessageReceived adds an item before each post, so every run of this
                    // runnable has a queued message to take.
                    onMessageReceivedInternal(ivReceivedMessageData.poll());
                } catch (Exception ex) {
                    // Failures are logged, so one bad message does not stop the runs posted for
                    // later messages.
                    ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
                }
            }
        };
    }

    /**
     * Reads the attributes and child elements of aNodeElement into this view; aParent is passed to
     * the coordinate parser and supplies the fallback bounds.
     */
    public void fromXML(ASViewInterface aParent, Node aNodeElement) throws Exception {
        ivNodeElement = aNodeElement;

        ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
        // The XML id stays the script-facing id returned by getASId, while the Android view id
        // comes from ASApp.getNextTempId.
        setId(ASApp.getNextTempId());

        // Get orientation
        ivOrientation = XMLUtils.getStringFromNodeAttribute(aNodeElement, "orientation");

        // Get root
        ivRootLayout = XMLUtils.getBooleanFromNodeAttribute(aNodeElement, "root");

        // Get coordinates
        // ===============
        ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");

        // A -1 from the parser is replaced by the parent's value; e.g. the parser returns -1 and
        // the parent's x is 20, so ivX becomes 20.
        if (ivX == -1)
            ivX = aParent.getASLayoutParams().x;

        ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");

        if (ivY == -1)
            ivY = aParent.getASLayoutParams().y;

        ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");

        if (ivWidth == -1)
            ivWidth = aParent.getASLayoutParams().width;

        ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");

        if (ivHeight == -1)
            ivHeight = aParent.getASLayoutParams().height;

        // Get colors
        // ==========
        Node node = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
        ivColorName = XMLUtils.getStringFromNodeValue(node);
        // The color is applied at once, before any child view is added.
        setBackgroundColor(Util.translateColor(ivColorName));

        // Get transparency
        // ================
        node = XMLUtils.getNodeElementByName(aNodeElement, "alpha");

        // alpha is optional; a value that fails to parse is logged and setAlphaForView is not
        // called, so the view keeps its current alpha.
        if (node != null) {
            try {
                float alpha = XMLUtils.getFloatFromNodeValue(node);
                Util.setAlphaForView(this, alpha);
            } catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }

        // Add empty linear layout for lost focus of controls
        LinearLayout layout = new LinearLayout(ivContext);
        // Focusable, also in touch mode, with a 0x0 size, so focus can be moved to it without
        // anything visible on screen.
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        // Added before addChilds runs, so it is this layout's first child.
        addView(layout);

        // Load event scripts
        // ==================
        List<Node> actionNodes = XMLUtils.getElementsByName(aNodeElement, "action");

        // Each action's event attribute is matched ignoring case; unknown events are ignored, and
        // a later action with the same event overwrites the earlier script.
        if (actionNodes != null && actionNodes.size() > 0) {
            for (Node actionNode : actionNodes) {
                if (actionNode != null) {
                    try {
                        // Any exception while reading one action is logged by the catch below and
                        // the loop goes on with the next action.
                        Node eventNode = actionNode.getAttributes().getNamedItem("event");

                        if (eventNode != null) {
                            if (eventNode.getNodeValue().equalsIgnoreCase("onBack")) {
                                // A script is stored only when the node has a value; for this
                                // event the stored text is taken through
                                // getCDATAEncapsulatedString.
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivOnBackScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onCreate")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivOnCreateScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onLoad")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onMessageReceived")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    // This event and the next three store the plain node value,
                                    // not the CDATA helper's result.
                                    ivOnMessageReceivedScript = XMLUtils.getStringFromNodeValue(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onRegisterCallbacks")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivOnRegisterCallbacksScript = XMLUtils.getStringFromNodeValue(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onRegisterDataChangedCallbacks")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivOnRegisterDataChangedCallbacksScript = XMLUtils.getStringFromNodeValue(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onCallback")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivOnCallbackScript = XMLUtils.getStringFromNodeValue(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onDataChangedCallback")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivOnDataChangedCallbackScript = XMLUtils.getStringFromNodeValue(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onBarcodeScanned")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivOnBarcodeScannedScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onPhotoTaken")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivOnPhotoTakenScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onDialogCallback")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivOnDialogCallbackScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
                                }
                            }
                            else if (eventNode.getNodeValue().equalsIgnoreCase("onTimerCallback")) {
                                if (XMLUtils.getStringFromNodeValue(actionNode) != null) {
                                    ivTimerCallbackScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
                    }
                }
            }
        }

        // Create timer
        // ============
        ivTimer = new Timer();

        ivTimer.schedule(new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's thread, so the callback is moved to the UI thread
                // before scripts run or views are touched.
                ASApp.runOnUiThread(new Runnable() {
                    public void run() {
                        onTimerCallback();
                    }
                });
            }
        }, 1000);
    }

    /**
     * Must follow fromXML. The create script runs before any child exists; the load and
     * registration scripts run after all children and the wait view are added. Any exception is
     * sent to Util.uploadException and not rethrown, which also skips every step after the failing
     * one.
     */
    public void addChilds() {
        try {
            Node node = ivNodeElement.getFirstChild();
            onCreate();
            String nodeName;

            while (node != null) {
                // Text, comment and other non-element nodes are skipped, and tag names with no
                // branch below add nothing.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    nodeName = node.getNodeName();

                    // Tag names are compared case-sensitively, unlike event names in fromXML; each
                    // branch has ParserUtils build the control with this view as its parent.
                    if (nodeName.equals("image"))
                        ParserUtils.addImageView(ivContext, node, this);
                    else if (nodeName.equals("sortedlist"))
                        ParserUtils.addSortedListView(ivContext, node, this);
                    else if (nodeName.equals("scrollview"))
                        ParserUtils.addScrollView(ivContext, node, this);
                    else if (nodeName.equals("button"))
                        ParserUtils.addButtonView(ivContext, node, this);
                    else if (nodeName.equals("imagebutton"))
                        ParserUtils.addImageButtonView(ivContext, node, this);
                    else if (nodeName.equals("radiobuttongroup"))
                        ParserUtils.addRadioButtonGroupView(ivContext, node, this);
                    else if (nodeName.equals("phonebutton"))
                        ParserUtils.addPhoneButtonView(ivContext, node, this);
                    else if (nodeName.equals("photobutton"))
                        ParserUtils.addPhotoButtonView(ivContext, node, this);
                    else if (nodeName.equals("textview"))
                        ParserUtils.addTextView(ivContext, node, this);
                    else if (nodeName.equals("animatedtextview"))
                        ParserUtils.addAnimatedTextView(ivContext, node, this);
                    else if (nodeName.equals("scrollabletextview"))
                        ParserUtils.addScrollableTextView(ivContext, node, this);
                    else if (nodeName.equals("edittext"))
                        ParserUtils.addEditText(ivContext, node, this);
                    else if (nodeName.equals("refreshingimage"))
                        ParserUtils.addRefreshingImageView(ivContext, node, this);
                    else if (nodeName.equals("video"))
                        ParserUtils.addVideoView(ivContext, node, this);
                    else if (nodeName.equals("camera"))
                    	ParserUtils.addCameraView(ivContext, node, this);
                    else if (nodeName.equals("streaming"))
                    	ParserUtils.addStreamingView(ivContext, node, this);
                    else if (nodeName.equals("signature"))
                    	ParserUtils.addSignatureView(ivContext, node, this);
                    else if (nodeName.equals("calendar"))
                    	ParserUtils.addCalendarView(ivContext, node, this);
                    else if (nodeName.equals("spinner"))
                    	ParserUtils.addSpinnerView(ivContext, node, this);
                    else if (nodeName.equals("datepicker"))
                    	ParserUtils.addDatePickerView(ivContext, node, this);
                    else if (nodeName.equals("timepicker"))
                    	ParserUtils.addTimePickerView(ivContext, node, this);
                    else if (nodeName.equals("imagepicker"))
                    	ParserUtils.addImagePickerView(ivContext, node, this);
                    else if (nodeName.equals("textscrollview"))
                    	ParserUtils.addTextScrollView(ivContext, node, this);
                    else if (nodeName.equals("checkbox"))
                    	ParserUtils.addCheckboxView(ivContext, node, this);
                    else if (nodeName.equals("spacer"))
                    	ParserUtils.addSpacerView(ivContext, node, this);
                    else if (nodeName.equals("documentview"))
                    	ParserUtils.addDocumentView(ivContext, node, this);
                    else if (nodeName.equals("barcodescanner"))
                    	ParserUtils.addBarcodeScanner(ivContext, node, this);
                    else if (nodeName.equals("mapview"))
                        ParserUtils.addMapView(ivContext, node, this);
                    else if (nodeName.equals("osmmapview"))
                        ParserUtils.addOSMMapView(ivContext, node, this);
                    else if (nodeName.equals("sbstatus"))
                        ParserUtils.addStadtboteStatusView(ivContext, node, this);
                    else if (nodeName.equals("itc_slotplan"))
                        ParserUtils.addITCSlotplanungView(ivContext, node, this);
                    else if (nodeName.equals("itc_yardplan"))
                        ParserUtils.addITCYardplanungView(ivContext, node, this);
                    else if (nodeName.equals("itc_rampplan"))
                        ParserUtils.addITCRampplanView(ivContext, node, this);
                }

                // Runs once for every sibling, element or not, setting the current activity's
                // window to keep the soft keyboard hidden.
                ASApp.CurrentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                node = node.getNextSibling();
            }

            // Add empty wait view
            ivWaitView = new View(ivContext);
            ivWaitView.setBackgroundColor(Color.LTGRAY);
            ivWaitView.setVisibility(View.GONE);
            // 500x500 at x 10, y 10, added after every child so it is drawn above them when made
            // visible.
            addView(ivWaitView, new AbsoluteLayout.LayoutParams(500, 500, 10, 10));

            // Load and both registration scripts run in this order, once, after the children are
            // in place.
            onLoad();
            onRegisterCallbacks();
            onRegisterDataChangedCallbacks();
        }
        catch (Exception ex) {
            Util.uploadException(ASApp.Instance, ex);
        }
    }

    public AbsoluteLayout.LayoutParams getASLayoutParams() {
        // Builds a new params object on each call from the truncated float bounds; e.g. ivX 12.7
        // gives x 12. Children read their parent's bounds through this.
        return new AbsoluteLayout.LayoutParams((int) ivWidth, (int) ivHeight, (int) ivX, (int) ivY);
    }

    /**
     * Purges and cancels pending timer tasks and nulls the field, so a second call does nothing.
     */
    public void exitLayout() {
        if (ivTimer != null) {
            ivTimer.purge();
            ivTimer.cancel();
            ivTimer = null;
        }
    }

    public String getASId() {
        return ivId;
    }

    public boolean isRootLayout() {
        return ivRootLayout;
    }

    public void onBackPressed() {
        // Runs the back script only when it is non-empty; errors are logged and the caller gets no
        // result saying whether the event was handled.
        if (ivOnBackScript != null && ivOnBackScript.length() > 0) {
            try {
                ASApp.evaluateString(ivOnBackScript, false);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    public String getOnCreateScript() {
        return ivOnCreateScript;
    }

    /**
     * Called by addChilds before children are built; it runs the text returned by
     * getOnCreateScript, so overriding that getter changes the script run.
     */
    public void onCreate() {
        if (ivOnCreateScript != null && ivOnCreateScript.length() > 0) {
            try {
                ASApp.evaluateString(getOnCreateScript(), false);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    public String getOnLoadScript() {
        return ivOnLoadScript;
    }

    /**
     * Called by addChilds after all children are added and before the registration scripts.
     */
    public void onLoad() {
        if (ivOnLoadScript != null && ivOnLoadScript.length() > 0) {
            try {
                ASApp.evaluateString(ivOnLoadScript, false);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    /**
     * Called by addChilds right after onLoad; any script error is logged and does not stop
     * onRegisterDataChangedCallbacks.
     */
    public void onRegisterCallbacks() {
        if (ivOnRegisterCallbacksScript != null && ivOnRegisterCallbacksScript.length() > 0) {
            try {
                ASApp.evaluateString(ivOnRegisterCallbacksScript, false);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    /**
     * Last of the scripts addChilds runs.
     */
    public void onRegisterDataChangedCallbacks() {
        if (ivOnRegisterDataChangedCallbacksScript != null && ivOnRegisterDataChangedCallbacksScript.length() > 0) {
            try {
                ASApp.evaluateString(ivOnRegisterDataChangedCallbacksScript, false);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    /**
     * Prepends a holderType declaration; e.g. aType order gives var holderType; followed by
     * holderType = "order"; and then the stored callback script.
     */
    public String getOnCallbackScript(String aType) {
        String script = "var holderType;\n";
        script += "\n";
        script += "holderType = \"" + aType + "\";\n";
        script += "\n";
        script += ivOnCallbackScript;

        return script;
    }

    /**
     * The XML text is stored in GlobalData under received_xml before the script runs, so the
     * script can read it there alongside holderType.
     */
    public void onCallback(String aXMLString, String aType) {
        if (ivOnCallbackScript != null && ivOnCallbackScript.length() > 0) {
            try {
                System.out.println("ASView::onCallback called");
                ASApp.GlobalData.putData("received_xml", aXMLString);

                String script = getOnCallbackScript(aType);

                ASApp.evaluateString(script, false);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    /**
     * Prepends a dataKey declaration set to aKey, e.g. key total gives dataKey = "total"; before
     * the stored script.
     */
    public String getOnDataChangedCallbackScript(String aKey) {
        String script = "var dataKey;\n";
        script += "\n";
        script += "dataKey = \"" + aKey + "\";\n";
        script += "\n";
        script += ivOnDataChangedCallbackScript;

        return script;
    }

    /**
     * Nothing happens when no data-changed script was loaded; script errors are logged.
     */
    public void onDataChangedCallback(String aKey) {
        if (ivOnDataChangedCallbackScript != null && ivOnDataChangedCallbackScript.length() > 0) {
            try {
                String script = getOnDataChangedCallbackScript(aKey);

                ASApp.evaluateString(script, false);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    /**
     * After the script succeeds, the timer is rescheduled every 2 seconds; each tick is handed to
     * the UI thread, where this call runs. If the script throws, or no timer script exists, the
     * cycle stops.
     */
    public void onTimerCallback() {
        if (ivTimerCallbackScript != null && ivTimerCallbackScript.length() > 0) {
            try {
                ASApp.evaluateString(ivTimerCallbackScript, false);

                // Each successful run schedules one new tick 2000 ms later on the same Timer,
                // moved to the UI thread like the first tick.
                ivTimer.schedule(new TimerTask() {
                    public void run() {
                        ASApp.runOnUiThread(new Runnable() {
                            public void run() {
                                onTimerCallback();
                            }
                        });
                    }
                }, 2000);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    // Escapes a value for use inside a double-quoted script string literal
    private static String escapeScriptString(String aValue) {
        // null is returned as is; the caller's string concatenation then inserts the text null.
        if (aValue == null) {
            return null;
        }
        // Backslashes are replaced first so those added for quotes and line breaks are not
        // doubled; e.g. a"b becomes a\"b and a\ becomes a\\.
        return aValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Declares scannedBarcode holding the escaped barcode in double quotes, followed by the stored
     * script.
     */
    public String getOnBarcodeScannedScript(String aScannedBarcode) {
        String script = "var scannedBarcode;\n";
        script += "\n";
        script += "scannedBarcode = \"" + escapeScriptString(aScannedBarcode) + "\";\n";
        script += "\n";
        script += ivOnBarcodeScannedScript;

        return script;
    }

    /**
     * Runs only when a barcode script was loaded; script errors are logged.
     */
    public void onBarcodeScanned(String aBarcode) {
        if (ivOnBarcodeScannedScript != null && ivOnBarcodeScannedScript.length() > 0) {
            try {
                String script = getOnBarcodeScannedScript(aBarcode);

                ASApp.evaluateString(script, false);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    /**
     * Only declares bitmap; no value is assigned to it here.
     */
    public String getOnPhotoTakenScript() {
        String script = "var bitmap;\n";
        script += "\n";
        script += ivOnPhotoTakenScript;

        return script;
    }

    /**
     * Runs only when a photo script was loaded; script errors are logged.
     */
    public void onPhotoTaken() {
        if (ivOnPhotoTakenScript != null && ivOnPhotoTakenScript.length() > 0) {
            try {
                String script = getOnPhotoTakenScript();
                ASApp.evaluateString(script, false);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    /**
     * buttonId is written as a numeric literal, e.g. 2 gives buttonId = 2; so it needs no quoting.
     */
    public String getOnDialogCallbackScript(int aButtonId) {
        String script = "var buttonId;\n";
        script += "\n";
        script += "buttonId = " + aButtonId + ";\n";
        script += "\n";
        script += ivOnDialogCallbackScript;

        return script;
    }

    public void onDialogCallback(int aButtonId) {
    	// Negative button ids are ignored and no script runs.
    	if (aButtonId >= 0) {
    	    if (ivOnDialogCallbackScript != null && ivOnDialogCallbackScript.length() > 0) {
                try {
                    String script = getOnDialogCallbackScript(aButtonId);
                    ASApp.evaluateString(script, false);
                }
                catch (Exception ex) {
                    ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
                }
            }
    	}
    }

    /**
     * Passes non-negative ids and aUserData to ASApp's global dialog handling; this view's own
     * dialog script is not used here.
     */
    public void onGlobalDialogCallback(int aButtonId, String aUserData) {
        if (aButtonId >= 0) {
            ASApp.processGlobalDialogCallbackScript(aButtonId, aUserData);
        }
    }

    public String getOrientation() {
        return ivOrientation;
    }

    /**
     * Does nothing in this class.
     */
    public void refreshView() {
    }

    /**
     * The message goes to MessageManager first, even when no script exists, so a script can read
     * it from there.
     */
    public void onMessageReceivedInternal(MessageData aMessageData) {
        ASApp.MessageManager.setReceivedMessageData(aMessageData);

        if (ivOnMessageReceivedScript != null && ivOnMessageReceivedScript.length() > 0) {
            try {
                ASApp.evaluateString(ivOnMessageReceivedScript, false);
            }
            catch (Exception ex) {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            }
        }
    }

    /**
     * Can be called from any thread; the work is handed to the handler's thread.
     */
    public void onMessageReceived(MessageData aMessageData) {
        // Adding before posting ensures the posted runnable finds this message in the queue.
        ivReceivedMessageData.add(aMessageData);
        ivHandler.post(ivOnMessageReceivedRunnable);
    }

    /**
     * Does nothing in this class; persistDataInternal does the work through ControlManager.
     */
    public void persistData() {
    }

    public void restoreData() {
    }

    public void persistDataInternal() {
        // Delegates to the app-wide ControlManager, not to this view's own state.
        ASApp.ControlManager.persistDataInternal();
    }

    public void restoreDataInternal() {
        // Delegates to the app-wide ControlManager, like persistDataInternal.
        ASApp.ControlManager.restoreDataInternal();
    }

	public void hideWaitView() {
		// Needs addChilds to have created ivWaitView; like any view change, it belongs on the UI
		// thread.
		ivWaitView.setVisibility(View.GONE);
	}

	public void showWaitView() {
		ivWaitView.setVisibility(View.VISIBLE);
	}
}
