package de.renlalia.views.gui.itc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.Spinner;

import de.renlalia.app.Host;
import de.renlalia.app.R;
import de.renlalia.views.gui.ASITCRampActivity;
import de.renlalia.views.gui.ASITCSlotplanActivity;
import de.renlalia.views.gui.ASITCYardplanActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ITC screens of template_itc.xml against the ITC server stand-in (stubs/itc/ItcServer.java). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2600dp-h1600dp-land-mdpi")
public class ItcTest {

	private Process ivServer;

	@After
	public void stop() throws Exception {
		Itc.close();
		ivServer.destroy();
		ivServer.waitFor();
	}

	/** A device the server does not know is refused: each screen shows the server's answer and closes with OK. */
	@Test
	public void refusedLoginClosesTheScreens() throws Exception {
		ivServer = Itc.start("00:00:5e:00:53:01");
		for (Class<? extends Activity> lScreen : new Class[] { ASITCSlotplanActivity.class, ASITCYardplanActivity.class, ASITCRampActivity.class }) {
			Activity lActivity = Itc.open(new String[] { "Slotplan", "Yardplan", "Rampenplan" }[lScreen == ASITCSlotplanActivity.class ? 0 : lScreen == ASITCYardplanActivity.class ? 1 : 2], lScreen);
			assertTrue(Itc.message(), Itc.message().matches("Anmeldung fehlgeschlagen!\nAntwort des Servers: Geraet .* ist nicht freigeschaltet"));
			Itc.ok();
			assertTrue(lActivity.isFinishing());
		}
	}

	/**
	 * Slot plan: slot headers on two pages; an entry created in the dialog is stored and shows again after the next
	 * day and back; it is edited, copied to a later time, moved down by touch and the copy deleted.
	 */
	@Test
	public void slotplanCreatesEditsCopiesMovesAndDeletesEntries() throws Exception {
		ivServer = Itc.start();
		ASITCSlotplanActivity lSlotplan = Itc.open("Slotplan", ASITCSlotplanActivity.class);
		lSlotplan.findViewById(R.id.itc_navbar_page2).performClick();
		assertNotNull(Host.find(lSlotplan.getWindow().getDecorView(), "Slot 21"));
		lSlotplan.findViewById(R.id.itc_navbar_page1).performClick();
		Itc.create(lSlotplan, "HH-IK 1");
		lSlotplan.findViewById(R.id.next_day).performClick();
		Host.run(1000);
		assertNull(Itc.entry(lSlotplan, "HH-IK 1"));
		lSlotplan.findViewById(R.id.previous_day).performClick();
		Host.run(1000);
		View lEntry = Itc.entry(lSlotplan, "HH-IK 1");
		int lTop = ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).y;

		tap(lEntry);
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

		lSlotplan.findViewById(R.id.next_day).performClick();
		Host.run(1000);
		lSlotplan.findViewById(R.id.previous_day).performClick();
		Host.run(1000);
		assertNull(Itc.entry(lSlotplan, "HH-IK 3"));
		lEntry = Itc.entry(lSlotplan, "HH-IK 2");
		assertEquals(lTop + 300, ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).y);
	}

	/** Yard plan: a planned entry arrives in the approach row, is moved onto place 1 by touch and marked returned. */
	@Test
	public void yardplanMovesEntryAndMarksItReturned() throws Exception {
		ivServer = Itc.start();
		Itc.plan("HH-IK 4");
		ASITCYardplanActivity lYard = Itc.open("Yardplan", ASITCYardplanActivity.class);
		assertNotNull(Host.find(Itc.entry(lYard, "HH-IK 4"), "Zulauf PLAN"));
		View lEntry = Itc.entry(lYard, "HH-IK 4");
		Itc.drag(lEntry, Itc.place(lYard, 215, 85));
		assertEquals(215, ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).x);
		assertNotNull(Host.find(lEntry, "Zulauf IST"));
		Itc.menu(lEntry, 0);
		assertNull(Itc.entry(lYard, "HH-IK 4"));
		Itc.close();
		assertNull(Itc.entry(Itc.open("Yardplan", ASITCYardplanActivity.class), "HH-IK 4"));
	}

	/**
	 * Ramp plan: an entry sent on from the yard's transit row waits under "Unterwegs"; put on ramp 1 it is emptied
	 * (ramp_menu), put on the shuttle it gets tractive unit LKW1 (ramp_menu_extended); the next opening shows both.
	 */
	@Test
	public void rampplanEmptiesEntryAndAssignsTractiveUnit() throws Exception {
		ivServer = Itc.start();
		Itc.plan("HH-IK 5");
		ASITCYardplanActivity lYard = Itc.open("Yardplan", ASITCYardplanActivity.class);
		Itc.drag(Itc.entry(lYard, "HH-IK 5"), Itc.place(lYard, 20, 605));
		Itc.close();
		ASITCRampActivity lRamp = Itc.open("Rampenplan", ASITCRampActivity.class);
		View lEntry = Itc.entry(lRamp, "HH-IK 5");
		assertEquals(565, ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).y);
		Itc.drag(lEntry, Itc.place(lRamp, 20, 55));
		assertNotNull(Host.find(lEntry, "Abzug PLAN"));
		Itc.menu(lEntry, 0);
		assertNotNull(Host.find(lEntry, "Leer"));
		Itc.drag(lEntry, Itc.place(lRamp, 1190, 1070));
		Itc.menu(lEntry, 0);
		Itc.dialog().findViewById(R.id.LKW1).performClick();
		Host.run(300);
		Itc.close();
		lEntry = Itc.entry(Itc.open("Rampenplan", ASITCRampActivity.class), "HH-IK 5");
		assertEquals(1190, ((AbsoluteLayout.LayoutParams) lEntry.getLayoutParams()).x);
		assertNotNull(Host.find(lEntry, "Leer"));
		assertNotNull(Host.find(lEntry, "LKW1"));
	}

	private static void tap(View aEntry) {
		Itc.touch(aEntry, MotionEvent.ACTION_DOWN, 75, 30);
		Host.run(150);
		Itc.touch(aEntry, MotionEvent.ACTION_UP, 75, 30);
	}
}
