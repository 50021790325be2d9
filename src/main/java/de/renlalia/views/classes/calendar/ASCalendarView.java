/*
 * Shows a month as a seven-by-six day grid with week numbers, weekday headers and previous, today
 * and next buttons, and lists the selected day's appointments in a strip below the grid. fromXML
 * reads the geometry, colors and scripts, restores the shown month from global data, sizes the
 * grid and calls refreshView. Each rebuild runs initCalendarData, then createCalendarCells, then
 * initHeadlinesView, in that order, because cells read ivDays and the strip reads ivDays and
 * ivCurrentCell. The GregorianCalendar and the MonthDisplayHelper must always be moved together so
 * that the month in the cells, week numbers and script variables stay the same.
 */
package de.renlalia.views.classes.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.MonthDisplayHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.AppointmentDataHolder;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;
import de.renlalia.views.gui.ASView;
import de.renlalia.views.gui.ASViewInterface;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Node;

public class ASCalendarView extends ASView implements ASViewInterface, View.OnClickListener
{
	private float ivX;
	private float ivY;
	private float ivWidth;
	private float ivHeight;
	private String ivId;

	// Cell Data
	private int ivCellWidth;
	private int ivCellHeight;

	// Calendar Data
	private int ivCalendarHeaderHeight;
	private int ivCalendarWeekdayHeaderHeight;
	private int ivCalendarWeeknumberWidth;
	private int ivCalendarGridHeight;
	private int ivCalendarGridXOffset;
	private int ivCalendarGridYOffset;

	// Headlines Data: the scroll view of the day's headlines, or the placeholder of a day without any
	ViewGroup ivHeadlinesScrollView;
	/**
	 * Height of the appointment strip below the grid, fixed at 20% of the view height.
	 */
	private int ivHeadlinesHeight;

	/**
	 * The shown month, shared through global data under the persistent current_calendar key, so a
	 * recreated view reopens on the same month.
	 */
	GregorianCalendar ivCalendar;
	MonthDisplayHelper ivMonthDisplayHelper;

	private int ivSelectedDay;

	/**
	 * The cell views indexed [column][row], with 7 columns and 6 rows; kept so the next rebuild
	 * can remove them before adding new ones.
	 */
	ASCalendarViewCell[][] views;

	/**
	 * The cell marked as selected (status 2); set by createCalendarCells and cellClicked and read
	 * by the strip and the cell script.
	 */
	private ASCalendarViewCell ivCurrentCell;

	private String ivBackgroundColorName;

	private String ivOnHeadlineClickedScript;
	private String ivOnLoadScript;
	private String ivOnNextMonthScript;
	private String ivOnPreviousMonthScript;
	private String ivOnCellClickedScript;

	private Button ivMonthBack;
	private Button ivMonthForward;

	private Button ivToday;

	/**
	 * Day data indexed [column][row] like the cells; entries for cells outside the month, or days
	 * without data, stay null.
	 */
	AppointmentDataHolder.DayDataHolder[][] ivDays;

	private String ivHeadlineSelectedColor;

	private int ivCalendarGridWidth;

	public ASCalendarView(Context context)
	{
		super(context);
		// Registers the view with the control manager as soon as it exists, before fromXML has set
		// its id.
		ASApp.ControlManager.addControl(this);
	}

	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement)
	{
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		// The string id from XML is kept in ivId for getASId, while the Android view id is a fresh
		// temporary one.
		setId(ASApp.getNextTempId());

		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");

		Node tmpNode = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
		if (tmpNode != null)
		{
			ivBackgroundColorName = XMLUtils.getStringFromNodeValue(tmpNode);
			setBackgroundColor(Util.translateColor(ivBackgroundColorName));
		}

		tmpNode = XMLUtils.getNodeElementByName(aNodeElement, "headline_selectedcolor");
		if (tmpNode != null)
		{
			ivHeadlineSelectedColor = XMLUtils.getStringFromNodeValue(tmpNode);
		}
		else
		{
			ivHeadlineSelectedColor = "ltgrey";
		}

		// dataAvailable answers with the string "true", not a boolean, so this compares text; on
		// the first load a new calendar for the current date is stored under the same key the
		// buttons update later.
		if (ASApp.GlobalData.dataAvailable("persistent_" + getASId() + "_current_calendar").equals("true"))
		{
			ivCalendar = (GregorianCalendar) ASApp.GlobalData.getData("persistent_" + getASId() + "_current_calendar");
		}
		else
		{
			ivCalendar = new GregorianCalendar();
			ASApp.GlobalData.putData("persistent_" + getASId() + "_current_calendar", ivCalendar);
		}

		// Monday as first day makes column 0 a Monday, matching the weekday labels drawn in onDraw
		// and the Monday column used by getWeekOfYear.
		ivMonthDisplayHelper = new MonthDisplayHelper(ivCalendar.get(Calendar.YEAR), ivCalendar.get(Calendar.MONTH), Calendar.MONDAY);
		ivSelectedDay = ivCalendar.get(Calendar.DAY_OF_MONTH);

		// Setting Header Data
		ivCalendarHeaderHeight = (int) Util.convertPercentHeight(this, 10);
		ivCalendarWeekdayHeaderHeight = (int) Util.convertPercentHeight(this, 4);
		// The week number column has a fixed width of 50 pixels, unlike the header heights, which
		// scale with the view.
		ivCalendarWeeknumberWidth = 50;

		// Working through all Actions
		List<Node> actionNodes = XMLUtils.getElementsByName(aNodeElement, "action");
		if (actionNodes != null && actionNodes.size() > 0)
		{
			for (Node currentEventNode : actionNodes)
			{
				if (currentEventNode != null)
				{
					// A malformed action node is logged and skipped, so the other actions are
					// still read.
					try
					{
						tmpNode = currentEventNode.getAttributes().getNamedItem("event");
						if (tmpNode != null)
						{
							// Event onHeadlineClicked
							if (tmpNode.getNodeValue().equalsIgnoreCase("onHeadlineClicked"))
							{
								if (XMLUtils.getStringFromNodeValue(currentEventNode) != null)
								{
									ivOnHeadlineClickedScript = XMLUtils.getStringFromNodeValue(currentEventNode);
								}
							}
							// Event onLoad
							else if (tmpNode.getNodeValue().equalsIgnoreCase("onLoad"))
							{
								if (XMLUtils.getStringFromNodeValue(currentEventNode) != null)
								{
									ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(currentEventNode);
									// onLoad runs here while the XML is still being parsed, so its
									// script sees ivCalendar but not the grid geometry or buttons
									// set up further down.
									onLoad();
								}
							}
							// Event onNextMonth
							else if (tmpNode.getNodeValue().equalsIgnoreCase("onNextMonth"))
							{
								if (XMLUtils.getStringFromNodeValue(currentEventNode) != null)
								{
									ivOnNextMonthScript = XMLUtils.getStringFromNodeValue(currentEventNode);
								}
							}
							// Event onPreviousMonth
							else if (tmpNode.getNodeValue().equalsIgnoreCase("onPreviousMonth"))
							{
								if (XMLUtils.getStringFromNodeValue(currentEventNode) != null)
								{
									ivOnPreviousMonthScript = XMLUtils.getStringFromNodeValue(currentEventNode);
								}
							}
							// Event onCellClicked
							else if (tmpNode.getNodeValue().equalsIgnoreCase("onCellClicked"))
							{
								if (XMLUtils.getStringFromNodeValue(currentEventNode) != null)
								{
									ivOnCellClickedScript = XMLUtils.getStringFromNodeValue(currentEventNode);
								}
							}
						}
					}
					catch (Exception ex)
					{
						ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
					}
				}
			}
		}

		// Setting Headlines
		ivHeadlinesHeight = (int) (ivHeight * 0.2);

		// Setting Height and Width
		ivCalendarGridXOffset = ivCalendarWeeknumberWidth;
		// The grid starts right of the week numbers and below the month header plus the weekday
		// header row.
		ivCalendarGridYOffset = ivCalendarHeaderHeight + ivCalendarWeekdayHeaderHeight;

		ivCalendarGridWidth = (int) (ivWidth - ivCalendarWeeknumberWidth);
		ivCalendarGridHeight = (int) (ivHeight - ivHeadlinesHeight - (ivCalendarGridYOffset));

		// Integer division drops the remainder; for a width of 403 the grid is 353, each cell 50,
		// and the leftover 3 pixels are cut off by the next lines.
		ivCellWidth = ivCalendarGridWidth / 7;
		ivCellHeight = ivCalendarGridHeight / 6;

		// Heights and widths are snapped back to whole cells, so the grid lines in onDraw meet the
		// cell edges. With width 403 ivWidth becomes 50 + 7 * 50 = 400.
		ivCalendarGridHeight = ivCellHeight * 6;

		ivWidth = ivCalendarWeeknumberWidth + (ivCellWidth * 7);

		// Creating buttons
		ivMonthBack = new Button(getContext());
		ivMonthBack.setText("<");
		ivMonthBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View aV)
			{
				// The helper and the calendar are stepped by one month together; the updated
				// calendar is written back to global data so a reload shows this month.
				ivMonthDisplayHelper.previousMonth();

				ivCalendar.add(Calendar.MONTH, -1);

				ASApp.GlobalData.putData("persistent_" + getASId() + "_current_calendar", ivCalendar);

				// The month script runs before the rebuild, so its day, month and year are already
				// those of the new month, and the grid then reads whatever the data holder holds
				// after the script.
				onPreviousMonth();
				initCalendarData();
				createCalendarCells();
				initHeadlinesView();

				invalidate();
			}
		});
		ivMonthBack.setLayoutParams(new AbsoluteLayout.LayoutParams((int) Util.convertPercentHeight(this, 8), (int) Util.convertPercentHeight(this, 8), 2, 7));
		addView(ivMonthBack);

		ivToday = new Button(getContext());
		ivToday.setText("H");
		ivToday.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View aV)
			{
				// Jumps to the current date, replacing both calendar and helper, and asks the
				// appointment holder to load that month; loadCalendarForMonth takes a one-based
				// month, hence the +1.
				ivCalendar = new GregorianCalendar();

				ivMonthDisplayHelper = new MonthDisplayHelper(ivCalendar.get(Calendar.YEAR), ivCalendar.get(Calendar.MONTH), Calendar.MONDAY);
				ivSelectedDay = ivCalendar.get(Calendar.DAY_OF_MONTH);

				AppointmentDataHolder apl = (AppointmentDataHolder) ASApp.DataManager.getControlData("APL");

				apl.loadCalendarForMonth(ivCalendar.get(Calendar.YEAR), ivCalendar.get(Calendar.MONTH) + 1);

				ASApp.GlobalData.putData("persistent_" + getASId() + "_current_calendar", ivCalendar);

				initCalendarData();
				createCalendarCells();
				initHeadlinesView();

				invalidate();
			}
		});
		ivToday.setLayoutParams(new AbsoluteLayout.LayoutParams((int) Util.convertPercentHeight(this, 8), (int) Util.convertPercentHeight(this, 8), (int) Util.convertPercentHeight(this, 10), 7));
		addView(ivToday);

		ivMonthForward = new Button(getContext());
		ivMonthForward.setText(">");
		ivMonthForward.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View aV)
			{
				ivMonthDisplayHelper.nextMonth();

				ivCalendar.add(Calendar.MONTH, +1);

				ASApp.GlobalData.putData("persistent_" + getASId() + "_current_calendar", ivCalendar);

				onNextMonth();
				initCalendarData();
				createCalendarCells();
				initHeadlinesView();

				invalidate();
			}
		});
		// Placed one button width left of the final, snapped ivWidth, so it sits at the right edge
		// of the grid.
		ivMonthForward.setLayoutParams(new AbsoluteLayout.LayoutParams((int) Util.convertPercentHeight(this, 8), (int) Util.convertPercentHeight(this, 8), (int) (ivWidth - Util.convertPercentHeight(this, 8)), 7));
		addView(ivMonthForward);

		refreshView();
	}

	/**
	 * Fills ivDays for the shown month from the appointment holder registered as APL. If that
	 * holder is missing, ivDays keeps its old value, which on first use is null, and both later
	 * rebuild steps then do nothing. If the year has no data, every entry stays null.
	 */
	private void initCalendarData()
	{
		AppointmentDataHolder apl = (AppointmentDataHolder) ASApp.DataManager.getControlData("APL");
		if (apl != null)
		{
			AppointmentDataHolder.YearDataHolder ydh = apl.getDataYear(ivCalendar.get(Calendar.YEAR));

			// A new array on every call, so data of the previous month never stays in cells
			// outside the current one.
			ivDays = new AppointmentDataHolder.DayDataHolder[7][6];
			if (ydh != null)
			{
				AppointmentDataHolder.MonthDataHolder mdh = ydh.getDataForMonth(ivCalendar.get(Calendar.MONTH));

				for (int rowIndex = 0; rowIndex < 6; rowIndex++)
				{
					for (int columnIndex = 0; columnIndex < 7; columnIndex++)
					{
						// Only days inside the shown month are looked up; getDayAt for leading and
						// trailing cells returns days of the neighbouring months.
						if (ivMonthDisplayHelper.isWithinCurrentMonth(rowIndex, columnIndex))
						{
							AppointmentDataHolder.DayDataHolder currentDay = null;

							if (mdh != null)
							{
								currentDay = mdh.getDataForDay(ivMonthDisplayHelper.getDayAt(rowIndex, columnIndex));
							}

							ivDays[columnIndex][rowIndex] = currentDay;
						}
					}
				}
			}
		}
	}

	/**
	 * Replaces all 42 cell views for the shown month and marks the selected one. Old cells are
	 * removed first, because addView would otherwise stack new cells over them.
	 */
	private void createCalendarCells()
	{
		if (ivDays != null)
		{
			if (views != null)
			{

				for (int y = 0; y < 6; y++)
				{
					for (int x = 0; x < 7; x++)
					{
						removeView(views[x][y]);
					}
				}
			}

			views = new ASCalendarViewCell[7][6];

			// A day past the end of the shown month, e.g. 31 after a step into a 30-day month or
			// February, selects the month's last day.
			ivSelectedDay = Math.min(ivSelectedDay, ivMonthDisplayHelper.getNumberOfDaysInMonth());

			for (int y = 0; y < 6; y++)
			{
				for (int x = 0; x < 7; x++)
				{
					// 0 = normal, 1 = outside the current month, 2 = selected
					int calendarViewCellStatus = 0;
					if (!ivMonthDisplayHelper.isWithinCurrentMonth(y, x))
					{
						calendarViewCellStatus = 1;
					}

					// The selected cell index is offset + day - 1. If the month starts on a
					// Wednesday the offset is 2, so day 15 gives index 16, which is row 2, column
					// 2.
					if (((y * 7) + x == ivMonthDisplayHelper.getOffset() + ivSelectedDay - 1))
					{
						calendarViewCellStatus = 2;
					}

					ASCalendarViewCell calendarViewCell = new ASCalendarViewCell(this, x, y, ivCellWidth, ivCellHeight, ivMonthDisplayHelper.getDayAt(y, x), calendarViewCellStatus, ivDays[x][y]);
					// Each cell is placed absolutely: column x starts at x * cellWidth right of
					// the week numbers, and row y at y * cellHeight below the headers.
					addView(calendarViewCell, new AbsoluteLayout.LayoutParams(ivCellWidth, ivCellHeight, (ivCellWidth * x) + ivCalendarGridXOffset, (ivCellHeight * y) + ivCalendarGridYOffset));
					views[x][y] = calendarViewCell;

					if (calendarViewCellStatus == 2)
					{
						ivCurrentCell = calendarViewCell;
					}
				}
			}
		}
	}

	/**
	 * This shows the appointments of ivCurrentCell's day below the grid, or a placeholder text
	 * when that day has no data. Any previous scroll view or placeholder is removed first.
	 */
	private void initHeadlinesView()
	{
		if (ivDays != null)
		{
			if (ivHeadlinesScrollView != null)
			{
				removeView(ivHeadlinesScrollView);
			}

			AppointmentDataHolder.DayDataHolder currentDay = ivDays[ivCurrentCell.getRow()][ivCurrentCell.getColumn()];

			if (currentDay != null)
			{
				ivHeadlinesScrollView = new ScrollView(getContext());
				ivHeadlinesScrollView.setBackgroundColor(Color.WHITE);

				LinearLayout ll = new LinearLayout(getContext());
				ll.setOrientation(LinearLayout.VERTICAL);
				ivHeadlinesScrollView.addView(ll);

				List<AppointmentDataHolder.AppointmentHolder> appointments = currentDay.getAppointments();

				int rowCount = 0;

				for (AppointmentDataHolder.AppointmentHolder appointment : appointments)
				{
					// The loop counter is copied into a final local because the anonymous listener
					// can only capture final values; the script's row is the appointment's
					// position in the list, for example 2 for the third.
					final int innerRowCount = rowCount;

					TextView tv = new TextView(getContext());
					tv.setText(appointment.getText());
					tv.setTextColor(Color.BLACK);
					tv.setBackgroundColor(Util.translateColor(ivBackgroundColorName));
					tv.setPadding(5, 10, 0, 10);
					// The day holder is attached as the tag, so other code holding the TextView
					// can reach the day it came from.
					tv.setTag(currentDay);
					tv.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View aView)
						{
							// Marks the tapped headline in the selected color before its script
							// runs.
							aView.setBackgroundColor(Util.translateColor(ivHeadlineSelectedColor));
							if (ivOnHeadlineClickedScript != null && ivOnHeadlineClickedScript.length() > 0)
							{
								try
								{
									// The script is prefixed with declarations for year, day,
									// month, id and row, so the configured code can use them as
									// plain variables; month is turned from Calendar's zero-based
									// value into 1 to 12.
									String completeScript = "var year;\n";
									completeScript += "var day;\n";
									completeScript += "var month;\n";
									completeScript += "var id;\n";
									completeScript += "var row;\n";
									completeScript += "\n";
									completeScript += "day = " + ivCurrentCell.getDay().getDay() + ";\n";
									completeScript += "month = " + (ivCalendar.get(Calendar.MONTH) + 1) + ";\n";
									completeScript += "year = " + ivCalendar.get(Calendar.YEAR) + ";\n";
									completeScript += "row = " + innerRowCount + ";\n";
									completeScript += "\n";
									completeScript += ivOnHeadlineClickedScript;

									ASApp.evaluateString(completeScript, false);
								}
								catch (Exception ex)
								{
									ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
								}
							}
						}
					});
					ll.addView(tv);

					View v = new View(getContext());
					v.setBackgroundColor(Color.LTGRAY);
					// A 1-pixel light grey line separates each appointment from the next.
					v.setLayoutParams(new ViewGroup.LayoutParams((int) ivWidth, 1));
					ll.addView(v);

					rowCount++;
				}

				// The strip starts one pixel below the last grid row, indented 2 pixels, and is 2
				// pixels narrower and lower than the width and strip height so the outer border
				// lines stay visible.
				addView(ivHeadlinesScrollView, new AbsoluteLayout.LayoutParams((int) ivWidth - 2, ivHeadlinesHeight - 2, 2, ivCalendarGridHeight + 1 + ivCalendarGridYOffset));
			}
			else
			{
				LinearLayout layout = new LinearLayout(getContext());
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);

				TextView textView = new TextView(getContext());
				textView.setTextColor(Color.BLACK);
				textView.setText("Keine Termine gefunden");

				layout.addView(textView);
				// The placeholder is kept in the same field as the scroll view so the next rebuild
				// removes it too.
				ivHeadlinesScrollView = layout;
				addView(layout, new AbsoluteLayout.LayoutParams((int) ivWidth - 2, ivHeadlinesHeight - 2, 2, ivCalendarGridHeight + 1 + ivCalendarGridYOffset));
			}
		}
	}

	/**
	 * This returns the week of year for row aWeekIndex, using the date in its Monday column. The
	 * first row can start in the previous month, every later row in the next month.
	 */
	private int getWeekOfYear(int aWeekIndex)
	{
		int dayAt = ivMonthDisplayHelper.getDayAt(aWeekIndex, 0);
		int currentYear = ivCalendar.get(Calendar.YEAR);
		int currentMonth;

		switch (aWeekIndex)
		{
		case 0:
			currentMonth = ivCalendar.get(Calendar.MONTH);
			if (!ivMonthDisplayHelper.isWithinCurrentMonth(aWeekIndex, 0))
			{
				// In January this gives month -1. GregorianCalendar is lenient by default and
				// rolls it to December of the previous year. In the same way, month 12 in a later
				// row rolls to January of the next year.
				currentMonth--;
			}
			break;
		default:
			currentMonth = ivCalendar.get(Calendar.MONTH);
			if (!ivMonthDisplayHelper.isWithinCurrentMonth(aWeekIndex, 0))
			{
				currentMonth++;
			}
		}

		// WEEK_OF_YEAR follows the default locale's first day of week and minimal days of the
		// first week, the same rules as the no-argument GregorianCalendar constructor.
		return new GregorianCalendar(currentYear, currentMonth, dayAt).get(Calendar.WEEK_OF_YEAR);
	}

	@Override
	protected void onDraw(Canvas aCanvas)
	{
		final String[] weekdays =
		{ "Mo.", "Di.", "Mi.", "Do.", "Fr.", "Sa.", "So." };
		final String[] months =
		{ "Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August", "September", "Oktober", "November", "Dezember" };

		Paint paint = new Paint();
		Paint textPaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// Text size is a percentage of the view, converted by Util; the same size is used for the
		// heading, week numbers and weekday headers.
		textPaint.setTextSize(Util.convertTextsize(this, "2.25%"));

		String text = months[ivCalendar.get(Calendar.MONTH)] + " " + ivCalendar.get(Calendar.YEAR);
		aCanvas.drawLine(0, 0, ivWidth, 0, paint);

		// Half the measured width and half the ascent plus descent are used to center each label
		// on a point.
		int textWidth = (int) textPaint.measureText(text) / 2;
		int textHeight = (int) (-textPaint.ascent() + textPaint.descent()) / 2;

		// Draw Heading
		aCanvas.drawText(text, (ivWidth / 2) - textWidth, ivCalendarHeaderHeight / 3 + textHeight, textPaint);
		aCanvas.drawLine(0, ivCalendarHeaderHeight, ivWidth, ivCalendarHeaderHeight, paint);

		textPaint.setTextSize(Util.convertTextsize(this, "2.25%"));

		// Draw Weeknumber
		for (int y = 0; y < 6; y++)
		{
			text = Integer.valueOf(getWeekOfYear(y)).toString();
			textWidth = (int) textPaint.measureText(text) / 2;
			textHeight = (int) (-textPaint.ascent() + textPaint.descent()) / 2;

			// Each week number is centered in the 50-pixel column at the vertical middle of its
			// row.
			aCanvas.drawText(text, ivCalendarWeeknumberWidth / 2 - textWidth, ivCalendarGridYOffset + (ivCellHeight / 2) + (ivCellHeight * y) + textHeight, textPaint);
		}

		// Draw Headers
		for (int x = 0; x < 7; x++)
		{
			text = weekdays[x];
			textWidth = (int) textPaint.measureText(text) / 2;
			textHeight = (int) (-textPaint.ascent() + textPaint.descent()) / 2;

			aCanvas.drawText(text, ((ivCellWidth * x) + ivCellWidth / 2) - textWidth + ivCalendarGridXOffset, ivCalendarHeaderHeight + 10 + textHeight, textPaint);
		}

		// Drawing cells
		for (int x = 0; x < 8; x++)
		{
			aCanvas.drawLine((ivCellWidth * x) + ivCalendarGridXOffset, ivCalendarGridYOffset, (ivCellWidth * x) + ivCalendarGridXOffset, ivCalendarGridHeight + ivCalendarGridYOffset, paint);
		}

		for (int y = 0; y < 7; y++)
		{
			aCanvas.drawLine(0, (ivCellHeight * y) + ivCalendarGridYOffset, ivWidth, (ivCellHeight * y) + ivCalendarGridYOffset, paint);
		}

		aCanvas.drawLine(0, ivHeight - 1.f, ivWidth, ivHeight - 1.f, paint);
		aCanvas.drawLine(0, 0, 0, ivHeight, paint);
		aCanvas.drawLine(ivWidth, 0, ivWidth, ivHeight + 198, paint);

		// The parent draws after the grid lines, so the child views appear on top of them.
		super.onDraw(aCanvas);
	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams()
	{
		// One extra pixel of width keeps the right border line drawn at x = ivWidth inside the
		// view.
		return new AbsoluteLayout.LayoutParams((int) ivWidth + 1, (int) ivHeight, (int) ivX, (int) ivY);
	}

	@Override
	public String getASId()
	{
		return ivId;
	}

	public void setSelectedDay(int aDay)
	{
		ivSelectedDay = aDay;
	}

	public int getSelectedDay()
	{
		return ivSelectedDay;
	}

	public int getSelectedMonth()
	{
		return ivCalendar.get(Calendar.MONTH) + 1;
	}

	public int getSelectedYear()
	{
		return ivCalendar.get(Calendar.YEAR);
	}

	/**
	 * Builds the onLoad script with day, month and year of the shown calendar declared in front;
	 * the month is one-based, so March gives month = 3.
	 */
	@Override
	public String getOnLoadScript()
	{
		String completeScript = "var year;\n";
		completeScript += "var day;\n";
		completeScript += "var month;\n";
		completeScript += "\n";
		completeScript += "day = " + ivCalendar.get(Calendar.DAY_OF_MONTH) + ";\n";
		completeScript += "month = " + (ivCalendar.get(Calendar.MONTH) + 1) + ";\n";
		completeScript += "year = " + ivCalendar.get(Calendar.YEAR) + ";\n";
		completeScript += "\n";
		completeScript += ivOnLoadScript;

		return completeScript;
	}

	@Override
	public void onLoad()
	{
		// Only the raw script is checked; getOnLoadScript always returns a non-null string.
		if (ivOnLoadScript != null)
		{
			try
			{
				ASApp.evaluateString(getOnLoadScript(), false);
			}
			catch (Exception ex)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	/**
	 * Same prefix as the onLoad script, read after the calendar was stepped, so the values are
	 * those of the newly shown month.
	 */
	public String getOnNextMonthScript()
	{
		String completeScript = "var year;\n";
		completeScript += "var day;\n";
		completeScript += "var month;\n";
		completeScript += "\n";
		completeScript += "day = " + ivCalendar.get(Calendar.DAY_OF_MONTH) + ";\n";
		completeScript += "month = " + (ivCalendar.get(Calendar.MONTH) + 1) + ";\n";
		completeScript += "year = " + ivCalendar.get(Calendar.YEAR) + ";\n";
		completeScript += "\n";
		completeScript += ivOnNextMonthScript;

		return completeScript;
	}

	/**
	 * Runs the next month script; script errors are logged and do not stop the rebuild that
	 * follows in the button handler.
	 */
	public void onNextMonth()
	{
		String nextMonthScript = getOnNextMonthScript();
		if (nextMonthScript != null)
		{
			try
			{
				ASApp.evaluateString(nextMonthScript, false);
			}
			catch (Exception ex)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	public String getOnPreviousMonthScript()
	{
		String completeScript = "var year;\n";
		completeScript += "var day;\n";
		completeScript += "var month;\n";
		completeScript += "\n";
		completeScript += "day = " + ivCalendar.get(Calendar.DAY_OF_MONTH) + ";\n";
		completeScript += "month = " + (ivCalendar.get(Calendar.MONTH) + 1) + ";\n";
		completeScript += "year = " + ivCalendar.get(Calendar.YEAR) + ";\n";
		completeScript += "\n";
		completeScript += ivOnPreviousMonthScript;

		return completeScript;
	}

	public void onPreviousMonth()
	{
		String previousMonthScript = getOnPreviousMonthScript();
		if (previousMonthScript != null)
		{
			try
			{
				ASApp.evaluateString(previousMonthScript, false);
			}
			catch (Exception ex)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	/**
	 * day comes from the selected cell, not from ivCalendar, so cellClicked must set ivCurrentCell
	 * before calling this.
	 */
	public String getOnCellClickedScript()
	{
		String completeScript = "var year;\n";
		completeScript += "var day;\n";
		completeScript += "var month;\n";
		completeScript += "\n";
		completeScript += "day = " + ivCurrentCell.getDayOfMonth() + ";\n";
		completeScript += "month = " + (ivCalendar.get(Calendar.MONTH) + 1) + ";\n";
		completeScript += "year = " + ivCalendar.get(Calendar.YEAR) + ";\n";
		completeScript += "\n";
		completeScript += ivOnCellClickedScript;

		return completeScript;
	}

	public void onCellClicked()
	{
		String cellClickedScript = getOnCellClickedScript();
		if (cellClickedScript != null)
		{
			try
			{
				ASApp.evaluateString(cellClickedScript, false);
			}
			catch (Exception ex)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	@Override
	public void onClick(View aV)
	{

	}

	@Override
	public void refreshView()
	{
		// Posted to the UI thread because the rebuild adds and removes child views.
		ASApp.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				initCalendarData();
				createCalendarCells();
				initHeadlinesView();
			}
		});
	}

	/**
	 * Moves the selection to the cell at the given position, then runs the cell script and
	 * rebuilds the appointment strip for that day. The old cell goes back to status 0 or 1,
	 * depending on whether it lies in the shown month, before the new cell becomes status 2.
	 */
	public void cellClicked(int aRow, int aColumn)
	{
		if (ivMonthDisplayHelper.isWithinCurrentMonth(ivCurrentCell.getColumn(), ivCurrentCell.getRow()))
		{
			ivCurrentCell.changeType(0);
		}
		else
		{
			ivCurrentCell.changeType(1);
		}

		ivCurrentCell = views[aRow][aColumn];
		ivCurrentCell.changeType(2);
		// ivSelectedDay is updated so that later rebuilds, such as a month step, mark the same day
		// again.
		ivSelectedDay = ivMonthDisplayHelper.getDayAt(aColumn, aRow);

		onCellClicked();

		initHeadlinesView();
	}

}
