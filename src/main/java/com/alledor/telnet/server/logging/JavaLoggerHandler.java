package com.alledor.telnet.server.logging;

import com.alledor.telnet.server.TelnetServer;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Bridges java.util.logging into the telnet server: each published record's level and message go
 * to server.log; flush and close do nothing.
 */
public class JavaLoggerHandler extends Handler {
	private TelnetServer server = null;
	
	/**
	 * Creates a handler that forwards log records to the given telnet server.
	 */
	public JavaLoggerHandler(TelnetServer server) {
		this.server = server;
	}
	
	public void close() throws SecurityException {
		flush();
		
	}
	
	public void flush() {

	}
	
	@Override
	public void publish(LogRecord record) {
		server.log(record.getLevel(), record.getMessage());
	}


}
