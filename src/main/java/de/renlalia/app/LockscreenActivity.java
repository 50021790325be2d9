/*
 * Shows incoming jobs one at a time on a keyguard-style screen. The static xmlChanged hands core
 * commands to the live Instance. xmlChangedInternal turns a "job"/"new" payload into a Job with
 * HTML text, pushes it onto ivNewJobs, plays a sound and schedules refreshGUI on the UI thread.
 * refreshGUI shows the top of the stack with take and dismiss buttons; each button posts a
 * command, removes the job and redraws. While ASApp.LockscreenOn is true, Home and Back are
 * swallowed; the close button and shutdown set it to false.
 */
package de.renlalia.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import de.renlalia.core.CoreCommand;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.ScriptUtil;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class LockscreenActivity extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this activity, so an
	 * older instance being torn down cannot clear a newer one; xmlChanged and shutdown reach the
	 * activity through it.
	 */
	public static LockscreenActivity Instance;
	/**
	 * Pending jobs; peek returns the most recently added one, so the newest job is shown first,
	 * and remove(Object) deletes a given job wherever it sits.
	 */
	private Stack<Job> ivNewJobs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockscreen);
		ivWakeLock = null;
		
		Instance = this;
		
		// keyguard window type
		getWindow().setType(2004);
		
		ivNewJobs = new Stack<Job>();
		
		// Closing releases the wake lock if one is held and clears LockscreenOn so Home and Back
		// work normally again.
		final Button button = (Button) findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
	         	if (ivWakeLock != null) {
	         		ivWakeLock.release();
	         	}
	         	ASApp.LockscreenOn = false;
	         	finish();
			}
         });
		
        // Draws the initial state, which is the empty "no jobs" view because the stack was just
        // created.
        refreshGUI();
	}
	
	@Override
	protected void onDestroy() {
		// a closed lockscreen takes no more jobs (xmlChanged)
		if (Instance == this) {
			Instance = null;
		}
		super.onDestroy();
	}
	
	public boolean jobsReceived() {
		return (ivNewJobs != null && ivNewJobs.size() > 0); 
	}
	
	@Override
	public void onAttachedToWindow() {
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // Home is consumed only while LockscreenOn is true; otherwise it goes to normal dispatch.
	    if (event.getKeyCode() == KeyEvent.KEYCODE_HOME && ASApp.LockscreenOn==true) {
	        return true; //because I handled the event
	    }
	    return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		//allow the user to leave the lockscreen from a global job
	    // While LockscreenOn is true, Back is always consumed, but it drops the shown job only if
	    // that job is global, so assigned jobs can only be answered with the buttons.
	    if (keyCode == KeyEvent.KEYCODE_BACK && ASApp.LockscreenOn==true) {
	    	if (ivNewJobs.size() > 0) {
	    		Job currentJob = ivNewJobs.peek();
	    		if (currentJob.GlobalJob == true) {
	    			ivNewJobs.remove(currentJob);
	    			refreshGUI();
	    		}
	    	}
	    	return true; //because I handled the event
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Static, so it is shared by every instance of the activity; each release is guarded by a null
     * check.
     */
    private static PowerManager.WakeLock ivWakeLock;
 
    class Job {
    	public String Id;
    	public String Text;
    	public boolean GlobalJob;
    }
 
    /**
     * Clears the flag and the wake lock, then finishes the current instance, so it expects
     * Instance to be set when called.
     */
    public static void shutdown() {
    	ASApp.LockscreenOn = false;
    	if (ivWakeLock != null) {
    		ivWakeLock.release();
    		ivWakeLock = null;
    	}
    	Instance.finish();
    	Instance = null;
    }
    
 
   private void releaseWakeLock() {
	   if (ivWakeLock != null) {
		   ivWakeLock.release();
		   ivWakeLock = null;
	   }
   }
	
	/**
	 * Codes "1" to "7" map to fixed labels; any other value, e.g. "9", is returned unchanged.
	 */
	private String mapVehicleId(String aType) {
		String typeText = aType;
		if (aType.equals("1"))		typeText = "Fahrrad";
		else if (aType.equals("2"))	typeText = "PKW";
		else if (aType.equals("3"))	typeText = "Kombi";
		else if (aType.equals("4"))	typeText = "Kastenwagen";
		else if (aType.equals("5"))	typeText = "Bus";
		else if (aType.equals("6"))	typeText = "Großer Bus";
		else if (aType.equals("7"))	typeText = "LKW"; 
		return typeText;
	}
	
	/**
	 * Called from xmlChanged on the caller's thread, so ivNewJobs is changed here and only the
	 * redraw is posted to the UI thread; "mssg"/"new" only plays sound "3", and other commands are
	 * ignored.
	 */
	public void xmlChangedInternal(CoreCommand aCommand) {
		if (aCommand.getType().equalsIgnoreCase("job") && aCommand.getCommandName().equalsIgnoreCase("new")) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource in = new InputSource(new StringReader(aCommand.getPayload()));
				Document doc = builder.parse(in);
				
				Node docRoot = doc.getDocumentElement();
				String text = "";
				Node docNode = null;
				ScriptUtil su = new ScriptUtil();
				Job newJob = new Job();
				// Presence of a "glob" child alone marks the job global; its content is not read.
				if (XMLUtils.getChildByName(docRoot, "glob") != null) {
					newJob.GlobalJob = true;
				}
				
				docNode = XMLUtils.getNodeElementByName(docRoot, "state");
				// Only a state of "0" is shown; a missing state or any other value returns before
				// anything is queued or played.
				if (docNode != null && XMLUtils.getStringFromNodeValue(docNode).equalsIgnoreCase("0")) {
	
					docNode = XMLUtils.getNodeElementByName(docRoot, "ordertime");
					boolean isUTCStringInTheFuture = su.jsFunction_isUTCStringInFuture(XMLUtils.getStringFromNodeValue(docNode));
				    // An order time in the future gets a red background; both branches show the
				    // converted, HTML-encoded time.
				    if (isUTCStringInTheFuture) {
						text += "<FONT style=\"BACKGROUND-COLOR: red\">";
				    	text +=   Util.htmlEncode(su.jsFunction_convertUTCString(XMLUtils.getStringFromNodeValue(docNode)));
						text += "</font>";
				    } else {
			    		text +=   Util.htmlEncode(su.jsFunction_convertUTCString(XMLUtils.getStringFromNodeValue(docNode)));
				    }
					text +=   "<br>";
				}
				else {
			    	return;
				}
				
				docNode = XMLUtils.getNodeElementByName(docRoot, "vht_id");	// Fahrzeugtyp
				if (docNode != null) {
					text += Util.htmlEncode(mapVehicleId(XMLUtils.getStringFromNodeValue(docNode)));
					text += "<br>";
				}

				docNode = XMLUtils.getNodeElementByName(docRoot, "cr_filter");
				if (docNode != null) {
					text += Util.htmlEncode(XMLUtils.getStringFromNodeValue(docNode));
					text += "<br>";
				}

				// The tour block adds comp1, street, then zip, city and num on one line, e.g. zip
				// "12345", city "X", num "7" gives "12345 X 7<br>".
				docNode = XMLUtils.getChildByName(docRoot, "tour");	// Tour
				if (docNode != null) {
			    	Node subnode = XMLUtils.getNodeElementByName(docNode, "comp1");
			    	text +=   Util.htmlEncode(XMLUtils.getStringFromNodeValue(subnode));
			    	text +=   "<br>";
			    
			    	subnode = XMLUtils.getNodeElementByName(docNode, "street");
			    	text +=   Util.htmlEncode(XMLUtils.getStringFromNodeValue(subnode));
			    	text +=   "<br>";
			    	subnode = XMLUtils.getNodeElementByName(docNode, "zip");
			    	text +=   Util.htmlEncode(XMLUtils.getStringFromNodeValue(subnode));
			    	text +=   " ";
			    	subnode = XMLUtils.getNodeElementByName(docNode, "city");
			    	text +=   Util.htmlEncode(XMLUtils.getStringFromNodeValue(subnode));
					subnode = XMLUtils.getNodeElementByName(docNode, "num");
					text += " " + Util.htmlEncode(XMLUtils.getStringFromNodeValue(subnode));
		        	text +=   "<br>";
				}

			    // The cash marker is appended last, without a trailing <br>.
			    if (XMLUtils.getChildByName(docRoot, "cash") != null) {
			    	text += "<FONT style=\"BACKGROUND-COLOR: red\">Barzahler</font>";
			    }
				
				// The root's id attribute is what the take and dismiss commands send back.
				newJob.Id = XMLUtils.getStringFromNodeAttribute(docRoot, "id");
				newJob.Text = text;
				ivNewJobs.add(newJob);
				
				// Any exception in this block is logged and swallowed; if it happens before the
				// add, the job is not queued.
				ASApp.SoundManager.jsFunction_playSystemSound("1");
		        runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	refreshGUI();
		            }
		        });
				
				// The wake lock is dropped after each job that is queued.
				releaseWakeLock(); 
			}
			catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
		else if (aCommand.getType().equalsIgnoreCase("mssg") && aCommand.getCommandName().equalsIgnoreCase("new")) {
			ASApp.SoundManager.jsFunction_playSystemSound("3");
		}
	}
	
	/**
	 * Rebinds both button listeners on every call, so they always act on the job that is currently
	 * shown.
	 */
	private void refreshGUI() {
		final TextView title = (TextView) findViewById(R.id.lockscreen_title);
		final WebView webView =    (WebView) findViewById(R.id.lockscreen_webview);
		
        final Button buttonTake =    (Button) findViewById(R.id.lockscreen_accept);
        final Button buttonDis =    (Button) findViewById(R.id.lockscreen_reject);
		
		if (ivNewJobs.size() > 0) {
			final Job job = ivNewJobs.peek();
			
			webView.setVisibility(View.VISIBLE);
			buttonTake.setVisibility(View.VISIBLE);
			buttonDis.setVisibility(View.VISIBLE);

			webView.loadDataWithBaseURL(null, job.Text, "text/html", "UTF-8", null);
			
	    	// The title text, its colour and the dismiss button label depend on whether the job is
	    	// global.
	    	if (job.GlobalJob == false) {
	    		title.setText("Zugewiesener Auftrag:");
	    		title.setTextColor(Color.BLACK);
	    		buttonDis.setText("Ablehnen");
	    	}
	    	else {
	    		title.setText("Zugewiesener Auftrag an Alle:");
	    		title.setTextColor(Color.RED);
	    		buttonDis.setText("Ignorieren");
	    	}
	    	
			buttonTake.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
	    			CoreCommand cmd = new CoreCommand();
	    			// Sends the job id captured when this listener was bound, then removes that
	    			// exact job.
	    			cmd.jsFunction_post("<command com=\"send_mssg\" type=\"take_job\"><job_id>" + job.Id + "</job_id></command>");
	    			ivNewJobs.remove(job);
	    			refreshGUI();
				}
			 });
			
			buttonDis.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
	    			// Peeks again instead of using the captured job; dis_job is posted only for
	    			// assigned jobs, while a global job is just dropped locally.
	    			Job job = ivNewJobs.peek();
	    			if (job.GlobalJob == false) { // not global.. dismiss now
		    			CoreCommand cmd = new CoreCommand();
		    			cmd.jsFunction_post("<command com=\"send_mssg\" type=\"dis_job\"><job_id>" + job.Id + "</job_id></command>");
	    			}
	    			ivNewJobs.remove(job);
	    			refreshGUI();
				}
			 });
		}
		else {
			title.setText("Keine Aufträge zugewiesen.");
			// With no jobs, the web view and both buttons are hidden.
			title.setBackgroundColor(Color.WHITE);
			webView.setVisibility(View.GONE);
			buttonTake.setVisibility(View.GONE);
			buttonDis.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With no live instance, the command is dropped, so jobs arriving while the lockscreen is
	 * closed are not kept.
	 */
	public static void xmlChanged(CoreCommand aCommand) {
		if (Instance != null) {
			Instance.xmlChangedInternal(aCommand);
		}
	}
	
}
