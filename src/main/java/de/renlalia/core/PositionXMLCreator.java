/*
 * Builds a chg/pos command XML reporting the device location and GSM cell, or returns null when
 * there is nothing new to send. Static fields remember the last values sent and when they were
 * sent. Each getXML call compares the current readings against that state and updates it as
 * sections are appended, so the result depends on the previous calls.
 */
package de.renlalia.core;

import android.telephony.gsm.GsmCellLocation;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Util;

public class PositionXMLCreator {

    /**
     * Last values sent, shared by all calls in the process and compared on the next call.
     */
    private static double ivLastLat = 0;
    private static double ivLastLong = 0;
    private static long   ivLastCid = 0;
    private static long   ivLastLac = 0;
    /**
     * Times of the last position report and the last no-location note, in
     * Util.getCorrectedTimestamp units.
     */
    private static long   ivLastPositionSendTimestamp = 0;
    private static long   ivLastNoLocationSendTimestamp = 0;

    public static String getXML() {

        boolean changedDataFound = false;

        String xml = "<command com=\"chg\" ser=\"0\" type=\"pos\" ver=\"3\">\n";
        xml += "<payload>\n";
        xml += "<pos>\n";

        LocationInfo locationInfo = ASApp.DeviceInformations.getCurrentLocation();
        if (locationInfo != null) {
            // A position is sent when latitude or longitude changed, or when more than 600 have
            // passed since the last one; for example, an unchanged fix checked 601 after the last
            // send is resent as a refresh.
            if ((locationInfo.Location.getLatitude() != ivLastLat) || (locationInfo.Location.getLongitude() != ivLastLong) ||
                    (Util.getCorrectedTimestamp() - ivLastPositionSendTimestamp > 600) )  {
                ivLastLat = locationInfo.Location.getLatitude();
                ivLastLong = locationInfo.Location.getLongitude();
                ivLastPositionSendTimestamp = Util.getCorrectedTimestamp();
                changedDataFound = true;
                xml += "<time>" + Util.timestampToUTC(locationInfo.Time) + "</time>\n";
                xml += "<long>" + locationInfo.Location.getLongitude() + "</long>\n";
                xml += "<lat>" + locationInfo.Location.getLatitude() + "</lat>\n";
                // Source 1 is reported as gps and any other value as network.
                if (locationInfo.Source == 1) {
                    xml += "<src>gps</src>\n";
                }
                else {
                    xml += "<src>network</src>\n";
                }
                if (ASApp.DeviceInformations.isFakePositionsEnabled(ASApp.Instance)) {
                    xml += "<err><txt>fake_positions</txt></err>\n";
                }
                xml += "<acc>\n";
                // The accuracy is truncated to an int, so 12.9 is sent as 12.
                xml += "<radius>" + (int) locationInfo.Accuracy + "</radius>\n";
                xml += "</acc>\n";
            }
        }
        else {
            // Hinweis auf keine Position, aber nicht zu oft
            if (Util.getCorrectedTimestamp() - ivLastNoLocationSendTimestamp > 300) {
                // Sent at most once per span of more than 300 time units, and only when no
                // location is available at all.
                ivLastNoLocationSendTimestamp = Util.getCorrectedTimestamp();
                xml += "<src>null</src>\n";
                xml += "<err>no location</err>\n";
                changedDataFound = true;
            }
        }

        GsmCellLocation cellLocation = ASApp.DeviceInformations.getCellLocation(ASApp.Instance);

        // The cell block is added only when cid or lac differs from the last ones sent.
        if (cellLocation != null &&
            (cellLocation.getCid() != ivLastCid || cellLocation.getLac() != ivLastLac)) {
            ivLastCid = cellLocation.getCid();
            ivLastLac = cellLocation.getLac();
            changedDataFound = true;
            xml += "<cell>\n";
            xml += "<cid>" + cellLocation.getCid() + "</cid>\n";
            xml += "<lac>" + cellLocation.getLac() + "</lac>\n";
            xml += "</cell>\n";
        }

        xml += "</pos>\n";
        xml += "</payload>\n";
        xml += "</command>\n";

        // The closing tags are always appended, but the whole string is discarded when no section
        // was added, so callers must handle a null return.
        if (!changedDataFound) {
            xml = null;
            ASLogging.log(ASLogging.SEVERITY_VERBOSE, "location info not changed -> not sending");
        }

        return xml;
    }
}
