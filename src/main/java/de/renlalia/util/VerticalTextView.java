package de.renlalia.util;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView, der seinen Text um 90° im Uhrzeigersinn gedreht zeichnet (von oben nach unten zu
 * lesen). Wird aus Layout-XML erzeugt, z.B. das Datum in itc_slot.
 */
public class VerticalTextView extends TextView {

	public VerticalTextView(Context aContext) {
		super(aContext);
	}

	public VerticalTextView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public VerticalTextView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
	}

	// rotated text swaps width and height
	@Override
	protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
		// Measured with the specs swapped, so the text lays out against the height as its line
		// width.
		super.onMeasure(aHeightMeasureSpec, aWidthMeasureSpec);
		// The result is swapped back to match the rotated drawing.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		TextPaint lPaint = getPaint();
		// The colour is set on each draw, because drawing the Layout directly skips TextView's own
		// colour setup.
		lPaint.setColor(getCurrentTextColor());
		lPaint.drawableState = getDrawableState();

		aCanvas.save();
		// The text's top edge goes to the right border, so the first line runs down that edge.
		aCanvas.translate(getWidth(), 0);
		aCanvas.rotate(90);
		// Padding is applied after rotating, so it is measured along the rotated axes.
		aCanvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(aCanvas);
		// Restored so that the canvas is not left rotated for later drawing.
		aCanvas.restore();
	}
}
