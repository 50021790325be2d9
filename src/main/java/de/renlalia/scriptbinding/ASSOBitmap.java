/*
 * Wraps an Android Bitmap for scripts so they can check that it exists and write it to a file as
 * JPEG.
 */
package de.renlalia.scriptbinding;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOBitmap extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -76009712371329433L;
	private Bitmap ivWrappedBitmap = null;

	public ASSOBitmap(){}

	/**
	 * Anything other than a Bitmap, including null, leaves the wrapper empty, and isValid then
	 * reports false.
	 */
	public ASSOBitmap( Object aObject ){
		if(aObject instanceof Bitmap){
			ivWrappedBitmap = (Bitmap)aObject;
		}
	}

	@Override
	public String getClassName() {
		return "ASSOBitmap";
	}

	public Object jsFunction_isValid()
	{
		return (this.ivWrappedBitmap!= null) ? true : false;
	}

	public boolean jsFunction_saveBitmap(String aPath)
	{
		boolean saved = false;
		if (ivWrappedBitmap != null){
			try (FileOutputStream out = new FileOutputStream(aPath)) {
				// Quality 90 on the 0 to 100 JPEG scale. The try-with-resources closes the stream,
				// and a failure opening the file or compressing leaves saved false.
				ivWrappedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				saved = true;
				System.out.println("photo saved");
			} catch (Exception e) {
				System.out.println("photo NOT saved");
			}
		}
		return saved;
	}
}
