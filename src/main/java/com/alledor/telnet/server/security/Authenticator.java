/*
 * Contract for deciding whether a connected telnet client may proceed.
 */
package com.alledor.telnet.server.security;

import com.alledor.telnet.server.TelnetClient;

/**
 * Interface that defines authenticator.
 * 
 */
public interface Authenticator {
    public boolean authenticate(TelnetClient client);
}
