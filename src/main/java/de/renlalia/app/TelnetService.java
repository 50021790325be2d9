/*
 * Service that starts a telnet server through Util the first time it is started and keeps the
 * returned handle. Later start requests only log a message. Binding returns a stub that declares
 * no methods of its own.
 */
package de.renlalia.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alledor.telnet.server.TelnetServer;

import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Util;

public class TelnetService extends Service
{
	private boolean ivRunning;
	private TelnetServer ivTelnetServer;
	
	private final ITelnetService.Stub mBinder = new ITelnetService.Stub()
	{

	};
	
	public IBinder onBind(Intent arg0)
	{
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "onBind called");
		
		return mBinder;
	}

	public void onCreate()
	{
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "TelnetService created");
	}

	public void onDestroy()
	{
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "CoreService stopped");
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		// onStart runs for each start request. The flag ensures only the first request starts a
		// server.
		if (!ivRunning)
		{
			ivRunning = true;
			
			ivTelnetServer = Util.startTelnetServer();

			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "TelnetService started");
		}
		else
		{
			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "TelnetService already running");
		}
	}
}
