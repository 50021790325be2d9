/*
 * Tests core mode against a core server started as a separate Java process from
 * stubs/core/CoreServer.java. core starts it with mode arguments and waits for its listening line,
 * send writes one line to its stdin, and its output goes to ivCoreOut, which coreOut reads and
 * until(String) polls. start writes a core-mode config.xml and restarts the app through Host after
 * ending the threads of the previous start. until polls while Host.run drives the app, and stop
 * ends the app's threads and the server after each test. The last three tests drive TCPClient,
 * CoreCommand, ACKAnswer and CoreService directly.
 */
package de.renlalia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import de.renlalia.app.ASApp;
import de.renlalia.app.Host;
import de.renlalia.app.MainActivity;
import de.renlalia.util.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Stack;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Core mode against the stand-in core server (stubs/core/CoreServer.java, run as its own process on 127.0.0.1:1764). */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/**
	 * The server process of the running test; core replaces it, and it stays null in tests that
	 * never call core.
	 */
	private Process ivCore;
	/**
	 * ProcessBuilder.redirectOutput(File) truncates the file on each start, so coreOut only ever
	 * sees the current server's output.
	 */
	private final File ivCoreOut = new File("target/core-stand-in.txt");

	@After
	public void stop() throws Exception {
		// The app's threads are stopped first; destroyForcibly().waitFor() then waits until the
		// process has exited, so the next test can start a new server.
		Host.stop();
		if (ivCore != null)
			ivCore.destroyForcibly().waitFor();
	}

	/** Job 1: auth, the app template asked for, the gui type's asset template with "verbunden", protocol texts, scheduler. */
	@Test
	public void connectsAndShowsTheGuiTypesTemplate() throws Exception {
		// The server gets the arguments "htm" and "konto7"; the test then expects "Möbler" and
		// "konto7" in the shown views.
		core("htm", "konto7");
		LocationManager lLocation = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lLocation).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS on and network off; the app reports these states, which the server prints as
		// gps_enabled true and network_enabled false.
		shadowOf(lLocation).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainActivity lMain = start("");
		assertTrue(Host.waitForText("Möbler"));
		assertTrue(Host.log(lMain).contains("Verbindung zur core hergestellt.\nApp Template wird geladen....\nApp wird gestartet...."));
		// A protocol text the server sent ends up in GlobalData under "14".
		assertEquals("Protokoll 14\n", ASApp.GlobalData.getData("14"));
		assertTrue(until("<gps_enabled>true</gps_enabled><network_enabled>false</network_enabled>") && coreOut().contains("<com>start_scheduler</com>"));
		assertTrue(Host.waitForText("konto7"));
		// find returns null until the control exists; the NullPointerException that follows is
		// caught by until, which retries.
		assertTrue(until(() -> Host.find(ASApp.CurrentActivity.getLayout(), "verbunden, ").getText().toString().startsWith("verbunden")));
		// Destroying the service ends the connection, and the server prints "app disconnected".
		CoreService.INSTANCE.onDestroy();
		assertTrue(until("app disconnected"));
	}

	@Test
	public void errorAnswerIsShownAndTheAppGoesNoFurther() throws Exception {
		// With "err", the server answers the login with the given message; the app shows it and
		// must neither request objects (reqobj) nor start the app.
		core("err", "Konto gesperrt");
		MainActivity lMain = start("");
		assertTrue(until(() -> Host.log(lMain).contains("Konto gesperrt")));
		Host.run(1000);
		assertFalse(coreOut().contains("reqobj") || Host.log(lMain).contains("App wird gestartet"));
		// After the error answer the service reports connection state 0.
		assertEquals(0, ASApp.CoreService.getConnectionState());
		assertTrue(until("app disconnected"));
	}

	/** Job 2: a job pushed through the stand-in reaches the holder, onCallback and globalcallback; zip, log, done, del, err, term. */
	@Test
	public void commandsFromTheCoreReachHoldersAndCallbacks() throws Exception {
		core("sb");
		MainActivity lMain = start("");
		assertTrue(Host.waitForText("Keine Aufträge") && until("<com>start_scheduler</com>"));
		// A line written to the server's stdin is passed on to the app as a command.
		send("<command com=\"new\" type=\"job\" id=\"7\" state=\"1\"><payload><job id=\"7\"><state>1</state></job></payload></command>");
		assertTrue(Host.waitForText("Auftrag 7"));
		// The app's script callback stores the last message under "letzte_meldung", here "job
		// new".
		assertEquals("job new", String.valueOf(ASApp.GlobalData.getData("letzte_meldung")));
		send("<command com=\"send_mssg\" type=\"curr_zip\"><zip>20095</zip></command>");
		send("<command com=\"send_mssg\" type=\"dump_log\"><syslog>false</syslog></command>");
		// dump_log makes the app send a dump_log command back to the server.
		assertTrue(until("<command com=\"dump_log\">"));
		assertEquals("20095", ASApp.GlobalData.getData("curr_zip"));
		send("<command com=\"set_job_done\"><id>7</id></command>");
		// set_job_done moves job 7 from the saved jobs to the completed ones: no saved list is
		// left and one completed XML is stored.
		assertTrue(until(() -> DBUtil.getSavedJobList() == null && DBUtil.getCompletedJobXMLs().size() == 1));
		send("<command com=\"del\" type=\"job\" id=\"7\"/>");
		assertTrue(Host.waitForText("Keine Aufträge"));
		send("<command com=\"new\" type=\"job\" id=\"8\" state=\"0\"><payload><job id=\"8\"/></payload></command>");
		assertTrue(Host.waitForText("Auftrag 8"));
		// An err answer for take_job on job 8 removes the job again.
		send("<err ser=\"0\"><mssg>take_job</mssg><job_id>8</job_id></err>");
		assertTrue(Host.waitForText("Keine Aufträge"));
		send("<command com=\"term\"/>");
		// term makes the app log out and finish MainActivity.
		assertTrue(until("<mode>logout</mode>") && until(lMain::isFinishing));
	}

	/** Job 3 and 5: fin_ acked and out of the queue, a file's second chunk after the first one's ack, position, battery, UDP ping. */
	@Test
	public void messagesToTheCoreAndTheTimedOnes() throws Exception {
		core("sb");
		start("<udp_ping>true</udp_ping><core_ip>127.0.0.1</core_ip><core_port>1764</core_port>");
		assertTrue(until("<com>start_scheduler</com>"));
		// The upload is 5000 zero bytes; the later check waits for <part>1</part> and <fin>1</fin>
		// in the server's output.
		Files.write(new File(Host.storage(), "foto1").toPath(), new byte[5000]);
		ASApp.evaluateString("new CoreCommand().post('<command com=\"fin_tour\" ser=\"42\"/>'); viewManager.addFileToUploadQueue('foto1');");
		// The fin_ command with serial 42 stays queued until the server acks it; an empty queue
		// reads as null, not as an empty list.
		assertTrue(until("-> <ack ser=\"42\"/>") && until(() -> DBUtil.readQueuedMessages() == null));
		assertTrue(until("<part>1</part>") && coreOut().contains("<fin>1</fin>"));
		// pos and status are sent on timers, and the UDP ping comes after 60 s, which is why until
		// waits up to 70 s.
		assertTrue(until("type=\"pos\"") && until("type=\"status\"") && until("<- udp ping"));
	}

	/** Job 4: offline start from the stored app template with the held jobs listed (a deleted one gone); reconnects count up; only what was queued goes once it is back. */
	@Test
	public void lostConnectionStartsOfflineReconnectsAndSendsTheQueue() throws Exception {
		core("sb");
		start("");
		assertTrue(until("<com>start_scheduler</com>"));
		// Three jobs come in and 32 is deleted, so the list shows only 31 and 33.
		for (String lId : List.of("31", "32", "33"))
			send("<command com=\"new\" type=\"job\" id=\"" + lId + "\" state=\"1\"><payload><job id=\"" + lId + "\"><state>1</state></job></payload></command>");
		send("<command com=\"del\" type=\"job\" id=\"32\"/>");
		assertTrue(Host.waitForText("Auftrag 31\nAuftrag 33\n"));
		// With the server gone, the next start finds no core and falls back to offline mode from
		// the stored app template.
		ivCore.destroyForcibly().waitFor();
		MainActivity lMain = start("");
		assertTrue(Host.waitForText("Auftrag 31\nAuftrag 33\n"));
		// The list text ends with a newline, so two jobs give three lines and the deleted 32 does
		// not come back.
		assertEquals(3, Host.find(ASApp.CurrentActivity.getWindow().getDecorView(), "Auftrag 31").getLineCount());
		assertTrue(Host.log(lMain).contains("Konnte keine Verbindung zur core herstellen.\nApp wird im offline Modus gestartet"));
		Files.write(new File(Host.storage(), "foto2").toPath(), new byte[100]);
		// While offline: a ping, a fin_ with serial 43, and an upload of foto2.
		ASApp.evaluateString("new CoreCommand().post('<ping/>'); new CoreCommand().post('<command com=\"fin_tour\" ser=\"43\"/>'); viewManager.addFileToUploadQueue('foto2');");
		Host.run(3000);
		// foto2 is still in storage after 3 s offline.
		assertTrue(new File(Host.storage(), "foto2").exists());
		// Only the fin_ with serial 43 is queued; the ping is not kept.
		assertEquals(43, DBUtil.readQueuedMessages().get(0).SerialId);
		assertEquals(1, DBUtil.readQueuedMessages().size());
		// The first reconnect runs with no server listening; after the server is back, the second
		// one must send <recon>1</recon>, the queued fin_ and foto2.
		reconnect();
		core("sb");
		reconnect();
		assertTrue(until("<recon>1</recon>") && until("-> <ack ser=\"43\"/>") && until("<fin>1</fin>"));
		assertTrue(until(() -> DBUtil.readQueuedMessages() == null));
	}

	/** TCPClient against a local socket: frame format, frames split across reads, fin_ replayed on the start_scheduler ack, removed on its ack. */
	@Test
	public void tcpClientFramesAndQueues() throws Exception {
		// DBUtil must be initialised before the queue is read from the DB.
		DBUtil.init(RuntimeEnvironment.getApplication());
		// Port 0 picks a free port; the server accepts only on loopback with a backlog of one.
		try (ServerSocket lServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			TCPClient lClient = new TCPClient(null);
			// connect gets a list of "host:port" entries; here it holds only the local server
			// socket's port.
			assertTrue(lClient.connect("127.0.0.1", new ArrayList<>(List.of("127.0.0.1:" + lServer.getLocalPort()))));
			Socket lSocket = lServer.accept();
			lSocket.setSoTimeout(10000);
			BufferedReader lIn = new BufferedReader(new InputStreamReader(lSocket.getInputStream(), StandardCharsets.UTF_8));
			Writer lOut = new OutputStreamWriter(lSocket.getOutputStream(), StandardCharsets.UTF_8);
			lClient.postMessage("<command com=\"fin_a\" ser=\"5\"/>");
			// A frame is a header line "ASCCH" plus four digits, the message line, and a footer
			// with the same digits after "ASCCF", for example ASCCH0001 … ASCCF0001.
			String lHeader = lIn.readLine();
			assertTrue(lHeader.matches("ASCCH\\d{4}"));
			assertEquals("<command com=\"fin_a\" ser=\"5\"/>", lIn.readLine());
			assertEquals(lHeader.replace("ASCCH", "ASCCF"), lIn.readLine());
			// The second frame breaks off inside "<ping/>" and the rest follows 100 ms later, so
			// the client has to join two reads into one message.
			lOut.write("ASCCH0001\n<ack ser=\"0\"><com>start_scheduler</com></ack>\nASCCF0001\nASCCH0002\n<pi");
			lOut.flush();
			Thread.sleep(100);
			lOut.write("ng/>\nASCCF0002\n");
			lOut.flush();
			// The start_scheduler ack makes the client send the queued fin_a again; earlier lines
			// are skipped until it arrives.
			while (!lIn.readLine().equals("<command com=\"fin_a\" ser=\"5\"/>"))
				;
			List<String> lReceived = new ArrayList<>();
			// List.add always returns true, so the condition only checks whether two messages have
			// arrived, keeping them in order of arrival.
			assertTrue(until(() -> {
				String lMessage = lClient.getNextReceivedMessage();
				return (lMessage != null && lReceived.add(lMessage) && lReceived.size() == 2);
			}));
			assertEquals(List.of("<ack ser=\"0\"><com>start_scheduler</com></ack>", "<ping/>"), lReceived);
			// fin_a stays queued after its replay until its own ack with serial 5 comes in.
			assertEquals(1, DBUtil.readQueuedMessages().size());
			lOut.write("ASCCH0003\n<ack ser=\"5\"/>\nASCCF0003\n");
			lOut.flush();
			assertTrue(until(() -> DBUtil.readQueuedMessages() == null) && "<ack ser=\"5\"/>".equals(lClient.getNextReceivedMessage()));
			// a start_scheduler ack while sendMessage waits for its reply: the reply comes, the fin_ is replayed
			lClient.postMessage("<command com=\"fin_b\" ser=\"6\"/>");
			while (!lIn.readLine().equals("<command com=\"fin_b\" ser=\"6\"/>"))
				;
			String[] lReply = new String[1];
			// sendMessage blocks until a reply comes, so it runs on its own thread while this
			// thread reads what the client writes.
			Thread lSend = new Thread(() -> lReply[0] = lClient.sendMessage("<command com=\"get\"/>"));
			lSend.start();
			while (!lIn.readLine().equals("<command com=\"get\"/>"))
				;
			// This one frame is both the reply that sendMessage returns and the start_scheduler
			// ack that makes the client send fin_b again.
			lOut.write("ASCCH0004\n<ack ser=\"0\"><com>start_scheduler</com></ack>\nASCCF0004\n");
			lOut.flush();
			lSend.join(5000);
			assertEquals("<ack ser=\"0\"><com>start_scheduler</com></ack>", lReply[0]);
			while (!lIn.readLine().equals("<command com=\"fin_b\" ser=\"6\"/>"))
				;
			// a sendMessage that fails (here interrupted) leaves later frames to the readers
			Thread.currentThread().interrupt();
			// With the interrupt flag set, sendMessage returns null; the next frame must then
			// reach getNextReceivedMessage.
			assertNull(lClient.sendMessage("<command com=\"get\"/>"));
			lOut.write("ASCCH0005\n<ping/>\nASCCF0005\n");
			lOut.flush();
			assertTrue(until(() -> "<ping/>".equals(lClient.getNextReceivedMessage())));
			lClient.close();
		}
	}

	@Test
	public void commandsAndAcksAreParsed() throws Exception {
		CoreCommand lCommand = new CoreCommand();
		// The payload is Base64 text here, and getPayload returns it decoded.
		lCommand.fromXML("<command com=\"new\" type=\"job\"><payload>" + Base64.getEncoder().encodeToString("<job id=\"1\"/>".getBytes()) + "</payload></command>");
		assertEquals("new job <job id=\"1\"/>", lCommand.getCommandName() + " " + lCommand.getType() + " " + lCommand.getPayload());
		// Here the payload is plain XML; whitespace between tags is removed before comparing,
		// since the returned text may be laid out differently.
		lCommand.fromXML("<command com=\"upd\" type=\"job\"><payload><job id=\"2\"><state>2</state></job></payload></command>");
		assertEquals("<job id=\"2\"><state>2</state></job>", lCommand.getPayload().replaceAll(">\\s+<", "><").trim());
		// A leading XML comment is skipped, and the command name is taken from the first element.
		lCommand.fromXML("<!-- core --><ping/>");
		assertEquals("ping", lCommand.getCommandName());
		lCommand.setCommandName("fin_note");
		lCommand.jsFunction_addData("text", "a < b & c");
		String lXml = lCommand.toXML();
		// The message body is cut out between the header line and the ASCCF footer and parsed; the
		// text must come back as "a < b & c", so toXML escapes it.
		Element lText = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(lXml.substring(lXml.indexOf('\n') + 1, lXml.lastIndexOf("ASCCF"))))).getElementsByTagName("text").item(0);
		assertEquals("a < b & c", lText.getTextContent());
		ACKAnswer lAnswer = new ACKAnswer();
		// A leading comment is skipped here as well; the serial is parsed as a number and the
		// command is taken from the com child.
		lAnswer.parse("<!-- core --><ack ser=\"42\"><com>start_scheduler</com></ack>");
		assertEquals(42, lAnswer.getSerial());
		assertEquals("start_scheduler", lAnswer.getCommand());
	}

	/** Commands the core service holds for the app come out oldest first. */
	@Test
	public void heldCommandsComeOutInTheirOrder() throws Exception {
		// This service is built directly, without the app and without Host.
		CoreService lService = Robolectric.buildService(CoreService.class).create().get();
		Stack<CoreCommand> lHeld = new Stack<>();
		for (String lXml : List.of("<command com=\"new\" id=\"1\"/>", "<command com=\"del\" id=\"1\"/>")) {
			CoreCommand lCommand = new CoreCommand();
			lCommand.fromXML(lXml);
			lHeld.add(lCommand);
		}
		Field lField = CoreService.class.getDeclaredField("ivReceivedCoreCommands");
		lField.setAccessible(true);
		// The field is static, so it is set with a null target; the binder returns the held
		// commands in the order they were added, not in pop order.
		lField.set(null, lHeld);
		ICoreService lBinder = ICoreService.Stub.asInterface(lService.onBind(null));
		assertEquals("<command com=\"new\" id=\"1\"/>", lBinder.getNextReceivedMessage());
		assertEquals("<command com=\"del\" id=\"1\"/>", lBinder.getNextReceivedMessage());
	}

	/** Starts the app in core mode with the given extra config elements, as a new process would. */
	private MainActivity start(String aConfig) throws Exception {
		// Ends the previous start's threads and resets ASApp's static TemplateString and Shutdown,
		// so the template is loaded again and the app is not left shutting down.
		Host.stop();
		ASApp.TemplateString = null;
		ASApp.Shutdown = false;
		// core_offline_allowed lets the start go on in offline mode when no core can be reached.
		Host.write("config.xml", "<config><mode>core</mode><core_offline_allowed>true</core_offline_allowed>" + aConfig
				+ "<wifi_disabled>false</wifi_disabled><gps_on>false</gps_on></config>");
		return Host.start();
	}

	/** Starts the stand-in core server with the given arguments and waits until it listens; its output so far is dropped. */
	private void core(String... aArgs) throws Exception {
		// The server's .java source file is run directly by the java launcher of the JVM that runs
		// the tests.
		List<String> lCommand = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/core/CoreServer.java"));
		lCommand.addAll(List.of(aArgs));
		// stderr is merged into stdout, and both go to ivCoreOut.
		ivCore = new ProcessBuilder(lCommand).redirectErrorStream(true).redirectOutput(ivCoreOut).start();
		// The server prints this line once it is listening.
		assertTrue(until("core stand-in on"));
	}

	private void send(String aXml) throws Exception {
		// Each message is one line on the server's stdin, flushed at once so the server reads it
		// right away.
		ivCore.getOutputStream().write((aXml + "\n").getBytes(StandardCharsets.UTF_8));
		ivCore.getOutputStream().flush();
	}

	private String coreOut() {
		try {
			return Files.readString(ivCoreOut.toPath());
		} catch (IOException e) {
			// Before the server has written anything, the file may not exist yet, so "" lets until
			// keep polling.
			return "";
		}
	}

	private boolean until(String aCoreOutput) {
		return until(() -> coreOut().contains(aCoreOutput));
	}

	/** Lets the app run until the condition holds, at most 70 s (the UDP ping comes after 60 s). */
	private static boolean until(BooleanSupplier aCondition) {
		// 350 rounds of Host.run(200) give at least 70 s.
		for (int i = 0; i < 350; i++) {
			try {
				// A condition that throws, for example because find returned null, counts as not
				// met yet.
				if (aCondition.getAsBoolean())
					return true;
			} catch (RuntimeException e) {
				// not there yet
			}
			Host.run(200);
		}
		return false;
	}

	/** What CoreService's reconnect thread does once a minute without a ping, driven here at once. */
	private static void reconnect() throws Exception {
		// mBinder is an instance field of CoreService.INSTANCE; its private reconnect method is
		// called through reflection.
		Field lField = CoreService.class.getDeclaredField("mBinder");
		lField.setAccessible(true);
		Object lBinder = lField.get(CoreService.INSTANCE);
		Method lReconnect = lBinder.getClass().getDeclaredMethod("reconnect");
		lReconnect.setAccessible(true);
		lReconnect.invoke(lBinder);
	}
}
