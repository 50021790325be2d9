/*
 * Starts the app before each test with an offline config and the template below, then drives the
 * script objects mostly by evaluating JavaScript through js and comparing the string it returns.
 * The root view registers 'watched' for change callbacks, and its callback action copies every
 * change of that key into 'seen' as key=value, which sessionData reads back. The sound list
 * supplies the ids and names that the sound tests play, and 'liste' is the sorted list the
 * script-thread test adds rows to. Where the script API cannot show the state, a few tests call
 * the Java classes directly or read private fields by reflection.
 */
package de.renlalia.scriptbinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import de.renlalia.app.ASApp;
import de.renlalia.app.Host;
import de.renlalia.dataholder.xmlparser.ASXMLHolder;
import de.renlalia.util.DBUtil;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The script objects of issue 4, used by a template's scripts after the start. */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiTest {

	/**
	 * Template wrapped in an app element: the sound configuration travels as CDATA text, and the
	 * single root view carries the callbacks, the textview 'out' whose text 'bereit' start waits
	 * for, and the sorted list 'liste'.
	 */
	private static final String TEMPLATE = "<app><soundconfigxml><![CDATA[<x><sound><id>1</id><name>Auftrag</name></sound><sound><id>2</id><name>Klingel</name></sound></x>]]></soundconfigxml>"
			+ "<view id=\"1\" root=\"true\"><action event=\"onRegisterDataChangedCallbacks\"><![CDATA[ viewManager.registerDataChangedCallback(\"watched\"); ]]></action>"
			+ "<action event=\"onDataChangedCallback\"><![CDATA[ globalData.putData(\"seen\", dataKey + \"=\" + globalData.getData(dataKey)); ]]></action>"
			+ "<textview id=\"out\"><x>0</x><y>0</y><width>100</width><height>10</height><text>bereit</text></textview>"
			+ "<sortedlist id=\"liste\"><x>0</x><y>20</y><width>50</width><height>30</height><bgcolor>#ffffff</bgcolor></sortedlist></view></app>";

	@Before
	public void start() throws Exception {
		// Offline mode with wifi and GPS settings given explicitly, so the app starts from these
		// files alone.
		Host.write("config.xml", "<config><mode>offline</mode><wifi_disabled>false</wifi_disabled><gps_on>false</gps_on></config>");
		Host.write("template.xml", TEMPLATE);
		Host.start();
		// Waiting for the textview's text ensures the root view and its callback registration
		// exist before any script runs.
		assertTrue(Host.waitForText("bereit"));
	}

	/**
	 * Rhino's toString turns booleans into "true"/"false" and whole numbers into "1" rather than
	 * "1.0", so every assertion compares plain strings.
	 */
	private static String js(String aScript) {
		return Context.toString(ASApp.evaluateString(aScript));
	}

	@Test
	public void sessionData() {
		// The key has not been stored yet, so it is reported as unavailable.
		assertEquals("false", js("globalData.dataAvailable('watched')"));
		// Storing 'watched' fires the view's callback; 'other' is not registered and fires none.
		js("globalData.putData('watched', 'ja'); globalData.putData('other', 'x'); localData.putData('l', 1);");
		assertEquals("true", js("globalData.dataAvailable('watched')"));
		// The callback read the new value through globalData.getData(dataKey), giving
		// "watched=ja".
		assertEquals("watched=ja", js("globalData.getData('seen')"));
		// After this step the final check still expects "watched=ja" under 'seen': neither
		// removing the watched key nor changing an unregistered one rewrites it.
		js("globalData.removeData('watched'); globalData.putData('other', 'y')");
		// Separate checks in one result: 'watched' is gone, 'seen' is unchanged, localData still
		// holds the number 1 (joined as "1"), and a fresh DataStorage keeps its own 'k'.
		assertEquals("false|watched=ja|1|v", js("var d = new DataStorage(); d.putData('k', 'v');"
				+ "globalData.dataAvailable('watched') + '|' + globalData.getData('seen') + '|' + localData.getData('l') + '|' + d.getData('k')"));
	}

	@Test
	public void persistentStoreKeepsValuesUntilTheirLifetimeIsOver() throws Exception {
		// The third argument is the element's lifetime: '0' is expected to keep 'immer'
		// indefinitely, while '1' should let 'kurz' expire.
		js("persistentStore.saveStringElement('immer', 'wert', '0'); persistentStore.saveStringElement('kurz', 'weg', '1')");
		// Both stored values read back straight away, and a key that was never saved is reported
		// as unavailable.
		assertEquals("wert|weg|false", js("persistentStore.getStringElement('immer') + '|' + persistentStore.getStringElement('kurz') + '|'"
				+ " + persistentStore.isElementAvailable('fehlt')"));
		// Sleeping 2.1 s passes the short lifetime with some margin, so 'kurz' must be gone while
		// 'immer' remains.
		Thread.sleep(2100);
		assertEquals("true|false", js("persistentStore.isElementAvailable('immer') + '|' + persistentStore.isElementAvailable('kurz')"));
	}

	@Test
	public void readXml() {
		// Sorting by the name child moves the job named "a" (id 1) to index 0, even though it
		// comes second in the source; its name is then set to 'A'.
		js("var h = new ASSOXMLHolder(); h.fromXML('<jobs><job id=\"2\"><name>b</name></job><job id=\"1\"><name>a</name></job></jobs>');"
				+ "var l = new ASNodeList(h.getNodeList(h.getRootNode(), 'job')); l.sortByNode('name');"
				+ "var n = new ASNode(l.get(0)); n.setNodeValue('name', 'A');");
		// Expected: two jobs, the first sorted job has id 1, its changed name reads back, and the
		// XPath on id 1 matches one node.
		assertEquals("2|1|A|1", js("l.size() + '|' + n.getAttributeValue('id') + '|' + n.getNodeValue('name') + '|' + h.xpath('//job[@id=\"1\"]').size()"));
		// An unclosed root makes fromXML return false instead of throwing.
		assertEquals("false", js("new ASSOXMLHolder().fromXML('<kaputt>')"));
		// A comment before the root must not stop parsing. The three-argument getNodeList filters
		// h's jobs by a script on node, leaving one, and setValue fills the empty name element.
		assertEquals("2|1|neu", js("var c = new ASSOXMLHolder(); c.fromXML('<!-- Aufträge --><jobs><job id=\"1\"><name/></job><job id=\"2\"/></jobs>');"
				+ "var e = new ASNode(new ASNode(c.getNodeList(c.getRootNode(), 'job').get(0)).getChild('name')); e.setValue('neu');"
				+ "c.getNodeList(c.getRootNode(), 'job').size() + '|' + h.getNodeList(h.getRootNode(), 'job', 'node.getAttributeValue(\"id\") == \"1\"').size()"
				+ " + '|' + e.getValue()"));
		// Two documents with the same root name 'auftrag'; only the second has an id attribute.
		ASXMLHolder.addXML("<auftrag><name>ohne</name></auftrag>");
		ASXMLHolder.addXML("<auftrag id=\"5\"><name>fünf</name></auftrag>");
		// Removing by root name and id 5 is expected to leave the document without an id stored
		// under 'auftrag'.
		ASXMLHolder.removeNode("auftrag", "5");
		ASXMLHolder lHolder = (ASXMLHolder) ASApp.DataManager.getData().get("auftrag");
		// getTextContent of the remaining root gathers its name text "ohne".
		assertEquals("ohne", lHolder.getRootNode().getTextContent());
	}

	/** Each reply is parsed by its own MessageData, whatever precedes its root; an unknown id gives null. */
	@Test
	public void messageDataOfEachReply() throws Exception {
		String lXml = "<!-- Antwort --><answer><result id=\"r\"><k>v</k></result></answer>";
		MessageData lFirst = new MessageData();
		MessageData lSecond = new MessageData();
		// Parsing the same reply into a second instance checks that the first parse leaves nothing
		// shared behind.
		lFirst.parseDataXML(lXml);
		lSecond.parseDataXML(lXml);
		// The result with id "r" is looked up, and its child k is read.
		assertEquals("v", lSecond.jsFunction_getData("r", "k"));
		assertNull(lSecond.jsFunction_getData("fehlt", "k"));
	}

	@Test
	public void stringsAndDates() {
		// Worked values: strlen counts 5, split takes index 1 ('b'), strpad pads 7 to three digits
		// ('007'), urlEncode gives '+' for the space and '%26' for '&', and textToPrice gives two
		// decimals ('3.50').
		assertEquals("5|b|007|a-c|&lt;a&gt;|a+b%26|3.50", js("util.strlen('abcde') + '|' + util.split('a,b', ',', 1) + '|' + util.strpad(7, 3)"
				+ " + '|' + util.replace('a+c', '+', '-') + '|' + util.htmlEncode('<a>') + '|' + util.urlEncode('a b&') + '|' + util.textToPrice('3.5')"));
		// A 14-digit yyyyMMddHHmmss string is shown as dd.MM.yyyy HH:mm, and a moment long past is
		// not in the future.
		assertEquals("31.01.2024 15:45|false", js("util.convertUTCString('20240131154500') + '|' + util.isUTCStringInFuture('20000101000000')"));
		// Adding one day raises the day of month by one, or wraps to 1 at the end of a month;
		// either case yields 1.
		assertEquals("1", js("var c = util.getCalendar(); var d = util.getCalendarDay(c); util.addDay(c, 1); "
				+ "(util.getCalendarDay(c) == d + 1 || util.getCalendarDay(c) == 1) ? 1 : 0"));
		// A time delta of 100 shifts util.getTimestamp by 100 seconds; the delta is reset before
		// the assertion so that a failure cannot carry it into other tests.
		de.renlalia.util.Util.setTimeDelta(100);
		long lDiff = Long.parseLong(js("util.getTimestamp()")) - System.currentTimeMillis() / 1000;
		de.renlalia.util.Util.setTimeDelta(0);
		// The window 99..101 allows the two clock reads to fall on either side of a second
		// boundary.
		assertTrue(lDiff >= 99 && lDiff <= 101);
	}

	@Test
	public void feedbackAndControls() throws Exception {
		// Robolectric's shadow player only handles data sources that have registered media info,
		// so the URI that sound '1' plays is registered here with a duration of 100 ms.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
				"content://media/internal/audio/media/30"), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
		// All five calls run in a single script, and their effects are checked only after
		// Host.run.
		js("viewManager.showMessage('Hallo'); logging.log(5, 'Warnung aus dem Skript'); controlManager.reloadControl('out');"
				+ "viewManager.vibrate(50); soundManager.playSystemSound('1');");
		Host.run(300);
		assertEquals("Hallo", ShadowToast.getTextOfLatestToast());
		// The warning is expected among messages dumped at level 5, and the sound entry among
		// those at level 10, over the whole time range.
		assertTrue(DBUtil.dumpLoggedMessages(5, 0, Long.MAX_VALUE).contains("Warnung aus dem Skript"));
		assertTrue(DBUtil.dumpLoggedMessages(10, 0, Long.MAX_VALUE).contains("sound 1 played"));
		// reloadControl must keep the text set in the template.
		assertEquals("bereit", js("controlManager.getControl('out').getText()"));
		// Robolectric's shadow Vibrator reports whether vibrate was called on the activity's
		// vibrator service.
		assertTrue(org.robolectric.Shadows.shadowOf((android.os.Vibrator) ASApp.CurrentActivity.getSystemService("vibrator")).isVibrating());
	}

	/** A new sound releases the player before it; a sound whose stored ringtone cannot be played ends the script no more. */
	@Test
	public void soundsReleaseTheirPlayer() throws Exception {
		// Only sound '1''s URI has media info; the external URI stored for sound 2 has none, so
		// that sound cannot be played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("content://media/internal/audio/media/30"), new ShadowMediaPlayer.MediaInfo(100, 0));
		// The player is read by reflection before any sound plays, so the assertion below refers
		// to the instance that existed first.
		Field lField = SoundManager.class.getDeclaredField("ivMediaPlayer");
		lField.setAccessible(true);
		MediaPlayer lFirst = (MediaPlayer) lField.get(ASApp.SoundManager);
		// The key combines the template's sound id 2 and name Klingel, pointing that sound at a
		// stored ringtone.
		ASApp.SharedPreferences.edit().putString("sound_2_Klingel", "content://media/external/audio/media/99").commit();
		// The script must reach its last expression, so the failing second sound does not end it.
		assertEquals("weiter", js("soundManager.playSystemSound('1'); soundManager.playSystemSound('2'); 'weiter'"));
		// END is the shadow state of a released MediaPlayer.
		assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(lFirst).getState());
	}

	/** A script on its own thread gets its rows, and null for a colour the view cannot make. */
	@Test
	public void controlsFromTheScriptThread() {
		// The wrapper for the template's 'liste' is built on the test thread, and its methods are
		// called from another thread.
		ASSOSortedList lList = new ASSOSortedList("liste");
		// Slots 0 and 1 take the two rows; slot 2 takes any Throwable, so an error on the script
		// thread fails the test here rather than vanishing.
		Object[] lResult = new Object[3];
		Thread lScript = new Thread(() -> {
			try {
				lResult[0] = lList.jsFunction_createRow(100, 10, "#e0e0e0");
				lResult[1] = lList.jsFunction_createRow(100, 10, "orange");
			} catch (Throwable e) {
				lResult[2] = e;
			}
		});
		// As a daemon thread, a script thread that never finishes cannot keep the test JVM alive.
		lScript.setDaemon(true);
		lScript.start();
		// Pumping the UI in 20 ms steps, at most 100 times, lets any work the script thread waits
		// for on the UI run; the loop ends early once the thread is done.
		for (int i = 0; i < 100 && lScript.isAlive(); i++)
			Host.run(20);
		assertFalse(lScript.isAlive());
		assertNull(lResult[2]);
		// A hex colour gives a row, and the name 'orange' gives null.
		assertTrue(lResult[0] != null && lResult[1] == null);
	}
}
