/*
 * Unit tests for the static helpers in Util and for Base64, run under Robolectric with a bare
 * Application so that Android classes such as Color and AbsoluteLayout work without the app's
 * start-up.
 */
package de.renlalia.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Color;
import android.widget.AbsoluteLayout;

import de.renlalia.views.gui.ASViewInterface;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

	/**
	 * Six hex digits gain opaque alpha FF; eight keep their own alpha (80 here); the name is
	 * spelled 'ltgrey' yet maps to LTGRAY; null gives TRANSPARENT.
	 */
	@Test
	public void translateColor() {
		assertEquals(0xFFFF0000, Util.translateColor("#ff0000"));
		assertEquals(0x80112233, Util.translateColor("#80112233"));
		assertEquals(Color.LTGRAY, Util.translateColor("ltgrey"));
		assertEquals(Color.YELLOW, Util.translateColor("yellow"));
		assertEquals(Color.TRANSPARENT, Util.translateColor(null));
	}

	@Test
	public void percentsAreOfTheParentsLayoutParams() {
		// Every call on the proxy returns layout params of 400 by 800, so any parent lookup
		// reports that size.
		ASViewInterface parent = (ASViewInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ASViewInterface.class }, (p, m, a) -> new AbsoluteLayout.LayoutParams(400, 800, 0, 0));
		// 25% of width 400 = 100, and 10% of height 800 = 80; textsize '2.25%' of height 800 = 18.
		assertEquals(100f, Util.convertPercentWidth(parent, 25f), 0.001f);
		assertEquals(80f, Util.convertPercentHeight(parent, 10), 0.001f);
		assertEquals(18f, Util.convertTextsize(parent, "2.25%"), 0.001f);
		// The two-number form takes a percent of a given height: 50% of 60 = 30.
		assertEquals(30f, Util.convertPercentHeight(60, 50), 0.001f);
	}

	@Test
	public void utcStringsAreUtcWithSecondsOneWayAndMillisTheOther() {
		// utcToTimestamp returns seconds, whereas timestampToUTC takes milliseconds; that is why
		// the same instant appears with and without three trailing zeros.
		assertEquals(1706715900L, Util.utcToTimestamp("20240131154500"));
		assertEquals("20240131154500", Util.timestampToUTC(1706715900000L));
		// Unparseable input falls back to the current time, checked with a tolerance of 2 seconds.
		assertEquals(System.currentTimeMillis() / 1000, Util.utcToTimestamp("kaputt"), 2);
	}

	@Test
	public void messageSerialNumberIsTheRootsSerAttribute() {
		// The serial comes from the root's ser attribute; a missing attribute or input that is not
		// XML gives 0.
		assertEquals(1234L, Util.getMessageSerialNumber("<command com=\"fin_job\" ser=\"1234\"><id>9</id></command>"));
		assertEquals(0L, Util.getMessageSerialNumber("<command com=\"fin_job\"/>"));
		assertEquals(0L, Util.getMessageSerialNumber("kein xml"));
	}

	@Test
	public void authErrorOnlyForErrAnswers() {
		// Only an err root yields the text of its txt child; an ack answer gives null.
		assertEquals("fake_positions", Util.getAuthError("<err><txt>fake_positions</txt></err>"));
		assertNull(Util.getAuthError("<ack ser=\"1234\"><gui_type>x</gui_type></ack>"));
	}

	@Test
	public void md5IsZeroPaddedLowerCaseHex() throws Exception {
		// Expects 32 lowercase hex digits with the leading zero kept.
		assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", Util.getMD5("27"));
	}

	@Test
	public void base64RoundTripAndRejectsPlainXml() throws Exception {
		byte[] data = new byte[100];
		// i * 7 overflows the byte range and wraps, so the data covers varied byte values.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		String encoded = Base64.encodeBytes(data);
		// The encoder puts no line breaks into the output, even for 100 bytes.
		assertFalse(encoded.contains("\n"));
		assertEquals("YQ==", Base64.encodeBytes("a".getBytes()));
		// CR, LF and a space inserted in the middle of the text are ignored when decoding.
		assertArrayEquals(data, Base64.decode(encoded.substring(0, 40) + "\r\n " + encoded.substring(40)));
		try {
			// XML text contains characters outside the Base64 alphabet, so decode throws
			// IOException.
			Base64.decode("<choicelist id=\"1\"><item>a</item></choicelist>");
			fail();
		} catch (IOException expected) {
		}
	}
}
