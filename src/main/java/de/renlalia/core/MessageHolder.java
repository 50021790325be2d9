/*
 * Plain holder pairing a message string with its serial id.
 */
package de.renlalia.core;

public class MessageHolder {

    public String Message;

    public long SerialId;

}
