package de.renlalia.views.gui.itc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.app.Host;
import de.renlalia.app.R;
import de.renlalia.views.gui.ASITCRampActivity;
import de.renlalia.views.gui.ASITCSlotplanActivity;
import de.renlalia.views.gui.ASITCYardplanActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The ITC screens of template_itc.xml against the ITC server stand-in (stubs/itc/ItcServer.java). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2600dp-h1600dp-land-mdpi")
public class ItcTest {

	private Process ivServer;

	@After
	public void stop() throws Exception {
		Itc.close();
		Host.stop();
		ivServer.destroy();
		ivServer.waitFor();
	}

	/** A device the server does not know is refused: each screen shows the server's answer and closes with OK. */
	@Test
	public void refusedLoginClosesTheScreens() throws Exception {
		ivServer = Itc.start(false, "00:00:5e:00:53:01");
		for (String lControl : new String[] { "Slotplan", "Yardplan", "Rampenplan" }) {
			Activity lActivity = Itc.open(lControl);
			assertTrue(Itc.message(), Itc.message().matches("Anmeldung fehlgeschlagen!\nAntwort des Servers: Geraet .* ist nicht freigeschaltet"));
			Itc.ok();
			assertTrue(lActivity.isFinishing());
		}
	}

	/** IKEAService logs in and polls the arriving vehicles; the slot plan, paused and resumed, shows each of them, the next after OK. */
	@Test
	public void arrivingVehiclesShowOnTheSlotplanOneAfterTheOther() throws Exception {
		ivServer = Itc.start(false);
		assertTrue(Itc.open("Slotplan") instanceof ASITCSlotplanActivity);
		Itc.sScreen.pause().resume();
		Itc.arrive("driver-1");
		Itc.arrive("driver-2");
		assertTrue(Itc.waitForMessage("driver-1 (wlan, 2026-12-12T08:00:00Z)"));
		Itc.ok();
		assertTrue(Itc.waitForMessage("driver-2 (wlan"));
	}

	/** With wifiscan, scans that see the SSID "IKEA" report the vehicle once while it stays in range, again after it left. */
	@Test
	public void wlanReportsTheVehicleOncePerArrival() throws Exception {
		ivServer = Itc.start(true);
		List<ScanResult> lInRange = new ArrayList<ScanResult>();
		shadowOf((WifiManager) ASApp.MainActivity.getSystemService(Context.WIFI_SERVICE)).setScanResults(lInRange);
		ScanResult lIkea = new ScanResult();
		lIkea.SSID = "IKEA";
		int lToasts = ShadowToast.shownToastCount();
		for (int i = 0; i < 2; i++) {
			lInRange.add(lIkea);
			ASApp.MainActivity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			for (int j = 0; j < 6; j++)
				shadowOf(Looper.getMainLooper()).runOneTask();
			lInRange.clear();
			Host.run(100);
		}
		assertEquals(lToasts + 2, ShadowToast.shownToastCount());
		assertEquals("Fahrzeug angemeldet", ShadowToast.getTextOfLatestToast());
		String lArrived = null;
		for (int i = 0; i < 30 && (lArrived = ASApp.Instance.getArrivingVehicleData()) == null; i++)
			Host.run(200);
		assertTrue(lArrived, lArrived.matches("02:00:00:00:00:00 \\(wlan, \\d{14}\\)\n"));
	}

	/**
	 * Slot plan: slot headers on two pages; an entry created in the dialog stays after the grid is scrolled and the
	 * page switched, unscrolled, and shows again after the next day and back; it is edited (a mandator with & and <),
	 * copied to a later time, moved down by touch and the copy deleted, also from the pages; a next day that can't be
	 * loaded keeps the day.
	 */
	@Test
	public void slotplanCreatesEditsCopiesMovesAndDeletesEntries() throws Exception {
		ivServer = Itc.start(false);
		ASITCSlotplanActivity lSlotplan = (ASITCSlotplanActivity) Itc.open("Slotplan");
		lSlotplan.findViewById(R.id.itc_navbar_page2).performClick();
		assertNotNull(Host.find(lSlotplan.getWindow().getDecorView(), "Slot 21"));
		lSlotplan.findViewById(R.id.itc_navbar_page1).performClick();
		Itc.create(lSlotplan, "HH-IK 1");
		View lGrid = lSlotplan.findViewById(R.id.itc_absolutelayout);
		Itc.touch(lGrid, MotionEvent.ACTION_DOWN, 1000, 800);
		Itc.touch(lGrid, MotionEvent.ACTION_MOVE, 1000, 500);
		Itc.touch(lGrid, MotionEvent.ACTION_MOVE, 1000, 500);
		Itc.touch(lGrid, MotionEvent.ACTION_UP, 1000, 500);
		switchPages(lSlotplan);
		assertEquals(300, at(Itc.entry(lSlotplan, "HH-IK 1")).y);
		lSlotplan.findViewById(R.id.next_day).performClick();
		Host.run(1000);
		assertNull(Itc.entry(lSlotplan, "HH-IK 1"));
		lSlotplan.findViewById(R.id.previous_day).performClick();
		Host.run(1000);
		View lEntry = Itc.entry(lSlotplan, "HH-IK 1");
		int lTop = ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).y;

		tap(lEntry);
		((EditText) Itc.dialog().findViewById(R.id.mandator)).setText("Möbel & Co <Nord>");
		((EditText) Itc.dialog().findViewById(R.id.vehicle_id)).setText("HH-IK 2");
		Itc.dialog().findViewById(R.id.button_accept).performClick();
		lEntry = Itc.entry(lSlotplan, "HH-IK 2");
		tap(lEntry);
		((Spinner) Itc.dialog().findViewById(R.id.metadata_time)).setSelection(12);
		((EditText) Itc.dialog().findViewById(R.id.vehicle_id)).setText("HH-IK 3");
		Itc.dialog().findViewById(R.id.button_copy).performClick();
		Host.run(300);
		Itc.touch(lEntry, MotionEvent.ACTION_DOWN, 75, 30);
		Itc.touch(lEntry, MotionEvent.ACTION_MOVE, ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).x + 85, 330);
		Itc.touch(lEntry, MotionEvent.ACTION_UP, 75, 330);
		Host.run(300);
		tap(Itc.entry(lSlotplan, "HH-IK 3"));
		Itc.dialog().findViewById(R.id.button_delete).performClick();
		Itc.ok();
		switchPages(lSlotplan);
		assertNull(Itc.entry(lSlotplan, "HH-IK 3"));

		lSlotplan.findViewById(R.id.next_day).performClick();
		Host.run(1000);
		lSlotplan.findViewById(R.id.previous_day).performClick();
		Host.run(1000);
		assertNull(Itc.entry(lSlotplan, "HH-IK 3"));
		lEntry = Itc.entry(lSlotplan, "HH-IK 2");
		assertEquals(lTop + 300, ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).y);

		ivServer.destroy();
		ivServer.waitFor();
		lSlotplan.findViewById(R.id.next_day).performClick();
		assertTrue(Itc.waitForMessage("konnten nicht geladen werden"));
		Itc.ok();
		Itc.press(lSlotplan, 1000, 330);
		assertEquals(((TextView) lSlotplan.findViewById(R.id.itc_datetext)).getText(),
				((Button) Itc.dialog().findViewById(R.id.itc_metadata_datebutton)).getText());
	}

	/**
	 * Slot plan: a new entry goes to the slot picked in the dialog; a long press right of the last column picks
	 * the last slot; an hour's entry dragged over a shorter one in its slot falls back; delete in a new entry's
	 * dialog, after that drag, deletes nothing.
	 */
	@Test
	public void slotplanTakesPickedSlotAndRefusesOverlaps() throws Exception {
		ivServer = Itc.start(false);
		ASITCSlotplanActivity lSlotplan = (ASITCSlotplanActivity) Itc.open("Slotplan");
		Itc.press(lSlotplan, 420, 330);
		((Spinner) Itc.dialog().findViewById(R.id.destination)).setSelection(10);
		((Spinner) Itc.dialog().findViewById(R.id.metadata_duration)).setSelection(3);
		((EditText) Itc.dialog().findViewById(R.id.vehicle_id)).setText("HH-IK 7");
		Itc.dialog().findViewById(R.id.button_accept).performClick();
		Host.run(500);
		View lLong = Itc.entry(lSlotplan, "HH-IK 7");
		assertEquals(1600, at(lLong).x);
		Itc.press(lSlotplan, 1850, 330);
		Host.run(100);
		((Spinner) Itc.dialog().findViewById(R.id.metadata_time)).setSelection(10);
		((EditText) Itc.dialog().findViewById(R.id.vehicle_id)).setText("HH-IK 8");
		Itc.dialog().findViewById(R.id.button_accept).performClick();
		Host.run(500);
		View lShort = Itc.entry(lSlotplan, "HH-IK 8");
		assertEquals(1600, at(lShort).x);
		assertEquals(1000, at(lShort).y);

		Itc.touch(lLong, MotionEvent.ACTION_DOWN, 75, 30);
		Itc.touch(lLong, MotionEvent.ACTION_MOVE, 1685, 0);
		Itc.touch(lLong, MotionEvent.ACTION_MOVE, 1685, 600);
		Itc.touch(lLong, MotionEvent.ACTION_UP, 75, 600);
		Host.run(300);
		assertEquals(300, at(lLong).y);
		Itc.press(lSlotplan, 1000, 330);
		Itc.dialog().findViewById(R.id.button_delete).performClick();
		Itc.ok();
		assertNotNull(Itc.entry(lSlotplan, "HH-IK 7"));
	}

	/**
	 * Yard plan: of 14 planned entries the 13 approach places show the first; one is moved onto place 1 by touch,
	 * keeping its height, back onto the approach place it left and onto place 1 again, and marked returned; place 1
	 * then takes the next entry.
	 */
	@Test
	public void yardplanMovesEntryAndMarksItReturned() throws Exception {
		ivServer = Itc.start(false);
		Itc.plan("HH-IK 4", "HH-IK 6", "B-Z 1", "B-Z 2", "B-Z 3", "B-Z 4", "B-Z 5", "B-Z 6", "B-Z 7", "B-Z 8", "B-Z 9", "B-Z 10", "B-Z 11", "B-Z 12");
		ASITCYardplanActivity lYard = (ASITCYardplanActivity) Itc.open("Yardplan");
		assertFalse(Itc.dialog().isShowing());
		assertNotNull(Itc.entry(lYard, "B-Z 11"));
		assertNull(Itc.entry(lYard, "B-Z 12"));
		assertNotNull(Host.find(Itc.entry(lYard, "HH-IK 4"), "Zulauf PLAN"));
		View lEntry = Itc.entry(lYard, "HH-IK 4");
		Itc.drag(lEntry, Itc.place(lYard, 215, 85));
		assertEquals(215, ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).x);
		assertEquals(450, at(lEntry).height);
		assertNotNull(Host.find(lEntry, "Zulauf IST"));
		Itc.drag(lEntry, Itc.place(lYard, 20, 1130));
		assertEquals(1130, at(lEntry).y);
		Itc.drag(lEntry, Itc.place(lYard, 215, 85));
		Itc.menu(lEntry, 0);
		assertNull(Itc.entry(lYard, "HH-IK 4"));
		View lNext = Itc.entry(lYard, "HH-IK 6");
		Itc.drag(lNext, Itc.place(lYard, 215, 85));
		assertEquals(85, at(lNext).y);
		Itc.close();
		assertNull(Itc.entry((ASITCYardplanActivity) Itc.open("Yardplan"), "HH-IK 4"));
	}

	/**
	 * Ramp plan: an entry sent on from the yard's transit row, where its remaining time counts to the ramp time, waits
	 * under "Unterwegs"; put on ramp 1 it is emptied (ramp_menu), put on the shuttle, at full height, it gets tractive
	 * unit LKW1 (ramp_menu_extended); the next opening shows both.
	 */
	@Test
	public void rampplanEmptiesEntryAndAssignsTractiveUnit() throws Exception {
		ivServer = Itc.start(false);
		Itc.plan("HH-IK 5");
		ASITCYardplanActivity lYard = (ASITCYardplanActivity) Itc.open("Yardplan");
		Itc.drag(Itc.entry(lYard, "HH-IK 5"), Itc.place(lYard, 20, 605));
		String lRemaining = Host.find(Itc.entry(lYard, "HH-IK 5"), " min").getText().toString();
		assertTrue(lRemaining, lRemaining.matches("(29|30) min"));
		Itc.close();
		ASITCRampActivity lRamp = (ASITCRampActivity) Itc.open("Rampenplan");
		View lEntry = Itc.entry(lRamp, "HH-IK 5");
		assertEquals(565, ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).y);
		Itc.drag(lEntry, Itc.place(lRamp, 20, 55));
		assertNotNull(Host.find(lEntry, "Abzug PLAN"));
		Itc.menu(lEntry, 0);
		assertNotNull(Host.find(lEntry, "Leer"));
		Itc.drag(lEntry, Itc.place(lRamp, 1190, 1070));
		assertEquals(450, at(lEntry).height);
		Itc.menu(lEntry, 0);
		Itc.dialog().findViewById(R.id.LKW1).performClick();
		Host.run(300);
		Itc.close();
		lEntry = Itc.entry((ASITCRampActivity) Itc.open("Rampenplan"), "HH-IK 5");
		assertEquals(1190, ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).x);
		assertNotNull(Host.find(lEntry, "Leer"));
		assertNotNull(Host.find(lEntry, "LKW1"));
	}

	/**
	 * Ramp plan: entries sent on from the yard's transit places 2 and 3 wait in the first two places under
	 * "Unterwegs", and the third place takes one of them; that one, put on ramp 1 and then over "Abgezogen", frees
	 * ramp 1 for the other; a drop on the shuttle that the server rejects leaves the entry as it was.
	 */
	@Test
	public void rampplanFreesPlacesAndKeepsRejectedDrops() throws Exception {
		ivServer = Itc.start(false);
		Itc.plan("HH-IK 5", "HH-IK 6");
		ASITCYardplanActivity lYard = (ASITCYardplanActivity) Itc.open("Yardplan");
		Itc.drag(Itc.entry(lYard, "HH-IK 5"), Itc.place(lYard, 215, 605));
		Itc.drag(Itc.entry(lYard, "HH-IK 6"), Itc.place(lYard, 410, 605));
		Itc.close();
		ASITCRampActivity lRamp = (ASITCRampActivity) Itc.open("Rampenplan");
		View lFirst = Itc.entry(lRamp, "HH-IK 5"), lSecond = Itc.entry(lRamp, "HH-IK 6");
		assertEquals(215, at(lSecond).x);
		Itc.drag(lFirst, Itc.place(lRamp, 410, 565));
		assertEquals(410, at(lFirst).x);
		Itc.drag(lFirst, Itc.place(lRamp, 20, 55));
		Itc.drag(lFirst, Itc.place(lRamp, 1450, 695));
		assertNull(Itc.entry(lRamp, "HH-IK 5"));
		Itc.drag(lSecond, Itc.place(lRamp, 20, 55));
		assertEquals(55, at(lSecond).y);

		Itc.delete(2);
		Itc.drag(lSecond, Itc.place(lRamp, 1190, 1070));
		assertEquals(55, at(lSecond).y);
		Itc.menu(lSecond, 0);
		assertNull(Itc.dialog().findViewById(R.id.LKW1));
	}

	private static AbsoluteLayout.LayoutParams at(View aView) {
		return (AbsoluteLayout.LayoutParams) aView.getLayoutParams();
	}

	private static void switchPages(Activity aSlotplan) {
		aSlotplan.findViewById(R.id.itc_navbar_page2).performClick();
		aSlotplan.findViewById(R.id.itc_navbar_page1).performClick();
	}

	private static void tap(View aEntry) {
		Itc.touch(aEntry, MotionEvent.ACTION_DOWN, 75, 30);
		Host.run(150);
		Itc.touch(aEntry, MotionEvent.ACTION_UP, 75, 30);
	}
}
