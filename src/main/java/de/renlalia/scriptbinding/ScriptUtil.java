/*
 * Rhino host object whose jsFunction_ methods become script functions for string handling,
 * calendar and timestamp formatting, location, device info and a queue of timekeeping events. Two
 * static fields are shared by every instance: a message serial counter and the last location read.
 * Each constructor clears the cached location, and getLong reads only what the latest getLat
 * stored, so scripts must call getLat first. Timekeeping events are saved locally and later resent
 * over HTTPS, and each one the server acknowledges is deleted.
 */
package de.renlalia.scriptbinding;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.renlalia.app.ASApp;
import de.renlalia.app.ASConfiguration;
import de.renlalia.core.LocationInfo;
import de.renlalia.dataholder.xmlparser.ASNode;
import de.renlalia.util.DBUtil;
import de.renlalia.util.Util;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptUtil extends ScriptableObject implements Scriptable {
	private static final long serialVersionUID = 5597452430630681510L;
	/**
	 * Shared by all instances and never reset, so serial ids run 1, 2, 3 and so on for the life of
	 * the process.
	 */
	private static int CurrentSerialId = 0;
	/**
	 * Filled only by getLat and read by getLong, so both coordinates come from the same fix.
	 */
	private static LocationInfo LastLocation;

	public ScriptUtil()
	{
		LastLocation = null;
	}
	
	public ScriptUtil(Object aObject)
	{
		LastLocation = null;
	}
	
	public String getClassName()
	{
		return "ScriptUtil";
	}

	public int jsFunction_getNextMessageSerialId()
	{
		CurrentSerialId++;
		return CurrentSerialId;	
	}
	
	/**
	 * Treats the literal texts "false" and "null" as empty and returns 0 for them; any other text
	 * returns its Java length.
	 */
	public int jsFunction_strlen(String aString)  
	{ 
		if(aString.equals("false") || aString.equals("null"))
		{
			return 0;
		}
		
	    return aString.length();  
	}  
	
	public boolean jsFunction_stringStartsWith(String aString, String aPrefix)  
	{  
	    return aString.startsWith(aPrefix);  
	}  
	
	public String jsFunction_replace(String aString, String aStringToReplace, String aStringReplacement)  
	{  
	    return aString.replace(aStringToReplace, aStringReplacement);  
	} 
	
	/**
	 * Builds the format from the length: strpad(7, 3) makes "%03d" and returns "007"; numbers
	 * already longer than aLength are not cut.
	 */
	public String jsFunction_strpad(int aNumber, int aLength)  
	{  
	    String lFormat = String.format("%%0%dd", aLength);
	    return String.format(lFormat, aNumber);  
	} 
	
	public boolean jsFunction_strcmp(String aString1, String aString2)  
	{ 
	    return aString1.equals(aString2);  
	}
	
	/**
	 * Escapes the separator with a backslash so a character such as "." or "|" is matched
	 * literally: split("a.b.c", ".", 1) uses the regex \. and returns "b". String.split drops
	 * trailing empty parts, and an index past the last part throws ArrayIndexOutOfBoundsException.
	 */
	public String jsFunction_split(String aStringToSplit, String aSplitChar, int aIndex)
	{
		String[] lParts = aStringToSplit.split("\\" + aSplitChar);
		return lParts[aIndex];
	}
	
	public int jsFunction_getCurrentDay()
	{
		return new GregorianCalendar().get(Calendar.DAY_OF_MONTH);
	}
	
	public int jsFunction_getCurrentMonth()
	{
		// Calendar.MONTH counts from 0, so one is added to give 1 for January through 12 for
		// December.
		return new GregorianCalendar().get(Calendar.MONTH) + 1;
	}
	
	public int jsFunction_getCurrentYear()
	{
		return new GregorianCalendar().get(Calendar.YEAR);
	}
	
	/**
	 * Scripts hold this calendar as an opaque object and pass it back to addDay and the
	 * getCalendar methods, which cast it to GregorianCalendar; any other object throws
	 * ClassCastException.
	 */
	public Object jsFunction_getCalendar()
	{
		return new GregorianCalendar();
	}
	
	/**
	 * Rolls over month and year as needed; a negative aDays moves the date back.
	 */
	public void jsFunction_addDay(Object aCalendar, int aDays)
	{
		((GregorianCalendar)aCalendar).add(Calendar.DAY_OF_MONTH, aDays);
	}
	
	public int jsFunction_getCalendarDay(Object aCalendar)
	{
		return ((GregorianCalendar)aCalendar).get(Calendar.DAY_OF_MONTH);
	}
	
	public int jsFunction_getCalendarMonth(Object aCalendar)
	{
		return ((GregorianCalendar)aCalendar).get(Calendar.MONTH) + 1;
	}
	
	public int jsFunction_getCalendarYear(Object aCalendar)
	{
		return ((GregorianCalendar)aCalendar).get(Calendar.YEAR);
	}
	
	public String jsFunction_getUTCTime()
	{
		SimpleDateFormat utcDate = new SimpleDateFormat("yyyyMMddHHmmss");
		// The corrected timestamp is in seconds, so it is scaled to milliseconds for Date and
		// written as the 14 digits yyyyMMddHHmmss.
		return utcDate.format(new Date(Util.getCorrectedTimestamp() * 1000L)).replace(" ", "T");
	}
	
	/**
	 * Reorders the digits by position: 0–4 year, 4–6 month, 6–8 day, 8–10 hour, 10–12 minute,
	 * giving "dd.MM.yyyy HH:mm". Input shorter than 12 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public String jsFunction_convertUTCString(String aUTCString)
	{
		return aUTCString.substring(6, 8) + "." + aUTCString.substring(4, 6) + "." + aUTCString.substring(0, 4) + " "
		+ aUTCString.substring(8, 10) + ":" + aUTCString.substring(10, 12);
	}
	
	/**
	 * Uses the same slicing as convertUTCString but needs only the first 8 characters.
	 */
	public String jsFunction_convertUTCStringDateOnly(String aUTCString)
	{
		return aUTCString.substring(6, 8) + "." + aUTCString.substring(4, 6) + "." + aUTCString.substring(0, 4);
	}
	
	public boolean jsFunction_isUTCStringInFuture(String aUTCString)
	{
		boolean lInFuture = false;
		// Parses with the same 14-digit pattern that getUTCTime produces.
		SimpleDateFormat utcDate = new SimpleDateFormat("yyyyMMddHHmmss");
		
		try
		{
			Date lDate = utcDate.parse(aUTCString);
			if((lDate.getTime() / 1000) > (new Date(Util.getCorrectedTimestamp()).getTime() + 1800))
			{
				lInFuture = true;
			}
		}
		catch (ParseException e)
		{
			//nothing, lInFuture is false by default
		}
		
		return lInFuture;
	}
	
	/**
	 * Null gives an empty string. Otherwise the text is parsed as a float and printed with two
	 * decimals in the default locale, so "3.5" becomes "3.50". Non-numeric text throws
	 * NumberFormatException.
	 */
	public String jsFunction_textToPrice(String aText)
	{
		String lPrice = "";
		
		if(aText != null)
		{
			double lValue = Float.parseFloat(aText);	
			
			lPrice = String.format("%.2f", lValue);
		}
		
		return lPrice;
	}
	
	/**
	 * Returns the raw device clock in milliseconds as text, unlike getTimestamp, which returns the
	 * corrected time in seconds.
	 */
	public String jsFunction_getMillisTimestamp()
	{
		return ((Long)(System.currentTimeMillis())).toString();
	}
	
	public String jsFunction_getTimestamp()
	{
		return ((Long)(Util.getCorrectedTimestamp())).toString();
	}
	
	public String jsFunction_htmlEncode(String aString)
	{
		return Util.htmlEncode(aString);
	}
	
	public void jsFunction_deleteFilesWithPrefix(String aPrefix)
	{
		Util.deleteFilesWithPrefix(aPrefix);
	}
	
	public String jsFunction_urlEncode(String aStringToEncode)
	{
		// The single-argument URLEncoder.encode form-encodes with the platform default charset, so
		// a space becomes "+".
		return URLEncoder.encode(aStringToEncode);
	}
	
	/**
	 * Refreshes the shared LastLocation and returns null while no location or fix is available.
	 */
	public String jsFunction_getLat()
	{
		LastLocation = ASApp.DeviceInformations.getCurrentLocation();
		
		if(LastLocation != null && LastLocation.Location != null)
		{
			Double lLat= LastLocation.Location.getLatitude();
			return lLat.toString();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Does not query the device: it returns the longitude of the location cached by the last
	 * getLat call, or null if there is none.
	 */
	public String jsFunction_getLong()
	{
		if(LastLocation != null && LastLocation.Location != null)
		{
			Double lLong= LastLocation.Location.getLongitude();
			return lLong.toString();
		}
		else
		{
			return null;
		}
	}
	
	public void jsFunction_saveTimekeeperEvent(String aTTEvent, double aLat, double aLong)
	{
		// The event is stored locally with the corrected timestamp in seconds;
		// resendTimekeeperEvents delivers it later.
		DBUtil.saveTimekeeperEvent(aTTEvent, aLat, aLong, Util.getCorrectedTimestamp());
	}
	
	/**
	 * Sends each stored event as its own setTimekeepingEvent XML message. An event is deleted
	 * locally only when the reply's err_no is "0", so a null reply or any other code keeps it for
	 * the next call.
	 */
	public void jsFunction_resendTimekeeperEvents(String aSession, String aMoId, String aUserId)
	{
		List<Hashtable<String, Object>> lList = DBUtil.readSavedTimekeepingEvents();
		
		if(lList != null)
		{
			for(Hashtable<String, Object> lEntry: lList)
			{
				// the stored timestamp is in seconds
				String lTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((Long)lEntry.get("timestamp") * 1000));
				
				ASSOHTTPRequest lMessageRequest = new ASSOHTTPRequest();
				lMessageRequest.jsFunction_addPostData("data","<message><id>setTimekeepingEvent</id><session>" + aSession + "</session><moid>" + aMoId + "</moid>" +
						"<usrid>" + aUserId + "</usrid><tt_event>" + lEntry.get("tt_event") + 
						"</tt_event><gps_lat>" + lEntry.get("lat") + "</gps_lat><gps_long>" + 
						lEntry.get("long") + "</gps_long><tt_timestamp>" + lTime + 
						"</tt_timestamp></message>");
				
				// Events go out one at a time; each reply comes back as a string and is checked
				// before the loop moves on.
				String lAnswer = lMessageRequest.jsFunction_makeHTTPRequest("https://" + ASConfiguration.getCoreIP() + "/timetracker/mobile/accessMobileXML.php");
				
				if(lAnswer != null)
				{
					ASSOXMLHolder lAnswerData = new ASSOXMLHolder();
					lAnswerData.jsFunction_fromXML(lAnswer);
					
					ASNode lMessage = new ASNode(lAnswerData.jsFunction_getRootNode());
					// err_no is read as a direct child of the reply's root element.
					ASNode lErrorNumberNode = new ASNode(lMessage.jsFunction_getChild("err_no"));
					
					String lValue = lErrorNumberNode.jsFunction_getValue();
					
					if(lValue.equals("0"))
					{
						DBUtil.deleteTimekeeperEvent((Integer)lEntry.get("id"));
					}	
				}
			}
		}
	}
	
	/**
	 * Reads the MAC address from the current Wi-Fi connection info through the current activity,
	 * which must be set.
	 */
	public String jsFunction_getMAC()
	{
		WifiManager wifiMan = (WifiManager) ASApp.CurrentActivity.getSystemService(
                Context.WIFI_SERVICE);
	    WifiInfo wifiInf = wifiMan.getConnectionInfo();
	 
	    return wifiInf.getMacAddress();
	}
}
