/*
 * Keeps one TCP connection to a core server: outgoing text is framed with a header and footer that
 * carry a four-digit serial, and a background thread polls the socket, cuts complete frames out of
 * a buffer and queues their bodies for readers. Text accepted by isQueued is also kept in memory
 * and through DBUtil until an ack or err with the same serial arrives, and a start_scheduler ack
 * makes every kept message go out again. connect must succeed before any other call, since it
 * creates the socket, the buffers and the receive thread; close stops that thread before closing
 * the socket. sendMessage blocks until the thread delivers a frame, and getNextReceivedMessage
 * yields null meanwhile.
 */
package de.renlalia.core;

import android.util.Log;

import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.DBUtil;
import de.renlalia.util.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TCPClient
{
  /**
   * Set by close to end the receive loop; ivClosed below is set by that thread on exit and close
   * waits for it.
   */
  private boolean ivForceClose = false;
  private boolean ivClosed = false;
  private Socket ivSocket;
  private Thread ivReceiveThread;
  /**
   * Collects raw text across reads until a whole header-to-footer frame is present.
   */
  private StringBuffer ivReceiveBuffer;
  private LinkedList<String> ivReceivedMessages;
  /**
   * While true, getNextReceivedMessage returns null so other callers cannot take the reply
   * sendMessage is waiting for.
   */
  private boolean ivSyncTransferRunning;
  private boolean ivMessageReceived = false;
  /**
   * Static, so the framing serial counts across all instances; formatted with at least four
   * digits, e.g. 7 becomes 0007.
   */
  private static int ivSerialNumber = 0;
  
  /**
   * Messages waiting for an ack, always accessed under a lock on the list itself; filled by the
   * constructor and postMessage, trimmed by truncateCommand.
   */
  private List<MessageHolder> ivQueuedMessages = new ArrayList<MessageHolder>();
  
  public TCPClient(List<MessageHolder> aQueuedMessages)
  {
    // Restores messages stored by DBUtil, so ones still unacknowledged at an earlier shutdown stay
    // queued.
    List<MessageHolder> messagesFromDb = DBUtil.readQueuedMessages();
    if(messagesFromDb != null && messagesFromDb.size() > 0)
    {
      synchronized (ivQueuedMessages)
      {
        for(MessageHolder holder : messagesFromDb)
        {
          ASLogging.log(ASLogging.SEVERITY_VERBOSE, "Message added to resend queue: " + holder.SerialId);
          ivQueuedMessages.add(holder);
        }
      }
    }
  }

  /**
   * Returns true only when some socket connected and the receive thread was started. Each tried
   * entry is removed from aServerList, so the caller's list shrinks.
   */
  public boolean connect(String aFixedIP, List<String> aServerList)
  {
    // Tries localhost first, then random servers from the list,
    // and falls back to the fixed address if none of them could be reached.

    boolean wasConnectedSuccessful = true;

    Log.d("de.renlalia.app", "start connecting");

    // localhost
    try
    {
      // Every attempt, here and below, waits at most 10 seconds to connect.
      ivSocket = new Socket();  
      ivSocket.connect(new InetSocketAddress("127.0.0.1",1764), 10000);
      Log.d("de.renlalia.app", "connected with 127.0.0.1:1764");
    }
    catch (Exception e)
    {
      ivSocket = null;

      try
      {
        // std. server list
        if (aServerList != null)
        {
          Log.d("de.renlalia.app", "serverlist != null");

          while(aServerList.size() > 0)
          {
            // Math.random() is in [0,1), so with 3 entries the index is 0, 1 or 2; removing the
            // entry tries each server at most once.
            int randomIndex = (int)(Math.random() * aServerList.size());
            String server = aServerList.get(randomIndex);
            aServerList.remove(randomIndex);

            // An entry without ":port" or with a non-numeric port throws outside the inner try,
            // lands in the outer catch and ends connect with false without trying the fixed
            // address.
            String ip = server.split(":")[0];
            int port = Integer.valueOf(server.split(":")[1]);

            try
            {
              Log.d("de.renlalia.app", "trying to connect to " + ip + ":" + port);

              ivSocket = new Socket();  
              ivSocket.connect(new InetSocketAddress(ip,port), 10000);

              Log.d("de.renlalia.app", "connected with " + ip + ":" + port);

              break;
            }
            catch (Exception ex)
            {
              ivSocket = null;
            }
          }
        }
        else {
          Log.d("de.renlalia.app", "serverlist == null!");
        }

        // Reached when the list was null, empty or every server failed.
        if (ivSocket == null)
        {
          //connect to fixed ip server
          try
          {
            String ip = aFixedIP.split(":")[0];
            int port = Integer.valueOf(aFixedIP.split(":")[1]);

            ivSocket = new Socket();  
            ivSocket.connect(new InetSocketAddress(ip,port), 10000);

            Log.d("de.renlalia.app", "connected with " + ip + ":" + port);
          }
          catch (Exception ex)
          {
            ivSocket = null;
          }
        }
      }
      catch (Exception ex)
      {
        wasConnectedSuccessful = false;
      }
    }

    if(ivSocket != null)
    {
      // Created per connection; readMessageString, truncateCommand and the received-message
      // methods all assume they are non-null.
      ivReceiveBuffer = new StringBuffer();
      ivReceivedMessages = new LinkedList<String>();
      ivReceiveThread = new Thread(new Runnable()
      {
        public void run()
        {
          // Reads and sleeps 10 ms per pass while the socket is open; once it is closed the loop
          // only re-checks the flag.
          while(!ivForceClose)
          {
            if(ivSocket != null && !ivSocket.isClosed())
            {
              readMessageString();
              Util.sleep(10);
            }
          }

          // Tells close the thread no longer touches the socket, so it may be closed.
          ivClosed = true;
        }
      });
      ivReceiveThread.start();
    }
    else
    {
      wasConnectedSuccessful = false;
    }

    return wasConnectedSuccessful;
  }

  public void close()
  {
    // Only valid after a successful connect: ivClosed is set only by the receive thread, and
    // ivSocket must be non-null.
    ivForceClose = true;
    Log.d("de.renlalia.app", "Stopping thread....");
    while(!ivClosed)
    {
      try
      {
        Thread.sleep(1);
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace();
      }
    }
    Log.d("de.renlalia.app", "Thread finished");
    try
    {
      ivSocket.close();
      ivSocket = null;
      Log.d("de.renlalia.app", "Socket closed");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  private String getNextSerialNumber()
  {
    ivSerialNumber++;
    // Serial 1 gives "0001", which truncateCommand skips as exactly four characters.
    return String.format("%04d", ivSerialNumber);
  }

  private String addFooterAndHeader(String aMessage)
  {
    String nextSerial = getNextSerialNumber();
    // With serial 12 the frame is header + "0012", newline, message, newline, footer + "0012",
    // newline; println then adds a line separator.
    return String.format("%s%s\n%s\n%s%s\n", CoreCommand.PACKETHEADER, nextSerial, aMessage, CoreCommand.PACKETFOOTER, nextSerial);
  }

  /**
   * Writes like postMessage but never queues, so the start_scheduler resend does not add messages
   * twice; each resend gets a fresh framing serial.
   */
  public synchronized void postMessageInternal(String aMessage)
  {
    try
    {
      String frame = addFooterAndHeader(aMessage);

      if (ivSocket != null)
      {
        if (ivSocket.isConnected())
        {
          // Autoflush makes println send at once; the writer is left open because closing it would
          // close the socket's stream.
          PrintWriter out = new PrintWriter(
                  new BufferedWriter(
                          new OutputStreamWriter(
                                  ivSocket.getOutputStream())), true);
          out.flush();
          out.println(frame);
        }
      }

      Log.d("de.renlalia.app", "post message: " + frame);
    }
    catch (Exception e)
    {
      ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
    }
  }

  /** Only text beginning exactly with <command com="fin_ waits for an ack and is queued for resending. */
  public static boolean isQueued(String aMessage)
  {
    return aMessage.startsWith("<command com=\"fin_");
  }

  /**
   * A message of the queued kind is queued and stored before writing, so it is kept for resending
   * even if the socket is null or the write fails.
   */
  public synchronized void postMessage(String aMessage)
  {
    try
    {
      // The queued SerialId is read from the message text, not from the framing serial, and acks
      // are matched against it.
      if(isQueued(aMessage))
      {
        // is wait for answer command
        // queue to resend if none answer comes

        long serialNumber = Util.getMessageSerialNumber(aMessage);
        MessageHolder queuedMessage = new MessageHolder();
        queuedMessage.SerialId = serialNumber;
        queuedMessage.Message = aMessage;

        synchronized (ivQueuedMessages)
        {
          ASLogging.log(ASLogging.SEVERITY_VERBOSE, "added message to answer queue: " + serialNumber);
          ivQueuedMessages.add(queuedMessage);
          // Stored inside the lock so the list and the database change together.
          DBUtil.saveMessageToQueue(serialNumber, aMessage);
        }
      }

      String frame = addFooterAndHeader(aMessage);

      if (ivSocket != null)
      {
        if (ivSocket.isConnected())
        {
          PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(ivSocket.getOutputStream())), true);
          out.flush();
          out.println(frame);
        }
      }

      Log.d("de.renlalia.app", "post message: " + frame);
    }
    catch(Exception e)
    {
      ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
    }
  }

  /**
   * Blocks without time limit until the receive thread queues any frame, then returns the oldest
   * queued body, which can be a frame that arrived before this request. Returns null if the socket
   * is null or a write fails.
   */
  public synchronized String sendMessage(String aMessage)
  {
    String receivedMessage = null;

    try
    {
      // Cleared before sending so only a frame queued from now on ends the wait.
      ivMessageReceived = false;
      ivSyncTransferRunning = true;

      PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(ivSocket.getOutputStream())), true);

      String frame = addFooterAndHeader(aMessage);
      out.println(frame);

      Log.d("de.renlalia.app", "send message: " + frame);

      while(!ivMessageReceived)
      {
        Thread.sleep(1);
      }

      receivedMessage = getNextReceivedMessageInternal();
      Log.d("de.renlalia.app", "received message: " + receivedMessage);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      // Reset even on failure so getNextReceivedMessage serves readers again.
      ivSyncTransferRunning = false;
    }
    
    return receivedMessage;
  }

  /**
   * Reads only what available() reports, so the call never blocks and the loop keeps checking
   * ivForceClose.
   */
  private void readMessageString()
  {
    try
    {
      InputStream is = ivSocket.getInputStream();

      int bytesAvailable = is.available();
      if(bytesAvailable > 0)
      {
        byte[] arr = new byte[bytesAvailable];
        is.read(arr, 0, bytesAvailable);
        ivReceiveBuffer.append(new String(arr));

        truncateCommand();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Uses the first header and first footer in the buffer; any text before the header is discarded
   * together with the frame.
   */
  private void truncateCommand()
  {
    boolean cont = true;

    while(cont)
    {
      int ixHeader = ivReceiveBuffer.indexOf(CoreCommand.PACKETHEADER);
      int ixFooter = ivReceiveBuffer.indexOf(CoreCommand.PACKETFOOTER);

      // Stops when either marker is missing, leaving a partial frame for the next read.
      cont = (ixHeader >= 0) && (ixFooter >= 0);

      if(cont)
      {
        // skip header tag and its 4-digit serial number
        String commandXML = ivReceiveBuffer.substring(CoreCommand.PACKETHEADER.length() + ixHeader + 4, ixFooter).trim();

        Log.d("de.renlalia.app", "received commandXML: " + commandXML);

        // Deletes through the footer and its four serial digits; the trailing newline stays and is
        // dropped by trim with the next frame.
        ivReceiveBuffer.delete(0, ixFooter + CoreCommand.PACKETFOOTER.length() + 4);

        // Ack and err bodies are used for queue upkeep here and are still queued for readers below
        // like any other frame.
        if (commandXML.startsWith("<ack") || commandXML.startsWith("<err"))
        {
          ACKAnswer answer = new ACKAnswer();
          answer.parse(commandXML);

          // remove from answer queue
          synchronized (ivQueuedMessages)
          {
            if(answer.getCommand() != null && answer.getCommand().equals("start_scheduler"))
            {
              // on start_scheduler resend all queued messages
              if(ivQueuedMessages != null && ivQueuedMessages.size() > 0)
              {
                // Resent from a copy on its own thread: postMessageInternal takes the instance lock,
                // which postMessage holds while it waits for the queue lock, and sendMessage holds
                // while it waits for this thread to deliver its reply.
                final List<MessageHolder> lResend = new ArrayList<MessageHolder>(ivQueuedMessages);
                new Thread(new Runnable()
                {
                  public void run()
                  {
                    for(MessageHolder mh : lResend)
                    {
                      postMessageInternal(mh.Message);
                    }
                  }
                }).start();
              }
            }
            else
            {
              if(ivQueuedMessages.size() > 0)
              {
                MessageHolder toRemove = null;
                int index = -1;

                // Scans the whole list, so with duplicate serials only the last match is removed.
                for(int i = 0; i < ivQueuedMessages.size(); i++)
                {
                  MessageHolder holder = ivQueuedMessages.get(i);

                  if(holder.SerialId == answer.getSerial())
                  {
                    toRemove = holder;
                    index = i;
                  }
                }

                if(toRemove != null)
                {
                  ASLogging.log(ASLogging.SEVERITY_VERBOSE, "remove queued message: " + answer.getSerial());
                  DBUtil.deleteMessageFromQueue(answer.getSerial());
                  ivQueuedMessages.remove(index);
                  Log.d("de.renlalia.app", "queued message removed");
                }
              }               
            }
          }             
        }

        synchronized(ivReceivedMessages)
        {
          System.out.println("message added to queue");
          ivReceivedMessages.add(commandXML);
          // Set after the add under the same lock, so sendMessage finds the body when it polls.
          ivMessageReceived = true;
        }
      }
    }
  }

  /**
   * Requires a successful connect, since the lock object is created there.
   */
  public boolean receivedMessagesAvailable()
  {
    synchronized(ivReceivedMessages)
    {
      return !ivReceivedMessages.isEmpty();
    }
  }

  private String getNextReceivedMessageInternal()
  {
    synchronized(ivReceivedMessages)
    {
      String result = null;
      if(ivReceivedMessages != null && ivReceivedMessages.size() > 0)
      {
        result = ivReceivedMessages.poll();
      }
      return result;
    }
  }

  public String getNextReceivedMessage()
  {
    // Also null when nothing is queued.
    return (ivSyncTransferRunning)?null:getNextReceivedMessageInternal();
  }
}
