/*
 * Runs the whole app under Robolectric through Host: the offline example, a template served over
 * HTTP from VIEWS, and a template URL that cannot be read. Each test starts MainActivity and polls
 * with Host.waitForText for text in the shown window, while Host.run drives the main looper and
 * creates the activities the app starts. Navigation uses performClick and onBackPressed, and the
 * data passed between views is checked through the text their scripts set.
 */
package de.renlalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import de.renlalia.views.gui.ASButton;
import de.renlalia.views.gui.ASEditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * View 1's onLoad shows "eins " plus the return data "r"; its button pushes view 2 with k =
	 * "param"; view 2 shows "zwei " plus k, and its onBack pops with r = "back". The texts
	 * therefore run "eins null", "zwei param", "eins back".
	 */
	private static final String VIEWS = "<app><scripts><![CDATA[ function show(aId, aText) { new ASSOText(aId).setText(aText); } ]]></scripts>"
			+ "<view id=\"1\" root=\"true\"><action event=\"onLoad\"><![CDATA[ show(\"t1\", \"eins \" + returnData.getData(\"r\")); ]]></action>"
			+ "<textview id=\"t1\"><x>0</x><y>0</y><width>100</width><height>10</height></textview>"
			+ "<button id=\"push\"><x>0</x><y>20</y><width>50</width><height>10</height><text>push</text><action event=\"onClick\">"
			+ "<![CDATA[ var p = new DataStorage(); p.putData(\"k\", \"param\"); viewManager.pushView(2, p); ]]></action></button></view>"
			+ "<view id=\"2\"><action event=\"onLoad\"><![CDATA[ show(\"t2\", \"zwei \" + viewParameter.getData(\"k\")); ]]></action>"
			+ "<action event=\"onBack\"><![CDATA[ var r = new ReturnData(); r.putData(\"r\", \"back\"); viewManager.popView(r); ]]></action>"
			+ "<textview id=\"t2\"><x>0</x><y>0</y><width>100</width><height>10</height></textview></view></app>";

	/** The example in offline mode (GPS on, the default): the root view, the host's fix for scripts, a name typed in, the button shows the second view; back returns. */
	@Test
	public void offlineExampleShowsRootViewAndNavigates() throws Exception {
		Host.install(new File("example/offline"));
		ShadowLocationManager lGps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// The GPS provider is enabled before Host.start, so the app finds it on when it starts.
		lGps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity lMain = Host.start();
		assertTrue(Host.waitForText("Bitte Namen eingeben"));
		// runOnUiThreadSync from a background thread returns only after the runnable has run on the UI thread
		boolean[] lRan = new boolean[2];
		// The runnable only sets lRan[0]; the caller thread copies it into lRan[1] after
		// runOnUiThreadSync returns, so lRan[1] is true only if the call waited for the runnable.
		Runnable lRunnable = new Runnable() {
			public void run() {
				synchronized (this) {
					lRan[0] = true;
					notify();
				}
			}
		};
		Thread lCaller = new Thread(() -> {
			ASApp.runOnUiThreadSync(lRunnable);
			lRan[1] = lRan[0];
		});
		lCaller.start();
		// The UI thread's queue runs only when Host.run idles the main looper, so the caller stays
		// blocked until the loop below drives it, for at most 50 runs of 100 ms.
		lCaller.join(1000);
		for (int i = 0; i < 50 && lCaller.isAlive(); i++)
			Host.run(100);
		assertTrue(lRan[1]);
		Location lFix = new Location(LocationManager.GPS_PROVIDER);
		lFix.setLatitude(53.55);
		lFix.setLongitude(9.99);
		// Host.run(200) lets the looper hand the simulated location to the app before the script
		// reads it back.
		lGps.simulateLocation(lFix);
		Host.run(200);
		assertEquals("53.55 9.99", ASApp.evaluateString("util.getLat() + ' ' + util.getLong()"));
		assertEquals("Version 2.34", ((TextView) lMain.findViewById(R.id.main_version)).getText().toString());
		assertTrue(Host.log(lMain).contains("Framework wird initialisiert...\nTemplate wird geladen\nApp wird gestartet"));

		// "name" is a control id from the example's template; the button is then found by its text
		// "Weiter".
		ASEditText lName = (ASEditText) ASApp.ControlManager.getControl("name");
		lName.setText("Anna");
		((ASButton) Host.find(ASApp.CurrentActivity.getLayout(), "Weiter")).performClick();
		assertTrue(Host.waitForText("Hallo Anna"));
		assertEquals(2, ASApp.CurrentLayoutId);

		// Back from view 2 must show the root view's prompt again.
		ASApp.CurrentActivity.onBackPressed();
		assertTrue(Host.waitForText("Bitte Namen eingeben"));
	}

	/** http mode with a template served on 127.0.0.1: pushView hands its parameter on, popView its return data. */
	@Test
	public void httpTemplatePushAndPopCarryData() throws Exception {
		// Host.serve listens on a free port and the returned URL goes into config.xml; gps_on
		// false means no location provider is needed.
		Host.write("config.xml", "<config><mode>http</mode><templateurl>" + Host.serve("t.xml", VIEWS)
				+ "</templateurl><wifi_disabled>false</wifi_disabled><gps_on>false</gps_on></config>");
		Host.start();
		// On the first show there is no return data "r" yet, so the script shows "eins null".
		assertTrue(Host.waitForText("eins null"));
		((ASButton) Host.find(ASApp.CurrentActivity.getLayout(), "push")).performClick();
		assertTrue(Host.waitForText("zwei param"));
		ASApp.CurrentActivity.onBackPressed();
		assertTrue(Host.waitForText("eins back"));
	}

	@Test
	public void templateThatCannotBeLoadedIsReported() throws Exception {
		Host.write("config.xml", "<config><mode>http</mode><templateurl>file://missing.xml</templateurl>"
				+ "<wifi_disabled>false</wifi_disabled><gps_on>false</gps_on></config>");
		MainActivity lMain = Host.start();
		Host.run(1000);
		// Loading fails, yet the start screen stays up and shows the error in its log.
		assertTrue(Host.log(lMain).contains("Template konnte nicht geladen werden!"));
		assertNotNull(lMain);
	}
}
