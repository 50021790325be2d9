/*
 * Waits, then sends an HTTP request off the UI thread and hands any non-empty reply, parsed as
 * MessageData XML, to the activity given at construction. The task's own result is always null, so
 * data reaches callers only through onMessageReceived.
 */
package de.renlalia.util;

import android.os.AsyncTask;

import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.ASSOMessage;
import de.renlalia.scriptbinding.MessageData;
import de.renlalia.views.gui.ASActivity;

public class HTTPPostTask extends AsyncTask<String, Integer, String>
{
    private ASActivity ivParent;

    public HTTPPostTask(ASActivity aParent)
    {
        ivParent = aParent;
    }

    @Override
    protected String doInBackground(String... aUrl)
    {
        try
        {
            // Blocks the worker thread for ten seconds before the request starts, so no reply can
            // arrive sooner.
            Thread.sleep(10000);
            String result = Util.processHTTPRequest(aUrl[0], new ASSOMessage());

            if (result != null && result.length() > 0)
            {
                MessageData messageData = new MessageData();
                messageData.parseDataXML(result);

                // Runs on the background thread, not the UI thread.
                ivParent.onMessageReceived(messageData);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a parse error, is only logged, and the activity is not told.
            ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
        }

        return null;
    }

    protected void onProgressUpdate(Integer... progress)
    {
    }
}
