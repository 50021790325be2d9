/*
 * Android service that pings the core address over UDP from one thread. onCreate publishes the
 * instance in INSTANCE, onStart starts the thread only on its first call for this instance, and
 * onDestroy clears INSTANCE and the thread field, which the loop checks each pass to stop. Binding
 * returns a stub with no methods.
 */
package de.renlalia.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.renlalia.app.ASConfiguration;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Service that sends a one-byte UDP datagram to the config's core_ip/core_port roughly every 60 seconds from one
 * background thread.
 */
public class UDPPingServiceImpl extends Service
{
  /**
   * Volatile so the loop sees the null written by onDestroy on the main thread.
   */
  private volatile Thread ivThread;
  /**
   * Only ever set to true, so later onStart calls on this instance start nothing.
   */
  private boolean ivIsRunning = false;
  public static UDPPingServiceImpl INSTANCE;

  @Override
  public IBinder onBind(Intent arg0)
  {
    ASLogging.log(ASLogging.SEVERITY_VERBOSE, "onBind called");
    return mBinder;
  }

  private final UDPPingService.Stub mBinder = new UDPPingService.Stub()
  {
  };

  @Override
  public void onCreate()
  {
    INSTANCE = this;
    ASLogging.log(ASLogging.SEVERITY_VERBOSE, "UDPPingService created");
  }

  @Override
  public void onDestroy()
  {
    INSTANCE = null;
    // ends the ping loop
    ivThread = null;
    ASLogging.log(ASLogging.SEVERITY_VERBOSE, "UDPPingService stopped");
  }

  @Override
  public void onStart(Intent intent, int startid)
  {
    if (!ivIsRunning)
    {
      ivIsRunning = true;
      ASLogging.log(ASLogging.SEVERITY_VERBOSE, "UDPPingService started");
      starteThread();
    }
    else
    {
      ASLogging.log(ASLogging.SEVERITY_VERBOSE, "UDPPingService already running");
    }
  }

  private void starteThread()
  {
    if(ivThread == null)
    {
      ivThread = new Thread(new Runnable()
      {
        public void run()
        {
          try
          {
            long counter = 0;
            byte[] data = new byte[1];

            DatagramSocket s = new DatagramSocket(null);

            // send a one-byte ping every 60 seconds
            while(ivThread != null)
            {
              // Each pass adds 100 for its 100 ms sleep; 600 passes reach 60000, so the first ping
              // goes out about 60 seconds after start, not at once.
              counter += 100;

              if(counter >= 60000)
              {
                counter = 0;

                try
                {
                  // Address is read from ASConfiguration at every ping, so a changed core IP or
                  // port applies at the next one.
                  DatagramPacket p = new DatagramPacket(data, data.length, new InetSocketAddress(ASConfiguration.getCoreIP(), ASConfiguration.getCorePort()));
                  s.send(p);

                  System.out.println("datagram send");
                }
                catch (IOException e)
                {
                  // A failed send is printed and the loop goes on to the next interval.
                  e.printStackTrace();
                }
              }

              Util.sleep(100);
            }
          }
          catch (Exception ex)
          {
            // Reached if the socket cannot be created; the thread then ends without pinging.
            ex.printStackTrace();
          }
        }
      });

      ivThread.start();
    } 
  }
}
