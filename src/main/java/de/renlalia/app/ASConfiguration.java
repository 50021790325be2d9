/*
 * Loads application settings from an XML configuration file into static fields and serves them
 * through static getters. init must be called first; until then every getter returns the Java
 * default for its type. loadConfiguration prefers config.xml in the SD card directory and falls
 * back to the copy bundled in the app assets. It then reads the root element's children one by
 * one. A setting whose element is missing keeps the default set in loadConfiguration or, where
 * none is set there, whatever value the field already held.
 */
package de.renlalia.app;

import android.content.Context;

import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * @class ASConfiguration
 * @brief Class to load the application configuration file and serve configurable parameters to run
 *        the app.
 */
public class ASConfiguration {

    private static Context Context;

    /**
     * Known mode names; getMode returns the raw text from the file, which nothing here checks
     * against these.
     */
    public static final String MODE_OFFLINE = "offline";
    public static final String MODE_HTTP = "http";
    public static final String MODE_CORE = "core";

    private static boolean CoreOfflineAllowed;
    private static String   AppUrl;
    private static String   TemplateUrl;
    private static String   Mode;
    private static boolean  WifiDisabled;
    private static boolean  ScreenOn;
    private static boolean  GPSOn;
    private static boolean  WIFIScanOn;
    private static boolean  UDPPing;
    private static boolean  HTTPTemplateReloadingEnabled;
    private static int      HttpTemplateReloadingTime;
    private static String   CoreIP;
    private static int      CorePort;

    /**
     * The boolean result of the load is discarded, so a failed load leaves defaults and earlier
     * values in place without telling the caller.
     */
    public static void init(Context aContext) {
        Context = aContext;
        loadConfiguration(aContext);
    }

    private static boolean loadConfiguration(Context aContext) {

        boolean result = true;
        // These three defaults are set before any file is opened, so they hold even when loading
        // fails.
        HTTPTemplateReloadingEnabled = false;
        HttpTemplateReloadingTime = 5;
        CoreOfflineAllowed = false;

        InputStream inputStream = null;
        FileInputStream fileInputStream = null;
        try {
            try {
                // Any failure opening the local file switches to the asset. An IOException from
                // opening the asset is caught below and makes the result false.
                fileInputStream =
                        new FileInputStream(new File(Util.getSDCardPath() + "/config.xml"));
                inputStream = fileInputStream;
            } catch (Exception e) {
                ASLogging.log(ASLogging.SEVERITY_VERBOSE, "Local config.xml not found");
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                inputStream = aContext.getAssets().open("config.xml");
            }

            if (inputStream != null) {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(inputStream);
                Node appNode = doc.getDocumentElement();
                // These two defaults are applied only after a successful parse. ScreenOn,
                // WIFIScanOn, UDPPing, CoreIP and CorePort get no default and keep their previous
                // values when their elements are absent.
                WifiDisabled = true; // initialize as default
                GPSOn = true;

                Mode = XMLUtils.getTextValue(appNode, "mode");

                // core_offline_allowed is read only when present; otherwise the false default from
                // above stays.
                if (XMLUtils.isElementAvailable((Element) appNode, "core_offline_allowed")) {
                    CoreOfflineAllowed =
                            XMLUtils.getBooleanValue((Element) appNode, "core_offline_allowed");
                }
                AppUrl = XMLUtils.getTextValue(appNode, "appurl");

                TemplateUrl = XMLUtils.getTextValue(appNode, "templateurl");

                Node tempNode = XMLUtils.getChildByName(appNode, "wifi_disabled");
                if (tempNode != null)
                    WifiDisabled = XMLUtils.getBooleanFromNodeValue(tempNode);

                tempNode = XMLUtils.getChildByName(appNode, "screen_on");
                if (tempNode != null)
                    ScreenOn = XMLUtils.getBooleanFromNodeValue(tempNode);

                tempNode = XMLUtils.getChildByName(appNode, "gps_on");
                if (tempNode != null)
                    GPSOn = XMLUtils.getBooleanFromNodeValue(tempNode);

                tempNode = XMLUtils.getChildByName(appNode, "wifiscan");
                if (tempNode != null)
                    WIFIScanOn = XMLUtils.getBooleanFromNodeValue(tempNode);

                tempNode = XMLUtils.getChildByName(appNode, "udp_ping");
                if (tempNode != null)
                    UDPPing = XMLUtils.getBooleanFromNodeValue(tempNode);

                tempNode = XMLUtils.getChildByName(appNode, "http_template_reload_enabled");
                if (tempNode != null)
                    HTTPTemplateReloadingEnabled = XMLUtils.getBooleanFromNodeValue(tempNode);

                // Without this element the reload time stays 5.
                tempNode = XMLUtils.getChildByName(appNode, "http_template_reload_time");
                if (tempNode != null)
                    HttpTemplateReloadingTime = XMLUtils.getIntFromNodeValue(tempNode);

                tempNode = XMLUtils.getChildByName(appNode, "core_ip");
                if (tempNode != null)
                    CoreIP = XMLUtils.getStringFromNodeValue(tempNode);

                tempNode = XMLUtils.getChildByName(appNode, "core_port");
                if (tempNode != null)
                    CorePort = XMLUtils.getIntFromNodeValue(tempNode);

                result = true;
            }

            // Only the local file stream is closed here; it is null when the asset was used.
            if (fileInputStream != null) {
                fileInputStream.close();
            }

        } catch (ParserConfigurationException ex) {
            ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            result = false;
        } catch (IOException ex) {
            ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            result = false;
        } catch (SAXException ex) {
            ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
            result = false;
        }

        return result;
    }

    public static String getMode() {
        return Mode;
    }

    public static boolean isWifiDisabled() {
        return WifiDisabled;
    }

    public static boolean isScreenOn() {
        return ScreenOn;
    }

    public static boolean isGPSOn() {
        return GPSOn;
    }

    public static boolean isWifiScanOn() {
        return WIFIScanOn;
    }

    public static boolean isUDPPing() {
        return UDPPing;
    }

    public static boolean isCoreOfflineAllowed() {
        return CoreOfflineAllowed;
    }

    /**
     * Overrides the loaded app URL at runtime; a later init reads it from the file again.
     */
    public static void setAppURL(String aURL) {
        AppUrl = aURL;
    }

    public static String getAppUrl() {
        return AppUrl;
    }

    /**
     * Does the same for the template URL returned by getXmlUrl.
     */
    public static void setXmlURL(String aURL) {
        TemplateUrl = aURL;
    }

    public static String getXmlUrl() {
        return TemplateUrl;
    }

    public static boolean isHttpTemplateReloadingEnabled() {
        return HTTPTemplateReloadingEnabled;
    }

    public static int getHttpTemplateReloadingTime() {
        return HttpTemplateReloadingTime;
    }

    public static String getCoreIP() {
        return CoreIP;
    }

    public static int getCorePort() {
        return CorePort;
    }
}
