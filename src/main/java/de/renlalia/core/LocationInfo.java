package de.renlalia.core;

import android.location.Location;

/**
 * contains some information about the current position
 *
 */
public class LocationInfo {
    public Location Location;
    /**
     * 1 for GPS fixes, 2 for any other provider.
     */
    public int      Source;
    public float    Accuracy;
    public long     Time;
    public long     Generation;
}
