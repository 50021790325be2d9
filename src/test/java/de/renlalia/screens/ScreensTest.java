/*
 * Robolectric tests that drive the app's secondary screens through the shared Host helper: the
 * image picker, the OSM map, the sound settings, the lock screen, the update download, the core
 * service's own update, the background ping and wifi scan, and the log dump. Most tests write
 * config.xml and template.xml, start the app, and wait for a text to appear. They then build the
 * screen activity from the intent that a template control started, work its views, and check
 * files, global data, posted messages or shadow state. State is shared across tests through
 * ASApp's static fields, the SENT list and ShadowMediaPlayer's static listeners. Native graphics
 * mode makes bitmap drawing and decoding real, which png and the picker test depend on.
 */
package de.renlalia.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;

import de.renlalia.app.ASApp;
import de.renlalia.app.ASConfiguration;
import de.renlalia.app.DownloadDataActivity;
import de.renlalia.app.Host;
import de.renlalia.app.LockscreenActivity;
import de.renlalia.app.MainActivity;
import de.renlalia.app.R;
import de.renlalia.app.SoundSettings;
import de.renlalia.core.CoreCommand;
import de.renlalia.core.CoreService;
import de.renlalia.core.ICoreService;
import de.renlalia.core.MessageHandlerActivity;
import de.renlalia.core.UDPPingServiceImpl;
import de.renlalia.util.DBUtil;
import de.renlalia.views.gui.ASImagePickerActivity;
import de.renlalia.views.gui.ASOSMMapViewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.core.GeoPoint;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The screens that the manifest registers beside the template's views, each run from its start; each writes target/screen-NAME.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

	/**
	 * Offline mode with wifi not disabled and GPS on; the wifi-scan test reuses it by inserting a
	 * wifiscan element before the closing tag.
	 */
	private static final String OFFLINE = "<config><mode>offline</mode><wifi_disabled>false</wifi_disabled><gps_on>true</gps_on></config>";

	/** Starts the app in offline mode with the given template content; the host plays every sound. */
	private static void start(String aApp) throws Exception {
		// MediaInfo(100, 0) gives every source a 100 ms duration and no preparation delay, so the
		// shadow player can prepare and finish any sound; the sound test counts on the 100 ms when
		// it idles 500 ms.
		ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Both files are written before Host.start, so the start sees this configuration and
		// template.
		Host.write("config.xml", OFFLINE);
		Host.write("template.xml", "<app>" + aApp + "</app>");
		Host.start();
	}

	/** Starts the app with one root view holding the given controls, clicks the control showing aText, returns the intent it started. */
	private static Intent click(String aControls, String aText) throws Exception {
		// The controls are wrapped in a root view with id 1, so every caller passes only the
		// controls themselves.
		start("<view id=\"1\" root=\"true\">" + aControls + "</view>");
		// Clicking before the text appears would miss the control, so the test waits for it first.
		assertTrue(Host.waitForText(aText));
		Host.find(ASApp.CurrentActivity.getLayout(), aText).performClick();
		// Returns null when the click started no activity; the map test relies on this when the
		// map file is missing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Needs a laid-out activity, because the bitmap takes the decor view's current size and
	 * createBitmap rejects a width or height of 0.
	 */
	private static void png(Activity aActivity, String aName) throws Exception {
		View lRoot = aActivity.getWindow().getDecorView();
		Bitmap lBitmap = Bitmap.createBitmap(lRoot.getWidth(), lRoot.getHeight(), Bitmap.Config.ARGB_8888);
		lRoot.draw(new Canvas(lBitmap));
		try (FileOutputStream lOut = new FileOutputStream("target/screen-" + aName + ".png")) {
			// PNG is lossless, so the quality value 100 has no effect; the file lands under target
			// relative to the working directory.
			lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
		}
	}

	/** The media store, which makes the camera's file its own entry for apps before Android 11: here the file itself. */
	public static class Media extends ContentProvider {
		/**
		 * Ignores the method and extras and answers with a file Uri of the path in aArg under
		 * EXTRA_STREAM; it is registered under the authority "media" before the photo button is
		 * clicked.
		 */
		public Bundle call(String aMethod, String aArg, Bundle aExtras) {
			Bundle lOut = new Bundle();
			lOut.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(aArg)));
			return lOut;
		}
		/**
		 * Returning true marks the provider as loaded; the remaining operations below do nothing
		 * and return null or 0.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Picker: a photo from the camera is shrunk and turned upright, an old one deleted, the ticked one lands in globalData. */
	@Test
	public void imagePickerTakesDeletesAndPicksPhotos() throws Exception {
		// A file that carries the picker's prefix p, so the gallery opens with exactly one image,
		// as asserted below.
		Host.write("p_1", "old");
		Intent lIntent = click("<imagepicker id=\"ip\"><x>0</x><y>0</y><width>50</width><height>10</height><text>Bilder</text>"
				+ "<prefix>p</prefix><action event=\"onClick\"><![CDATA[ logging.log(10, \"picker\"); ]]></action></imagepicker>", "Bilder");
		// Built from the intent the template click started, so the picker gets the prefix and the
		// action from the template.
		ASImagePickerActivity lPicker = Robolectric.buildActivity(ASImagePickerActivity.class, lIntent).setup().visible().get();
		ViewGroup lGallery = lPicker.findViewById(R.id.gallery_scrollview_layout);
		assertEquals(1, lGallery.getChildCount());

		Robolectric.setupContentProvider(Media.class, "media");
		lPicker.findViewById(R.id.imagepicker_takephoto).performClick();
		// The camera intent's EXTRA_OUTPUT names the file the picker expects; the test writes the
		// photo there as the camera would.
		Intent lCamera = shadowOf(lPicker).getNextStartedActivity();
		String lPath = ((Uri) lCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		try (FileOutputStream lOut = new FileOutputStream(lPath)) {
			// A landscape image 2400 wide and 1200 high, saved as JPEG.
			Bitmap lPhoto = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888);
			new Canvas(lPhoto).drawColor(Color.RED);
			lPhoto.compress(Bitmap.CompressFormat.JPEG, 90, lOut);
		}
		ExifInterface lExif = new ExifInterface(lPath);
		// EXIF orientation ROTATE_90, so the picker must turn the image to make it upright.
		lExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		lExif.saveAttributes();
		shadowOf(lPicker).receiveResult(lCamera, Activity.RESULT_OK, null);
		// Idling the main looper runs the work the result posted before the checks read the file
		// and the gallery.
		shadowOf(Looper.getMainLooper()).idle();

		BitmapFactory.Options lSize = new BitmapFactory.Options();
		lSize.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(lPath, lSize);
		// Only the bounds are decoded; the rewritten file is 1200 pixels wide, where the saved
		// JPEG was 2400 wide.
		assertEquals(1200, lSize.outWidth);
		assertEquals(2, lGallery.getChildCount());
		Bitmap lShown = ((BitmapDrawable) ((ImageView) lGallery.getChildAt(1).findViewById(R.id.galleryimage_imageview)).getDrawable()).getBitmap();
		// A portrait thumbnail shows that the 90 degree turn was applied to the landscape photo.
		assertTrue(lShown.getHeight() > lShown.getWidth());

		// Child 0 is the old file p_1; the delete waits for the confirmation dialog, which is
		// accepted on the next line.
		lGallery.getChildAt(0).findViewById(R.id.galleryimage_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(Host.storage(), "p_1").exists());
		// After the deletion, child 0 is the new photo, and it is the one ticked and then
		// accepted.
		lGallery.getChildAt(0).findViewById(R.id.galleryimage_check).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		png(lPicker, "imagepicker");
		lPicker.findViewById(R.id.imagepicker_accept).performClick();
		// The global data key includes the prefix p, and its value is the photo's file name
		// without the directory.
		assertEquals(new File(lPath).getName(), ASApp.GlobalData.getData("p_images_picked"));
		assertTrue(lPicker.isFinishing());
	}

	/** Map: without the map file an error and no screen; with it the own position, both POIs centred on the default one. */
	@Test
	public void mapShowsPositionAndPOIsAroundTheDefaultPOI() throws Exception {
		// addPOI takes longitude before latitude, so A is at 52.5005 N, 13.449 E and B at 52.50 N,
		// 13.45 E; index 1 makes B the default.
		String lMap = "<osmmapview id=\"m\"><x>0</x><y>0</y><width>50</width><height>10</height><text>Karte</text><action event=\"onClick\"><![CDATA["
				+ " mapview.setShowCurrentPosition(true); mapview.clearPOIs(); mapview.addPOI(\"A\", \"Lager A\", 13.449, 52.5005);"
				+ " mapview.addPOI(\"B\", \"Kunde B\", 13.45, 52.50); mapview.setDefaultPOIIndex(1); mapview.setShowPOI(true); ]]></action></osmmapview>";
		ShadowLocationManager lGps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// With the GPS provider enabled, the map can show its own position from the fix simulated
		// later.
		lGps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With no germany.map in storage, the click starts no activity and only shows the toast
		// checked below.
		assertNull(click(lMap, "Karte"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kartenmaterial nicht gefunden", ShadowToast.getTextOfLatestToast());

		// An empty file under that name is enough for the click to open the map screen.
		Host.write("germany.map", "");
		Location lFix = new Location(LocationManager.GPS_PROVIDER);
		lFix.setLatitude(52.4995);
		lFix.setLongitude(13.4505);
		// The fix at 52.4995 N, 13.4505 E is delivered before the second click, so the screen
		// starts with a known own position.
		lGps.simulateLocation(lFix);
		shadowOf(Looper.getMainLooper()).idle();
		Host.find(ASApp.CurrentActivity.getLayout(), "Karte").performClick();
		Activity lScreen = Robolectric.buildActivity(ASOSMMapViewActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
		png(lScreen, "map");
		// The MapView is the first child of the first view under the content frame.
		MapView lView = (MapView) ((ViewGroup) ((ViewGroup) lScreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Three items: the two POIs and the own position.
		assertEquals(3, ((ArrayItemizedOverlay) lView.getOverlays().get(0)).size());
		// The centre pixel maps to B at 52.50, 13.45, the POI chosen by setDefaultPOIIndex(1).
		assertEquals(new Point(lView.getWidth() / 2, lView.getHeight() / 2), lView.toPixels(new GeoPoint(52.50, 13.45)));
		((ViewGroup) Host.find(lView.getRootView(), "S").getParent()).getChildAt(0).performClick();
		// After the sibling of the "S" view is clicked, the centre moves to the simulated fix.
		assertEquals(new Point(lView.getWidth() / 2, lView.getHeight() / 2), lView.toPixels(new GeoPoint(52.4995, 13.4505)));
	}

	/** Sound settings: the template's sounds, each with its ringtone and volume, which soundManager.playSystemSound then plays. */
	@Test
	public void soundSettingsKeepRingtoneAndVolumeThatPlaySystemSoundUses() throws Exception {
		// The sound list is passed as CDATA inside soundconfigxml; the textview "da" lets
		// waitForText tell when the start is done.
		start("<soundconfigxml><![CDATA[<x><sound><id>1</id><name>Auftrag</name></sound><sound><id>2</id><name>Nachricht</name></sound></x>]]>"
				+ "</soundconfigxml><view id=\"1\" root=\"true\"><textview id=\"t\"><x>0</x><y>0</y><width>50</width><height>10</height><text>da</text></textview></view>");
		assertTrue(Host.waitForText("da"));
		SoundSettings lSettings = Robolectric.buildActivity(SoundSettings.class).setup().visible().get();
		assertNotNull(Host.find(lSettings.getWindow().getDecorView(), "Auftrag"));
		// Each sound's name sits in a row view, and that row holds the ring button and the volume
		// seek bar.
		View lRow = (View) Host.find(lSettings.getWindow().getDecorView(), "Nachricht").getParent();
		lRow.findViewById(R.id.soundsettings_row_button).performClick();
		Intent lPicker = shadowOf(lSettings).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, lPicker.getAction());
		Uri lTone = Uri.parse("content://media/internal/audio/media/7");
		// The picker returns with the tone's URI under EXTRA_RINGTONE_PICKED_URI, as a real
		// ringtone picker would.
		shadowOf(lSettings).receiveResult(lPicker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, lTone));
		SeekBar lVolume = lRow.findViewById(R.id.soundsettings_row_seekbar);
		lVolume.setProgress(40);
		// setProgress does not call onStopTrackingTouch, so it is called by hand; a progress of 40
		// reappears below as a volume of 0.4.
		shadowOf(lVolume).getOnSeekBarChangeListener().onStopTrackingTouch(lVolume);
		png(lSettings, "soundsettings");

		ShadowMediaPlayer[] lPlayed = new ShadowMediaPlayer[1];
		// The one-element array lets the lambda keep the shadow of the most recently created
		// player.
		ShadowMediaPlayer.setCreateListener((aPlayer, aShadow) -> lPlayed[0] = aShadow);
		// Plays sound id 2 through the script engine, as a template script would.
		ASApp.evaluateString("soundManager.playSystemSound(\"2\");");
		assertEquals(lTone, lPlayed[0].getSourceUri());
		assertEquals(0.4f, lPlayed[0].getLeftVolume(), 0.001f);

		// the volume's sample is released once played
		lVolume.setProgress(50);
		// Stopping the slider plays a sample, and lPlayed[0] now holds that sample's player; 500
		// ms outlasts its 100 ms duration, so it reaches END.
		shadowOf(lVolume).getOnSeekBarChangeListener().onStopTrackingTouch(lVolume);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(ShadowMediaPlayer.State.END, lPlayed[0].getState());

		// the picker's silent entry (no URI), then a ringtone that cannot be opened (removed): nothing plays, nothing fails
		shadowOf(lSettings).receiveResult(lPicker, Activity.RESULT_OK, new Intent());
		// A null MediaInfo makes the shadow player unable to open any source.
		ShadowMediaPlayer.setMediaInfoProvider(aSource -> null);
		shadowOf(lVolume).getOnSeekBarChangeListener().onStopTrackingTouch(lVolume);
		// This passes as long as the call throws nothing.
		ASApp.SoundManager.jsFunction_playSystemSound("2");
	}

	/**
	 * Builds a "new job" command with a fixed ordertime around the given job body and hands it to
	 * ASApp; the idle runs the UI updates it posts.
	 */
	private static void push(String aId, String aJob) {
		CoreCommand lCommand = new CoreCommand();
		lCommand.fromXML("<command com=\"new\" type=\"job\"><payload><job id=\"" + aId + "\"><ordertime>20200101120000</ordertime>" + aJob + "</job></payload></command>");
		ASApp.processCommand(lCommand);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Filled by the stub core service in the lock screen test; it grows over the run and is never
	 * cleared.
	 */
	private static final List<String> SENT = new ArrayList<String>();

	private static String sent() {
		// Returns the most recent message and throws when nothing has been sent.
		return SENT.get(SENT.size() - 1);
	}

	/** Lock screen: new jobs with state 0 from the core, newest first with their tour; take, reject, back and close. */
	@Test
	public void lockscreenOffersNewJobsAndAnswersTheCore() throws Exception {
		start("");
		// in place of the core service that the app binds in core mode: it keeps what is posted to the core
		ASApp.CoreService = new ICoreService.Default() {
			@Override
			public boolean postMessageXML(String aMessage) {
				// ArrayList.add returns true, so every post reports success.
				return SENT.add(aMessage);
			}
		};
		// The controller is kept so the screen can be destroyed at the end of the test.
		ActivityController<LockscreenActivity> lController = Robolectric.buildActivity(LockscreenActivity.class).setup().visible();
		LockscreenActivity lLock = lController.get();
		View lRoot = lLock.getWindow().getDecorView();
		assertNotNull(Host.find(lRoot, "Keine Aufträge zugewiesen."));
		push("J1", "<state>0</state><vht_id>2</vht_id><tour><comp1>Bäckerei Korn</comp1><street>Hauptstr. 5</street><zip>10115</zip><city>Berlin</city><num>3</num></tour>");
		// State 1, so J2 is never offered; only J1 and J3 reach the screen.
		push("J2", "<state>1</state><vht_id>2</vht_id>");
		push("J3", "<state>0</state><vht_id>7</vht_id><cash/>");
		WebView lWeb = lLock.findViewById(R.id.lockscreen_webview);
		// J3, the newest, is shown first; its vht_id 7 shows as LKW.
		assertTrue(shadowOf(lWeb).getLastLoadDataWithBaseURL().data.contains("LKW"));
		png(lLock, "lockscreen");

		lLock.findViewById(R.id.lockscreen_accept).performClick();
		assertTrue(sent().contains("type=\"take_job\"><job_id>J3</job_id>"));
		// Next comes J1 with vht_id 2 as PKW, followed by its tour fields joined by <br>: comp1,
		// street, then zip, city and num on one line.
		assertTrue(shadowOf(lWeb).getLastLoadDataWithBaseURL().data.contains("PKW<br>Bäckerei Korn<br>Hauptstr. 5<br>10115 Berlin 3"));
		lLock.findViewById(R.id.lockscreen_reject).performClick();
		assertTrue(sent().contains("type=\"dis_job\"><job_id>J1</job_id>"));
		// After J3 is taken and J1 rejected, the empty message returns.
		assertNotNull(Host.find(lRoot, "Keine Aufträge zugewiesen."));

		ASApp.LockscreenOn = true;
		// A full back press, down and then up; with LockscreenOn set, it does not close the
		// screen.
		lLock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		lLock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(lLock.isFinishing());
		// button1 is the close button: it finishes the screen and clears LockscreenOn.
		lLock.findViewById(R.id.button1).performClick();
		assertTrue(lLock.isFinishing());
		assertFalse(ASApp.LockscreenOn);

		// closed: a new job plays no sound
		lController.destroy();
		int[] lSounds = new int[1];
		// Counts every media player created, so any sound for J4 would show up in the count.
		ShadowMediaPlayer.setCreateListener((aPlayer, aShadow) -> lSounds[0]++);
		push("J4", "<state>0</state><vht_id>2</vht_id>");
		assertEquals(0, lSounds[0]);
	}

	/** Update screen: confirmation with the size, progress, the file appupdate-2.35.apk, which MainActivity then offers to install. */
	@Test
	public void updateScreenDownloadsTheApkThatMainActivityInstalls() throws Exception {
		// Mounted external storage lets the download write its file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Host.serve returns the URL of 30000 bytes; a filesize of 30000 appears as 30000 / 1024 =
		// 29.3, shown as "ca. 29KB".
		Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), DownloadDataActivity.class)
				.putExtra("url", Host.serve("appupdate-2.35.apk", "x".repeat(30000))).putExtra("filesize", 30000L);
		DownloadDataActivity lScreen = Robolectric.buildActivity(DownloadDataActivity.class, lIntent).setup().visible().get();
		AlertDialog lConfirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(lConfirm).getMessage().toString().endsWith("Es werden ca. 29KB geladen."));
		lConfirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download runs off the main thread and posts its progress, so the loop idles the
		// looper every 50 ms for up to about 5 seconds.
		for (int i = 0; i < 100 && !lScreen.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle delivers updates posted after the screen began finishing.
		shadowOf(Looper.getMainLooper()).idle();
		png(lScreen, "download");
		assertTrue(lScreen.isFinishing());
		// The 30000 bytes are shown as 0.03 MB at 100 percent.
		assertNotNull(Host.find(lScreen.getWindow().getDecorView(), "100 Prozent von 0.03 MB"));
		File lApk = new File(Host.storage(), "appupdate-2.35.apk");
		assertEquals(30000, lApk.length());

		// A fresh MainActivity start finds the apk in storage and starts an ACTION_VIEW on its
		// file Uri.
		Intent lInstall = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lInstall.getAction());
		assertEquals(Uri.fromFile(lApk), lInstall.getData());
	}

	/** A download that fails asks whether to try again; "Nein" ends the screen with RESULT_OK. */
	@Test
	public void updateScreenAsksAgainWhenTheDownloadFails() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int lClosedPort;
		// Port 0 picks a free port, and the socket is closed on leaving the try, so connecting
		// there later is refused.
		try (ServerSocket lSocket = new ServerSocket(0)) {
			lClosedPort = lSocket.getLocalPort();
		}
		Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), DownloadDataActivity.class)
				.putExtra("url", "http://127.0.0.1:" + lClosedPort + "/appupdate-2.35.apk").putExtra("filesize", 100L);
		DownloadDataActivity lScreen = Robolectric.buildActivity(DownloadDataActivity.class, lIntent).setup().get();
		AlertDialog lConfirm = (AlertDialog) ShadowDialog.getLatestDialog();
		lConfirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls until a new dialog replaces the confirmation, which means the failed download has
		// come back to the main thread.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == lConfirm; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		AlertDialog lAgain = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(lAgain).getMessage().toString().endsWith("Erneut versuchen?"));
		// The negative button closes the screen, and the result is still RESULT_OK.
		lAgain.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lScreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lScreen).getResultCode());
	}

	/** CoreService's own update download (as after an auth answer with an update): file and notification; MainActivity removes a version not newer than 2.34. */
	@Test
	public void coreServiceUpdateNotNewerIsRemovedAtTheNextStart() throws Exception {
		// onBind returns the service's binder; downloadUpdate is looked up on its runtime class
		// with the URL, the version and the size.
		Object lCore = Host.service(new Intent(RuntimeEnvironment.getApplication(), CoreService.class)).onBind(null);
		Method lDownload = lCore.getClass().getMethod("downloadUpdate", String.class, String.class, long.class);
		// setAccessible lets the call go through even when the binder's class is not accessible
		// from this package.
		lDownload.setAccessible(true);
		int lClosedPort;
		try (ServerSocket lSocket = new ServerSocket(0)) {
			lClosedPort = lSocket.getLocalPort();
		}
		// a failed download ends (the next login tries again) and does not hold up the next one
		lDownload.invoke(lCore, "http://127.0.0.1:" + lClosedPort + "/u.apk", "2.30", 5000L);
		// The file name is built from the version, so this download is stored as
		// appupdate-2.30.apk.
		lDownload.invoke(lCore, Host.serve("u.apk", "y".repeat(5000)), "2.30", 5000L);
		File lApk = new File(Host.storage(), "appupdate-2.30.apk");
		NotificationManager lNotes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The download runs in the background, so the test polls for the notification for up to
		// about 5 seconds.
		for (int i = 0; i < 100 && shadowOf(lNotes).getAllNotifications().isEmpty(); i++)
			Thread.sleep(50);
		assertEquals("Ein neues Update kann installiert werden", shadowOf(lNotes).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(5000, lApk.length());

		// Installs the example offline app, whose start shows a name prompt; the check after the
		// prompt shows the stored apk was removed.
		Host.install(new File("example/offline"));
		Host.start();
		assertTrue(Host.waitForText("Bitte Namen eingeben"));
		assertFalse(lApk.exists());
	}

	/** What runs in the background ends with its owner: the UDP ping's thread when the service is destroyed, the wifi scan at exit. */
	@Test
	public void udpPingAndWifiScanEndWithTheirOwners() throws Exception {
		// create, then startCommand with flags 0 and startId 1, which starts the ping thread.
		ServiceController<UDPPingServiceImpl> lPing = Robolectric.buildService(UDPPingServiceImpl.class).create().startCommand(0, 1);
		Field lField = UDPPingServiceImpl.class.getDeclaredField("ivThread");
		lField.setAccessible(true);
		// The thread is read from the private field ivThread, because nothing else exposes it.
		Thread lThread = (Thread) lField.get(lPing.get());
		lPing.destroy();
		// The join waits at most 2 seconds, so a thread that keeps running fails the test without
		// hanging it.
		lThread.join(2000);
		assertFalse(lThread.isAlive());

		// This intent is used only to ask whether a receiver for scan results is registered.
		Intent lScan = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		try {
			Host.write("config.xml", OFFLINE.replace("</config>", "<wifiscan>true</wifiscan></config>"));
			Host.write("template.xml", "<app><view id=\"1\" root=\"true\"></view></app>");
			Host.start();
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(lScan));
			// exit unregisters the scan receiver that the start registered.
			ASApp.DeviceInformations.exit();
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(lScan));
		} finally {
			// wifiscan keeps the value of the last config that has it
			Host.write("config.xml", OFFLINE.replace("</config>", "<wifiscan>false</wifiscan></config>"));
			// Reloads the configuration, so later tests start with wifiscan false.
			ASConfiguration.init(RuntimeEnvironment.getApplication());
		}
	}

	/** Logs: a script's logging.log entry is in the core's dump_log (log.txt, severity filtered); an uncaught exception is kept for the core. */
	@Test
	public void logsAreDumpedForTheCoreAndUncaughtExceptionsKept() throws Exception {
		// The button's script logs at severity 5, which matches the dump's severity below.
		click("<button id=\"b\"><x>0</x><y>0</y><width>50</width><height>10</height><text>Los</text>"
				+ "<action event=\"onClick\"><![CDATA[ logging.log(5, \"Tour 7 begonnen\"); ]]></action></button>", "Los");
		CoreCommand lDump = new CoreCommand();
		lDump.fromXML("<command com=\"send_mssg\" type=\"dump_log\"><severity>5</severity><syslog>false</syslog></command>");
		// processCommand is private to MessageHandlerActivity, so it is called reflectively on the
		// current activity.
		Method lProcess = MessageHandlerActivity.class.getDeclaredMethod("processCommand", CoreCommand.class);
		lProcess.setAccessible(true);
		lProcess.invoke(ASApp.CurrentActivity, lDump);
		// log.txt holds Base64 text of a gzip stream; the next line unzips it and reads it as
		// UTF-8.
		byte[] lZip = java.util.Base64.getDecoder().decode(Files.readAllBytes(new File(Host.storage(), "log.txt").toPath()));
		String lLog = new String(new GZIPInputStream(new ByteArrayInputStream(lZip)).readAllBytes(), "UTF-8");
		// (?s) lets . match newlines; the entry must start a line as severity, then digits, then
		// the text, and the log itself is the failure message.
		assertTrue(lLog, lLog.matches("(?s)(.*\n)?5:\\d+:Tour 7 begonnen\n.*"));
		// The dump's filter leaves this entry out.
		assertFalse(lLog.contains("message thread started"));

		// Every permission is allowed except exit, so if the uncaught-exception handler calls
		// System.exit, the call throws instead of ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission aPermission) {
			}
			public void checkExit(int aStatus) {
				throw new SecurityException("the host keeps running");
			}
		});
		try {
			// The uncaught exception's handler runs on this thread before it dies, so join returns
			// only after the handler has finished.
			Thread lThread = new Thread(() -> { throw new IllegalStateException("kaputt"); });
			lThread.start();
			lThread.join();
		} finally {
			// Cleared in finally, so the remaining tests run without this security manager.
			System.setSecurityManager(null);
		}
		// The kept exception is stored as a send_mssg command of type exception among the startup
		// messages.
		String lKept = DBUtil.readStartupMessages().get(0);
		assertTrue(lKept.startsWith("<command com=\"send_mssg\" type=\"exception\""));
		assertTrue(lKept.contains("IllegalStateException: kaputt"));
	}
}
