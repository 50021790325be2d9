package de.renlalia.scriptbinding.specific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import de.renlalia.app.ASApp;
import de.renlalia.app.Host;
import de.renlalia.dataholder.specific.AppointmentDataHolder;
import de.renlalia.dataholder.specific.ReportsDataHolder;
import de.renlalia.util.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** The jobs of example/appserver against the stand-in stubs/appserver (its appointments moved to today). */
@RunWith(RobolectricTestRunner.class)
public class AppServerJobsTest {

	/**
	 * One server process serves every test of the class.
	 */
	private static Process sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		Path lData = Path.of("target/appserver-data.xml");
		// The data's appointments carry a fixed date. Moving them to today puts them in the month
		// the calendar loads.
		Files.writeString(lData, Files.readString(Path.of("stubs/appserver/data.xml")).replace("2026-12-12", LocalDate.now().toString()));
		// The server is a single source file run by the current JDK's java launcher. Its error
		// stream is joined to its output.
		sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/appserver/AppServer.java", "0", lData.toString())
				.redirectErrorStream(true).start();
		BufferedReader lOut = new BufferedReader(new InputStreamReader(sServer.getInputStream(), "UTF-8"));
		// The first line must announce the server's address before any test talks to it.
		String lLine = lOut.readLine();
		assertTrue(lLine, lLine.contains("https://127.0.0.1:443/"));
		// The rest of the output is drained on its own thread, so a full pipe never blocks the
		// server.
		new Thread(() -> lOut.lines().forEach(System.out::println)).start();
	}

	@AfterClass
	public static void stopServer() {
		sServer.destroy();
	}

	@Before
	public void startApp() throws Exception {
		Host.install(new File("example/appserver"));
		Host.start();
		assertTrue(Host.waitForText("Bitte anmelden"));
	}

	private static void click(String aText) {
		Host.find(ASApp.CurrentActivity.getLayout(), aText).performClick();
	}

	private static void login(String aPassword) {
		((EditText) ASApp.ControlManager.getControl("user")).setText("anna");
		((EditText) ASApp.ControlManager.getControl("password")).setText(aPassword);
		click("Anmelden");
	}

	/** A wrong password gives the server's error; the login gives the user and the lookup lists of the initial data. */
	@Test
	public void loginGivesUserAndLookupLists() {
		// Both logins run in one app session, so the failed one must not keep the second from
		// succeeding.
		login("falsch");
		assertTrue(Host.waitForText("Fehler 2: Benutzername oder Passwort falsch"));
		login("geheim");
		assertTrue(Host.waitForText("Angemeldet: Anna Muster"));
		assertTrue(Host.waitForText("Kategorien: Besuch Telefonat\nBerichtsarten: Besuchsbericht Reklamation\nTeilnehmer: Anna Muster Bernd Beispiel"));
	}

	/** The calendar loads the month, shows the day's appointments and one of them; the unchanged answer is not parsed again. */
	@Test
	public void calendarShowsAppointmentsOfTheMonth() {
		login("geheim");
		click("Termine");
		assertTrue(Host.waitForText("Telefonat Lieferung"));
		AppointmentDataHolder lHolder = (AppointmentDataHolder) ASApp.DataManager.getControlData("APL");
		// Kept to compare by identity after "H" loads the month again.
		Object lYear = lHolder.getDataYear(LocalDate.now().getYear());
		click("H");
		assertSame(lYear, lHolder.getDataYear(LocalDate.now().getYear()));
		click("Besuch Bäckerei Korn");
		assertTrue(Host.waitForText("09:00-10:30 Besuch Bäckerei Korn (Besuch, Anna Muster) mit Bernd Beispiel"));
	}

	/** Without a session the server refuses; after the login the customer, its statistic and its report are shown. */
	@Test
	public void customerAndReportAreRead() {
		click("Kunden");
		assertTrue(Host.waitForText("Fehler 3: Sitzung unbekannt"));
		// Back leads to the login screen, where the session is then made.
		ASApp.CurrentActivity.onBackPressed();
		assertTrue(Host.waitForText("Anmelden"));
		login("geheim");
		click("Kunden");
		assertTrue(Host.waitForText("Bäckerei Korn, Musterstadt\nAutohaus Rad, Neudorf"));
		assertTrue(Host.waitForText("Bäckerei Korn, Hauptstraße 5, 12345 Musterstadt, Tel. 0123 4567, 2 Berichte"));
		assertTrue(Host.waitForText("01.12.2026 10:15 Anna Muster: Neue Brotsorten vorgestellt, Bestellung folgt."));
	}

	/** A reply is read whatever precedes its root; each participant's name is looked for in that participant. */
	@Test
	public void repliesAreReadAsSent() throws Exception {
		ReportsDataHolder lReports = new ReportsDataHolder();
		lReports.fromXML("<!-- Berichte --><answer><report_list><report id=\"3\"><text>Neu</text></report></report_list></answer>");
		assertEquals(1, lReports.getNumberOfReports());
		// AppointmentHolder is an inner class and needs an outer instance.
		AppointmentDataHolder.AppointmentHolder lApp = new AppointmentDataHolder().new AppointmentHolder();
		lApp.fromXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<appointment id=\"7\">\n"
				+ "<ap_participants>\n<ap_participant id=\"1\">\n<firstname>Anna</firstname>\n<name/></ap_participant>\n"
				+ "<ap_participant id=\"2\">\n<firstname>Bernd</firstname>\n<name>Beispiel</name></ap_participant></ap_participants></appointment>")))
				.getDocumentElement());
		// Participant 1 has an empty name. Index 1 must therefore take "Beispiel" from participant
		// 2's own element, not from the first name in the document.
		assertEquals("Bernd Beispiel", lApp.getParticipantByIndex(1));
	}

	@Test
	public void licenceServerRefusesTheKey() {
		((EditText) ASApp.ControlManager.getControl("licence")).setText("ABC-123");
		click("Lizenz prüfen");
		assertTrue(Host.waitForText("Lizenz abgelehnt (1): Lizenzschlüssel ABC-123 ist ungültig"));
	}

	/** An event refused for want of a session stays stored; after the login both are sent and leave the database. */
	@Test
	public void timekeeperEventsLeaveTheDatabaseOnceAccepted() {
		click("Kommen");
		// The refused event stays stored as one row.
		assertEquals(1, DBUtil.readSavedTimekeepingEvents().size());
		login("geheim");
		click("Kommen");
		// With every event accepted, the read gives null, not an empty list.
		assertNull(DBUtil.readSavedTimekeepingEvents());
	}
}
