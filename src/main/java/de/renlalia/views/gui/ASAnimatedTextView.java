package de.renlalia.views.gui;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.w3c.dom.Node;

/**
 * View Klasse für den "animatedtextview" Skriptbefehl.
 * Ein ASTextView, dessen Text blinkt, bis stopAnimation() aufgerufen wird.
 */
public class ASAnimatedTextView extends ASTextView {

	public ASAnimatedTextView(Context aContext) {
		super(aContext);
	}

	/**
	 * Startet das Blinken vor dem Einlesen, damit ein onLoad Skript es schon anhalten kann.
	 */
	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		// Fades from fully visible to invisible in 500 ms and REVERSE fades back, so one blink
		// takes 1 s. INFINITE keeps it going until clearAnimation.
		AlphaAnimation lBlink = new AlphaAnimation(1.0f, 0.0f);
		lBlink.setDuration(500);
		lBlink.setRepeatMode(Animation.REVERSE);
		lBlink.setRepeatCount(Animation.INFINITE);
		startAnimation(lBlink);

		super.fromXML(aParent, aNodeElement);
	}

	/**
	 * Hält das Blinken an; der Text bleibt sichtbar stehen.
	 */
	public void stopAnimation() {
		// Clearing the alpha animation drops its transform, so the text is drawn fully opaque
		// again.
		clearAnimation();
	}
}
