/*
 * Records each log entry three ways: through DBUtil.saveLog, on standard output and through
 * java.util.logging. Severities are ints where a smaller number is more severe, and 1, 5 and 10
 * are named as constants. Both static entry points are public, and scripts reach the same path
 * through jsFunction_log.
 */
package de.renlalia.scriptbinding;

import de.renlalia.util.DBUtil;
import de.renlalia.util.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mozilla.javascript.ScriptableObject;

public class ASLogging extends ScriptableObject {
	
	private static final long serialVersionUID = -1983613178377356718L;
	/**
	 * Keeps the first instance constructed; later constructions leave it unchanged.
	 */
	private static ASLogging Instance = null;
	
	public static final int SEVERITY_VERBOSE = 10;
	public static final int SEVERITY_WARNING = 5; 
	public static final int SEVERITY_ERROR = 1;
	
	public ASLogging(){
		
		if (Instance == null){ Instance = this;}
		
	}
	
	@Override
	public String getClassName() {
		
		return "ASLogging";
	}

	
	
	/**
	 * Writes to the log store first, then echoes "severity:timestamp:message" to standard output,
	 * e.g. "5:1700000000:low battery", and hands it to java.util.logging (the telnet console).
	 */
	static public void log(int aSeverity, String aMessage){
		long lTime = Util.getCorrectedTimestamp();
		DBUtil.saveLog(aSeverity, lTime, aMessage);
		System.out.println(String.format("%d:%d:%s", aSeverity, lTime, aMessage));
		toConsole(aSeverity, aMessage);
	}
	
	static public void logException(int aSeverity, Exception ex){
		StringWriter lWriter = new StringWriter();
		
		// The whole stack trace becomes the message text, which is then stored, printed and logged
		// under one timestamp.
		ex.printStackTrace(new PrintWriter(lWriter));
		
		long lTime = Util.getCorrectedTimestamp();
		DBUtil.saveLog(aSeverity, lTime, lWriter.toString());
		System.out.println(String.format("%d:%d:%s", aSeverity, lTime, lWriter.toString()));
		toConsole(aSeverity, lWriter.toString());
	}
	
	
	/** Hands the entry to java.util.logging, whose root handler (Util.startTelnetServer) feeds the telnet console. */
	static private void toConsole(int aSeverity, String aMessage){
		// 1 or below maps to SEVERE, 2 to 5 maps to WARNING and anything above 5 maps to INFO, so
		// 10 gives INFO and 3 gives WARNING.
		Logger.getLogger("de.renlalia").log(aSeverity <= SEVERITY_ERROR ? Level.SEVERE : aSeverity <= SEVERITY_WARNING ? Level.WARNING : Level.INFO, aMessage);
	}
	
	public void jsFunction_log(int aSeverity, String aMessage){
		log(aSeverity, aMessage);
	}

}
