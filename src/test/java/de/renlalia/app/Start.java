package de.renlalia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from MainActivity with the files of -Dstart.dir in its storage
 * folder for -Dstart.seconds, prints the start screen's log and the shown view's controls, and writes
 * -Dstart.png (default target/start.png). Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Defaults are example/offline and 5 s.
		Host.install(new File(System.getProperty("start.dir", "example/offline")));
		MainActivity lMain = Host.start();
		Host.run(1000L * Integer.parseInt(System.getProperty("start.seconds", "5")));
		System.out.println("== start screen log ==\n" + Host.log(lMain));
		// Without a shown activity there is nothing to print or draw.
		if (ASApp.CurrentActivity == null) {
			System.out.println("== no view shown ==");
			return;
		}
		View lRoot = ASApp.CurrentActivity.getWindow().getDecorView();
		System.out.println("== view " + ASApp.CurrentLayoutId + " ==");
		print(ASApp.CurrentActivity.getLayout(), "");
		// Uses the decor view's laid-out size; a zero width or height makes createBitmap throw.
		Bitmap lBitmap = Bitmap.createBitmap(lRoot.getWidth(), lRoot.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode is needed for draw to put real pixels into the bitmap.
		lRoot.draw(new Canvas(lBitmap));
		String lPng = System.getProperty("start.png", "target/start.png");
		try (FileOutputStream lOut = new FileOutputStream(lPng)) {
			// PNG is lossless, so the quality 100 is ignored.
			lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
		}
		System.out.println("== screen written to " + lPng + " ==");
	}

	private static void print(View aView, String aIndent) {
		// One line per view; text views show their text in quotes, and children are indented two
		// more spaces.
		String lText = aView instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) aView).getText() + "\"" : "";
		System.out.println(aIndent + aView.getClass().getSimpleName() + lText);
		if (aView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
				print(((ViewGroup) aView).getChildAt(i), aIndent + "  ");
	}
}
