/*
 * Handles an uncaught throwable by uploading it with Util.uploadException, using the context given
 * at construction, then ending the process with exit status 2. Any exception raised during this is
 * caught and ignored.
 */
package de.renlalia.util;

import android.content.Context;
import android.content.Intent;

import de.renlalia.app.ASApp;
import de.renlalia.app.MainActivity;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context ivContext;

    public UncaughtExceptionHandler(Context aContext) {
        ivContext = aContext;
    }

    @Override
    public void uncaughtException(Thread aThread, Throwable aException) {
    	System.out.println("UncaughtExceptionHandler::uncaughtException called");
		
		try {
			Util.uploadException(ivContext, aException);
			
			System.exit(2);
			
			ASApp.Instance.startActivity(new Intent(ivContext, MainActivity.class));
		} catch (Exception ex) {
		}
    }
}
