/*
 * Downloads one file, from the URL given as the first task argument, to update.apk_download under
 * the SD card path, then renames it. The task works in one of two modes. Built for an activity, it
 * reports progress and failure and keeps the file name from the URL. Built for the service, it
 * names the file after the given version and reports only a finished download. The expected file
 * size must be known in advance, because the read loop stops once that many bytes have arrived.
 */
package de.renlalia.util;

import android.os.AsyncTask;

import de.renlalia.app.DownloadDataActivity;
import de.renlalia.core.CoreService;
import de.renlalia.scriptbinding.ASLogging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<String, Integer, String> 
{	
	CoreService ivCoreService;
	
	DownloadDataActivity ivActivity;
	
	private long ivFilesize;
	
	private String ivVersion;
	
	public DownloadTask(CoreService aCoreService, String aVersion, long aFilesize)
	{	
		ivCoreService = aCoreService;
		ivFilesize = aFilesize;
		ivVersion = aVersion;
	}
	
	public DownloadTask(DownloadDataActivity aActivity, long aFilesize)
	{
		ivActivity = aActivity;
		ivFilesize = aFilesize;
	}
	
	@Override
	protected String doInBackground(String... aUrl)
	{
		boolean downloadFinished = false;
        // The loop body runs only once: success ends the loop, and failure returns.
        while(!downloadFinished)
        {
        	downloadFinished = downloadData(aUrl[0]);
        	if (!downloadFinished)
        	{
        		// the activity asks the user before it tries again; the service tries again at its next login
        		if (ivActivity != null)
        			ivActivity.downloadFailed();
        		// A failed download produces no callback for the service; only the activity is
        		// told.
        		return null;
        	}
        }
        
        File file = new File(Util.getSDCardPath() + "/update.apk_download");
        if (file.exists())
        {
        	// rename the finished download to its versioned name; the activity knows no version, its
        	// file keeps the name it has on the server (appupdate-<ver>.apk)
        	file.renameTo(new File(Util.getSDCardPath() + "/" + (ivActivity != null ? new File(aUrl[0]).getName() : "appupdate-" + ivVersion + ".apk")));
        }
        
        if (ivActivity != null)
        	ivActivity.downloadFinished();
        else
        	ivCoreService.downloadFinished();
        
        return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... aProgress)
	{
		// The value is a percentage, passed on together with the total size.
		if (ivActivity != null)
			ivActivity.update(aProgress[0], ivFilesize);
	}

    private boolean downloadData(String aURL) 
    {  
    	boolean result = false;
    	try
    	{
	        int count;
	        byte data[] = new byte[1024 * 10];
	        
	        URL url = new URL(aURL);
	        long receivedBytes = 0;
	              
	        URLConnection httpConnection = url.openConnection();
	        httpConnection.connect();
	        
	        httpConnection.setConnectTimeout(5000);
	        httpConnection.setReadTimeout(5000);
	        
	        Util.createDirectory(Util.getSDCardPath());
	        
	        InputStream input = new BufferedInputStream(url.openStream());
	        OutputStream output = new FileOutputStream(Util.getSDCardPath() + "/update.apk_download");
	
	        long timeout = 10000;         
	        long packetReceivedTimestamp = System.currentTimeMillis();
	        // If the server sends fewer bytes than expected, the loop can only end through the
	        // stall timeout.
	        while (receivedBytes < ivFilesize)
	        {
	        	// Polling available() instead of blocking in read lets the loop check the timeout
	        	// between packets.
	        	if (input.available() > 0)
	        	{
	        		count = input.read(data);
	        		receivedBytes += count;
	        		// The multiplication is done in long before the cast: 5120 of 20480 bytes
	        		// gives 25.
	        		publishProgress((int) (100 * receivedBytes / ivFilesize));
	        		
	        		//Sending data to file
	        		output.write(data, 0, count);
	        		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "bytesRead: " + receivedBytes);
	        		packetReceivedTimestamp = System.currentTimeMillis();
	        	}
	        	// 10 seconds without any new data aborts the attempt, and the exception makes it
	        	// return false.
	        	if (System.currentTimeMillis() > packetReceivedTimestamp + timeout)
	        	{
	        		// any data arrived not for a very longe time --> something is went wrong ==> retry from scratch
	        		output.close();
	        		input.close();
	        		throw new Exception("Timout");
	        	}
	        	Util.sleep(10);
	        }
	        
	        //flushing output
	        output.flush();
	         
	        //closing streams
	        output.close();
	        input.close();
	        result = true;
    	}
    	catch (Exception e)
    	{
    	}
	    // Any exception, including the timeout, ends in false, which doInBackground treats as a
	    // failed download.
	    return result;
	} 
}
