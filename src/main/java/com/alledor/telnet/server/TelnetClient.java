/*
 * Runs one connection's session. If the server has an authenticator it must accept the client
 * first. Then the loop writes a "> " prompt, reads a UTF-8 line and passes its
 * whitespace-separated tokens to the built-in help or to a static command method from the server's
 * map. The running flag, the socket and the server's client list are shared with TelnetServer,
 * whose stop() calls close() from another thread.
 */
package com.alledor.telnet.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;

/**
 * One telnet session (run in its own thread): authentication, then prompt, read a line and run
 * the command it names until quit or end of input.
 */
public class TelnetClient implements Runnable
{
	private TelnetServer ivServer;
	private Socket ivSocket;
	private Writer ivOut;
	private BufferedReader ivIn;
	/**
	 * Volatile so that a close() on another thread is seen by the loop in run(). Closing the
	 * socket also makes a blocked readLine throw, which ends run().
	 */
	private volatile boolean ivRunning = true;

	TelnetClient(TelnetServer aServer, Socket aSocket) throws IOException
	{
		ivServer = aServer;
		ivSocket = aSocket;
		ivOut = new BufferedWriter(new OutputStreamWriter(aSocket.getOutputStream(), StandardCharsets.UTF_8));
		ivIn = new BufferedReader(new InputStreamReader(aSocket.getInputStream(), StandardCharsets.UTF_8));
	}

	public Writer getOut()
	{
		return ivOut;
	}

	public BufferedReader getIn()
	{
		return ivIn;
	}

	public boolean isRunning()
	{
		return ivRunning;
	}

	public void run()
	{
		try
		{
			if (ivServer.ivAuthenticator != null && !ivServer.ivAuthenticator.authenticate(this))
			{
				ivServer.log(Level.WARNING, "Login failed from " + ivSocket.getRemoteSocketAddress());
				// This return still passes through finally, so the socket is closed and the client
				// leaves the server's list.
				return;
			}
			while (ivRunning)
			{
				ivOut.write("> ");
				ivOut.flush();
				String lLine = ivIn.readLine();
				// A null line means the peer closed its side. "quit" with spaces around it also
				// ends the session.
				if (lLine == null || lLine.trim().equals("quit"))
					break;
				if (!lLine.trim().isEmpty())
					execute(lLine.trim().split("\\s+"));
			}
		}
		catch (IOException e)
		{
			// connection lost
		}
		finally
		{
			close();
		}
	}

	/**
	 * Command methods take (server, client, args...): token i fills parameter i+1. Parameters
	 * without a token stay null, and non-String parameters are built with their static
	 * valueOf(String), for example Integer.valueOf("5").
	 */
	private void execute(String[] aTokens) throws IOException
	{
		if (aTokens[0].equals("help"))
		{
			for (Map.Entry<String, Method> lEntry : ivServer.ivCommands.entrySet())
			{
				TelnetCommand lCommand = lEntry.getValue().getAnnotation(TelnetCommand.class);
				ivOut.write(lEntry.getKey() + " - " + lCommand.help() + (lCommand.usage().isEmpty() ? "" : " Usage: " + lCommand.usage()) + "\n");
			}
			ivOut.write("help - list the commands.\nquit - end the session.\n");
			ivOut.flush();
			return;
		}
		Method lMethod = ivServer.ivCommands.get(aTokens[0]);
		if (lMethod == null)
		{
			ivOut.write("Unknown command: " + aTokens[0] + " (try help)\n");
			ivOut.flush();
			return;
		}
		Class<?>[] lTypes = lMethod.getParameterTypes();
		Object[] lArgs = new Object[lTypes.length];
		lArgs[0] = ivServer;
		lArgs[1] = this;
		try
		{
			// Too many tokens are rejected. For a method (server, client, String), "echo a b"
			// gives 3 + 1 > 3 and the usage is shown.
			if (aTokens.length + 1 > lTypes.length)
				throw new IllegalArgumentException();
			for (int i = 2; i < lTypes.length; i++)
			{
				if (i - 1 < aTokens.length)
					lArgs[i] = lTypes[i] == String.class ? aTokens[i - 1] : lTypes[i].getMethod("valueOf", String.class).invoke(null, aTokens[i - 1]);
			}
		}
		catch (Exception e)
		{
			String lUsage = lMethod.getAnnotation(TelnetCommand.class).usage();
			ivOut.write("Bad argument. Usage: " + (lUsage.isEmpty() ? aTokens[0] : lUsage) + "\n");
			ivOut.flush();
			return;
		}
		try
		{
			// The null target works because addCommandHandler registers only static methods. A
			// failing command is logged and the session goes on.
			lMethod.invoke(null, lArgs);
		}
		catch (IllegalAccessException | InvocationTargetException e)
		{
			ivServer.log(Level.SEVERE, "Command " + aTokens[0] + " failed: " + e);
		}
	}

	void close()
	{
		ivRunning = false;
		try
		{
			ivSocket.close();
		}
		catch (IOException e)
		{
		}
		// Locks the same list the accept loop adds to.
		synchronized (ivServer.ivClients)
		{
			ivServer.ivClients.remove(this);
		}
	}
}
