/*
 * Downloads an image from the first URL argument into memory on a worker thread, decodes it to a
 * Bitmap and passes it to an IImageDownload listener together with the id given at construction.
 * Percentages go through publishProgress to update on the UI thread, along with the reported
 * content length, while downloadFinished is called from the worker thread.
 */
package de.renlalia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloadTask extends AsyncTask<String, Integer, String>
{
    private IImageDownload ivParent;
    /**
     * Content length reported by the server, or -1 when it is unknown, and read by
     * onProgressUpdate.
     */
    private int ivSize;
    private int ivId;

    public ImageDownloadTask(IImageDownload aParent, int aId)
    {
        ivParent = aParent;
        ivId = aId;
    }

    @Override
    protected String doInBackground(String... aUrl)
    {
        try
        {
            byte data[] = new byte[1024 * 10];
            URL url = new URL(aUrl[0]);
            int bufferPointer = 0;
            URLConnection httpConnection = url.openConnection();
            httpConnection.connect();
            int lengthOfFile = httpConnection.getContentLength();
            ivSize = lengthOfFile;

            // Starts with the known length capped at 10240 bytes, or 10240 when the length is
            // unknown; the stream grows as needed.
            ByteArrayOutputStream output = new ByteArrayOutputStream(lengthOfFile > 0 ? Math.min(lengthOfFile, data.length) : data.length);

            // The body is read from a new stream on the URL, not from httpConnection.
            InputStream input = new BufferedInputStream(url.openStream());

            int count;

            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);
                bufferPointer += count;

                // Progress is published only when the length is known; the long cast keeps, e.g.,
                // 30,000,000 * 100 from overflowing int.
                if (lengthOfFile > 0)
                    publishProgress((int) (((long) bufferPointer * 100) / lengthOfFile));
            }

            input.close();
            byte[] imageData = output.toByteArray();
            // decodeByteArray returns null for data it cannot decode, so the listener can get a
            // null bitmap on the success path too.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

            // A cancelled task skips this callback, but an exception still reaches the catch
            // below, which reports null.
            if (!isCancelled())
                ivParent.downloadFinished(ivId, bitmap);
        }
        catch (Exception e)
        {
            ivParent.downloadFinished(ivId, null);
        }

        return null;
    }

    protected void onProgressUpdate(Integer... progress)
    {
        super.onProgressUpdate(progress);
        ivParent.update(progress[0], ivSize);
    }
}
