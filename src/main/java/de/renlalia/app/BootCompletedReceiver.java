/*
 * Starts TelnetService whenever this receiver gets a broadcast, whatever the intent's action, and
 * logs it under the Autostart tag.
 */
package de.renlalia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, TelnetService.class);
        context.startService(i);
        Log.i("Autostart", "started");
    }
}
