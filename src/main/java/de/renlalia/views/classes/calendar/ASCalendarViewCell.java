package de.renlalia.views.classes.calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import de.renlalia.dataholder.specific.AppointmentDataHolder;
import de.renlalia.util.Util;

/**
 * One day cell of the ASCalendarView grid. It draws the day number and a mark for days with
 * appointments, and reports a click to the calendar. In this grid "row" is the weekday index x and
 * "column" the week index y.
 */
public class ASCalendarViewCell extends View implements View.OnClickListener
{
	private ASCalendarView ivParent;
	private int ivX;
	private int ivY;
	private int ivWidth;
	private int ivHeight;
	private int ivDayOfMonth;
	// 0 = normal, 1 = outside the current month, 2 = selected
	private int ivType;
	// null when the day has no data
	private AppointmentDataHolder.DayDataHolder ivDay;

	public ASCalendarViewCell(ASCalendarView aParent, int aX, int aY, int aWidth, int aHeight, int aDayOfMonth, int aType, AppointmentDataHolder.DayDataHolder aDay)
	{
		super(aParent.getContext());
		ivParent = aParent;
		ivX = aX;
		ivY = aY;
		ivWidth = aWidth;
		ivHeight = aHeight;
		ivDayOfMonth = aDayOfMonth;
		ivType = aType;
		ivDay = aDay;
		setOnClickListener(this);
	}

	public int getRow()
	{
		return ivX;
	}

	public int getColumn()
	{
		return ivY;
	}

	public int getDayOfMonth()
	{
		return ivDayOfMonth;
	}

	public AppointmentDataHolder.DayDataHolder getDay()
	{
		return ivDay;
	}

	public void changeType(int aType)
	{
		ivType = aType;
		// Redraws with the colours of the new type.
		invalidate();
	}

	/**
	 * Days of the neighbouring months are not selectable, so their clicks are ignored.
	 */
	@Override
	public void onClick(View aView)
	{
		// Type 1 marks days of the neighbouring months.
		if (ivType != 1)
		{
			ivParent.cellClicked(getRow(), getColumn());
		}
	}

	@Override
	protected void onDraw(Canvas aCanvas)
	{
		Paint paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		// The top and left pixel stay free for the grid lines the calendar draws below the cells.
		if (ivType == 2)
		{
			paint.setColor(Color.LTGRAY);
			aCanvas.drawRect(1, 1, ivWidth, ivHeight, paint);
		}

		if (ivDay != null && ivDay.getAppointments() != null && ivDay.getAppointments().size() > 0)
		{
			paint.setColor(Color.RED);
			// The mark sits bottom-right. For a height of 60 the centre is (width - 10, 50) with
			// radius 6.
			aCanvas.drawCircle(ivWidth - ivHeight / 6, ivHeight - ivHeight / 6, ivHeight / 10, paint);
		}

		paint.setColor(ivType == 1 ? Color.GRAY : Color.BLACK);
		// The text size is 2.25 percent of the calendar's height; a calendar 800 high gives 18 px.
		paint.setTextSize(Util.convertTextsize(ivParent, "2.25%"));
		String text = Integer.valueOf(ivDayOfMonth).toString();
		// Half the text width is taken off the centre so the number is centred horizontally.
		int textWidth = (int) paint.measureText(text) / 2;
		// ascent is negative, so -ascent + descent is the full text height. Half of it lowers the
		// baseline to centre the number vertically.
		int textHeight = (int) (-paint.ascent() + paint.descent()) / 2;
		aCanvas.drawText(text, ivWidth / 2 - textWidth, ivHeight / 2 + textHeight, paint);
	}
}
