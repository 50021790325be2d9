/*
 * Starts TelnetService whenever this receiver gets a broadcast, without checking the intent's
 * action, and logs under the tag "Autostart".
 */
package de.renlalia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TelnetReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
        // Service Starten
        Intent serviceintent = new Intent(context, TelnetService.class);
        context .startService(serviceintent);
        Log.i("Autostart", "started");
	}
}
