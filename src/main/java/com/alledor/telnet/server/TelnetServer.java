/*
 * Binds a port in start() and accepts connections on its own thread. Each socket becomes a
 * TelnetClient that runs on a new thread and is tracked in ivClients. The command map and the
 * authenticator are plain fields that every client thread reads directly. stop() closes the server
 * socket, which ends the accept loop, and then closes each tracked session. All log messages pass
 * through the TelnetLogger created in the constructor.
 */
package com.alledor.telnet.server;

import com.alledor.telnet.server.logging.TelnetLogger;
import com.alledor.telnet.server.security.Authenticator;
import com.alledor.telnet.server.util.TelnetServerException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Telnet server: accepts connections on a port and runs one TelnetClient thread per connection.
 * Commands are the static methods annotated with TelnetCommand of the registered handler classes.
 */
public class TelnetServer implements Runnable
{
	/**
	 * A TreeMap keeps the names sorted, so help lists the commands alphabetically.
	 */
	final Map<String, Method> ivCommands = new TreeMap<String, Method>();
	/**
	 * Guarded by synchronizing on the list itself, here and in TelnetClient.close.
	 */
	final List<TelnetClient> ivClients = new ArrayList<TelnetClient>();
	Authenticator ivAuthenticator;
	private int ivPort;
	private ServerSocket ivServerSocket;
	private TelnetLogger ivLogger;

	public TelnetServer(int aPort) throws TelnetServerException
	{
		// Port 0 is accepted, and ServerSocket then picks a free port.
		if (aPort < 0 || aPort > 65535)
			throw new TelnetServerException();
		ivPort = aPort;
		ivLogger = new TelnetLogger(this);
	}

	public void addCommandHandler(Class<?> aHandlerClass)
	{
		// getMethods yields only public methods, inherited ones included. A later handler with the
		// same command name replaces the earlier entry.
		for (Method lMethod : aHandlerClass.getMethods())
		{
			TelnetCommand lCommand = lMethod.getAnnotation(TelnetCommand.class);
			if (lCommand != null && Modifier.isStatic(lMethod.getModifiers()))
				ivCommands.put(lCommand.command(), lMethod);
		}
	}

	public void setAuthenticator(Authenticator aAuthenticator)
	{
		ivAuthenticator = aAuthenticator;
	}

	/**
	 * Opens the port and starts the accept thread; throws if the port cannot be bound.
	 */
	public void start() throws TelnetServerException
	{
		try
		{
			ivServerSocket = new ServerSocket(ivPort);
		}
		catch (IOException e)
		{
			log(Level.SEVERE, "Cannot listen on port " + ivPort + ": " + e.getMessage());
			throw new TelnetServerException();
		}
		new Thread(this, "TelnetServer").start();
		log(Level.INFO, "Telnet server listening on port " + ivPort);
	}

	public void run()
	{
		try
		{
			while (true)
			{
				// Blocks until a connection arrives. Closing the server socket in stop() makes
				// this throw, which ends the loop.
				Socket lSocket = ivServerSocket.accept();
				log(Level.INFO, "Connection from " + lSocket.getRemoteSocketAddress());
				TelnetClient lClient = new TelnetClient(this, lSocket);
				synchronized (ivClients)
				{
					ivClients.add(lClient);
				}
				new Thread(lClient, "TelnetClient").start();
			}
		}
		catch (IOException e)
		{
			// server socket closed by stop()
		}
	}

	/**
	 * Closes the port and ends all sessions.
	 */
	public void stop()
	{
		try
		{
			if (ivServerSocket != null)
				ivServerSocket.close();
		}
		catch (IOException e)
		{
		}
		synchronized (ivClients)
		{
			// Iterates a copy because each close() removes the client from ivClients. Taking the
			// same lock again inside close() is allowed, since Java monitors are reentrant.
			for (TelnetClient lClient : new ArrayList<TelnetClient>(ivClients))
				lClient.close();
		}
	}

	/**
	 * Synchronized so that the accept thread and the client threads publish to the logger one at a
	 * time.
	 */
	public synchronized void log(Level aLevel, String aMessage)
	{
		getLogger().publish(new LogRecord(aLevel, aMessage));
	}

	public TelnetLogger getLogger()
	{
		return ivLogger;
	}
}
