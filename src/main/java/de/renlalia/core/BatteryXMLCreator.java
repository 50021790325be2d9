/*
 * Builds a "chg" status command that holds only the battery and display values that changed since
 * the last call. Static fields serve as the memory, shared by all callers. When nothing changed,
 * the method returns null.
 */
package de.renlalia.core;

import android.provider.Settings;

import de.renlalia.app.ASApp;

public class BatteryXMLCreator
{
	/**
	 * The MAX_VALUE start makes the first call report level and plugged status. A missing screen
	 * timeout setting also yields MAX_VALUE, so in that case no display element is ever sent.
	 */
	private static int ivLastBatteryLevel = Integer.MAX_VALUE;
	private static int ivLastScreenOffTime = Integer.MAX_VALUE;
	private static int ivLastPluggedStatus = Integer.MAX_VALUE;
	
	public static String getXML()
	{
		String xml = null;
		
		int batteryLevel = ASApp.DeviceInformations.getBatteryLevel();
		int pluggedStatus = ASApp.DeviceInformations.getPluggedStatus();
		int screenOffTime = Integer.MAX_VALUE;
		
		try
		{
			screenOffTime = Settings.System.getInt(ASApp.Instance.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		}
		catch (Settings.SettingNotFoundException e)
		{
			
		}
		
		if (ivLastPluggedStatus != pluggedStatus || ivLastBatteryLevel != batteryLevel || ivLastScreenOffTime != screenOffTime)
		{
			xml = "<command com=\"chg\" ser=\"0\" type=\"status\" ver=\"3\">\n";
			
			xml += "<payload>\n";
			
			// Only the changed children are written; for example, if the level falls from 80 to 75
			// while the plug state stays the same, the battery element holds only a level element.
			if (ivLastPluggedStatus != pluggedStatus || ivLastBatteryLevel != batteryLevel)
			{
				xml += "<battery>\n";
				xml += (ivLastBatteryLevel != batteryLevel) ? "<level>" + batteryLevel + "</level>\n" : "";
				xml += (ivLastPluggedStatus != pluggedStatus) ? "<plugged_status>" + pluggedStatus + "</plugged_status>\n" : "";
				xml += "</battery>\n";
			}
			
			if (ivLastScreenOffTime != screenOffTime)
			{
				xml += "<display>\n";
				xml += "<timeout>" + screenOffTime + "</timeout>\n";
				xml += "</display>\n";
			}
			
			xml += "</payload>\n";
			
			xml += "</command>\n";
			
			// Updated only after the XML is built, so the next call compares against the values
			// last reported.
			ivLastPluggedStatus = pluggedStatus;
			ivLastBatteryLevel = batteryLevel;
			ivLastScreenOffTime = screenOffTime;
		}

		return xml;
	}
}
