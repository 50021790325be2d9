/*
 * Runs an Android bound service that keeps a TCP link to a core server, authenticates the device
 * and passes XML messages between that server and client apps through an IPC binder. A client
 * calls connect, which opens a TCPClient, starts four background threads and sends the auth
 * command. The threads take turns on shared fields: one moves received messages into a shared
 * queue, one pings every ten seconds once the scheduler runs, one reconnects when pings stop
 * arriving, and one uploads queued files in Base64 chunks, sending the next chunk only after the
 * server acks the last. When the server can't be reached and offline use is allowed, a saved auth
 * answer restores the session. Clients read queued messages with getNextReceivedMessage and send
 * with postMessageXML or sendMessageXML.
 */
package de.renlalia.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import de.renlalia.app.AuthAnswerHolder;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Base64;
import de.renlalia.util.Constants;
import de.renlalia.util.DBUtil;
import de.renlalia.util.DownloadTask;
import de.renlalia.util.UncaughtExceptionHandler;
import de.renlalia.util.UploadMetadata;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CoreService extends Service
{
	/**
	 * Set in onCreate and cleared in onDestroy; each worker thread builds its uncaught-exception
	 * handler from it.
	 */
	public static CoreService INSTANCE;
	
	/**
	 * Time in ms of the last ping from the core, or 0 right after connect; the reconnect thread
	 * compares it against RECONNECT_INTERVAL.
	 */
	private long                ivLastPingFromCore = 0L;
	/**
	 * Queue of commands for client apps, created anew by startThreads, appended by processCommand
	 * and drained by getNextReceivedMessage, both under its own lock.
	 */
	private static Stack<CoreCommand>		ivReceivedCoreCommands;
	/**
	 * Guards startThreads so the threads are created once until stopCoreServices clears it.
	 */
	private boolean ivThreadStarted = false;
	/**
	 * Each worker loops while its own field is non-null, so setting a field to null ends that loop
	 * after its current pass.
	 */
	private Thread ivPingThread;
	private Thread ivReconnectThread;
	private Thread ivFileUploadThread;
	private Thread ivProcessCoreCommandsThread;

	/**
	 * Null whenever no socket is open; the send and post methods check this before use.
	 */
	private TCPClient     ivTCPClient;

	//Connection States: 0=disconnected, 1=disconnected but offline operation possible, 2=connected
	private int         ivConnectionState = Constants.CORE_CONNECTION_STATE_NOT_CONNECTED;
	/**
	 * Error text from the server's auth answer; while non-null, connect does not fall back to
	 * offline mode.
	 */
	private String ivConnectionError;

	private String                ivDefaultServer;
	/**
	 * Kept so the reconnect thread can call connect again with the same servers.
	 */
	private List<String>        ivServerList;
	private boolean               ivOfflineAllowed;
	/**
	 * Becomes true only when startScheduler runs while connected; it gates both pinging and the
	 * ping-timeout check.
	 */
	private boolean               ivSchedulerStarted = false;

	/**
	 * 60000 ms, used both as the reconnect thread's sleep and as the allowed gap since the last
	 * core ping.
	 */
	private final static int       RECONNECT_INTERVAL = 60000;
	/**
	 * Number of failed reconnects, sent to the server as the recon element; only while it is 0
	 * does an auth error clear the stored data.
	 */
	private int                   ivReconnectCounter;

	/**
	 * States of reconnect(): idle until a timeout, then disconnected, and connected while an
	 * attempt is under way.
	 */
	private final static int   RECON_IDLE         = 0;
	private final static int   RECON_DISCONNECTED = 1;
	private final static int   RECON_CONNECTED    = 2;
	private int              ivCoreReconnectState;

	/**
	 * Set in onDestroy and exposed through isCancelled.
	 */
	private static boolean ivCancelled;

	/**
	 * Lets onStart tell the first start from repeated start requests.
	 */
	private static boolean ivRunning=false;

	/**
	 * File currently being uploaded, holding its name, next chunk index and Base64 text; null when
	 * no upload is active.
	 */
	private UploadMetadata ivCurrentFileToUploadMetadata;
	/**
	 * True when the next chunk may be sent; set when a file is loaded and on a matching ack,
	 * cleared after each chunk is posted.
	 */
	private boolean ivSendNextChunkAllowed;
	private int ivCurrentUploadPercentDone;

	/**
	 * Parsed auth answer, from the server or from the saved copy; the account getters return null
	 * while it is unset.
	 */
	private AuthAnswerHolder ivAuthAnswerHolder;
	
	private boolean ivDeviceRooted;

	private PowerManager           ivPowerManager;
	private PowerManager.WakeLock  ivWakeLock;

	/**
	 * Every bind gets the same stub instance.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
        ASLogging.log(ASLogging.SEVERITY_VERBOSE, "onBind called");
		return mBinder;
	}

	/**
	 * Implementierung der Stub-Methoden, die über IPC (Interprozess-Kommunikation verwendet werden
	 * können
	 */
	private final ICoreService.Stub mBinder = new ICoreService.Stub()
	{
		// Intentionally empty; nothing in the service reacts to app pings.
		public void appPing() {
		}

		// Replaces any open connection, then tries the servers; returns true only if both the
		// socket and authentication succeed.
		public boolean connect(String aDefault, List<String> aServerList, boolean aOfflineAllowed) throws RemoteException
		{
			ivDefaultServer    = aDefault;
			ivServerList       = new ArrayList<String>(aServerList);
			ivOfflineAllowed   = aOfflineAllowed;
			ivCurrentFileToUploadMetadata = null;
			ivConnectionError = null;

			boolean connectionOK = true;

			// An open socket is closed before a new client replaces it.
			if (ivConnectionState == Constants.CORE_CONNECTION_STATE_CONNECTED)
			{
				ivTCPClient.close();
				ivTCPClient = null;
				
				ivConnectionState = Constants.CORE_CONNECTION_STATE_NOT_CONNECTED;
			}
			
			ivTCPClient = new TCPClient(null);
			
			// Reset so the ping timeout does not fire until auth or startScheduler stamps a fresh
			// time.
			ivLastPingFromCore = 0;
			
			ivConnectionState = Constants.CORE_CONNECTION_STATE_NOT_CONNECTED;
			
			if (ivTCPClient.connect(aDefault, aServerList) == true)
			{
				ivConnectionState = Constants.CORE_CONNECTION_STATE_CONNECTED;
				// Threads start before authentication; the message thread only reads while the
				// state is connected.
				startThreads();
				Log.d("de.renlalia.app", "TCP/IP connected");
				// On auth failure the socket is dropped; offline mode is chosen only if the server
				// sent no error text, for example when no answer came back.
				if(initCoreCommunication() == false)
				{
					ivTCPClient.close();
					ivTCPClient = null;
					ivConnectionState = Constants.CORE_CONNECTION_STATE_NOT_CONNECTED;
					if (ivConnectionError == null)
					{
						if (ivOfflineAllowed == true)
						{
							ivConnectionState = Constants.CORE_CONNECTION_STATE_OFFLINE;
							if (restoreOfflineSession())
							{
								startThreads();
							}
						}
					}
					connectionOK = false;
					Log.d("de.renlalia.app", "TCP/IP not connected");
				}
			}
			else
			{
				// The socket never opened: offline mode starts the threads whether or not a saved
				// session was found.
				ivTCPClient = null;
				if (ivOfflineAllowed == true)
				{
					ivConnectionState = Constants.CORE_CONNECTION_STATE_OFFLINE;
					restoreOfflineSession();
					startThreads();
				}
				connectionOK = false;
				Log.d("de.renlalia.app", "TCP/IP not connected");
			}
			// False covers the offline fallback too, so callers use getConnectionState to tell
			// offline from not connected.
			return connectionOK;
		}

		public String getConnectionError() throws RemoteException
		{
			return ivConnectionError;
		}

		// Only has effect while connected; stamping the ping time starts the reconnect timeout
		// from now.
		public void startScheduler()
		{
			if (ivConnectionState == Constants.CORE_CONNECTION_STATE_CONNECTED)
			{
				String startSchedulerMessage = "<command com=\"start_scheduler\"></command>";

				postMessageXML(startSchedulerMessage);
				
				ivSchedulerStarted = true;
				ivLastPingFromCore = System.currentTimeMillis();
			}
		}

		public void disconnect()
		{
			if(ivTCPClient!=null)
			{
				ivTCPClient.close();
				ivTCPClient = null;
			}
			ivConnectionState = Constants.CORE_CONNECTION_STATE_NOT_CONNECTED;
		}


		// Only clears the thread fields and the started flag; threads are not interrupted, so each
		// finishes its current sleep first, up to 60 s for the reconnect thread.
		public void stopCoreServices()
		{
			//Threads in der Core-Componente beenden (sofern sie schon gestartet wurden
			ivProcessCoreCommandsThread = null;
			ivReconnectThread = null;
			ivPingThread = null;
			ivFileUploadThread = null;
			ivThreadStarted = false;
		}


		public int getConnectionState()
		{
			return ivConnectionState;
		}

		// Returns null if the queue was never created or is empty; remove(0) takes the oldest
		// entry, so messages come out in arrival order.
		public String getNextReceivedMessage()
		{
			String receivedMessage = null;
			if (ivReceivedCoreCommands != null)
			{
				synchronized(ivReceivedCoreCommands)
				{
					if (ivReceivedCoreCommands.size()> 0)
					{
						CoreCommand cc = ivReceivedCoreCommands.remove(0);
						if (cc != null)
						{
							receivedMessage = cc.getXMLString();
						}
					}
				}
			}
			return receivedMessage;
		}

		// Without a socket, messages that TCPClient.isQueued accepts are stored through
		// Util.addMessageToQueue and still count as sent; others return false, as do exceptions.
		public synchronized boolean postMessageXML(String aMessage)
		{
			boolean messageOK = true;
			try
			{
				if (ivTCPClient != null)
					ivTCPClient.postMessage(aMessage);
				else if (TCPClient.isQueued(aMessage))
					Util.addMessageToQueue(aMessage);
				else
					messageOK = false;
			}
			catch (Exception ex)
			{
				messageOK = false;

				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
			return messageOK;
		}


		// Blocks for the reply from TCPClient; returns null when no socket is open or the send
		// throws.
		public synchronized String sendMessageXML(String aMessage ) throws RemoteException
		{
			String result = null;
			try
			{
				if (ivTCPClient != null)
					result = ivTCPClient.sendMessage(aMessage);
			}
			catch(Exception ex)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}

			return result;
		}

		private void startThreads()
		{
			if (ivThreadStarted == false)
			{
				ivThreadStarted = true;
					
				// A new queue each time, so messages left from an earlier run are dropped.
				ivReceivedCoreCommands = new Stack<CoreCommand>();
				if (ivProcessCoreCommandsThread == null)
				{
					ivProcessCoreCommandsThread = new Thread(new Runnable()
					{
						public void run()
						{
					        ASLogging.log(ASLogging.SEVERITY_VERBOSE, "core message thread started");
							Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(CoreService.INSTANCE));
							while (ivProcessCoreCommandsThread != null)
							{
								try
								{
									//Wir wollen nur dann loslegen, wenn der Service vollständig initialisiert
									//ist und etwas zu tun hat
									if (ivConnectionState == Constants.CORE_CONNECTION_STATE_CONNECTED)
									{
										//Alle vorliegenden Commands verarbeiten
										CoreCommand cc;
										// Drains every message TCPClient has ready, then sleeps 1
										// ms before polling again.
										do
										{
											cc = null;
											
											String xmlMessage = null;
											
											if (ivTCPClient != null)
												xmlMessage = ivTCPClient.getNextReceivedMessage();
											
											if (xmlMessage != null)
											{
												cc = new CoreCommand();
												cc.fromXML(xmlMessage);
												if (cc != null)
												{
													// Holding the queue lock while processing keeps a
													// client read from interleaving with the append in
													// processCommand.
													synchronized(ivReceivedCoreCommands)
													{
														processCommand(cc);
													}
												}
											}
										}
										while (cc != null);
									}
									Thread.sleep(1);
								}
								catch (Exception ex)
								{
									ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
								}
							}
						}
					});
					ivProcessCoreCommandsThread.start();
				}

				if (ivPingThread == null)
				{
					ivPingThread = new Thread(new Runnable()
					{
						public void run()
						{
							Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(CoreService.INSTANCE));
							// Pings only while the device is online and the scheduler runs; the
							// core's ping replies keep ivLastPingFromCore fresh.
							while (ivPingThread != null)
							{
									//Warte 10 Sekunden
									Util.sleep(10000);

									//Nur pingen wenn die Verbindung zum Server aufrecht ist
									if((Util.isOnline(CoreService.this) == true) && (ivSchedulerStarted == true))
									{
										String pingMessage = "<ping></ping>";
										postMessageXML(pingMessage);
									}
							}
						}
					});
					ivPingThread.setPriority(Thread.MIN_PRIORITY);
					ivPingThread.start();
					System.out.println("ivPingThread thread id = "+ivPingThread.getId());
				}
				if (ivReconnectThread == null)
				{
					ivReconnectThread = new Thread(new Runnable()
					{
						public void run()
						{
							System.out.println("CoreService: starte reconnect thread");
							Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(CoreService.INSTANCE));
							// Example: last ping at 100000 ms, checked at 170000 ms, which exceeds
							// 160000, so reconnect runs. In offline state the time may be 0, so
							// each check then reconnects.
							while (ivReconnectThread != null)
							{
								//Warte 1 Minute
								Util.sleep(RECONNECT_INTERVAL);
								
								//Wir wollen nur dann loslegen, wenn der Service vollständig initialisiert
								//ist und etwas zu tun hat
								if ((ivLastPingFromCore > 0 && (ivSchedulerStarted == true)) ||
								(ivConnectionState == Constants.CORE_CONNECTION_STATE_OFFLINE)
								)
								{
									if (System.currentTimeMillis() > (ivLastPingFromCore + RECONNECT_INTERVAL))
									{
										reconnect();
									}
								}
							}
						}
					});
					ivReconnectThread.setPriority(Thread.MIN_PRIORITY);
					ivReconnectThread.start();
				}
				if (ivFileUploadThread == null)
				{
					ivFileUploadThread = new Thread(new Runnable()
							{
						public void run()
						{
							System.out.println("CoreService: starte upload thread");
							Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(CoreService.INSTANCE));

							while (ivFileUploadThread != null)
							{
								// Handles one file at a time, loading the next from the DB queue
								// only after the current one finishes.
								if (Util.isOnline(CoreService.this) == true)
								{
									if (ivCurrentFileToUploadMetadata == null)
									{
										ivCurrentFileToUploadMetadata = DBUtil.getNextFileToUpload();
										
										if (ivCurrentFileToUploadMetadata != null)
										{
											try{
												byte []fileData = Util.loadFile(Util.getSDCardPath() + "/" + ivCurrentFileToUploadMetadata.FilenameString);
												ivCurrentFileToUploadMetadata.Base64String = Base64.encodeBytes(fileData);
												ivSendNextChunkAllowed = true;

											}
											catch (Exception e)
											{
												// A file that can't be read is removed from the
												// queue so the thread does not retry it every
												// second.
												DBUtil.deleteFileFromUploadQueue(ivCurrentFileToUploadMetadata.FilenameString);
												ivCurrentFileToUploadMetadata = null;
											}
										}
									}
									if (ivCurrentFileToUploadMetadata != null)
									{
										if (ivSendNextChunkAllowed == true)
										{
											String xmlCommand = null;
											
											// Chunks are 4096 Base64 characters. Example: length
											// 10000 gives chunk 0 as 0-4096, chunk 1 as 4096-8192
											// and chunk 2 as 8192-10000, marked last.
											int startOffset = ivCurrentFileToUploadMetadata.Chunk * 4096;
											int endOffset   = ivCurrentFileToUploadMetadata.Chunk * 4096 + 4096;
											
											boolean lastChunk = false;
											
											// When the length is an exact multiple of 4096, the
											// chunk ending there is not marked last; the next,
											// empty chunk carries fin.
											if (endOffset > ivCurrentFileToUploadMetadata.Base64String.length())
											{
												endOffset = ivCurrentFileToUploadMetadata.Base64String.length();
												lastChunk = true;
											}
											if (ivCurrentFileToUploadMetadata.Chunk > 0)
											{
												// Example: chunk 1 of a 10000-character string gives
												// 4096/10000*100 = 40.96, cast to 40.
												ivCurrentUploadPercentDone = (int) ((float) (ivCurrentFileToUploadMetadata.Chunk * 4096.0) / (float) ivCurrentFileToUploadMetadata.Base64String.length() * 100.0f);
											}
											else
												ivCurrentUploadPercentDone = 0;
											
											System.out.println("ivCurrentUploadPercentDone: "+ivCurrentUploadPercentDone);
											
											String b64chunk = ivCurrentFileToUploadMetadata.Base64String.substring(startOffset, endOffset);
											
						                    // The ser value here is the one the ack handler in
						                    // processCommand checks; the name element gets ".jpg"
						                    // appended.
						                    xmlCommand = "<command com=\"send_mssg\" type=\"file\" ser=\"007\">\n";
						                    xmlCommand += "<name>" + ivCurrentFileToUploadMetadata.FilenameString + ".jpg</name>\n";
						                    xmlCommand += "<part>" + ivCurrentFileToUploadMetadata.Chunk + "</part>\n";
						                    xmlCommand += "<cont>\n";
						                    xmlCommand += "<![CDATA["+ b64chunk+"]]>\n";
						                    xmlCommand += "</cont>\n";
						                    if (lastChunk)
						                    {
						                    	xmlCommand += "<fin>1</fin>";
						                    	ivCurrentUploadPercentDone = 100;
						                    }
						                    xmlCommand += "</command>\n";

						                    try
											{
												// The chunk index advances only if the post
												// succeeded; otherwise the same chunk is tried again
												// next second, since sending stays allowed.
												if (mBinder.postMessageXML(xmlCommand))
												{
													ivCurrentFileToUploadMetadata.Chunk++;

													if (lastChunk)
													{
														// After the final chunk the file leaves the DB queue
														// and is deleted, making room for the next file.
														DBUtil.deleteFileFromUploadQueue(ivCurrentFileToUploadMetadata.FilenameString);
														Util.deleteFile(ivCurrentFileToUploadMetadata.FilenameString);
														ivCurrentFileToUploadMetadata = null;
													}
													
													// Blocks further chunks until processCommand sees
													// the ack.
													ivSendNextChunkAllowed = false;
												}
											}
											catch (Exception e)
											{
												ASLogging.logException(ASLogging.SEVERITY_VERBOSE, e);
											}
										}
									}
								}
								// Paces the loop to one pass per second, whether online or not.
								Util.sleep(1000);
							}
						}
				});
					ivFileUploadThread.setPriority(Thread.MIN_PRIORITY);
					ivFileUploadThread.start();
				}
			}
		}

		// A new job whose state attribute is 0 triggers signalNewJob, a ping stamps the ping time,
		// and an ack with the upload serial reopens the upload; all except that ack are also
		// queued for clients.
		private void processCommand(CoreCommand aCommand)
		{
			boolean putCommandToQueue = true;
			if (aCommand.getCommandName().equals("new"))
			{
				if (aCommand.getType().equals("job"))
				{
					Node rootNode = Util.parseXML(aCommand.getXMLString());
					if (rootNode != null)
					{
						String attribut = XMLUtils.getStringFromNodeAttribute(rootNode, "state");
						//TODO Constants einsetzen
						if ((attribut != null) && (attribut.equals("0")))
						{
							signalNewJob();
						}
					}
				}
			}
			else if(aCommand.getCommandName().equals("ping"))
			{
				processPingCommand();
			}
			else if(aCommand.getCommandName().equals("ack"))
			{
				//ACK für Chunk empfangen
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try
					{
						// Disallowing doctype declarations stops DTD and entity processing;
						// parsers lacking the feature go on without it.
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}
					catch (ParserConfigurationException pce)
					{
						// Feature wird vom Parser nicht unterstützt
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(new InputSource(new StringReader(aCommand.getXMLString())));
					String ackSerial = XMLUtils.getStringFromNodeAttribute(doc.getDocumentElement(),"ser");
					// Only this matching ack is held back from the client queue.
					if ((ackSerial != null) && ("007".endsWith(ackSerial)))
					{
						ivSendNextChunkAllowed = true;
						putCommandToQueue = false;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			if(putCommandToQueue)
			{
				ivReceivedCoreCommands.add(aCommand);
			}
		}

		protected void processPingCommand()
		{
			ivLastPingFromCore = System.currentTimeMillis();
		}

		/**
		 * Authentifizieren
		 *
		 * @param aVersion the version
		 *
		 * @return the string
		 */
		private String authenticate(String aVersion)
		{
			// Builds the auth command with the reconnect count, each device identifier only when
			// it is non-null, device details and the GUI version, then sends it synchronously;
			// returns the reply or null.
			String result = null;
			try
			{
				StringBuffer authString = new StringBuffer();
				authString.append("<command com=\"auth\" mode=\"ip\" ser=\"1234\">");
				authString.append("<recon>").append(ivReconnectCounter).append("</recon>");

				if(DeviceInformations.getIMEI(getApplicationContext()) != null)
					authString.append("<imei>").append(DeviceInformations.getIMEI(getApplicationContext())).append("</imei>");

				if(DeviceInformations.getIMSI(getApplicationContext()) != null)
					authString.append("<imsi>").append(DeviceInformations.getIMSI(getApplicationContext())).append("</imsi>");

				if(DeviceInformations.getICCID(getApplicationContext()) != null)
					authString.append("<iccid>").append(DeviceInformations.getICCID(getApplicationContext())).append("</iccid>");

				if(DeviceInformations.getMACAddress(getApplicationContext()) != null)
					authString.append("<mac>").append(DeviceInformations.getMACAddress(getApplicationContext())).append("</mac>");

				authString.append("<model>").append(DeviceInformations.getModelName()).append("</model>");
				authString.append("<build>").append(DeviceInformations.getBuildVersion()).append("</build>");
				authString.append("<sdk>").append(DeviceInformations.getSDKVersion()).append("</sdk>");
				authString.append("<ap_activated>").append(Util.isApActive(getApplicationContext())).append("</ap_activated>");
				authString.append("<rooted>").append(ivDeviceRooted).append("</rooted>");
				authString.append("<gui><ver>").append(aVersion).append("</ver></gui>").append("</command>");

				result = sendMessageXML(authString.toString());
			}
			catch (RemoteException e)
			{
			}
			return result;
		}

		// Returns true only when the reply carries no auth error and the parsed answer has Error
		// 0.
		private boolean initCoreCommunication()
		{
			try
			{
				Log.d("de.renlalia.service", "initCoreCommunication called");
				String result = authenticate(Constants.VERSION);
				if( result != null)
				{
					ivConnectionError = Util.getAuthError(result);
					
					System.out.println("connection error: "+ivConnectionError);
					
					if (ivConnectionError == null)
					{
						ivConnectionState = Constants.CORE_CONNECTION_STATE_CONNECTED;
						
						// Stored XML and saved jobs are cleared before the new answer is saved
						// under "auth", the key restoreOfflineSession reads back.
						DBUtil.clearXMLData();
						DBUtil.deleteSavedJobs();
						DBUtil.saveXML("auth", result);

						ivLastPingFromCore = System.currentTimeMillis();
						ivAuthAnswerHolder = Util.parseAuthAnswer(result);
						if(ivAuthAnswerHolder.Error == 0)
						{
							// GUI Update Check
							if (ivAuthAnswerHolder.CurrentVersion != null && Float.parseFloat(ivAuthAnswerHolder.CurrentVersion) > Float.parseFloat(Constants.VERSION))
							{
								downloadUpdate(ivAuthAnswerHolder.DownloadURL, ivAuthAnswerHolder.CurrentVersion, ivAuthAnswerHolder.Filesize);
							}
							// Both values in seconds; example: server time 1000 and local time 990
							// give a delta of 10.
							long delta = ivAuthAnswerHolder.Systime - System.currentTimeMillis() / 1000;
							Util.setTimeDelta(delta);

							return true;
						}
					}
					else
					{
						//Es konnte keine Verbindung aufgebaut werden
						//beim ersten Verbindungsversuch die gespeicherten Daten löschen
						if (ivReconnectCounter == 0)
						{
							// Only on the first attempt, so repeated reconnect failures keep the
							// data for offline use.
							DBUtil.clearXMLData();
							DBUtil.deleteSavedJobs();
						}
					}

				}
			} catch (Exception e)
			{
			}
			// Any exception, such as a parse failure, ends here and reports failure.
			return false;
		}

		// If a file for this version with the expected size already exists, only the notification
		// is shown; otherwise a DownloadTask fetches the URL.
		public void downloadUpdate(String aURL, String aVersion, long aSize)
		{
			File updateFile = new File(Util.getSDCardPath() + "/appupdate-" + aVersion + ".apk");
			if (updateFile != null && updateFile.length() == aSize)
			{
				showDownloadFinishedNotification();
			}
			else
			{
				DownloadTask downloadTask = new DownloadTask(CoreService.this, aVersion, aSize);
				downloadTask.execute(new String[] {aURL});
			}
		}

		// Synchronized on the stub, so it never overlaps postMessageXML or sendMessageXML; it
		// steps idle to disconnected, then attempts connect while online.
		private synchronized void reconnect()
		{
			try
			{
				if(ivCoreReconnectState == RECON_IDLE)
				{
					if (ivConnectionState == Constants.CORE_CONNECTION_STATE_CONNECTED)
					{
						ivConnectionState = Constants.CORE_CONNECTION_STATE_NOT_CONNECTED;
						Log.d("de.renlalia.service", "disconnected");
						disconnect();
					}
					// A successful reconnect closes an open connection first.
					ivCoreReconnectState = RECON_DISCONNECTED;
				}

				
				if(ivCoreReconnectState == RECON_DISCONNECTED)
				{
					if(Util.isOnline(CoreService.this))
					{
						Log.d("de.renlalia.service", "trying to reconnect....");
						// Marks an attempt in progress while connect runs.
						ivCoreReconnectState = RECON_CONNECTED;
						if(connect(ivDefaultServer, ivServerList, ivOfflineAllowed))
						{
							Log.d("de.renlalia.service", "connected");
							startScheduler();
							
							// Success resets the counter, so the next auth reports recon 0.
							ivReconnectCounter = 0;
							ivCoreReconnectState = RECON_IDLE;
						}
						else
						{
							Log.d("de.renlalia.service", "reconnect failed");
							// Stays disconnected so the next timeout check tries again.
							ivCoreReconnectState = RECON_DISCONNECTED;
							ivReconnectCounter++;
						}
					}
					else
						ASLogging.log(ASLogging.SEVERITY_VERBOSE, "device not connected -> skipping reconnect");
				}
			}
			catch(Exception e)
			{
				// Exceptions also count as failed attempts.
				ivReconnectCounter++;
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}

		public String getAccount()
		{
			return ivAuthAnswerHolder != null ? ivAuthAnswerHolder.Account : null;
		}

		public String getCustomer()
		{
			return ivAuthAnswerHolder != null ? ivAuthAnswerHolder.Cust : null;
		}

		public String getGUIType()
		{
			return ivAuthAnswerHolder != null ? ivAuthAnswerHolder.GUIType : null;
		}

		// Counts files still waiting in the DB upload queue, including the one in progress.
		public int getNumberOfQueuedUploads()
		{
			return DBUtil.getNumberOfFilesInUploadQueue();
		}

		public int getCurrentUploadPercentage()
		{
			return ivCurrentUploadPercentDone;
		}
	};

	@Override
	public void onCreate()
	{
		// Publishes the instance for the uncaught-exception handlers the worker threads create.
		CoreService.INSTANCE = this;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Stops the worker loops before closing the socket.
		INSTANCE = null;
		
		ivCancelled = true;
		ivRunning   = false;
		try
		{
			mBinder.stopCoreServices();
			mBinder.disconnect();
		}
		catch (RemoteException e)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
		}
        ASLogging.log(ASLogging.SEVERITY_VERBOSE, "CoreService stopped");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startid)
	{
		// onStart only logs; the connection itself starts through the binder's connect.
		if(ivRunning == false)
		{
			ivRunning = true;
	        ASLogging.log(ASLogging.SEVERITY_VERBOSE, "CoreService started");
		}
		else
	        ASLogging.log(ASLogging.SEVERITY_VERBOSE, "CoreService already running");
	}

	public boolean isCancelled()
	{
		return ivCancelled;
	}

	public void downloadFinished()
	{
		showDownloadFinishedNotification();
	}

	private void showDownloadFinishedNotification()
	{
		String contentTitle = "Ein neues Update kann installiert werden";
		String contentText = "Bitte die App neu starten";
		Util.showNotification(CoreService.this, contentTitle, contentText);
	}

	/**
	 * Rebuilds the auth answer from the copy saved at the last successful login; returns false
	 * when none is stored.
	 */
	private boolean restoreOfflineSession()
	{
		boolean result = false;
		String restoredAuthAnswer = DBUtil.getXMLByType("auth");
		if (restoredAuthAnswer != null)
		{
			ivAuthAnswerHolder = Util.parseAuthAnswer(restoredAuthAnswer);
			ivAuthAnswerHolder.parseXML(restoredAuthAnswer);
			
			result = true;
		}
		return result;
	}

	/**
	 * Takes a wake lock that turns the screen on dimmed, then plays the default notification
	 * sound; the finally releases the lock right after playback starts, even when the sound fails.
	 */
	private void signalNewJob()
	{
		try
		{
			ivPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        ivWakeLock     = ivPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK,"renlalia");
	        ivWakeLock.acquire();
			
			try
			{
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(), notification);
                rt.play();

			}
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
		}
		finally
		{
			ivWakeLock.release();
		}
	}
	
}
