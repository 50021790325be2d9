package de.renlalia.views.gui.itc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.app.Host;
import de.renlalia.app.R;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Node;

/** Runs the ITC server stand-in on port 80 and does what a user does on the ITC screens. */
final class Itc {

	static ActivityController<? extends Activity> sScreen;

	/** Starts the stand-in (only the given MACs may log in, if any) and the app from example/itc, with wifiscan if asked; without MACs it waits for the login. */
	static Process start(boolean aWifiScan, String... aMacs) throws Exception {
		List<String> lCommand = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/itc/ItcServer.java", "80"));
		lCommand.addAll(Arrays.asList(aMacs));
		File lLog = new File("target/itc-server.log");
		Process lServer = new ProcessBuilder(lCommand).redirectErrorStream(true).redirectOutput(lLog).start();
		while (lServer.isAlive() && !Files.readString(lLog.toPath()).contains("ITC server on"))
			Thread.sleep(100);
		assertTrue(Files.readString(lLog.toPath()), lServer.isAlive());
		Host.install(new File("example/itc"));
		if (aWifiScan)
			Host.write("config.xml", Files.readString(new File("example/itc/config.xml").toPath()).replace("<wifiscan>false", "<wifiscan>true"));
		Host.start();
		assertTrue(Host.waitForText("Slotplan"));
		for (int i = 0; i < 50 && aMacs.length == 0 && ASApp.Instance.getServiceURL() == null; i++)
			Host.run(200); // IKEAService's login
		return lServer;
	}

	/** Clicks the template's control with the given text and creates the screen that it starts. */
	@SuppressWarnings("unchecked")
	static Activity open(String aControl) throws Exception {
		Host.find(ASApp.CurrentActivity.getWindow().getDecorView(), aControl).performClick();
		Intent lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		sScreen = Robolectric.buildActivity((Class<Activity>) Class.forName(lIntent.getComponent().getClassName()), lIntent).setup().visible();
		Host.run(1500);
		return sScreen.get();
	}

	static void close() {
		if (sScreen != null)
			sScreen.pause().stop().destroy();
		sScreen = null;
	}

	static void touch(View aView, int aAction, float aX, float aY) {
		aView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), aAction, aX, aY, 0));
	}

	/** Long-presses the slot plan's grid at 7:45 in "Slot 3" and creates an entry for the vehicle in the dialog. */
	static void create(Activity aSlotplan, String aVehicle) {
		create(aSlotplan, 420, aVehicle);
	}

	/** Long-presses the slot plan's grid at 7:45 and x and creates an entry for the vehicle in the dialog. */
	static void create(Activity aSlotplan, int aX, String aVehicle) {
		press(aSlotplan, aX, 330);
		((EditText) dialog().findViewById(R.id.vehicle_id)).setText(aVehicle);
		dialog().findViewById(R.id.button_accept).performClick();
		Host.run(500);
	}

	/** Long-presses the slot plan's grid at x, y, which opens the dialog for a new entry. */
	static void press(Activity aSlotplan, int aX, int aY) {
		View lGrid = aSlotplan.findViewById(R.id.itc_absolutelayout);
		touch(lGrid, MotionEvent.ACTION_DOWN, aX, aY);
		Host.run(1100);
		touch(lGrid, MotionEvent.ACTION_UP, aX, aY);
	}

	/** Another device, a driver's, logs in and reports its vehicle arriving. */
	static void arrive(String aMac) throws Exception {
		send(aMac, "vehicle_arriving", "<time>2026-12-12T08:00:00Z</time><mode>wlan</mode>");
	}

	/** Another device deletes the object with the given io_id on the server, so updates of it are rejected. */
	static void delete(int aId) throws Exception {
		send("office-1", "del_obj", "<io_id>" + aId + "</io_id>");
	}

	private static void send(String aMac, String aOp, String aBody) throws Exception {
		Node lLogin = Util.parseXML(Util.processHTTPRequest("http://app.service.example/cgi-bin/vudi_init/?operation="
				+ URLEncoder.encode("<init><mac>" + aMac + "</mac></init>", "UTF-8")));
		Util.processHTTPRequest(XMLUtils.getTextValue(lLogin, "srv_url") + "/?operation=" + URLEncoder.encode("<operation op=\"" + aOp + "\" auth=\""
				+ XMLUtils.getTextValue(lLogin, "auth") + "\">" + aBody + "</operation>", "UTF-8"));
	}

	/** Runs until the dialog shown last says the given text, at most 10 s. */
	static boolean waitForMessage(String aText) {
		for (int i = 0; i < 50 && !message().contains(aText); i++)
			Host.run(200);
		return message().contains(aText);
	}

	/** Creates an entry for each vehicle on the slot plan, today at 7:45 from "Slot 3" on, and closes the slot plan. */
	static void plan(String... aVehicles) throws Exception {
		Activity lSlotplan = open("Slotplan");
		for (int i = 0; i < aVehicles.length; i++)
			create(lSlotplan, 420 + i * 150, aVehicles[i]);
		close();
	}

	/** The yard or ramp entry (the view holding its texts) or slot plan marker that shows the text. */
	static View entry(Activity aScreen, String aText) {
		TextView lText = Host.find(aScreen.getWindow().getDecorView(), aText);
		return lText == null ? null : (View) lText.getParent();
	}

	/** The first view placed at x, y on the yard or ramp plan: the empty place there. */
	static View place(Activity aScreen, int aX, int aY) {
		ViewGroup lLayout = (ViewGroup) aScreen.findViewById(R.id.itc_yard_layout);
		for (int i = 0;; i++)
			if (((AbsoluteLayout.LayoutParams) lLayout.getChildAt(i).getLayoutParams()).x == aX
					&& ((AbsoluteLayout.LayoutParams) lLayout.getChildAt(i).getLayoutParams()).y == aY)
				return lLayout.getChildAt(i);
	}

	/** Drags a yard or ramp entry by its upper part onto the target and drops it there, as the system delivers it. */
	static void drag(View aEntry, View aTarget) {
		touch(aEntry, MotionEvent.ACTION_DOWN, 90, 100);
		int[] lAt = new int[2];
		aTarget.getLocationInWindow(lAt);
		for (int lAction : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED })
			aEntry.getRootView().dispatchDragEvent(DragEvent.obtain(lAction, lAt[0] + 90, lAt[1] + 100, 0, 0, 0, aEntry, null, null, null, null, true));
		Host.run(300);
	}

	/** Touches a yard or ramp entry in its lower part and picks the item of the context menu that opens. */
	static void menu(View aEntry, int aItem) {
		touch(aEntry, MotionEvent.ACTION_DOWN, 90, 300);
		shadowOf(dialog()).clickOnItem(aItem);
		Host.run(300);
	}

	/** Presses the positive button of the dialog shown last. */
	static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(300);
	}

	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
