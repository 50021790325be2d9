/*
 * Lets scripts gather form fields and send them, together with a URL, through
 * Util.processHTTPRequestWithPostData. The script gets the response string back, or null on any
 * exception, which is logged at verbose level.
 */
package de.renlalia.scriptbinding;

import de.renlalia.util.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOHTTPRequest extends ScriptableObject implements Scriptable 
{
	private static final long serialVersionUID = 8241360384584815846L;

	/**
	 * Holds the encoded key=value pairs in the order they were added. Nothing clears this list, so
	 * later requests resend the earlier pairs.
	 */
	private List<String> ivPostData = new ArrayList<String>();
	
	@Override
	public String getClassName() {
		return "ASSOHTTPRequest";
	}

	public String jsFunction_makeHTTPRequest(String aURLString)
	{
		try
		{
			String lPostData = new String();
			for (String lPostString : ivPostData) {
				// Each pair is followed by "&": pairs a=1 and b=2 give "a=1&b=2&", and no pairs
				// give an empty string.
				lPostData = lPostData + lPostString;
				lPostData = lPostData + "&";
			}

			return Util.processHTTPRequestWithPostData(aURLString, lPostData);
		}
		catch(Exception ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_VERBOSE, ex);
		}
		return null;
	}

	/**
	 * A null aValue makes the encoder throw, and that pair is silently dropped.
	 */
	public void jsFunction_addPostData(String aKey, String aValue)
	{
		try
		{
			ivPostData.add(URLEncoder.encode(aKey, "UTF-8") +"="+ URLEncoder.encode(aValue, "UTF-8"));
		}
		catch(Exception ex)
		{

		}
	}
}
