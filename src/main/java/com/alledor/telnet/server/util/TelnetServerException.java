/*
 * Checked exception with no message or cause; only a no-argument constructor exists.
 */
package com.alledor.telnet.server.util;

public class TelnetServerException extends Exception {
    private static final long serialVersionUID = -3209995132359393036L;

    public TelnetServerException() {
        super();
    }
}
