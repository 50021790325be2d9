package com.alledor.telnet.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alledor.telnet.server.security.SimpleAuthenticator;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TelnetServerTest
{
	private TelnetServer ivServer;
	private int ivPort;
	private Reader ivIn;
	private Writer ivOut;

	@Before
	public void setUp() throws Exception
	{
		try (ServerSocket lFree = new ServerSocket(0))
		{
			ivPort = lFree.getLocalPort();
		}
		ivServer = new TelnetServer(ivPort);
		ivServer.setAuthenticator(new SimpleAuthenticator("geheim"));
		ivServer.start();
		Socket lSocket = new Socket("127.0.0.1", ivPort);
		lSocket.setSoTimeout(5000);
		ivIn = new InputStreamReader(lSocket.getInputStream(), "UTF-8");
		ivOut = new OutputStreamWriter(lSocket.getOutputStream(), "UTF-8");
		read("Password: ");
	}

	@After
	public void tearDown()
	{
		ivServer.stop();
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
		while ((aEnd == null || lText.indexOf(aEnd) < 0) && (c = ivIn.read()) != -1)
			lText.append((char) c);
		return aEnd == null ? lText.toString() : lText.substring(0, lText.length() - aEnd.length());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		assertEquals("", send("falsch", null));
	}

	@Test
	public void sessionRunsCommands() throws Exception
	{
		send("geheim", "> ");
		for (int i = 1; i <= 4; i++)
			ivServer.log(Level.INFO, "line" + i);
		String lLog = send("log 3", "\n> ");
		assertFalse(lLog.contains("line1"));
		assertTrue(lLog.contains("INFO:") && lLog.contains("line2") && lLog.contains("line3") && lLog.contains("line4"));
		String lHelp = send("help", "\n> ");
		assertTrue(lHelp.contains("log - ") && lHelp.contains("tail - "));
		assertTrue(send("blah", "\n> ").contains("Unknown command: blah"));
		assertEquals("", send("quit", null));
	}
}
