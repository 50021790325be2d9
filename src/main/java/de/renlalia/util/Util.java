package de.renlalia.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.alledor.telnet.server.TelnetServer;
import com.alledor.telnet.server.logging.JavaLoggerHandler;
import com.alledor.telnet.server.security.SimpleAuthenticator;
import com.alledor.telnet.server.util.TelnetServerException;

import de.renlalia.app.ASApp;
import de.renlalia.app.AuthAnswerHolder;
import de.renlalia.app.MainActivity;
import de.renlalia.core.DeviceInformations;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.ASSOMessage;
import de.renlalia.views.gui.ASViewInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Util {

	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;

	// server time minus device time, in seconds
	private static volatile long TimeDelta = 0;

	private static TelnetServer Telnet = null;

	// ---------------------------------------------------------------- time

	/** Server-corrected now, in seconds. */
	public static long getCorrectedTimestamp() {
		// Integer division drops the milliseconds. For example, 1500 ms counts as 1 s before the
		// delta is added.
		return System.currentTimeMillis() / 1000 + TimeDelta;
	}

	public static void setTimeDelta(long aDeltaSeconds) {
		TimeDelta = aDeltaSeconds;
	}

	private static SimpleDateFormat getUTCFormat() {
		// A new instance on each call, because SimpleDateFormat keeps state while parsing.
		// Locale.US keeps the digits ASCII on any device locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** "yyyyMMddHHmmss" in UTC to seconds; unreadable input gives now, so the delta stays 0. */
	public static long utcToTimestamp(String aUTC) {
		try {
			return getUTCFormat().parse(aUTC).getTime() / 1000;
		} catch (Exception ex) {
			return System.currentTimeMillis() / 1000;
		}
	}

	/** Milliseconds to "yyyyMMddHHmmss" in UTC. */
	public static String timestampToUTC(long aMillis) {
		// This takes milliseconds, while utcToTimestamp returns seconds, so multiply by 1000 to
		// convert back.
		return getUTCFormat().format(new Date(aMillis));
	}

	public static void sleep(long aMillis) {
		try {
			// An interrupt only ends the sleep early; the caller carries on.
			Thread.sleep(aMillis);
		} catch (InterruptedException ex) {
		}
	}

	// ---------------------------------------------------------------- files

	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory() + "/renlalia";
	}

	/** True when the directory exists afterwards. */
	public static boolean createDirectory(String aPath) {
		File dir = new File(aPath);
		// mkdirs also creates any missing parent directories.
		return dir.exists() || dir.mkdirs();
	}

	/** Deletes a file by its bare name from the storage folder. */
	public static void deleteFile(String aFilename) {
		// The result is ignored, so a missing file is no error.
		new File(getSDCardPath(), aFilename).delete();
	}

	public static void deleteFilesWithPrefix(String aPrefix) {
		// An empty prefix matches every file in the folder.
		for (File file : getDirectoryListing(getSDCardPath(), aPrefix)) {
			file.delete();
		}
	}

	/** The files in aDir whose names start with aPrefix, sorted by name; never null. */
	public static List<File> getDirectoryListing(String aDir, String aPrefix) {
		List<File> result = new ArrayList<File>();
		// listFiles gives null when the directory is missing or unreadable; the result is then an
		// empty list.
		File[] files = new File(aDir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().startsWith(aPrefix)) {
					result.add(file);
				}
			}
		}
		// File compares by path, and all entries share one directory, so this sorts by name.
		Collections.sort(result);
		return result;
	}

	/** A UTF-8 asset as text, null if it is missing. */
	public static String readTextfileFromAssets(String aAssetName) {
		try (InputStream in = ASApp.Instance.getAssets().open(aAssetName)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			return null;
		}
	}

	public static String loadTextfile(String aPath) {
		byte[] data = loadFile(aPath);
		return (data != null) ? new String(data, StandardCharsets.UTF_8) : null;
	}

	/** The whole file, null if it cannot be read. */
	public static byte[] loadFile(String aPath) {
		try (InputStream in = new FileInputStream(aPath)) {
			return in.readAllBytes();
		} catch (IOException ex) {
			return null;
		}
	}

	public static void saveFile(String aPath, byte[] aData) {
		// An existing file is truncated. Write errors are logged, not thrown.
		try (OutputStream out = new FileOutputStream(aPath)) {
			out.write(aData);
		} catch (IOException ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}

	/** GZIP of the UTF-8 bytes. */
	public static byte[] compress(String aText) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The GZIP trailer is written only when the stream closes, so the bytes are taken after
		// the try block.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(aText.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- XML and core protocol

	/** The root element, null if the text is not well-formed XML. DTDs are rejected. */
	public static Node parseXML(String aXML) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				// With this feature a DOCTYPE makes parse throw, so the method returns null. If
				// the parser lacks the feature, DTDs are accepted.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			// The text is read through a StringReader, so an encoding named in the XML declaration
			// has no effect.
			return dbFactory.newDocumentBuilder().parse(new InputSource(new StringReader(aXML))).getDocumentElement();
		} catch (Exception ex) {
			return null;
		}
	}

	/** 32 lower-case hex digits of the MD5 of the UTF-8 bytes. */
	public static String getMD5(String aText) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8));
		// Signum 1 treats the digest as positive. %032x restores leading zeros, so the result is
		// always 32 characters.
		return String.format("%032x", new BigInteger(1, digest));
	}

	public static String htmlEncode(String aText) {
		return (aText != null) ? TextUtils.htmlEncode(aText) : "";
	}

	/** The "ser" attribute of the message's root element, 0 if missing or unreadable. */
	public static long getMessageSerialNumber(String aMessageXML) {
		Node root = parseXML(aMessageXML);
		try {
			return (root != null) ? XMLUtils.getLongFromNodeAttribute(root, "ser") : 0;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	public static void addMessageToQueue(String aMessageXML) {
		// Messages whose serial cannot be read are queued with serial 0.
		DBUtil.saveMessageToQueue(getMessageSerialNumber(aMessageXML), aMessageXML);
	}

	public static AuthAnswerHolder parseAuthAnswer(String aXML) {
		AuthAnswerHolder holder = new AuthAnswerHolder();
		holder.parseXML(aXML);
		return holder;
	}

	/** Null unless the answer's root is "err"; then its text (the text of its "txt" child, if any). */
	public static String getAuthError(String aAnswer) {
		Node root = parseXML(aAnswer);
		if (root == null || !root.getNodeName().equals("err")) {
			return null;
		}
		// getTextContent joins the text of all descendants and then trims it.
		return root.getTextContent().trim();
	}

	// ---------------------------------------------------------------- HTTP

	private static byte[] request(String aURL, String aContentType, String aBody, boolean aUseCaches) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(aURL).openConnection();
		try {
			// Caching is turned on only through loadHTTPFile.
			http.setUseCaches(aUseCaches);
			if (aBody != null) {
				// A non-null body makes this a POST; a null body leaves the default GET.
				http.setDoOutput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Content-Type", aContentType);
				try (OutputStream out = http.getOutputStream()) {
					out.write(aBody.getBytes(StandardCharsets.UTF_8));
				}
			}
			// getInputStream throws IOException for 4xx and 5xx answers, so error bodies are never
			// returned.
			try (InputStream in = http.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			// Runs on success and on error, so the connection is always released.
			http.disconnect();
		}
	}

	/** GET; the body as text. */
	public static String processHTTPRequest(String aURL) throws IOException {
		return new String(request(aURL, null, null, false), StandardCharsets.UTF_8);
	}

	/** POSTs the message's XML as text/xml; the body as text. */
	public static String processHTTPRequest(String aURL, ASSOMessage aMessage) throws IOException {
		return new String(request(aURL, "text/xml; charset=utf-8", aMessage.toString(), false), StandardCharsets.UTF_8);
	}

	/** POSTs already URL-encoded form data; the body as text. */
	public static String processHTTPRequestWithPostData(String aURL, String aPostData) throws IOException {
		return new String(request(aURL, "application/x-www-form-urlencoded", aPostData, false), StandardCharsets.UTF_8);
	}

	public static byte[] loadHTTPFile(String aURL, boolean aUseCaches) throws IOException {
		return request(aURL, null, null, aUseCaches);
	}

	// ---------------------------------------------------------------- UI and layout

	/** "#RRGGBB", "#AARRGGBB" or a colour name (also "ltgrey"); null gives transparent. */
	public static int translateColor(String aColor) {
		if (aColor == null) {
			return Color.TRANSPARENT;
		}
		// Color.parseColor does not know this name, so it is mapped here first.
		if (aColor.equalsIgnoreCase("ltgrey")) {
			return Color.LTGRAY;
		}
		// Hex values pass through unchanged. Names are lowercased with Locale.ROOT, so device
		// locales cannot change letters such as "I". Unknown names throw IllegalArgumentException.
		return Color.parseColor(aColor.startsWith("#") ? aColor : aColor.toLowerCase(Locale.ROOT));
	}

	public static float convertPercentWidth(ASViewInterface aParent, float aPercent) {
		return convertPercentWidth(aParent.getASLayoutParams().width, aPercent);
	}

	public static float convertPercentHeight(ASViewInterface aParent, float aPercent) {
		return convertPercentHeight(aParent.getASLayoutParams().height, aPercent);
	}

	public static float convertPercentWidth(float aBase, float aPercent) {
		// For example, a base of 400 at 25 percent gives 400 * 25 / 100 = 100.
		return aBase * aPercent / 100f;
	}

	public static float convertPercentHeight(float aBase, float aPercent) {
		return aBase * aPercent / 100f;
	}

	/** "N%" is N percent of the parent's height; any other value is taken as it is. */
	public static float convertTextsize(ASViewInterface aParent, String aSize) {
		// "2.25%" of a parent 800 high gives 18. A value that is not a number throws
		// NumberFormatException.
		if (aSize.endsWith("%")) {
			return convertPercentHeight(aParent, Float.valueOf(aSize.substring(0, aSize.length() - 1)));
		}
		return Float.valueOf(aSize);
	}

	public static void setAlphaForView(View aView, float aAlpha) {
		aView.setAlpha(aAlpha);
	}

	public static void setScreenSize(Activity aActivity) {
		DisplayMetrics metrics = new DisplayMetrics();
		aActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SCREEN_WIDTH = metrics.widthPixels;
		SCREEN_HEIGHT = metrics.heightPixels;
	}

	/** Shows the error in the start screen's log when it is in front, else as a Toast. */
	public static void showError(final String aText) {
		Activity activity = ASApp.getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).showError(aText);
		} else {
			// A Toast must be shown on the UI thread, so it is posted there.
			ASApp.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ASApp.Instance.getApplicationContext(), aText, Toast.LENGTH_LONG).show();
					ASLogging.log(ASLogging.SEVERITY_VERBOSE, aText);
				}
			});
		}
	}

	/** A status-bar notification that opens MainActivity. */
	public static void showNotification(Context aContext, String aTitle, String aText) {
		NotificationManager manager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Needed before notifying on Android 8 and later. Creating an existing channel again keeps
		// the channel.
		manager.createNotificationChannel(new NotificationChannel("renlalia", "renlalia", NotificationManager.IMPORTANCE_DEFAULT));
		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
		PendingIntent intent = PendingIntent.getActivity(aContext, 0, new Intent(aContext, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		// The fixed id 1 makes each notification replace the previous one.
		manager.notify(1, new Notification.Builder(aContext, "renlalia")
				.setSmallIcon(aContext.getApplicationInfo().icon)
				.setContentTitle(aTitle)
				.setContentText(aText)
				.setContentIntent(intent)
				.setAutoCancel(true)
				.build());
	}

	// ---------------------------------------------------------------- images

	/** The EXIF orientation, ORIENTATION_NORMAL if the file cannot be read. */
	public static int getImageEXIFOrientation(String aPath) {
		try {
			return new ExifInterface(aPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException ex) {
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	/** Turns the bitmap upright for EXIF orientations 3, 6 and 8; any other bitmap is returned as it is. */
	public static Bitmap rotateBitmapEXIFOrientation(Bitmap aBitmap, int aOrientation) {
		int degrees = 0;
		if (aOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			degrees = 90;
		} else if (aOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			degrees = 180;
		} else if (aOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			degrees = 270;
		}
		// A null bitmap is returned unchanged as null.
		if (aBitmap == null || degrees == 0) {
			return aBitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Only reached when degrees is not 0, so the result is a new bitmap and the source stays
		// with the caller.
		return Bitmap.createBitmap(aBitmap, 0, 0, aBitmap.getWidth(), aBitmap.getHeight(), matrix, true);
	}

	/** Always a new bitmap, so the caller may recycle the source. */
	public static Bitmap resizeBitmap(Bitmap aBitmap, int aNewHeight, int aNewWidth) {
		Bitmap result = Bitmap.createBitmap(aNewWidth, aNewHeight, Bitmap.Config.ARGB_8888);
		// A null source rect scales the whole source into the target. The filter flag smooths the
		// scaling.
		new Canvas(result).drawBitmap(aBitmap, null, new Rect(0, 0, aNewWidth, aNewHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/** Shrinks a photo in place by the whole factor longest side / 1024 (if above 1), keeping its EXIF orientation. */
	public static void resizeImage(Context aContext, String aPath) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(aPath, options);
			// Integer division: a 3000 px side gives 2 and halves the image, while a 2000 px side
			// gives 1 and leaves it unchanged. The decoder rounds down to a power of two, so 3500
			// / 1024 = 3 acts as 2. Unreadable bounds give -1, so nothing is done.
			options.inSampleSize = Math.max(options.outWidth, options.outHeight) / 1024;
			if (options.inSampleSize > 1) {
				// Read before saveBitmap overwrites the file, since the compressed JPEG carries no
				// EXIF; it is written back below.
				int orientation = getImageEXIFOrientation(aPath);
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(aPath, options);
				saveBitmap(bitmap, aPath);
				bitmap.recycle();
				ExifInterface exif = new ExifInterface(aPath);
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
				exif.saveAttributes();
			}
		} catch (Exception ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}

	/** JPEG, quality 90. */
	public static void saveBitmap(Bitmap aBitmap, String aPath) {
		try (OutputStream out = new FileOutputStream(aPath)) {
			aBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}

	/** A new bitmap of the view as drawn, null if it has no size yet. */
	public static Bitmap getScreenshot(View aView) {
		// Width and height stay 0 until the view has been laid out.
		if (aView.getWidth() <= 0 || aView.getHeight() <= 0) {
			return null;
		}
		Bitmap result = Bitmap.createBitmap(aView.getWidth(), aView.getHeight(), Bitmap.Config.ARGB_8888);
		aView.draw(new Canvas(result));
		return result;
	}

	// ---------------------------------------------------------------- device and system

	public static boolean isOnline(Context aContext) {
		// getActiveNetworkInfo is null when no network is active.
		NetworkInfo info = ((ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isAirplaneModeOn(Context aContext) {
		return Settings.Global.getInt(aContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/** Whether the Wi-Fi hotspot is on (WifiManager.isWifiApEnabled is hidden, so it is called by reflection). */
	public static boolean isApActive(Context aContext) {
		try {
			WifiManager manager = (WifiManager) aContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return (Boolean) manager.getClass().getMethod("isWifiApEnabled").invoke(manager);
		} catch (Exception ex) {
			return false;
		}
	}

	/** 1 = GPS on, 2 = network location on, 3 = both, 0 = none. */
	public static int getLocationStatus(Context aContext) {
		LocationManager manager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
		// The bits combine: GPS and network together give 1 | 2 = 3.
		return (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0)
				| (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? 2 : 0);
	}

	public static String getMAC(Context aContext) {
		return DeviceInformations.getMACAddress(aContext);
	}

	/** The volume keys control the media stream, which is set to aVolume percent (0..100) of its maximum. */
	public static void initSoundSystem(Activity aActivity, int aVolume) {
		aActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager manager = (AudioManager) aActivity.getSystemService(Context.AUDIO_SERVICE);
		// Integer math: a maximum of 15 at 50 percent gives 7. Flags 0 change the volume without
		// showing the volume UI.
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * aVolume / 100, 0);
	}

	/**
	 * Starts the telnet log server once per process; later calls return the same server. Null if it
	 * could not be created (a later call tries again).
	 */
	public static synchronized TelnetServer startTelnetServer() {
		// Synchronized so that concurrent first calls start only one server.
		if (Telnet == null) {
			try {
				TelnetServer server = new TelnetServer(Constants.TELNET_PORT);
				server.setAuthenticator(new SimpleAuthenticator(Constants.TELNET_PASSWORD));
				server.start();
				// The root logger gets the handler only after start succeeded, so a failed start
				// leaves logging unchanged.
				Logger.getLogger("").addHandler(new JavaLoggerHandler(server));
				Telnet = server;
			} catch (TelnetServerException ex) {
				ASLogging.log(ASLogging.SEVERITY_ERROR, "Telnet-Server konnte nicht gestartet werden (Port " + Constants.TELNET_PORT + ")");
			}
		}
		return Telnet;
	}

	/**
	 * Prints the stack trace and stores it as a startup message, so it is sent on the next start
	 * (it survives a System.exit right after). Never throws.
	 */
	public static void uploadException(Context aContext, Throwable aThrowable) {
		try {
			StringWriter trace = new StringWriter();
			aThrowable.printStackTrace(new PrintWriter(trace));
			System.out.println(trace);
			// Stored with serial 0 and the server-corrected time.
			DBUtil.saveStartupMessage("<command com=\"send_mssg\" type=\"exception\" ser=\"0\"><timestamp>" + getCorrectedTimestamp()
					+ "</timestamp><exception><![CDATA[" + trace + "]]></exception></command>");
		} catch (Throwable ex) {
		}
	}

	// ---------------------------------------------------------------- preferences

	public static boolean getBoolFromPreferences(String aKey, boolean aDefault) {
		return ASApp.SharedPreferences.getBoolean(aKey, aDefault);
	}

	public static void putBoolToPreferences(String aKey, boolean aValue) {
		// commit writes synchronously, so the value is stored before this returns.
		ASApp.SharedPreferences.edit().putBoolean(aKey, aValue).commit();
	}

	public static void removeKeyFromPreferences(String aKey) {
		ASApp.SharedPreferences.edit().remove(aKey).commit();
	}
}
