package de.renlalia.scriptbinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.renlalia.app.ASApp;
import de.renlalia.app.Host;
import de.renlalia.util.DBUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The script objects of issue 4, used by a template's scripts after the start. */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiTest {

	private static final String TEMPLATE = "<app><soundconfigxml><![CDATA[<x><sound><id>1</id><name>Auftrag</name></sound></x>]]></soundconfigxml>"
			+ "<view id=\"1\" root=\"true\"><action event=\"onRegisterDataChangedCallbacks\"><![CDATA[ viewManager.registerDataChangedCallback(\"watched\"); ]]></action>"
			+ "<action event=\"onDataChangedCallback\"><![CDATA[ globalData.putData(\"seen\", dataKey + \"=\" + globalData.getData(dataKey)); ]]></action>"
			+ "<textview id=\"out\"><x>0</x><y>0</y><width>100</width><height>10</height><text>bereit</text></textview></view></app>";

	@Before
	public void start() throws Exception {
		Host.write("config.xml", "<config><mode>offline</mode><wifi_disabled>false</wifi_disabled><gps_on>false</gps_on></config>");
		Host.write("template.xml", TEMPLATE);
		Host.start();
		assertTrue(Host.waitForText("bereit"));
	}

	private static String js(String aScript) {
		return Context.toString(ASApp.evaluateString(aScript));
	}

	@Test
	public void sessionData() {
		assertEquals("false", js("globalData.dataAvailable('watched')"));
		js("globalData.putData('watched', 'ja'); globalData.putData('other', 'x'); localData.putData('l', 1);");
		assertEquals("true", js("globalData.dataAvailable('watched')"));
		assertEquals("watched=ja", js("globalData.getData('seen')"));
		js("globalData.removeData('watched'); globalData.putData('other', 'y')");
		assertEquals("false|watched=ja|1|v", js("var d = new DataStorage(); d.putData('k', 'v');"
				+ "globalData.dataAvailable('watched') + '|' + globalData.getData('seen') + '|' + localData.getData('l') + '|' + d.getData('k')"));
	}

	@Test
	public void persistentStoreKeepsValuesUntilTheirLifetimeIsOver() throws Exception {
		js("persistentStore.saveStringElement('immer', 'wert', '0'); persistentStore.saveStringElement('kurz', 'weg', '1')");
		assertEquals("wert|weg|false", js("persistentStore.getStringElement('immer') + '|' + persistentStore.getStringElement('kurz') + '|'"
				+ " + persistentStore.isElementAvailable('fehlt')"));
		Thread.sleep(2100);
		assertEquals("true|false", js("persistentStore.isElementAvailable('immer') + '|' + persistentStore.isElementAvailable('kurz')"));
	}

	@Test
	public void readXml() {
		js("var h = new ASSOXMLHolder(); h.fromXML('<jobs><job id=\"2\"><name>b</name></job><job id=\"1\"><name>a</name></job></jobs>');"
				+ "var l = new ASNodeList(h.getNodeList(h.getRootNode(), 'job')); l.sortByNode('name');"
				+ "var n = new ASNode(l.get(0)); n.setNodeValue('name', 'A');");
		assertEquals("2|1|A|1", js("l.size() + '|' + n.getAttributeValue('id') + '|' + n.getNodeValue('name') + '|' + h.xpath('//job[@id=\"1\"]').size()"));
		assertEquals("false", js("new ASSOXMLHolder().fromXML('<kaputt>')"));
	}

	@Test
	public void stringsAndDates() {
		assertEquals("5|b|007|a-c|&lt;a&gt;|a+b%26|3.50", js("util.strlen('abcde') + '|' + util.split('a,b', ',', 1) + '|' + util.strpad(7, 3)"
				+ " + '|' + util.replace('a+c', '+', '-') + '|' + util.htmlEncode('<a>') + '|' + util.urlEncode('a b&') + '|' + util.textToPrice('3.5')"));
		assertEquals("31.01.2024 15:45|false", js("util.convertUTCString('20240131154500') + '|' + util.isUTCStringInFuture('20000101000000')"));
		assertEquals("1", js("var c = util.getCalendar(); var d = util.getCalendarDay(c); util.addDay(c, 1); "
				+ "(util.getCalendarDay(c) == d + 1 || util.getCalendarDay(c) == 1) ? 1 : 0"));
		de.renlalia.util.Util.setTimeDelta(100);
		long lDiff = Long.parseLong(js("util.getTimestamp()")) - System.currentTimeMillis() / 1000;
		de.renlalia.util.Util.setTimeDelta(0);
		assertTrue(lDiff >= 99 && lDiff <= 101);
	}

	@Test
	public void feedbackAndControls() throws Exception {
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
				"content://media/internal/audio/media/30"), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
		js("viewManager.showMessage('Hallo'); logging.log(5, 'Warnung aus dem Skript'); controlManager.reloadControl('out');"
				+ "viewManager.vibrate(50); soundManager.playSystemSound('1');");
		Host.run(300);
		assertEquals("Hallo", ShadowToast.getTextOfLatestToast());
		assertTrue(DBUtil.dumpLoggedMessages(5, 0, Long.MAX_VALUE).contains("Warnung aus dem Skript"));
		assertTrue(DBUtil.dumpLoggedMessages(10, 0, Long.MAX_VALUE).contains("sound 1 played"));
		assertEquals("bereit", js("controlManager.getControl('out').getText()"));
		assertTrue(org.robolectric.Shadows.shadowOf((android.os.Vibrator) ASApp.CurrentActivity.getSystemService("vibrator")).isVibrating());
	}
}
