package de.renlalia.views.gui.itc;

import static org.junit.Assert.assertEquals;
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
import de.renlalia.views.gui.ASITCSlotplanActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the ITC server stand-in on port 80 and does what a user does on the ITC screens. */
final class Itc {

	static ActivityController<? extends Activity> sScreen;

	/** Starts the stand-in (only the given MACs may log in, if any) and the app from example/itc. */
	static Process start(String... aMacs) throws Exception {
		List<String> lCommand = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/itc/ItcServer.java", "80"));
		lCommand.addAll(Arrays.asList(aMacs));
		File lLog = new File("target/itc-server.log");
		Process lServer = new ProcessBuilder(lCommand).redirectErrorStream(true).redirectOutput(lLog).start();
		while (lServer.isAlive() && !Files.readString(lLog.toPath()).contains("ITC server on"))
			Thread.sleep(100);
		assertTrue(Files.readString(lLog.toPath()), lServer.isAlive());
		Host.install(new File("example/itc"));
		Host.start();
		assertTrue(Host.waitForText("Slotplan"));
		return lServer;
	}

	/** Clicks the template's control with the given text and creates the screen it starts. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(String aControl, Class<T> aScreen) {
		Host.find(ASApp.CurrentActivity.getWindow().getDecorView(), aControl).performClick();
		Intent lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(aScreen.getName(), lIntent.getComponent().getClassName());
		sScreen = Robolectric.buildActivity(aScreen, lIntent).setup().visible();
		Host.run(1500);
		return (T) sScreen.get();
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
		View lGrid = aSlotplan.findViewById(R.id.itc_absolutelayout);
		touch(lGrid, MotionEvent.ACTION_DOWN, 420, 330);
		Host.run(1100);
		touch(lGrid, MotionEvent.ACTION_UP, 420, 330);
		((EditText) dialog().findViewById(R.id.vehicle_id)).setText(aVehicle);
		dialog().findViewById(R.id.button_accept).performClick();
		Host.run(500);
	}

	/** Creates an entry for the vehicle on the slot plan, today at 7:45, and closes the slot plan. */
	static void plan(String aVehicle) {
		create(open("Slotplan", ASITCSlotplanActivity.class), aVehicle);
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
