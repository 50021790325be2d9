/*
 * On any broadcast it receives, it stores a timestamped device_shutdown message, which
 * MainActivity posts at its next start, and then calls DBUtil.exit.
 */
package de.renlalia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.renlalia.util.DBUtil;
import de.renlalia.util.Util;

public class ShutdownReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    DBUtil.saveStartupMessage("<command com=\"send_mssg\" type=\"device_shutdown\"><timestamp>" + Util.getCorrectedTimestamp() + "</timestamp></command>");
    DBUtil.exit();
  }

}
