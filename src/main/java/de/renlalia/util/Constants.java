/*
 * Holds shared values for the app: connection state codes, a preferences key, telnet settings and
 * a base address.
 */
package de.renlalia.util;

public class Constants
{
	/**
	 * The three connection states are distinct int codes, 0 to 2, and are compared by value.
	 */
	public static final int CORE_CONNECTION_STATE_NOT_CONNECTED = 0;

	public static final int CORE_CONNECTION_STATE_OFFLINE = 1;

	public static final int CORE_CONNECTION_STATE_CONNECTED = 2;

	public static String VERSION = "2.34";
	
	public static String PREFS_AIRPLANE_MODE_ON = "airplane_mode_on";
	
	public static final int TELNET_PORT = 2323;

	public static final String TELNET_PASSWORD = "renlalia";

	public static final String IKEA_HTTPS_HEADER = "http://192.168.178.57:8888/ikea/";
}
