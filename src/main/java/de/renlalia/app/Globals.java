/*
 * Shared static slots for the power manager and two wake locks, each null until assigned.
 */
package de.renlalia.app;

import android.os.PowerManager;

public class Globals {
    public static PowerManager        PowerManager        = null;
    public static PowerManager.WakeLock WakeLock          = null;
    public static PowerManager.WakeLock ScreenOnWakeLock  = null;
}
