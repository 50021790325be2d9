/*
 * Callback pair through which ImageDownloadTask reports progress and the decoded bitmap.
 */
package de.renlalia.util;

import android.graphics.Bitmap;

public interface IImageDownload
{
	public void update(int aPercentage, int aSize);
	public void downloadFinished(int aId, Bitmap aBitmap);
}
