/*
 * Asks the client for a password and compares it with the one given at construction.
 */
package com.alledor.telnet.server.security;

import com.alledor.telnet.server.TelnetClient;

import java.io.IOException;

/**
 * Authenticator where user has to enter a pre-defined password.
 * 
 */
public class SimpleAuthenticator implements Authenticator {
    private String password = null;
    
    public SimpleAuthenticator(String password) {
        this.password = password;
    }

    public boolean authenticate(TelnetClient client) {
        boolean result = false;
        
        // Without a configured password, no prompt is sent and authentication always fails.
        if (password != null) {
            try {
                client.getOut().write("Password: ");
                client.getOut().flush();
                // very simple
                String pass = "";
                // Reads one character at a time until a line feed; carriage returns are skipped,
                // so LF and CRLF endings yield the same text.
                while (true) {
                    int read = client.getIn().read();
                    if (read == -1) {
                        // connection closed before the password was completed
                        return false;
                    }
                    char c = (char)read;
                    if (c == '\r') {
                        // ignored
                    }
                    else if (c != '\n') {
                        // Characters are appended with no length limit until the line ends.
                        pass = new StringBuilder(pass).append(c).toString();
                    }
                    else {
                        break;
                    }
                }
                // Exact, case-sensitive comparison; an IOException while reading leaves the result
                // false.
                result = password.equals(pass);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
