/*
 * Each test starts from the loaded example screen, fetches controls by id through ControlManager,
 * and changes them either by clicks or by scripts evaluated through js. It then checks the control
 * itself or the 'status' text that the example's scripts write. Tests that need a control the
 * example lacks build one from an XML string with a ParserUtils method, as the template parser
 * would, and take it as the view's last child. stop removes the windows the activities left
 * attached and runs the UI briefly, so nothing from one test keeps running into the next.
 */
package de.renlalia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.app.Host;
import de.renlalia.scriptbinding.MessageData;
import de.renlalia.util.ParserUtils;
import de.renlalia.views.classes.calendar.ASCalendarView;
import de.renlalia.views.classes.calendar.ASCalendarViewCell;
import de.renlalia.views.gui.*;
import de.renlalia.views.gui.specific.ASKurierStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The controls of example/controls as the app loads them in offline mode: each group built from its XML, changed
 * by the view's and its own scripts through the ASSO* wrappers, and its events run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

	/**
	 * Opaque ARGB colours that the tests expect at the centre of the example's images.
	 */
	private static final int RED = 0xffdc2828, BLUE = 0xff2850dc;

	/**
	 * The activity shown after start. Later tests open other activities, which change
	 * ASApp.CurrentActivity, so started intents and the window cleanup refer to this field.
	 */
	private Activity ivActivity;

	/** The example's http images come from the storage folder here: nothing serves 127.0.0.1:8099 in a test. */
	@Before
	public void start() throws Exception {
		Host.install(new File("example/controls"));
		String lTemplate = new String(Files.readAllBytes(Paths.get("example/controls/template.xml")), "UTF-8");
		// Every image URL in the template is redirected to file paths in the app's storage folder
		// before the app starts.
		Host.write("template.xml", lTemplate.replace("http://127.0.0.1:8099/", "file://" + Host.storage() + "/"));
		Host.start();
		// The third row appearing shows that the example screen has loaded.
		assertTrue(Host.waitForText("Zeile 3"));
		ivActivity = ASApp.CurrentActivity;
	}

	/** Android takes a left screen's views off their window, Robolectric does not; the status bar's thread ends then. */
	@After
	public void stop() {
		// Clearing pending intents stops Host.run in stop from creating activities that a test
		// started but did not consume.
		shadowOf(ivActivity).clearNextStartedActivities();
		// Both the first and the current activity are checked. removeViewImmediate is called only
		// on an attached decor view, and both entries may be the same activity.
		for (Activity lActivity : new Activity[] { ivActivity, ASApp.CurrentActivity })
			if (lActivity.getWindow().getDecorView().isAttachedToWindow())
				lActivity.getWindowManager().removeViewImmediate(lActivity.getWindow().getDecorView());
		// 600 ms of UI running after the views are detached.
		Host.run(600);
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(String aId) {
		// The cast is unchecked: the caller's declared type decides, and a mismatch fails with
		// ClassCastException at the assignment.
		return (T) ASApp.ControlManager.getControl(aId);
	}

	private static Object js(String aScript) {
		// Unlike the string helper in ScriptApiTest, this returns Rhino's raw value, so numbers
		// arrive as Number and booleans as Boolean.
		return ASApp.evaluateString(aScript);
	}

	private static String status() {
		// The example's event scripts write their results into this textview.
		return ((TextView) get("status")).getText().toString();
	}

	private static int color(View aView) {
		// Assumes a plain ColorDrawable background; any other drawable throws ClassCastException.
		return ((ColorDrawable) aView.getBackground()).getColor();
	}

	private static int centre(ImageView aView) {
		Bitmap lBitmap = ((BitmapDrawable) aView.getDrawable()).getBitmap();
		// Integer halves pick the middle pixel; a 20×10 bitmap is sampled at (10, 5).
		return lBitmap.getPixel(lBitmap.getWidth() / 2, lBitmap.getHeight() / 2);
	}

	private static void click(View aView, String aText) {
		// The 300 ms after the click give the click's script and UI updates time to run before the
		// test checks them.
		Host.find(aView, aText).performClick();
		Host.run(300);
	}

	private static void press(Dialog aDialog) {
		// android.R.id.button1 is the dialog's positive button.
		aDialog.findViewById(android.R.id.button1).performClick();
		Host.run(300);
	}

	private static Dialog dialog() {
		Host.run(500);
		// The wait lets a dialog shown from a script appear before the latest one is taken.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Matches the signature of the ParserUtils add methods, so they can be passed as method
	 * references.
	 */
	private interface Parser {
		void add(android.content.Context aContext, Node aNode, ASView aLayout) throws Exception;
	}

	/** Adds the control of aXml to the shown view as ASView.addChilds does, and returns it. */
	@SuppressWarnings("unchecked")
	private static <T> T add(Parser aParser, String aXml) throws Exception {
		ASView lLayout = ASApp.CurrentActivity.getLayout();
		aParser.add(ASApp.CurrentActivity, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(aXml))).getDocumentElement(), lLayout);
		Host.run(300);
		// Relies on the parser appending the new control as the layout's last child.
		return (T) lLayout.getChildAt(lLayout.getChildCount() - 1);
	}

	/** The view shown, to which a test adds controls built from their XML as the template parser does. */
	private static ASView root() {
		// The example's 'status' control sits directly in the root view.
		return (ASView) ((View) get("status")).getParent();
	}

	private static Node xml(String aXml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(aXml))).getDocumentElement();
	}

	/** Clicks the last calendar cell of the given day: the one of the shown month for days past the first week. */
	private static void clickDay(ASCalendarView aCalendar, int aDay) {
		// Cells of neighbouring months can share a day number, so the loop keeps the last match
		// instead of stopping at the first. If no cell matches, lCell stays null and the click
		// throws.
		View lCell = null;
		for (int i = 0; i < aCalendar.getChildCount(); i++)
			if (aCalendar.getChildAt(i) instanceof ASCalendarViewCell && ((ASCalendarViewCell) aCalendar.getChildAt(i)).getDayOfMonth() == aDay)
				lCell = aCalendar.getChildAt(i);
		lCell.performClick();
	}

	@Test
	public void textControls() {
		ASTextView lTitle = get("titel");
		assertEquals("Textview", lTitle.getText().toString());
		assertEquals(Color.parseColor("#000080"), color(lTitle));
		assertEquals(Color.YELLOW, lTitle.getCurrentTextColor());

		ASAnimatedTextView lBlink = get("blink");
		assertEquals("blinkt", lBlink.getText().toString());
		assertNotNull(lBlink.getAnimation());
		// stopAnimation is expected to clear the view's animation entirely, not just pause it.
		js("new ASSOAnimatedText('blink').stopAnimation()");
		assertEquals(null, lBlink.getAnimation());

		View lScrollable = get("13");
		assertNotNull(Host.find(lScrollable, "Ein langer Text"));
		assertEquals(Color.parseColor("#c0c0ff"), color(lScrollable));

		// The status text expected after clicking the second row is "Zeile 1: Zeile 2".
		click(get("zeilen"), "Zeile 2");
		assertEquals("Zeile 1: Zeile 2", status());

		((ASEditText) get("12")).setText("Anna");
		// Setting the text in Java also runs the field's change script.
		assertEquals("Eingabe: Anna", status());
		assertEquals("Anna", js("new ASSOEdit('12').getText()"));
	}

	/** Two clicked rows both stay selected; enabled, multiple_selection and show_selection are read from their elements. */
	@Test
	public void textScrollViewSelection() throws Exception {
		click(get("zeilen"), "Zeile 1");
		click(get("zeilen"), "Zeile 2");
		// Both clicked rows are counted as selected, and a selected row is painted yellow.
		assertEquals(2, ((Number) js("new ASSOTextScrollView('zeilen').getNumberOfSelectedRows()")).intValue());
		assertEquals(Color.YELLOW, color(Host.find(get("zeilen"), "Zeile 1")));

		// The three flags are set explicitly in the XML; onLoad fills two rows through the
		// variable 'textscrollview'.
		ASTextScrollView lRows = add(ParserUtils::addTextScrollView, "<textscrollview id=\"reihen\"><x>1</x><y>60</y><width>20</width><height>20</height>"
				+ "<enabled>true</enabled><multiple_selection>true</multiple_selection><show_selection>true</show_selection>"
				+ "<action event=\"onLoad\">textscrollview.addTextRow(\"A\"); textscrollview.addTextRow(\"B\");</action></textscrollview>");
		assertTrue(lRows.isEnabled());
		click(lRows, "A");
		click(lRows, "B");
		assertEquals(2, lRows.getNumberOfSelectedRows());
	}

	/** An edit field and a checkbox with textual ids run their onLoad scripts; more than one line keeps the text keyboard. */
	@Test
	public void editTextWithNameAndLines() throws Exception {
		ASEditText lEdit = add(ParserUtils::addEditText, "<edittext id=\"vorname\"><x>1</x><y>60</y><width>20</width><height>10</height><lines>3</lines>"
				+ "<action event=\"onLoad\">edittext.setText(\"Max\");</action></edittext>");
		assertEquals("Max", lEdit.getText().toString());
		// lines greater than 1 keep the text class and add the multi-line flag, not some other
		// keyboard class.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, lEdit.getInputType());
		ASCheckbox lCheckbox = add(ParserUtils::addCheckboxView, "<checkbox id=\"zustimmung\"><x>1</x><y>75</y><width>20</width><height>7</height>"
				+ "<action event=\"onLoad\">checkbox.setChecked(true);</action></checkbox>");
		assertTrue(lCheckbox.isChecked());
	}

	/** A topdown text view draws its text once, from top to bottom; its onLoad script finds it by a textual id. */
	@Test
	public void topDownTextView() throws Exception {
		ASTextView lText = add(ParserUtils::addTextView, "<textview id=\"senkrecht\"><x>1</x><y>50</y><width>8</width><height>40</height>"
				+ "<topdown>true</topdown><textcolor>#000000</textcolor><bgcolor>#ffffff</bgcolor>"
				+ "<action event=\"onLoad\">textView.setText(\"Senkrechter Text\");</action></textview>");
		assertEquals("Senkrechter Text", lText.getText().toString());
		// The view is drawn into its own bitmap on a white background, so every non-white pixel is
		// ink.
		Bitmap lBitmap = Bitmap.createBitmap(lText.getWidth(), lText.getHeight(), Bitmap.Config.ARGB_8888);
		lText.draw(new Canvas(lBitmap));
		// lTop starts past the last row and lBottom before the first, so with no ink at all the
		// difference is negative and the assertion fails.
		int lTop = lBitmap.getHeight(), lBottom = -1;
		for (int y = 0; y < lBitmap.getHeight(); y++)
			for (int x = 0; x < lBitmap.getWidth(); x++)
				if (lBitmap.getPixel(x, y) != Color.WHITE) {
					lTop = Math.min(lTop, y);
					lBottom = y;
				}
		// Horizontal text could not span more rows than the view's height; ink reaching over twice
		// the view's width shows the text runs downwards.
		assertTrue(lBottom - lTop > 2 * lText.getWidth());
	}

	@Test
	public void buttons() {
		ASButton lButton = get("knopf");
		assertEquals(Color.parseColor("#80c080"), color(lButton));
		click(lButton, "Knopf");
		// The button's own click script changes its label as well as the status.
		assertEquals("gedrückt", lButton.getText().toString());
		assertEquals("Knopf gedrückt", status());

		ASImageButton lImageButton = get("bildknopf");
		assertEquals(RED, centre(lImageButton));
		assertEquals(Color.parseColor("#c08080"), color(lImageButton));
		lImageButton.performClick();
		assertEquals("Bildknopf gedrückt", status());

		ASCheckbox lCheckbox = get("haken");
		assertTrue(lCheckbox.isChecked());
		lCheckbox.performClick();
		assertEquals("Haken false", status());

		ASRadioButtonGroup lRadio = get("auswahl");
		assertEquals(2, lRadio.getChildCount());
		// The group is expected to start with id 2 checked, and clicking its first child reports
		// choice 1.
		assertEquals(2, lRadio.getCheckedRadioButtonId());
		lRadio.getChildAt(0).performClick();
		assertEquals("Auswahl 1", status());

		View lSpacer = get("trenner");
		assertEquals(Color.parseColor("#ff8000"), color(lSpacer));
		// setVisible(false) is expected to give INVISIBLE, which keeps the space, rather than
		// GONE.
		js("new ASSOSpacer('trenner').setVisible(false)");
		assertEquals(View.INVISIBLE, lSpacer.getVisibility());
	}

	/** onCreate scripts of a document view and a radio button group run before onLoad, through their variables. */
	@Test
	public void onCreateOfDocumentViewAndRadioGroup() throws Exception {
		ASDocumentView lDocuments = add(ParserUtils::addDocumentView, "<documentview id=\"ablage\"><x>1</x><y>60</y><width>40</width><height>20</height>"
				+ "<action event=\"onCreate\">documentview.addDocument(2, \"zwei\");</action>"
				+ "<action event=\"onLoad\">documentview.refreshView();</action></documentview>");
		// The row button exists only if the document added in onCreate was already present when
		// onLoad refreshed the view.
		assertNotNull(lDocuments.findViewById(de.renlalia.app.R.id.documentview_row_button1));

		ASRadioButtonGroup lRadio = add(ParserUtils::addRadioButtonGroupView, "<radiobuttongroup id=\"gruppe\"><x>51</x><y>60</y><width>40</width><height>7</height>"
				+ "<action event=\"onCreate\">radioButtonGroup.addButton(\"X\"); radioButtonGroup.addButton(\"Y\");</action></radiobuttongroup>");
		// The two buttons added in onCreate are the group's only children.
		assertEquals(2, lRadio.getChildCount());
	}

	@Test
	public void pickersAndLists() {
		ASSpinnerView lSpinner = get("liste");
		// Three entries in the example's spinner; selecting position 2 fires its script.
		assertEquals(3, lSpinner.getCount());
		lSpinner.setSelection(2);
		Host.run(300);
		assertEquals("Eintrag 2", status());

		ASDatePicker lDate = get("21");
		assertEquals("Datum", lDate.getText().toString());
		lDate.performClick();
		DatePickerDialog lDateDialog = (DatePickerDialog) dialog();
		// DatePickerDialog months are zero-based, so month 4 appears as 5 in the text, and day and
		// month are not padded.
		lDateDialog.updateDate(2024, 4, 17);
		press(lDateDialog);
		assertEquals("17.5.2024", lDate.getText().toString());

		ASTimePicker lTime = get("22");
		lTime.performClick();
		TimePickerDialog lTimeDialog = (TimePickerDialog) dialog();
		lTimeDialog.updateTime(8, 5);
		press(lTimeDialog);
		// Minutes are not zero-padded: 5 minutes shows as '5'.
		assertEquals("8:5", lTime.getText().toString());

		ASSortedListView lList = get("sortiert");
		assertEquals(3, lList.getCount());
		assertNotNull(Host.find(lList, "Eintrag 3"));
		// Position 1 is the second row, reported as 'Liste Zeile 1'.
		lList.performItemClick(lList.getChildAt(1), 1, 1);
		assertEquals("Liste Zeile 1", status());

		View lScroll = get("rollen");
		assertNotNull(Host.find(lScroll, "Dies ist ein Test"));
		// Scroll views hide through the wrapper with INVISIBLE as well.
		js("new ASSOScrollView('rollen').setVisible(false)");
		assertEquals(View.INVISIBLE, lScroll.getVisibility());
	}

	/** The pickers' enabled element decides, and their scripts find them by a textual id. */
	@Test
	public void pickersEnabledByElement() throws Exception {
		ASDatePicker lDate = add(ParserUtils::addDatePickerView, "<datepicker id=\"termin\"><x>1</x><y>60</y><width>20</width><height>7</height>"
				+ "<title>Termin</title><enabled>true</enabled><action event=\"onLoad\">datepicker.setText(\"Tag\");</action></datepicker>");
		assertTrue(lDate.isEnabled());
		assertEquals("Tag", lDate.getText().toString());
		ASTimePicker lTime = add(ParserUtils::addTimePickerView, "<timepicker id=\"uhrzeit\"><x>26</x><y>60</y><width>20</width><height>7</height>"
				+ "<title>Uhrzeit</title><enabled>true</enabled><action event=\"onLoad\">timepicker.setText(\"Uhr\");</action></timepicker>");
		assertTrue(lTime.isEnabled());
		assertEquals("Uhr", lTime.getText().toString());
	}

	/** A spinner loaded again keeps its persisted choice when its onLoad script fills and refreshes it. */
	@Test
	public void spinnerRestoredAfterRefresh() throws Exception {
		String lXml = "<spinner id=\"farbe\"><x>1</x><y>60</y><width>20</width><height>7</height><action event=\"onLoad\">"
				+ "spinner.setNumberOfEntries(3); spinner.addEntry(\"Rot\"); spinner.addEntry(\"Grün\"); spinner.addEntry(\"Blau\"); spinner.refreshView();</action></spinner>";
		ASSpinnerView lSpinner = add(ParserUtils::addSpinnerView, lXml);
		lSpinner.setSelection(2);
		// persistData saves position 2. The second add, with the same id, must restore it even
		// though its onLoad refills and refreshes the spinner.
		lSpinner.persistData();
		lSpinner = add(ParserUtils::addSpinnerView, lXml);
		assertEquals(2, lSpinner.getSelectedItemPosition());
	}

	@Test
	public void imagesAndMedia() {
		ASImageView lImage = get("bild");
		assertEquals(BLUE, centre(lImage));
		// Going back one image switches the view from blue to red.
		js("new ASSOImage('bild').previousImage()");
		assertEquals(RED, centre(lImage));

		ASRefreshingImageView lRefreshing = get("wechselbild");
		assertEquals(RED, centre(lRefreshing));
		// 2.5 s is enough for the refreshing image to move on from red to blue.
		Host.run(2500);
		assertEquals(BLUE, centre(lRefreshing));
		assertNotNull(((ImageView) get("strom")).getDrawable());

		ASVideoView lVideo = get("film");
		assertTrue(shadowOf(lVideo).getVideoPath().endsWith("/film.mp4"));
		js("new ASSOVideo('film').start()");
		// The script call reaches the VideoView, whose shadow records START.
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(lVideo).getCurrentVideoState());

		((View) get("kamera")).performClick();
		assertEquals("Kamera", status());

		ASSignatureView lSignature = get("unterschrift");
		// No strokes have been drawn yet, so the signature is not valid.
		assertEquals(false, js("new ASSOSignature('unterschrift').isValid()"));
		long lNow = SystemClock.uptimeMillis();
		// 31 touch events at (i, 2i): DOWN at i = 0, UP at i = 30, MOVE in between, all with the
		// same timestamps.
		for (int i = 0; i <= 30; i++)
			lSignature.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, i == 0 ? MotionEvent.ACTION_DOWN : i == 30 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, i, 2 * i, 0));
		// The vector begins with 'A' and then lists points as x,y pairs separated by ';', matching
		// the first touched points.
		assertTrue(((String) js("new ASSOSignature('unterschrift').getVector()")).startsWith("A0,0;1,2;2,4;"));
		assertEquals(true, js("new ASSOSignature('unterschrift').isValid()"));

		// The document's thumbnail is missing: its button shows the "doc" placeholder and still opens view 2.
		ASDocumentView lDocuments = get("dokumente");
		ImageView lDocument = lDocuments.findViewById(de.renlalia.app.R.id.documentview_row_button1);
		// The placeholder is decoded from the app's resources, so the comparison checks pixels,
		// not instances.
		Bitmap lPlaceholder = android.graphics.BitmapFactory.decodeResource(lDocuments.getResources(), de.renlalia.app.R.drawable.doc);
		assertTrue(((BitmapDrawable) lDocument.getDrawable()).getBitmap().sameAs(lPlaceholder));
		lDocument.performClick();
		assertTrue(Host.waitForText("Dokument 2"));
	}

	/**
	 * A refreshing image left by its screen stops changing; one without a delay shows its first image; a streaming
	 * view hidden twice, or before it was shown, stays.
	 */
	@Test
	public void imagesWithoutDelayOrScreen() throws Exception {
		ASRefreshingImageView lRefreshing = get("wechselbild");
		((ViewGroup) lRefreshing.getParent()).removeView(lRefreshing);
		Host.run(500);
		android.graphics.drawable.Drawable lShown = lRefreshing.getDrawable();
		Host.run(2500);
		// The same drawable instance after 2.5 s means the view has stopped switching images.
		assertTrue(lShown == lRefreshing.getDrawable());

		// No imagedelay element is given; imagecount 2 with the % placeholder names bild1 and
		// bild2 as the images.
		ParserUtils.addRefreshingImageView(ivActivity, xml("<refreshingimage id=\"standbild\"><x>1</x><y>1</y><width>20</width><height>10</height>"
				+ "<imagecount>2</imagecount><imageurl>file://" + Host.storage() + "/bild%.png</imageurl></refreshingimage>"), root());
		Host.run(1000);
		assertEquals(RED, centre((ImageView) get("standbild")));

		View lStreaming = get("strom");
		// Hiding twice in a row must not throw.
		lStreaming.dispatchWindowVisibilityChanged(View.GONE);
		lStreaming.dispatchWindowVisibilityChanged(View.GONE);
		ASStreamingView lHidden = new ASStreamingView(ivActivity);
		lHidden.fromXML(root(), xml("<streaming id=\"versteckt\"><imagecount>2</imagecount><imageurl>file://" + Host.storage() + "/bild%.png</imageurl><imagedelay>2</imagedelay></streaming>"));
		// A view that was never shown is hidden; the test passes if nothing throws.
		lHidden.dispatchWindowVisibilityChanged(View.INVISIBLE);
	}

	/** The camera is released with its surface, and opened again when the view is configured anew while its surface exists. */
	@Test
	public void cameraWithItsSurface() throws Exception {
		ASCameraView lCamera = get("kamera");
		Node lXml = xml("<camera id=\"kamera\"><x>26</x><y>59.5</y><width>23</width><height>9</height></camera>");
		// Creating and then destroying the surface should release the camera opened with it.
		lCamera.surfaceCreated(lCamera.getHolder());
		lCamera.surfaceDestroyed(lCamera.getHolder());
		lCamera.fromXML(root(), lXml);
		// takePicture after reconfiguring without a surface. The check allows either no camera or
		// an open one, but never a released camera still in the field.
		lCamera.takePicture();
		Camera lOpen = ReflectionHelpers.getField(lCamera, "ivCamera");
		assertTrue(lOpen == null || !shadowOf(lOpen).isReleased());

		lCamera.surfaceCreated(lCamera.getHolder());
		// With the surface present, fromXML is expected to open the camera and start its preview.
		lCamera.fromXML(root(), lXml);
		lOpen = ReflectionHelpers.getField(lCamera, "ivCamera");
		assertFalse(shadowOf(lOpen).isReleased());
		assertTrue(shadowOf(lOpen).isPreviewing());
	}

	/**
	 * The gallery keeps the boxes the user changed when a photo refreshes it; a photo taken while the gallery was
	 * recreated is still resized.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void imagePickerSelectionAndPhoto() throws Exception {
		// Two gallery files copied from the example's image, both named with the 'galerie' prefix
		// that the intent passes.
		for (String lName : new String[] { "galerie_1", "galerie_2" })
			Files.copy(new File(Host.storage(), "bild1.png").toPath(), new File(Host.storage(), lName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// 'galerie_1' is already picked when the gallery opens.
		ASApp.GlobalData.putData("galerie_images_picked", "galerie_1");
		Intent lIntent = new Intent(ivActivity, ASImagePickerActivity.class).putExtra("filename_prefix", "galerie").putExtra("selection_allowed", true);
		ASImagePickerActivity lPicker = Robolectric.buildActivity(ASImagePickerActivity.class, lIntent).setup().get();
		ViewGroup lGallery = lPicker.findViewById(de.renlalia.app.R.id.gallery_scrollview_layout);
		for (int i = 0; i < 2; i++)
			lGallery.getChildAt(i).findViewById(de.renlalia.app.R.id.galleryimage_check).performClick();
		takePhoto(lPicker);
		// Delivering the camera result refreshes the gallery, which must keep the user's choice
		// rather than return to the picked value.
		shadowOf(lPicker).receiveResult(shadowOf(lPicker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		List<String> lChecked = new ArrayList<String>();
		for (int i = 0; i < lGallery.getChildCount(); i++) {
			CheckBox lBox = lGallery.getChildAt(i).findViewById(de.renlalia.app.R.id.galleryimage_check);
			if (lBox.isChecked())
				lChecked.add(((List<File>) ReflectionHelpers.getField(lPicker, "ivBitmapFilesList")).get((Integer) lBox.getTag()).getName());
		}
		assertEquals(Arrays.asList("galerie_2"), lChecked);
		lPicker.findViewById(de.renlalia.app.R.id.imagepicker_accept).performClick();
		// Accepting writes the checked names back to the same global key.
		assertEquals("galerie_2", ASApp.GlobalData.getData("galerie_images_picked"));

		ActivityController<ASImagePickerActivity> lController = Robolectric.buildActivity(ASImagePickerActivity.class, lIntent).setup();
		takePhoto(lController.get());
		android.net.Uri lPhoto = shadowOf(lController.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream lOut = new FileOutputStream(lPhoto.getPath())) {
			// A 2100-pixel-wide image is written where the camera intent asked for it.
			Bitmap.createBitmap(2100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, lOut);
		}
		// recreate replaces the activity instance before the result arrives.
		lController.recreate();
		// The result goes to the recreated instance with request code 1, by reflection, since the
		// shadow's pending intent belongs to the old one.
		ReflectionHelpers.callInstanceMethod(lController.get(), "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
		// Half the width, 1050 of 2100, shows the photo was resized even though it was taken
		// before recreation.
		assertEquals(1050, android.graphics.BitmapFactory.decodeFile(lPhoto.getPath()).getWidth());
	}

	/** Robolectric has no media provider for the file that Android hands the camera; the started intent is kept. */
	private static void takePhoto(Activity aPicker) {
		try {
			aPicker.findViewById(de.renlalia.app.R.id.imagepicker_takephoto).performClick();
		} catch (NullPointerException e) {
			// MediaStore.scanFile gets no answer
		}
	}

	/** A mapview without POIs that shows its POI opens the map at its default centre, with no overlay. */
	@Test
	public void mapWithoutPOIs() {
		((View) get("karte2")).performClick();
		// The map activity is built from the exact intent that the mapview started.
		Intent lIntent = shadowOf(ivActivity).getNextStartedActivityForResult().intent;
		ASOSMMapViewActivity lMap = Robolectric.buildActivity(ASOSMMapViewActivity.class, lIntent).setup().get();
		// With no POIs there must be no null overlay in the list.
		assertFalse(((MapView) ReflectionHelpers.getField(lMap, "ivMapView")).getOverlays().contains(null));
	}

	@Test
	public void controlsThatStartActivities() throws Exception {
		// Host.run creates the started activities by their class: the implicit intents are taken off first.
		((View) get("telefon")).performClick();
		// Each implicit intent is taken off the queue right after its click.
		IntentForResult lCall = shadowOf(ivActivity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CALL, lCall.intent.getAction());
		assertEquals("tel:0301234", lCall.intent.getDataString());

		((View) get("foto")).performClick();
		IntentForResult lPhoto = shadowOf(ivActivity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, lPhoto.intent.getAction());
		// The photo control stores the file name it expects in global data; copying the red image
		// there stands for the camera's output.
		String lName = (String) ASApp.GlobalData.getData("image_taken_filename");
		Files.copy(new File(Host.storage(), "bild1.png").toPath(), new File(Host.storage(), lName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(ivActivity).receiveResult(lPhoto.intent, Activity.RESULT_OK, null);
		assertEquals("Foto", status());
		// The result is expected to load that file into 'bild', turning its centre red.
		assertEquals(RED, centre((ImageView) get("bild")));

		((View) get("scanner")).performClick();
		IntentForResult lScan = shadowOf(ivActivity).getNextStartedActivityForResult();
		assertEquals(ASBarcodeScanner.REQUEST_SCAN, lScan.requestCode);
		// The scanner reads the code from the SCAN_RESULT extra.
		shadowOf(ivActivity).receiveResult(lScan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		assertEquals("Barcode 4006381333931", status());

		// Clearing the queue ensures getNextStartedActivity returns the picker and not something
		// left from earlier clicks.
		shadowOf(ivActivity).clearNextStartedActivities();
		((View) get("bilder")).performClick();
		Intent lPicker = shadowOf(ivActivity).getNextStartedActivity();
		assertEquals(ASImagePickerActivity.class.getName(), lPicker.getComponent().getClassName());
		assertEquals("galerie", lPicker.getStringExtra("filename_prefix"));

		for (String lMap : new String[] { "karte", "karte2" }) {
			((View) get(lMap)).performClick();
			assertEquals(ASOSMMapViewActivity.class.getName(), shadowOf(ivActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
		// With the map file deleted, the mapview shows a toast instead of starting the map.
		new File(Host.storage(), "germany.map").delete();
		((View) get("karte")).performClick();
		assertEquals("Kartenmaterial nicht gefunden", ShadowToast.getTextOfLatestToast());

		shadowOf(ivActivity).clearNextStartedActivities();
		// Each pair holds a control id and the suffix of the activity class it starts.
		for (String[] lItc : new String[][] { { "slots", "Slotplan" }, { "hof", "Yardplan" }, { "rampen", "Ramp" } }) {
			((View) get(lItc[0])).performClick();
			assertEquals("de.renlalia.views.gui.ASITC" + lItc[1] + "Activity", shadowOf(ivActivity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void calendarAndStatusBar() {
		// Day 1 is selected when the calendar first loads.
		assertEquals(1, ((Number) js("new ASSOCalendar('kalender').getSelectedDay()")).intValue());
		ASView lCalendar = get("kalender");
		assertNotNull(Host.find(lCalendar, "Keine Termine gefunden"));
		// Day 15 can only belong to the shown month, so this loop clicks exactly one cell.
		for (int i = 0; i < lCalendar.getChildCount(); i++)
			if (lCalendar.getChildAt(i) instanceof de.renlalia.views.classes.calendar.ASCalendarViewCell
					&& ((de.renlalia.views.classes.calendar.ASCalendarViewCell) lCalendar.getChildAt(i)).getDayOfMonth() == 15)
				lCalendar.getChildAt(i).performClick();
		assertTrue(status().startsWith("Tag 15."));
		assertEquals(15, ((Number) js("new ASSOCalendar('kalender').getSelectedDay()")).intValue());

		View lStatus = get("sbstatus");
		assertNotNull(Host.find(lStatus, "Standort: -"));
		// The connection text and colour are set on the app; the second of running lets the status
		// bar show them.
		ASApp.setConnectionText("verbunden", "#00ff00");
		Host.run(1000);
		assertEquals(Color.GREEN, Host.find(lStatus, "verbunden").getCurrentTextColor());
		lStatus.performClick();
		// OK in the status bar's dialog runs the global-mode callback with button 7.
		click(dialog().getWindow().getDecorView(), "OK");
		assertEquals("global: Knopf 7 Status", status());
	}

	/** Day 31 selected, a step into February selects its 28th; clicks on days without appointments keep one placeholder. */
	@Test
	public void calendarDay31AndPlaceholders() {
		ASCalendarView lCalendar = get("kalender");
		int lMonth;
		// Year and month are combined into one ordinal, so a single comparison chooses '>' or '<'.
		// With 1-based months, January gives 12 * year + 1.
		while ((lMonth = 12 * lCalendar.getSelectedYear() + lCalendar.getSelectedMonth()) != 12 * 2027 + 1)
			click(lCalendar, lMonth < 12 * 2027 + 1 ? ">" : "<");
		int lChildren = lCalendar.getChildCount();
		clickDay(lCalendar, 30);
		clickDay(lCalendar, 31);
		// Clicking days without appointments must not add more placeholder children.
		assertEquals(lChildren, lCalendar.getChildCount());
		click(lCalendar, ">");
		// The next month has no day 31, so the selection falls to its last day, 28, in both the
		// day and the current cell.
		assertEquals(28, lCalendar.getSelectedDay());
		assertEquals(28, ((ASCalendarViewCell) ReflectionHelpers.getField(lCalendar, "ivCurrentCell")).getDayOfMonth());
	}

	/** The own scripts of a status bar set its connection text; one in moebler mode, without location and vehicle lines, takes both. */
	@Test
	public void statusBarConnectionTextAndMoeblerMode() throws Exception {
		ParserUtils.addStadtboteStatusView(ivActivity, xml("<sbstatus id=\"moebel\"><x>1</x><y>1</y><width>37</width><height>16</height><modus>moebler</modus>"
				+ "<action event=\"onCreate\"><![CDATA[ controlManager.getControl(\"moebel\").setConnectionText(\"bereit\"); ]]></action></sbstatus>"), root());
		// The onCreate script found the new bar by its id, so the connection text reaches it even
		// in moebler mode.
		ASKurierStatus lStatus = get("moebel");
		lStatus.setLocationText("Berlin");
		lStatus.setVehicleText("B-RL 234");
		Host.run(1000);
		assertNotNull(Host.find(lStatus, "bereit"));
	}

	/** A list refreshed without rows, after it showed some, counts none. */
	@Test
	public void sortedListRefreshedWithoutRows() throws Exception {
		// A global that the list's onLoad script reads to decide how many rows to add.
		js("var zeilen = 2;");
		ParserUtils.addSortedListView(ivActivity, xml("<sortedlist id=\"leer\"><x>1</x><y>1</y><width>23</width><height>11</height><bgcolor>#ffffff</bgcolor>"
				+ "<action event=\"onLoad\"><![CDATA[ for (var i = 0; i < zeilen; i++) sortedList.addRow(sortedList.createRow(100, 30, \"#e0e0e0\")); ]]></action></sortedlist>"), root());
		ASSortedListView lList = get("leer");
		Host.run(300);
		assertEquals(2, lList.getCount());
		js("zeilen = 0;");
		// After zeilen is set to 0, refreshView is expected to rebuild from the script, leaving no
		// rows instead of the earlier two.
		lList.refreshView();
		Host.run(300);
		assertEquals(0, lList.getCount());
	}

	/** Two messages before the handler runs are both handled, in order; every tick of the timer script runs on the UI thread. */
	@Test
	public void viewMessagesAndTimer() throws Exception {
		js("var empfangen = []; var ticks = [];");
		ASView lView = new ASView(ivActivity);
		lView.fromXML(root(), xml("<view id=\"nachrichten\"><action event=\"onMessageReceived\"><![CDATA[ empfangen.push(messageManager.getReceivedMessageData()); ]]></action>"
				+ "<action event=\"onTimerCallback\"><![CDATA[ ticks.push(String(java.lang.Thread.currentThread().getName())); ]]></action></view>"));
		MessageData lFirst = new MessageData(), lSecond = new MessageData();
		// Both messages arrive before any UI work runs; both must be handled, in arrival order.
		lView.onMessageReceived(lFirst);
		lView.onMessageReceived(lSecond);
		Host.run(5000);
		// Leaving the layout before the assertions stops its timer.
		lView.exitLayout();
		assertEquals(2, ((Number) js("empfangen.length")).intValue());
		assertTrue(lFirst == js("empfangen[0]") && lSecond == js("empfangen[1]"));
		assertTrue(((Number) js("ticks.length")).intValue() >= 2);
		// The test runs on Robolectric's main thread, so ticks run on the UI thread carry the test
		// thread's name.
		assertEquals(Thread.currentThread().getName() + "," + Thread.currentThread().getName(), String.valueOf(js("ticks[0] + ',' + ticks[1]")));
	}

	@Test
	public void dialogAndPersistedControls() {
		click(get("dialog"), "Dialog");
		// 'Nein' closes the dialog and reports itself through the status text.
		click(dialog().getWindow().getDecorView(), "Nein");
		assertEquals("Dialog: Nein", status());

		((ASEditText) get("12")).setText("Anna");
		((ASSpinnerView) get("liste")).setSelection(2);
		click(get("dialog"), "Dialog");
		Dialog lDialog = dialog();
		assertNotNull(Host.find(lDialog.getWindow().getDecorView(), "Nein"));
		click(lDialog.getWindow().getDecorView(), "Ja");
		// 'Ja' opens view 2, which shows 'Dokument 2'.
		assertTrue(Host.waitForText("Dokument 2"));

		ASApp.CurrentActivity.onBackPressed();
		assertTrue(Host.waitForText("Zeile 3"));
		// Coming back, the field and spinner show the values entered before leaving, in a new
		// activity instance.
		assertEquals("Anna", ((ASEditText) get("12")).getText().toString());
		assertEquals(2, ((ASSpinnerView) get("liste")).getSelectedItemPosition());
		assertFalse(ivActivity == ASApp.CurrentActivity);
	}

	/** A script that shows two dialogs returns; the second shows after a button of the first, both call back. */
	@Test
	public void twoDialogsFromOneScript() {
		js("var a = new ASSODialog(); a.setTitle('A'); a.addButton('Nein', 2); a.show();"
				+ " var b = new ASSODialog(); b.setGlobalMode(true, 'Status'); b.setTitle('B'); b.addButton('OK', 7); b.show();");
		// The first dialog appears on its own; the second appears only after one of its buttons is
		// pressed.
		click(dialog().getWindow().getDecorView(), "Nein");
		assertEquals("Dialog: Nein", status());
		click(dialog().getWindow().getDecorView(), "OK");
		assertEquals("global: Knopf 7 Status", status());
	}

	/** A dialog's message with a percent and a hash sign reaches its web view whole, as HTML text. */
	@Test
	public void dialogMessageWithPercentAndHash() {
		js("var d = new ASSODialog(); d.setMessage('50% Rabatt #1'); d.addButton('Nein', 2); d.show();");
		Dialog lDialog = dialog();
		WebView lWeb = lDialog.findViewById(de.renlalia.app.R.id.jobreceived_webview);
		// The message is wrapped in a white font tag, with '%' and '#' kept unescaped.
		assertEquals("<font color=\"white\">50% Rabatt #1</font>", shadowOf(lWeb).getLastLoadDataWithBaseURL().data);
		click(lDialog.getWindow().getDecorView(), "Nein");
	}

	/** The phone button's and status bar's onLoad and the photo button's onCreate change them through "button". */
	@Test
	public void ownScriptsOfPhonePhotoAndStatusBar() {
		assertEquals("0301234", ((TextView) get("telefon")).getText().toString());
		assertEquals("Foto", ((TextView) get("foto")).getText().toString());
		// The status bar's onLoad sets the vehicle line.
		assertNotNull(Host.find(get("sbstatus"), "Fahrzeug: B-RL 234"));
	}

	/** The geocoder's place for an address becomes a POI of the mapview's screen; an address not found adds none. */
	@Test
	public void mapviewAddress() {
		ASMapView lMap = get("karte2");
		Address lPlace = new Address(Locale.GERMANY);
		lPlace.setLatitude(53.5509);
		lPlace.setLongitude(9.9966);
		ShadowGeocoder lGeocoder = shadowOf((Geocoder) ReflectionHelpers.getField(lMap, "ivGeocoder"));
		// The first address resolves to one place; the geocoder then returns nothing, so the
		// second address adds no POI.
		lGeocoder.setFromLocation(Arrays.asList(lPlace));
		js("new ASSOMapView('karte2').setPOIAddress('20095', 'Hamburg', 'Mönckebergstraße', '7')");
		lGeocoder.setFromLocation(Collections.<Address>emptyList());
		js("new ASSOMapView('karte2').setPOIAddress('20095', 'Hamburg', 'Keinweg', '1')");
		lMap.performClick();
		POIList lPOIs = (POIList) shadowOf(ivActivity).getNextStartedActivityForResult().intent.getSerializableExtra("poilist");
		assertEquals(1, lPOIs.POIs.size());
		// The title is built as street and number, then postcode and city.
		assertEquals("Mönckebergstraße 7, 20095 Hamburg", lPOIs.POIs.get(0).Title);
		assertEquals(53.5509, lPOIs.POIs.get(0).Latitude, 0);
		assertEquals(9.9966, lPOIs.POIs.get(0).Longitude, 0);
	}

	/**
	 * The template and the config start with a comment before their root; the password field masks its text; each
	 * calendar row shows the week of its Monday (February 2027 starts on a Monday, its fifth row is 1-7 March).
	 */
	@Test
	public void passwordWeekNumbersAndLeadingComment() {
		// The password field masks its text with PasswordTransformationMethod.
		assertTrue(((ASEditText) get("12")).getTransformationMethod() instanceof PasswordTransformationMethod);
		ASCalendarView lCalendar = get("kalender");
		int lMonth;
		while ((lMonth = 12 * lCalendar.getSelectedYear() + lCalendar.getSelectedMonth()) != 12 * 2027 + 2)
			click(lCalendar, lMonth < 12 * 2027 + 2 ? ">" : "<");
		final List<String> lTexts = new ArrayList<String>();
		// The canvas records each drawText call instead of painting; a 1×1 bitmap suffices because
		// only the texts matter.
		lCalendar.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String aText, float aX, float aY, Paint aPaint) {
				lTexts.add(aText);
			}
		});
		// The header comes first, followed by one week number per row.
		assertEquals("Februar 2027", lTexts.get(0));
		// Rows 2 to 6 each carry the previous week number plus one, so the weeks run
		// consecutively.
		for (int i = 1; i < 6; i++)
			assertEquals(Integer.parseInt(lTexts.get(1)) + i, Integer.parseInt(lTexts.get(1 + i)));
	}
}
