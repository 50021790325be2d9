/*
 * Drives the telnet console over a real socket on 127.0.0.1. connect opens it and reads away the
 * password prompt, send writes one CRLF-terminated line, and read collects characters until an
 * expected ending or the end of the stream. The server closes the connection after a wrong
 * password and after quit, and read(null) then returns an empty string. The session and broadcast
 * tests first install the example and start the app through Host.
 */
package com.alledor.telnet.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.renlalia.app.ASApp;
import de.renlalia.app.Host;
import de.renlalia.app.TelnetService;
import de.renlalia.util.Constants;
import de.renlalia.util.DBUtil;
import de.renlalia.util.Util;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The telnet console as the app starts it (ASApp.onCreate, TelnetService), on Constants.TELNET_PORT. */
@RunWith(RobolectricTestRunner.class)
public class TelnetServerTest
{
	private Reader ivIn;
	private Writer ivOut;

	private void connect() throws Exception
	{
		Socket lSocket = new Socket("127.0.0.1", Constants.TELNET_PORT);
		// With a 5 s read timeout, a reply that never shows its ending fails the test with a
		// SocketTimeoutException instead of hanging it.
		lSocket.setSoTimeout(5000);
		ivIn = new InputStreamReader(lSocket.getInputStream(), "UTF-8");
		ivOut = new OutputStreamWriter(lSocket.getOutputStream(), "UTF-8");
		// The prompt comes right after the connect; reading it here means the next read starts at
		// the reply to the password line.
		read("Password: ");
	}

	/** Sends a line and returns the output up to (without) aEnd; aEnd null reads to the end of the stream. */
	private String send(String aLine, String aEnd) throws Exception
	{
		ivOut.write(aLine + "\r\n");
		ivOut.flush();
		return read(aEnd);
	}

	private String read(String aEnd) throws Exception
	{
		StringBuilder lText = new StringBuilder();
		int c;
		// The buffer is checked after each character, so reading stops as soon as aEnd is complete
		// and leaves the rest for the next call; with aEnd null it reads until read returns -1.
		while ((aEnd == null || lText.indexOf(aEnd) < 0) && (c = ivIn.read()) != -1)
			lText.append((char) c);
		// Since the loop stops right after aEnd, cutting aEnd.length() characters removes exactly
		// it: with "ok\n> " received and aEnd "> ", the result is "ok\n".
		return aEnd == null ? lText.toString() : lText.substring(0, lText.length() - aEnd.length());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		connect();
		// The server sends nothing after a wrong password and closes the socket, so reading to the
		// end yields "".
		assertEquals("", send("falsch", null));
	}

	/** The app's own log (a script's logging.log) in the console; tail goes on past the 1000 records kept. */
	@Test
	public void sessionReadsTheLog() throws Exception
	{
		Host.install(new File("example/offline"));
		Host.start();
		connect();
		send(Constants.TELNET_PASSWORD, "> ");
		// Writes four records from a script; the assertions below expect them to show as WARNING
		// records.
		ASApp.evaluateString("for (var i = 1; i <= 4; i++) logging.log(5, 'line' + i);");
		// "log 3" lists only the three newest records, so line1 is absent and line2 to line4 are
		// present.
		String lLog = send("log 3", "\n> ");
		assertFalse(lLog.contains("line1"));
		assertTrue(lLog.contains("WARNING:") && lLog.contains("line2") && lLog.contains("line3") && lLog.contains("line4"));
		// Reading up to "line4\n" uses up what tail shows of the records that already exist.
		send("tail", "line4\n");
		// 1196 more records go past the 1000 kept, so line1200 can only arrive if tail streams
		// records as they are written.
		for (int i = 5; i <= 1200; i++)
			Logger.getLogger("test").info("line" + i);
		read("line1200\n");
		String lHelp = send("help", "\n> ");
		assertTrue(lHelp.contains("log - ") && lHelp.contains("tail - "));
		assertTrue(send("log x", "\n> ").contains("Bad argument"));
		assertTrue(send("blah", "\n> ").contains("Unknown command: blah"));
		// log lists all it keeps while other threads log
		Thread lBusy = new Thread(() ->
		{
			while (!Thread.interrupted())
				Util.startTelnetServer().log(Level.INFO, "busy");
		});
		lBusy.start();
		try
		{
			// Each of the 20 listings must have more than 1000 lines while the other thread keeps
			// adding records.
			for (int i = 0; i < 20; i++)
				assertTrue(send("log 1000", "\n> ").split("\n").length > 1000);
		}
		finally
		{
			// The logging thread is interrupted and joined even when an assertion fails, so it
			// does not outlive the test.
			lBusy.interrupt();
			lBusy.join();
		}
		assertEquals("", send("quit", null));
	}

	/** Boot starts TelnetService, which uses the one server; shutdown stores its startup message. */
	@Test
	public void bootAndShutdownReceivers() throws Exception
	{
		Host.install(new File("example/offline"));
		Host.start();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.run(500);
		// The boot broadcast made the app start TelnetService, and Host.run created the service
		// and recorded it in SERVICES.
		assertTrue(Host.SERVICES.get(TelnetService.class.getName()) != null);
		// Two calls return the same instance, so the service and the app share one server.
		assertSame(Util.startTelnetServer(), Util.startTelnetServer());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Host.run(500);
		// DBUtil is initialised again here before the test reads back the startup messages that
		// shutdown wrote.
		DBUtil.init(RuntimeEnvironment.getApplication());
		assertTrue(DBUtil.readStartupMessages().get(0).contains("device_shutdown"));
	}
}
