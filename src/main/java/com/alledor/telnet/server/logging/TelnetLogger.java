/*
 * Keeps a bounded in-memory history of log records and shows it to telnet clients through two
 * commands. The constructor registers the class with the server so that the annotated static
 * methods last and tail become the log and tail commands. Both commands find the shared instance
 * through server.getLogger(). publish appends a record, counts it and drops the oldest records
 * once the list exceeds maxRecords. Both commands read the list while holding the server's
 * monitor, copy what they need, and write to the client outside that lock.
 */
package com.alledor.telnet.server.logging;

import com.alledor.telnet.server.TelnetClient;
import com.alledor.telnet.server.TelnetCommand;
import com.alledor.telnet.server.TelnetServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Internal telnet logger. It is meant to be used to present log output to
 * the user via telnet. It allows listing the last lines as well as tailing
 * the log until the user enters any input.
 * 
 */
public class TelnetLogger {
   
    /**
     * Default capacity: with it, publishing the 1001st record evicts the first one.
     */
    private static final long MAX_RECORDS = 1000L;
    private long maxRecords = MAX_RECORDS;
    
    /**
     * Oldest record first, newest last; a LinkedList keeps the repeated removal at the head cheap.
     */
    private List<LogRecord> _log = new LinkedList<LogRecord>();
    /** Records published so far, also those already dropped; TelnetServer.log publishes under its lock. */
    private long published = 0;

    public TelnetLogger(TelnetServer server) {
        server.addCommandHandler(TelnetLogger.class);
    }
    	
    /**
     * Trimming happens only here, so lowering maxRecords shrinks the list at the next publish
     * rather than at once.
     */
    public void publish(LogRecord record) {
        _log.add(record);
        published++;
        while (_log.size() > maxRecords) {
            _log.remove(0);
        }
    }
    
    @TelnetCommand(command="log", help="list last <count> of lines in the log.", usage="log [count]")
    public static void last(TelnetServer server, TelnetClient cli, Integer lines) {
        try {
            cli.getOut().write("Displaying the log file:\n");
            int count = 10;
            if (lines != null) {
                count = lines;
            }
            
            // a copy, as records are published on other threads (under the server's lock)
            List<LogRecord> cur_log;
            synchronized (server) {
                cur_log = new ArrayList<LogRecord>(server.getLogger()._log);
            }
    
            // Example: with 25 records and a count of 10, startIx is 15 and records 15 to 24 are
            // written; a count above the size lists everything.
            int startIx = 0;
            if (count > cur_log.size()) {
                startIx = 0;
            }
            else {
                startIx = cur_log.size()-count;
            }
            for (LogRecord l : cur_log.subList(startIx, cur_log.size())) {
                cli.getOut().write(format(l));
            }
            cli.getOut().flush();
        } catch (IOException e) {
            server.log(Level.SEVERE, "Failed to send response to client");
            e.printStackTrace();
        }
    }

    @TelnetCommand(command="tail", help="Tails internal log. Any key press will interrupt.")
    public static void tail(TelnetServer server, TelnetClient cli) {
        try {
            cli.getOut().write("Tailing the log file (any user input will interrupt):\n");
            int count = 10;
            // This is a live reference, not a copy, so every access to it below is done under the
            // server's lock.
            List<LogRecord> cur_log = server.getLogger()._log;
    
            int startIx = 0;
            List<LogRecord> first;
            // Records published past currentIx arrived after the initial dump; the newest ones are at the list's end.
            long currentIx;
            synchronized (server) {
                if (count > cur_log.size()) {
                    startIx = 0;
                }
                else {
                    startIx = cur_log.size()-count;
                }
                first = new ArrayList<LogRecord>(cur_log.subList(startIx, cur_log.size()));
                currentIx = server.getLogger().published;
            }
            for (LogRecord l : first) {
                cli.getOut().write(format(l));
            }
            cli.getOut().flush();                

            do {
                // once records appear print them out...
                Thread.sleep(100);
                // Any pending client input ends the tail; the input itself is not consumed here.
                if (cli.getIn().ready()) {
                    break; // client wants to stop
                }
                List<LogRecord> fresh;
                synchronized (server) {
                    // The new records are the last (published - currentIx) entries, capped at the
                    // list size because trimming may already have dropped some of them. Example:
                    // currentIx 40 and published 43 take the last 3 records, while 1500 new
                    // records with a capacity of 1000 take the whole list.
                    fresh = new ArrayList<LogRecord>(cur_log.subList(cur_log.size() - (int) Math.min(server.getLogger().published - currentIx, cur_log.size()), cur_log.size()));
                    currentIx = server.getLogger().published;
                }
                for (LogRecord l : fresh) {
                    cli.getOut().write(format(l));
                    cli.getOut().flush();
                }
            } while(cli.isRunning());
        } catch (IOException e) {
            server.log(Level.SEVERE, "Failed to send response to client");
            e.printStackTrace();
        } catch (InterruptedException e) {
            server.log(Level.SEVERE, "Got InterruptedException while waiting");
            e.printStackTrace();
        }
    }

    /**
     * Produces one line made of the level, the Date.toString() of the record time in the default
     * zone, and the message, separated by colons.
     */
    protected static String format(LogRecord record) {
        Date d = new Date(record.getMillis());
        return new StringBuilder()
            .append(record.getLevel())
            .append(":")
            .append(d.toString())
            .append(":")
            .append(record.getMessage())
            .append("\n").toString();
    }
    
    
    public long getMaxRecords() {
        return maxRecords;
    }

    public void setMaxRecords(long maxRecords) {
        this.maxRecords = maxRecords;
    }
}
