// Stand-in for the mapsforge map library (org.mapsforge.android.maps.MapActivity), not on Maven
// Central: the base Activity that hosts a MapView.
package org.mapsforge.android.maps;

import android.app.Activity;

/**
 * Base class of activities that show a MapView.
 */
public abstract class MapActivity extends Activity {
}
