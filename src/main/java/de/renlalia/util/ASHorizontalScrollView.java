/*
 * A horizontal scroll view that snaps to 800-pixel pages after a fling or a finger lift. A fling
 * is not passed on to the base class. Instead a private Scroller is stepped on each UI frame only
 * to learn when the fling would end, and then the view jumps to the nearest page.
 */
package de.renlalia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import de.renlalia.views.gui.ASImagePickerActivity;

public class ASHorizontalScrollView extends HorizontalScrollView
{
	private Scroller ivScroller = new Scroller(getContext());

	private ASImagePickerActivity ivParent;

	private Runnable ivScrollerTask;

	public ASHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The task steps the Scroller and posts itself again until the fling is over, then snaps.
		// Its computed position is never applied to the view.
		ivScrollerTask = new Runnable()
		{
			public void run()
			{
				ivScroller.computeScrollOffset();

				if (!ivScroller.isFinished())
				{
					post(this);
				}
				else
				{
					scrollFinished();
				}
			}
		};
	}

	public void fling(int velocityY)
	{
		ivScroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, 0);
		post(ivScrollerTask);
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean result = super.onTouchEvent(ev);

		// Snap straight away on a handled finger lift only when no fling is running, since a fling
		// snaps at its own end.
		if (result && ev.getAction() == MotionEvent.ACTION_UP && ivScroller.isFinished())
		{
			scrollFinished();
		}

		return result;
	}

	public void setParent(ASImagePickerActivity aParent)
	{
		ivParent = aParent;
	}
	
	private void scrollFinished()
	{
		// This rounds to the nearest multiple of 800: scrollX 1250 gives 1650/800 = 2, so 1600,
		// and 1150 gives 1550/800 = 1, so 800.
		int xPos = (getScrollX() + 400) / 800 * 800;
		System.out.println("xPos ; " + xPos);
		scrollTo(xPos, 0);
	}
}
