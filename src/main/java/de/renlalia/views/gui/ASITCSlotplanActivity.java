/*
 * Shows a scrollable day plan with one column per slot and 15-minute rows from 7:00. It loads the
 * day's jobs from an XML web service and lets the user drag, create, copy, edit and delete them.
 * Slot definitions come once from slots.xml in the assets; refreshDay loads the jobs for
 * ivCurrentDayTimestamp and posts a rebuild that spreads them over the 11 or 10 columns of the
 * current page. onTouch sends grid touches to contentViewTouched for scrolling and long presses,
 * and marker touches to markerViewTouched for dragging, while worker threads share
 * ivLayoutScrolledY and the view positions. Changes go through createNewEntry, modifyEntry or
 * deleteEntry, which block the caller until the server answers, and a poller started after the
 * first load shows arriving-vehicle notices until onPause stops it.
 */
package de.renlalia.views.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.app.R;
import de.renlalia.util.GenericXMLHolder;
import de.renlalia.util.Util;
import de.renlalia.util.VerticalTextView;
import de.renlalia.util.XMLUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Node;

@SuppressLint("SimpleDateFormat")
public class ASITCSlotplanActivity extends Activity implements OnTouchListener {

	/**
	 * First hour of the grid; row r starts at 7:00 plus r times 15 minutes, and every conversion
	 * between time and position adds or subtracts this hour.
	 */
	private final int ivStartHour = 7;

	/**
	 * Shows the date of ivCurrentDayTimestamp as day.month.year; it is set in onCreate and after
	 * each successful refreshDay.
	 */
	private VerticalTextView ivDateTextView;

	/**
	 * Header row with the slot names; its views are not in ivScrollableElements, so it stays in
	 * place when the grid scrolls.
	 */
	private AbsoluteLayout ivHeaderLayout;

	/**
	 * Holds the time column, the grid lines and the entry markers; this layout and every marker
	 * share this activity as touch listener.
	 */
	private AbsoluteLayout ivContentLayout;

	/**
	 * At most one of the two page markers is visible, chosen in showPage.
	 */
	private View ivNavbarPage1Marker;

	private View ivNavbarPage2Marker;

	/**
	 * Either 1 or 2; initCurrentSlots takes slots 0 to 10 for page 1 and slots 11 to 20 otherwise.
	 */
	private int ivCurrentPage;

	// Referenz zum gezogenen EntryMarker
	private SlotEntry ivCurrentSelectedSlotEntry;

	/**
	 * Finger offset for dragging a marker: touch down sets the y value so that adding the raw y of
	 * later moves gives the marker's new top before snapping, and the x value is the touch x
	 * inside the marker; on release both fall back to 50 and 75.
	 */
	private int ivControlTouchedXPos;
	private int ivControlTouchedYPos;
	/**
	 * Touch-down time, plus a flag set once the finger has moved more than 10 px; together they
	 * tell a tap on a marker from a drag.
	 */
	private long ivControlTouchedTimestamp;
	private boolean ivControlMoved;

	/**
	 * Touch-down position inside the marker, the reference for both the 10 px move threshold and
	 * the 50 px tap limit.
	 */
	private int ivControlTouchedStartXPos;
	private int ivControlTouchedStartYPos;

	/**
	 * Touch-down time and position on the empty grid; a release within 10 px after more than a
	 * second counts as a long press.
	 */
	private long ivLayoutTouchedTimestamp;
	private int ivLayoutTouchedYPos;
	private int ivLayoutTouchedXPos;

	/**
	 * Raw y of the previous move and the difference to it; on release, a step above 5 px starts
	 * kinetic scrolling with that step as velocity.
	 */
	private double ivLastTouchPosition;
	private double ivKineticScrollVelocity;

	// Wenn true, dann Autoscrolling aktiv
	private boolean ivAutoscrolling;

	// Dieser Thread-Referenz dient als Flag für den Autoscroll-Thread
	private Thread ivAutoscrollThread;

	// Dieser Thread-Referenz dient als Flag für den Kinetic-Scroll-Thread
	private Thread ivKineticScrollThread;

	/**
	 * Vertical grid offset in pixels, kept between 0 and the layout height minus 7 minus 5500 (55
	 * rows of 100 px); every scroll path clamps it to this range and shifts all scrollable views
	 * by the same clamped amount.
	 */
	private int ivLayoutScrolledY;

	/**
	 * ivAllSlots holds every slot from slots.xml in file order; ivCurrentSlots is the page's
	 * subset, where each Slot's list position equals its Index and its column.
	 */
	private List<Slot> ivAllSlots;
	private List<Slot> ivCurrentSlots;

	// Timestamp des aktuellen Anzeigetages
	private long ivCurrentDayTimestamp;

	/**
	 * Every entry of the last successfully loaded day, including those whose slot is on the other
	 * page.
	 */
	private List<SlotEntry> ivJobs;

	/**
	 * Every view that moves when the grid scrolls; views must be added here when drawn and removed
	 * through removeView, or scrolling leaves them behind or keeps moving them.
	 */
	private HashSet<View> ivScrollableElements;

	private Button ivNextDayButton;
	private Button ivPreviousDayButton;

	/**
	 * Row and column picked by a long press on the grid; showMetadataDialog preselects them for a
	 * new entry.
	 */
	private int ivSelectedStartTimeIndex;
	private int ivSelectedSlotIndex;

	/**
	 * Non-null while the arrival poller should run; the poller loops until this is set to null, so
	 * clearing it stops the poller. While a notice is shown the dialog field is non-null, which
	 * keeps the poller from showing another one.
	 */
	public Thread ivVehicleArrivingThread;
	/**
	 * Records at onPause whether the poller was running, so onResume restarts it only in that
	 * case.
	 */
	private boolean ivVehicleArrivingPaused;
	public AlertDialog ivVehicleArrivingDialog;

	/**
	 * Returns false for every event, so it consumes nothing.
	 */
	class LayoutOnTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View aView, MotionEvent aEvent) {

			return false;
		}

	}

	/**
	 * Without a service URL only a login error is shown, and its OK button closes the screen.
	 * Otherwise the buttons and touch listeners are wired, and an AsyncTask loads the slots and
	 * the day before it starts the arrival poller.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.itc_slot);
		System.out.println("onCreate called");

		if (ASApp.Instance.getServiceURL() != null) {
			// Today's midnight in local time; dividing by 1000 also drops the milliseconds that
			// setSeconds leaves in place.
			Date wToday = new Date(System.currentTimeMillis());
			wToday.setHours(0);
			wToday.setMinutes(0);
			wToday.setSeconds(0);
			ivCurrentDayTimestamp = wToday.getTime() / 1000;

			// These must exist before refreshDay runs, because its rebuild clears and refills
			// them.
			ivCurrentSlots = new ArrayList<Slot>();
			ivScrollableElements = new HashSet<View>();

			ivControlTouchedXPos = 0;
			ivControlTouchedYPos = 0;
			ivCurrentPage = 1;

			ivDateTextView = (VerticalTextView) findViewById(R.id.itc_datetext);
			// getMonth counts from 0 and getYear from 1900, so both are corrected for display.
			ivDateTextView.setText(String.format("%02d.%02d.%04d", wToday.getDate(), wToday.getMonth() + 1, wToday.getYear() + 1900));

			ivNavbarPage1Marker = findViewById(R.id.itc_navbar_page1_marker);
			ivNavbarPage2Marker = findViewById(R.id.itc_navbar_page2_marker);

			ivHeaderLayout = (AbsoluteLayout) findViewById(R.id.itc_headerlayout);

			View wHeaderLeft = new View(this);
			wHeaderLeft.setBackgroundColor(Color.BLACK);
			// A 1 px wide, 60 px high black line at x 100, the left edge of the first slot column,
			// matching the height of the header row.
			ivHeaderLayout.addView(wHeaderLeft, new AbsoluteLayout.LayoutParams(1, 60, 100, 0));

			ivContentLayout = (AbsoluteLayout) findViewById(R.id.itc_absolutelayout);
			ivContentLayout.setOnTouchListener(this);

			Button wNavbarP = (Button) findViewById(R.id.itc_navbar_page1);
			wNavbarP.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showPage(1);
				}
			});

			Button wNavbarL = (Button) findViewById(R.id.itc_navbar_page2);
			wNavbarL.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showPage(2);
				}
			});

			ivNextDayButton = (Button) findViewById(R.id.next_day);
			ivNextDayButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View aArg0) {
					// Moves ivCurrentDayTimestamp forward by 86400 seconds and reloads on a worker
					// thread; if the load fails the timestamp is moved back, so it again matches
					// the day on screen.
					new AsyncTask<Void, Void, Void>() {
						private AlertDialog ivAlertDialog;

						private boolean ivError;
						private String ivErrorMessage;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
							wBuilder.setTitle("Information");
							wBuilder.setMessage("Daten werden geladen, bitte warten.");
							ivAlertDialog = wBuilder.create();
							ivAlertDialog.show();
						}

						@Override
						protected Void doInBackground(Void... params) {
							// Changed before refreshDay because loadDay builds its date from this
							// field.
							ivCurrentDayTimestamp += 86400;

							if (!refreshDay()) {
								ivCurrentDayTimestamp -= 86400;
								ivError = true;
								ivErrorMessage = "Die Termine für den Tag konnten nicht geladen werden.";
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void aResult) {
							ivAlertDialog.dismiss();
							ivAlertDialog = null;
							if (ivError) {
								AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
								wBuilder.setTitle("Fehler");
								wBuilder.setMessage(ivErrorMessage);
								wBuilder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								});
								ivAlertDialog = wBuilder.create();
								ivAlertDialog.show();
							}
						}
					}.execute((Void) null);
				}

			});

			ivPreviousDayButton = (Button) findViewById(R.id.previous_day);
			ivPreviousDayButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View aArg0) {
					// Same as the next-day button, but one day back.
					new AsyncTask<Void, Void, Void>() {
						private AlertDialog ivAlertDialog;

						private boolean ivError;
						private String ivErrorMessage;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
							wBuilder.setTitle("Information");
							wBuilder.setMessage("Daten werden geladen, bitte warten.");
							ivAlertDialog = wBuilder.create();
							ivAlertDialog.show();
						}

						@Override
						protected Void doInBackground(Void... params) {
							ivCurrentDayTimestamp -= 86400;

							if (!refreshDay()) {
								ivCurrentDayTimestamp += 86400;
								ivError = true;
								ivErrorMessage = "Die Termine für den Tag konnten nicht geladen werden.";
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void aResult) {
							ivAlertDialog.dismiss();
							ivAlertDialog = null;
							if (ivError) {
								AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
								wBuilder.setTitle("Fehler");
								wBuilder.setMessage(ivErrorMessage);
								wBuilder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								});
								ivAlertDialog = wBuilder.create();
								ivAlertDialog.show();
							}
						}
					}.execute((Void) null);
				}

			});

			ivLayoutScrolledY = 0;

			// First load: slots from the assets, then the day's jobs, then the arrival poller; if
			// either load fails an error is shown, and its OK button closes the screen.
			new AsyncTask<Void, Void, Void>() {
				private AlertDialog ivAlertDialog;

				private boolean ivError;
				private String ivErrorMessage;
				private boolean ivFinishActivity;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					ivError = false;
					AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
					wBuilder.setTitle("Information");
					wBuilder.setMessage("Daten werden geladen, bitte warten.");
					ivAlertDialog = wBuilder.create();
					ivAlertDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					if (loadSlots()) {
						if (refreshDay()) {
							starteVehicleArrivingThread();
						} else {
							ivError = true;
							ivFinishActivity = true;
							ivErrorMessage = "Die Termine für den Tag konnten nicht geladen werden.";
						}
					} else {
						ivError = true;
						ivFinishActivity = true;
						ivErrorMessage = "Die Slotdaten konnten nicht geladen werden.";
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void aResult) {
					ivAlertDialog.dismiss();
					ivAlertDialog = null;
					if (ivError) {
						AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
						wBuilder.setTitle("Fehler");
						wBuilder.setMessage(ivErrorMessage);
						wBuilder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (ivFinishActivity) {
									finish();
								}
							}
						});
						ivAlertDialog = wBuilder.create();
						ivAlertDialog.show();
					}
				}
			}.execute((Void) null);
		} else {
			AlertDialog.Builder wBuilder = new AlertDialog.Builder(this);
			wBuilder.setTitle("Fehler");
			// The message includes the server's answer to the failed login.
			wBuilder.setMessage("Anmeldung fehlgeschlagen!\nAntwort des Servers: " + ASApp.Instance.getServiceAnswer());
			wBuilder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			AlertDialog wAlert = wBuilder.create();
			wAlert.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ivVehicleArrivingPaused) {
			ivVehicleArrivingPaused = false;
			starteVehicleArrivingThread();
		}
	}

	@Override
	protected void onPause() {
		// Clearing the reference ends the polling loop; onResume starts it again if it ran.
		// unlockData and closing the dialog ensure the vehicle data is not left held while the
		// screen is paused.
		ivVehicleArrivingPaused = ivVehicleArrivingThread != null;
		ivVehicleArrivingThread = null;
		ASApp.Instance.unlockData();
		if (ivVehicleArrivingDialog != null) {
			ivVehicleArrivingDialog.dismiss();
			ivVehicleArrivingDialog = null;
		}
		super.onPause();
	}

	/**
	 * Shared by the grid and every marker. The first switch tracks raw y for kinetic scrolling on
	 * any touched view: touch down stops a running kinetic scroll, each move records its step, and
	 * release starts kinetic scrolling if the last step exceeded 5 px. Returning true makes the
	 * view deliver the rest of the gesture to this listener.
	 */
	@Override
	public boolean onTouch(View aView, MotionEvent aEvent) {
		switch (aEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			ivKineticScrollThread = null;
			ivLastTouchPosition = aEvent.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// For example, raw y 400 then 430 gives a velocity of +30, so each kinetic step first
			// moves the grid down by 30 px.
			ivKineticScrollVelocity = aEvent.getRawY() - ivLastTouchPosition;
			ivLastTouchPosition = aEvent.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(ivKineticScrollVelocity) > 5.0) {
				startKineticScrolling();
			}
			break;
		}
		if (aView == ivContentLayout) {
			contentViewTouched(aView, aEvent);
		} else {
			markerViewTouched(aView, aEvent);
		}

		return true;
	}

	/**
	 * Scrolls the grid with the finger and opens the new-entry dialog after a long press.
	 */
	private void contentViewTouched(View aView, MotionEvent aEvent) {
		int wTouchY = (int) aEvent.getY();
		int wTouchX = (int) aEvent.getX();
		// Gives the lower scroll bound: with a 1207 px layout the offset can go down to 1200 -
		// 5500 = -4300, where the last row ends at the bottom edge.
		int wHeight = ivContentLayout.getHeight() - 7;
		switch (aEvent.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_MOVE:
			// Each move uses the distance since the previous move, because the touched y is
			// updated right after.
			int wYAxisDelta = wTouchY - ivLayoutTouchedYPos;
			if (wYAxisDelta != 0) {
				ivLayoutScrolledY += wYAxisDelta;
				ivLayoutTouchedYPos = wTouchY;
				// Clamping example: at offset -30, a move of +50 first gives +20; the offset is
				// cut back to 0 and the applied step to +30.
				if (ivLayoutScrolledY > 0) {
					wYAxisDelta -= ivLayoutScrolledY;
					ivLayoutScrolledY = 0;
				}
				if (ivLayoutScrolledY < (wHeight - 5500)) {
					wYAxisDelta += wHeight - 5500 - ivLayoutScrolledY;
					ivLayoutScrolledY = wHeight - 5500;
				}
				if (wYAxisDelta != 0) {
					for (View wSubView : ivScrollableElements) {
						AbsoluteLayout.LayoutParams wParams = (AbsoluteLayout.LayoutParams) wSubView.getLayoutParams();
						wParams.y += wYAxisDelta;
						wSubView.setLayoutParams(wParams);
					}
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			ivLayoutTouchedYPos = wTouchY;
			ivLayoutTouchedXPos = wTouchX;
			ivLayoutTouchedTimestamp = System.currentTimeMillis();
			System.out.println("ACTION_DOWN");
			break;
		case MotionEvent.ACTION_UP:
			// Long press: the finger stays within 10 px on both axes and is held longer than a
			// second.
			if (Math.abs(ivLayoutTouchedXPos - wTouchX) < 10 && Math.abs(ivLayoutTouchedYPos - wTouchY) < 10 && (System.currentTimeMillis() - ivLayoutTouchedTimestamp) > 1000) {
				// Row and column under the finger, corrected for the scroll offset. For example, y
				// = 330 at scroll -200 gives row 5 (8:15), and x = 420 gives column (420-100)/150
				// = 2. Right of the last column the last column is taken.
				ivSelectedStartTimeIndex = (wTouchY - ivLayoutScrolledY) / 100;
				// A touch in the time column, with x below 100, truncates to column 0.
				ivSelectedSlotIndex = Math.min((wTouchX - 100) / 150, ivCurrentSlots.size() - 1);
				showMetadataDialog(null);
			}
			break;
		}
	}

	/**
	 * Drags a marker in steps of one row and one column and vibrates while it overlaps another
	 * entry in the target column. On release a tap opens the edit dialog, while a drag commits the
	 * last position that had no overlap.
	 */
	@SuppressLint("NewApi")
	private void markerViewTouched(View aView, MotionEvent aEvent) {
		int wNewYPos = (int) aEvent.getRawY();
		// Left edge of the target column: raw x minus 100 minus the touch x inside the marker,
		// floored to 150 px. Raw x 420 touched 30 px into the marker gives (420-100-30)/150 = 1,
		// so x 250, the second column; the result is then clamped between the first and the last
		// column.
		int wNewXPos = (int) (aEvent.getRawX() - 100 - ivControlTouchedXPos) / 150 * 150 + 100;
		if (wNewXPos < 100) {
			wNewXPos = 100;
		} else if (wNewXPos >= (ivCurrentSlots.size() - 1) * 150 + 100) {
			wNewXPos = (ivCurrentSlots.size() - 1) * 150 + 100;
		}
		switch (aEvent.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			ivControlTouchedTimestamp = System.currentTimeMillis();
			ivControlMoved = false;
			AbsoluteLayout.LayoutParams wParams = (AbsoluteLayout.LayoutParams) aView.getLayoutParams();
			// scrolled - scrolled/100*100 is the offset within one row, between -99 and 0, so
			// snapped marker tops line up with the shifted grid rows.
			ivControlTouchedYPos = wParams.y + 30 - wNewYPos - (ivLayoutScrolledY - (ivLayoutScrolledY / 100 * 100));
			ivControlTouchedXPos = (int) aEvent.getX(0);
			ivControlTouchedStartXPos = (int) (aEvent.getX());
			ivControlTouchedStartYPos = (int) aEvent.getY();
			ivCurrentSelectedSlotEntry = getSlotEntryFromView(aView);
			bringViewToTop(ivCurrentSelectedSlotEntry.View);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			System.out.println("ACTION_POINTER_DOWN");
			break;
		case MotionEvent.ACTION_MOVE:
			// Snaps to rows of the scrolled grid. At offset -250 (row part -50), a marker at y 150
			// touched at raw y 600 stored 150+30-600+50 = -370; a move to raw y 700 gives 330,
			// floored to 300, plus -50 = 250. With the +30 the marker moves down after 70 px and
			// up after 31 px of finger travel.
			int wYPos = (ivControlTouchedYPos + wNewYPos) / 100 * 100;
			wYPos += (ivLayoutScrolledY - (ivLayoutScrolledY / 100 * 100));
			if (Math.abs(ivControlTouchedStartXPos - aEvent.getX()) > 10 || Math.abs(ivControlTouchedStartYPos - aEvent.getY()) > 10) {
				ivControlMoved = true;
			}
			// The marker cannot be dragged above the visible top of the grid.
			if (wYPos < 0) {
				wYPos = 0;
			}
			// A marker move stops any autoscroll thread, whose loop ends when this reference is
			// null.
			ivAutoscrollThread = null;
			ivAutoscrolling = false;
			AbsoluteLayout.LayoutParams wMarkerViewParams = (AbsoluteLayout.LayoutParams) aView.getLayoutParams();
			wMarkerViewParams.y = wYPos;
			wMarkerViewParams.x = wNewXPos;
			aView.setLayoutParams(wMarkerViewParams);

			// The time is recomputed from the new position before the check because
			// checkSlotEntryCollision compares scheduled times; only a position without overlap is
			// remembered as the place to fall back to on release.
			ivCurrentSelectedSlotEntry.setScheduledTime(calcTime(ivCurrentSelectedSlotEntry));
			if (checkSlotEntryCollision(ivCurrentSelectedSlotEntry)) {
				vibrate(15);
			} else {
				ivCurrentSelectedSlotEntry.LastValidYPosition = wYPos;
				ivCurrentSelectedSlotEntry.LastValidXPosition = wNewXPos;
			}
			break;

		case MotionEvent.ACTION_UP:
			ivControlTouchedYPos = 50;
			ivControlTouchedXPos = 75;
			ivAutoscrollThread = null;
			ivAutoscrolling = false;
			// A tap is a touch that never passed the 10 px move threshold, ended within 50 px of
			// where it started and lasted over 100 ms; it opens the dialog for this entry.
			if (!ivControlMoved) {
				if (Math.abs(ivControlTouchedStartXPos - aEvent.getX()) < 50 && Math.abs(ivControlTouchedStartYPos - aEvent.getY()) < 50 && (System.currentTimeMillis() - ivControlTouchedTimestamp) > 100) {
					showMetadataDialog(ivCurrentSelectedSlotEntry);
				}
			} else {
				// After a drag the marker returns to the last remembered position without overlap,
				// and the time, timestamp and slot are taken from there before the change goes to
				// the server.
				AbsoluteLayout.LayoutParams wCurrentParams = (AbsoluteLayout.LayoutParams) aView.getLayoutParams();
				wCurrentParams.y = (int) ivCurrentSelectedSlotEntry.LastValidYPosition;
				wCurrentParams.x = (int) ivCurrentSelectedSlotEntry.LastValidXPosition;
				aView.setLayoutParams(wCurrentParams);

				ivCurrentSelectedSlotEntry.setScheduledTime(calcTime(ivCurrentSelectedSlotEntry));
				// Timestamp is midnight of the shown day plus the snapped time; for example, 8:15
				// adds 8*3600+15*60 = 29700 seconds.
				ivCurrentSelectedSlotEntry.setTimestamp(ivCurrentDayTimestamp + ivCurrentSelectedSlotEntry.getScheduledTime().Hour * 3600 + ivCurrentSelectedSlotEntry.getScheduledTime().Minute
						* 60);
				refreshParentSlot(ivCurrentSelectedSlotEntry);
				// If the server rejects the change, the whole day is reloaded so the screen
				// matches the server again. refreshDay loads from the network, so it runs on its
				// own thread and posts the redraw to the UI thread.
				if (!modifyEntry(ivCurrentSelectedSlotEntry)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							refreshDay();
						}
					}).start();
				}
			}
			break;
		}
	}

	/**
	 * Scrolls the grid by aDeltaY every 150 ms on a worker thread until the reference is cleared.
	 * The offset is clamped as in a finger scroll, and the views are moved on the UI thread.
	 */
	private void startContentLayoutAutoscrolling(final int aDeltaY) {
		if (!ivAutoscrolling) {
			ivAutoscrolling = true;
			ivAutoscrollThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (ivAutoscrollThread != null) {
						int wDeltaY = aDeltaY;
						int wHeight = ivContentLayout.getHeight() - 7;

						try {
							Thread.sleep(150);
						} catch (Exception e) {
						}
						// The reference is checked again after the sleep, so a stop that arrives
						// during the sleep skips the step.
						if (ivAutoscrollThread != null) {
							ivLayoutScrolledY += aDeltaY;
							if (ivLayoutScrolledY > 0) {
								wDeltaY -= ivLayoutScrolledY;
								ivLayoutScrolledY = 0;
							}
							if (ivLayoutScrolledY < (wHeight - 5500)) {
								wDeltaY += wHeight - 5500 - ivLayoutScrolledY;
								ivLayoutScrolledY = wHeight - 5500;
							}

							final int wYAxisDelta = wDeltaY;
							runOnUiThread(new Runnable() {
								public void run() {
									// While the full step is applied, the dragged marker keeps its
									// screen place and only the grid moves under it, so its time
									// changes. When the step is cut at an edge, the marker is also
									// shifted by the cut step; it is left out of the loop below so
									// it is not moved twice.
									if (wYAxisDelta != aDeltaY) {
										AbsoluteLayout.LayoutParams wParams = (AbsoluteLayout.LayoutParams) ivCurrentSelectedSlotEntry.View.getLayoutParams();
										wParams.y += wYAxisDelta;
										ivCurrentSelectedSlotEntry.View.setLayoutParams(wParams);
									}
									for (View wSubView : ivScrollableElements) {
										if (wSubView != ivCurrentSelectedSlotEntry.View) {
											AbsoluteLayout.LayoutParams wParams = (AbsoluteLayout.LayoutParams) wSubView.getLayoutParams();
											wParams.y += wYAxisDelta;
											wSubView.setLayoutParams(wParams);
										}
									}
									ivCurrentSelectedSlotEntry.setScheduledTime(calcTime(ivCurrentSelectedSlotEntry));
								}
							});
						}
					}
					ivAutoscrolling = false;
				}
			});
			ivAutoscrollThread.start();
		}
	}

	/**
	 * Keeps scrolling after a fling. Each pass shifts all scrollable views by the current
	 * velocity, clamped like a finger scroll, and multiplies the velocity by 0.9 until it is 5 px
	 * or less or a new touch clears the reference. A start velocity of 20 gives steps of 20, 18,
	 * 16, 14 and so on, 14 steps in all.
	 */
	private void startKineticScrolling() {
		ivKineticScrollThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (ivKineticScrollThread != null && Math.abs(ivKineticScrollVelocity) > 5.0) {
					ivAutoscrolling = true;
					// The cast drops the fraction, so a velocity of 5.9 moves 5 px.
					int wDeltaY = (int) ivKineticScrollVelocity;
					int wHeight = ivContentLayout.getHeight() - 7;
					ivLayoutScrolledY += wDeltaY;
					if (ivLayoutScrolledY > 0) {
						wDeltaY -= ivLayoutScrolledY;
						ivLayoutScrolledY = 0;
					}
					if (ivLayoutScrolledY < (wHeight - 5500)) {
						wDeltaY += wHeight - 5500 - ivLayoutScrolledY;
						ivLayoutScrolledY = wHeight - 5500;
					}
					final int wYAxisDelta = wDeltaY;
					runOnUiThread(new Runnable() {
						public void run() {
							for (View wSubView : ivScrollableElements) {
								AbsoluteLayout.LayoutParams wParams = (AbsoluteLayout.LayoutParams) wSubView.getLayoutParams();
								wParams.y += wYAxisDelta;
								wSubView.setLayoutParams(wParams);
							}
						}
					});
					ivKineticScrollVelocity *= 0.9;
				}
				ivKineticScrollThread = null;
				ivKineticScrollVelocity = 0.0;
			}
		});
		ivKineticScrollThread.start();
	}

	/**
	 * Finds the entry that owns a marker view by comparing view references across the page's
	 * slots; returns null if no entry there owns the view.
	 */
	private SlotEntry getSlotEntryFromView(View aMarkerView) {
		for (Slot wSlot : ivCurrentSlots) {
			for (SlotEntry wSlotEntry : wSlot.Entries) {
				if (wSlotEntry.View == aMarkerView) {
					return wSlotEntry;
				}
			}
		}
		return null;
	}

	/**
	 * A view leaves the layout and the scroll set together, so later scrolls no longer move it.
	 */
	private void removeView(View aView) {
		ivContentLayout.removeView(aView);
		ivScrollableElements.remove(aView);
	}

	/**
	 * Re-adding the view as the last child draws it above all others while it is dragged; addView
	 * reuses the layout params the view already has, so its position is kept.
	 */
	private void bringViewToTop(View aView) {
		for (int i = 0; i < ivContentLayout.getChildCount(); i++) {
			View wChild = ivContentLayout.getChildAt(i);
			if (wChild == aView) {
				ivContentLayout.removeView(aView);
			}
		}
		ivContentLayout.addView(aView);
	}

	/**
	 * Turns the dragged marker's top into a time. It reads the view of ivCurrentSelectedSlotEntry,
	 * adds the scroll distance to get the grid y, and counts whole 100 px rows of 15 minutes from
	 * 7:00. A top of 130 at offset -200 gives 330, which is 3 rows or 45 minutes, so 7:45.
	 * Math.abs works because the offset is never positive.
	 */
	private Time calcTime(SlotEntry aSlotEntry) {
		AbsoluteLayout.LayoutParams wCurrentParams = (AbsoluteLayout.LayoutParams) ivCurrentSelectedSlotEntry.View.getLayoutParams();
		int wTimeY = (wCurrentParams.y + Math.abs(ivLayoutScrolledY));
		int wMinuteOffset = wTimeY / 100 * 15;
		int wH = wMinuteOffset / 60;
		int wM = wMinuteOffset - wH * 60;
		Time wRet = new Time();
		wRet.Hour = ivStartHour + wH;
		wRet.Minute = wM;
		return wRet;
	}

	/**
	 * Rebuilds both layouts from scratch in the order time column, header, grid lines, markers, so
	 * the markers are added last and lie above the lines.
	 */
	public void drawSlots() {
		ivHeaderLayout.removeAllViews();
		ivContentLayout.removeAllViews();

		drawTimescale();

		drawSlotHeader();

		drawSlotBorders();

		addSlotEntriesToView();
	}

	/**
	 * Draws the time column: 55 labels from 7:00 to 20:30 at 100 px per quarter hour, a line at
	 * each row boundary, a line at y 5500 where the grid ends, and the border at x 100. Positions
	 * ignore the scroll offset, which refreshDay and showPage set to 0 before drawing.
	 */
	private void drawTimescale() {
		// Timeline
		View wTimelineTopline = new View(this);
		wTimelineTopline.setBackgroundColor(Color.BLACK);
		ivContentLayout.addView(wTimelineTopline, new AbsoluteLayout.LayoutParams(100, 1, 0, 55 * 100));
		ivScrollableElements.add(wTimelineTopline);

		View wTimelineBorder = new View(this);
		wTimelineBorder.setBackgroundColor(Color.BLACK);
		ivContentLayout.addView(wTimelineBorder, new AbsoluteLayout.LayoutParams(1, 55 * 100, 100, 0));
		ivScrollableElements.add(wTimelineBorder);

		int wH = ivStartHour;
		int wMin = 0;
		for (int i = 0; i < 55; i++) {
			TextView wTimeView = new TextView(this);
			wTimeView.setText("" + String.format("%d:%02d", wH, wMin));
			// Label i sits 25 px into row i; for example, the 8:00 label is at y 425.
			ivContentLayout.addView(wTimeView, new AbsoluteLayout.LayoutParams(150, 40, 10, (i * 100) + 25));
			ivScrollableElements.add(wTimeView);
			if (i > 0) {
				View wSlotPart = new View(this);
				wSlotPart.setBackgroundColor(Color.BLACK);
				ivContentLayout.addView(wSlotPart, new AbsoluteLayout.LayoutParams(100, 1, 0, i * 100));
				ivScrollableElements.add(wSlotPart);
			}
			wMin += 15;
			if (wMin == 60) {
				wMin = 0;
				wH++;
			}
		}
	}

	/**
	 * One 150 px wide name cell per column of the current page, starting at x 100 like the grid,
	 * with a black line at each column's right edge.
	 */
	private void drawSlotHeader() {
		// Slotheader mit Slot-Namen usw
		for (int i = 0; i < ivCurrentSlots.size(); i++) {
			Slot wSlot = ivCurrentSlots.get(i);
			TextView wTextView = new TextView(this);
			wTextView.setText(wSlot.Header);
			wTextView.setTextColor(Color.WHITE);
			wTextView.setGravity(Gravity.CENTER);
			ivHeaderLayout.addView(wTextView, new AbsoluteLayout.LayoutParams(150, 60, 100 + (i * 150), 0));

			View wHeaderRightLine = new View(this);
			wHeaderRightLine.setBackgroundColor(Color.BLACK);
			ivHeaderLayout.addView(wHeaderRightLine, new AbsoluteLayout.LayoutParams(1, 60, 100 + ((i + 1) * 150), 0));
		}
	}

	/**
	 * Draws horizontal lines at every row boundary across the slot columns, and a 5500 px vertical
	 * line at each column's right edge.
	 */
	private void drawSlotBorders() {
		// Slots
		for (int h = 1; h <= 55; h++) {
			View wSlotPart = new View(this);
			wSlotPart.setBackgroundColor(Color.BLACK);
			ivContentLayout.addView(wSlotPart, new AbsoluteLayout.LayoutParams(ivCurrentSlots.size() * 150, 1, 100, h * 100));
			ivScrollableElements.add(wSlotPart);
		}

		// Slot-Begrenzungslinien
		for (int h = 1; h <= ivCurrentSlots.size(); h++) {
			View wVerticalBorder = new View(this);
			wVerticalBorder.setBackgroundColor(Color.BLACK);
			ivContentLayout.addView(wVerticalBorder, new AbsoluteLayout.LayoutParams(1, 55 * 100, h * 150 + 100, 0));
			ivScrollableElements.add(wVerticalBorder);
		}
	}

	/**
	 * Places a new marker at the entry's column and scheduled time on the scrolled grid, at 4 rows
	 * per hour with minutes floored to quarter hours. An 8:30 entry of 45 minutes at offset -200
	 * gets top 400+200-200 = 400 and height 300; in the third column x is 2*150+100 = 400. A
	 * marker already in View is replaced without being removed, so callers remove it first.
	 */
	private void addSlotEntryToView(SlotEntry aSlotEntry) {
		int wTop = (aSlotEntry.getScheduledTime().Hour - ivStartHour) * 400 + ((aSlotEntry.getScheduledTime().Minute / 15) * 100) + ivLayoutScrolledY;
		aSlotEntry.View = createMarkerView(aSlotEntry);
		ivContentLayout.addView(aSlotEntry.View, new AbsoluteLayout.LayoutParams(150, aSlotEntry.getDuration() / 15 * 100, aSlotEntry.Slot.Index * 150 + 100, wTop));
		ivScrollableElements.add(aSlotEntry.View);
	}

	/**
	 * Adds a marker for every entry attached to the page's slots.
	 */
	private void addSlotEntriesToView() {
		for (int i = 0; i < ivCurrentSlots.size(); i++) {
			Slot wSlot = ivCurrentSlots.get(i);
			for (SlotEntry wSlotEntry : wSlot.Entries) {
				addSlotEntryToView(wSlotEntry);
			}
		}
	}

	/**
	 * Moves the entry from its previous slot to the slot under its marker's x and stores that
	 * slot's id in its data, so the next modifyEntry sends the new slot.
	 */
	private void refreshParentSlot(SlotEntry aElement) {
		AbsoluteLayout.LayoutParams wParams = (AbsoluteLayout.LayoutParams) aElement.View.getLayoutParams();
		int wSpalte = (wParams.x - 100) / 150;
		Slot wSlot = ivCurrentSlots.get(wSpalte);
		aElement.Slot.Entries.remove(aElement);
		aElement.setSlotId(wSlot.Id);
		wSlot.Entries.add(aElement);
		aElement.Slot = wSlot;
	}

	/**
	 * Looks only at entries already in the slot under the marker's x; times are compared in
	 * minutes of the day, and the entry itself is skipped by comparing views.
	 */
	private boolean checkSlotEntryCollision(SlotEntry aSlotEntry) {
		AbsoluteLayout.LayoutParams wParams = (AbsoluteLayout.LayoutParams) aSlotEntry.View.getLayoutParams();
		int wSpalte = (wParams.x - 100) / 150;
		Slot wSlot = ivCurrentSlots.get(wSpalte);
		int wSrcMin = aSlotEntry.getScheduledTime().Hour * 60 + aSlotEntry.getScheduledTime().Minute;
		int wSrcMax = wSrcMin + aSlotEntry.getDuration();
		for (SlotEntry wSlotEntry : wSlot.Entries) {
			if (aSlotEntry.View != wSlotEntry.View) {
				int wDstMin = wSlotEntry.getScheduledTime().Hour * 60 + wSlotEntry.getScheduledTime().Minute;
				int wDstMax = wDstMin + wSlotEntry.getDuration();

				// Two entries overlap if each starts before the other ends, which also covers one
				// containing the other. Entries that only touch, such as 8:00-8:15 and 8:15-8:30,
				// do not count as a collision.
				if (wSrcMin < wDstMax && wSrcMax > wDstMin) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the entry dialog: null means a new entry preset to the long-pressed row and column,
	 * otherwise the fields are filled from the entry. Accept updates or creates, copy creates
	 * another entry from the current fields, and delete removes after confirmation; every server
	 * change goes through the blocking helpers.
	 */
	private void showMetadataDialog(final SlotEntry aSelectedSlotEntry) {
		LayoutInflater wInflater = getLayoutInflater();
		final View wDialogView = wInflater.inflate(R.layout.itc_editmetadata, null);
		AlertDialog.Builder wMetadataDialogBuilder = new AlertDialog.Builder(this);
		wMetadataDialogBuilder.setView(wDialogView);
		final AlertDialog wMetadataDialog = wMetadataDialogBuilder.create();

		int wH = ivStartHour;
		int wM = 0;
		Date wDate;
		// The date comes from the ivCurrentSelectedSlotEntry field, not from the parameter; with
		// no entry selected it is the shown day. The button's tag holds that date's local midnight
		// in seconds and is the base of every timestamp built in this dialog.
		if (ivCurrentSelectedSlotEntry != null) {
			wDate = new Date(ivCurrentSelectedSlotEntry.getTimestamp() * 1000);
		} else {
			wDate = new Date(ivCurrentDayTimestamp * 1000);
		}
		wDate.setHours(0);
		wDate.setMinutes(0);
		wDate.setSeconds(0);

		final Button wDateButton = (Button) wDialogView.findViewById(R.id.itc_metadata_datebutton);
		wDateButton.setText(String.format("%02d.%02d.%04d", wDate.getDate(), wDate.getMonth() + 1, wDate.getYear() + 1900));
		wDateButton.setTag(wDate.getTime() / 1000);
		wDateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View aArg0) {
				showDateDialog(wDateButton);
			}
		});

		ArrayAdapter<String> wSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		// Same 55 quarter-hour steps as the time column, so a spinner position equals a grid row.
		for (int i = 0; i < 55; i++) {
			wSpinnerArrayAdapter.add(String.format("%d:%02d", wH, wM));
			wM += 15;
			if (wM == 60) {
				wM = 0;
				wH++;
			}
		}
		final Spinner wTimeSpinner = (Spinner) wDialogView.findViewById(R.id.metadata_time);
		wTimeSpinner.setAdapter(wSpinnerArrayAdapter);

		wSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		// Durations from 15 to 90 minutes; position p means (p+1)*15 minutes.
		for (int i = 15; i <= 90; i += 15) {
			wSpinnerArrayAdapter.add(String.format("Slotlänge:%d Min.", i));
		}
		final Spinner wDurationSpinner = (Spinner) wDialogView.findViewById(R.id.metadata_duration);
		wDurationSpinner.setAdapter(wSpinnerArrayAdapter);

		wSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		for (Slot wSlot : ivCurrentSlots) {
			wSpinnerArrayAdapter.add(wSlot.Header);
		}
		final Spinner wSlotidSpinner = (Spinner) wDialogView.findViewById(R.id.destination);
		wSlotidSpinner.setAdapter(wSpinnerArrayAdapter);

		wSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		// Delay, tour, vehicle class, goods class and equipment class are stored as spinner
		// positions, so reordering any of these lists changes what the stored values show.
		for (int i = 0; i <= 90; i += 15) {
			wSpinnerArrayAdapter.add(String.format("Verspätung:%d Min.", i));
		}
		final Spinner wDelaySpinner = (Spinner) wDialogView.findViewById(R.id.delay);
		wDelaySpinner.setAdapter(wSpinnerArrayAdapter);

		wSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		wSpinnerArrayAdapter.add("Nein");
		wSpinnerArrayAdapter.add("Begleitet");
		wSpinnerArrayAdapter.add("Unbegleitet");
		final Spinner wLotsentourSpinner = (Spinner) wDialogView.findViewById(R.id.lotsentour);
		wLotsentourSpinner.setAdapter(wSpinnerArrayAdapter);

		final EditText wMandatorEditText = (EditText) wDialogView.findViewById(R.id.mandator);
		final EditText wDrivernameEditText = (EditText) wDialogView.findViewById(R.id.drivername);
		final EditText wTelephoneEditText = (EditText) wDialogView.findViewById(R.id.telephone);
		final EditText wVehicleIdEditText = (EditText) wDialogView.findViewById(R.id.vehicle_id);

		wSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		wSpinnerArrayAdapter.add("PKW");
		wSpinnerArrayAdapter.add("Sprinter");
		wSpinnerArrayAdapter.add("3,5t");
		wSpinnerArrayAdapter.add("3,5t HT");
		wSpinnerArrayAdapter.add("7,5t");
		wSpinnerArrayAdapter.add("7,5t HT");
		wSpinnerArrayAdapter.add("Hängerzug");
		wSpinnerArrayAdapter.add("LKW-Koffer");
		wSpinnerArrayAdapter.add("Sattelzugmaschine");
		wSpinnerArrayAdapter.add("Abrollkipper");
		wSpinnerArrayAdapter.add("Wechselchassis");
		final Spinner wVehicleClassSpinner = (Spinner) wDialogView.findViewById(R.id.vehicle_class);
		wVehicleClassSpinner.setAdapter(wSpinnerArrayAdapter);

		// Must stay in the same order as the codes in mapWarenklasse, which turns the stored
		// position back into the code shown on the marker.
		wSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		wSpinnerArrayAdapter.add("Warengruppe");
		wSpinnerArrayAdapter.add("DC");
		wSpinnerArrayAdapter.add("ELF");
		wSpinnerArrayAdapter.add("FOD: Food");
		wSpinnerArrayAdapter.add("PLA: Pants");
		wSpinnerArrayAdapter.add("HGO: Hardgoods");
		wSpinnerArrayAdapter.add("KEP: Paketdienst");
		wSpinnerArrayAdapter.add("ENT: Entsorgung");
		wSpinnerArrayAdapter.add("ECO: Containertausch");
		wSpinnerArrayAdapter.add("HDL: Auslieferung");
		wSpinnerArrayAdapter.add("MÖMO: Möbelmontage");
		wSpinnerArrayAdapter.add("KÜMO: Küchenmontage");
		wSpinnerArrayAdapter.add("SFI: Shuttle FIL");
		wSpinnerArrayAdapter.add("SLK: Shuttle an Lager");
		wSpinnerArrayAdapter.add("SLA: Schuttle ex Lager");
		final Spinner wWarenklasseSpinner = (Spinner) wDialogView.findViewById(R.id.warenklasse);
		wWarenklasseSpinner.setAdapter(wSpinnerArrayAdapter);

		final EditText wEquipmentIdEditText = (EditText) wDialogView.findViewById(R.id.equipment_id);

		wSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		wSpinnerArrayAdapter.add("Container 20\"");
		wSpinnerArrayAdapter.add("Container 40\"");
		wSpinnerArrayAdapter.add("Trailer");
		wSpinnerArrayAdapter.add("Tauschcontainer");
		wSpinnerArrayAdapter.add("Wechselbrücke");
		final Spinner wEquipmentClassSpinner = (Spinner) wDialogView.findViewById(R.id.equipment_class);
		wEquipmentClassSpinner.setAdapter(wSpinnerArrayAdapter);

		final EditText wShipmentIdEditText = (EditText) wDialogView.findViewById(R.id.shipmentId);

		if (aSelectedSlotEntry != null) {
			// Parameter sind SlotEntry --> Ändern & Kopieren
			wTimeSpinner.setSelection((aSelectedSlotEntry.getScheduledTime().Hour * 60 + aSelectedSlotEntry.getScheduledTime().Minute - ivStartHour * 60) / 15);
			// A 45-minute entry selects position 2.
			wDurationSpinner.setSelection(aSelectedSlotEntry.getDuration() / 15 - 1);
			wSlotidSpinner.setSelection(aSelectedSlotEntry.Slot.Index);
			wDelaySpinner.setSelection(aSelectedSlotEntry.getDelay());
			wLotsentourSpinner.setSelection(aSelectedSlotEntry.getLotsentour());
			wMandatorEditText.setText(aSelectedSlotEntry.getMandator());
			wDrivernameEditText.setText(aSelectedSlotEntry.getDrivername());
			wTelephoneEditText.setText(aSelectedSlotEntry.getTelephone());
			wVehicleIdEditText.setText(aSelectedSlotEntry.getVehicleId());
			wVehicleClassSpinner.setSelection(aSelectedSlotEntry.getVehicleClass());
			wWarenklasseSpinner.setSelection(aSelectedSlotEntry.getWarenklasse());
			wEquipmentIdEditText.setText(aSelectedSlotEntry.getEquipmentId());
			wEquipmentClassSpinner.setSelection(aSelectedSlotEntry.getEquipmentClass());
			wShipmentIdEditText.setText(aSelectedSlotEntry.getShipmentId());
		} else {
			wSlotidSpinner.setSelection(ivSelectedSlotIndex);
			wTimeSpinner.setSelection(ivSelectedStartTimeIndex);
		}

		Button wButtonAccept = (Button) wDialogView.findViewById(R.id.button_accept);
		wButtonAccept.setBackgroundColor(Color.LTGRAY);
		wButtonAccept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Turns the spinner position back into a time: position 5 is 75 minutes, which
				// gives hour 8 and minute 15.
				int wTime = wTimeSpinner.getSelectedItemPosition();
				if (aSelectedSlotEntry != null) {
					// The entry leaves its old slot list before the slot is replaced, and it is
					// added to the new one after all fields are set.
					aSelectedSlotEntry.Slot.Entries.remove(aSelectedSlotEntry);
					aSelectedSlotEntry.Slot = ivCurrentSlots.get(wSlotidSpinner.getSelectedItemPosition());
					aSelectedSlotEntry.setSlotId(aSelectedSlotEntry.Slot.Id);

					System.out.println((Long) wDateButton.getTag());
					aSelectedSlotEntry.getScheduledTime().Hour = (wTime * 15 / 60) + ivStartHour;

					aSelectedSlotEntry.getScheduledTime().Minute = (wTime * 15) - ((wTime * 15 / 60) * 60);
					aSelectedSlotEntry.setTimestamp((Long) wDateButton.getTag() + aSelectedSlotEntry.getScheduledTime().Hour * 3600 + aSelectedSlotEntry.getScheduledTime().Minute * 60);

					aSelectedSlotEntry.setDuration((wDurationSpinner.getSelectedItemPosition() * 15) + 15);
					System.out.println("duration: " + ((wDurationSpinner.getSelectedItemPosition() * 15) + 15));
					aSelectedSlotEntry.setDelay(wDelaySpinner.getSelectedItemPosition());
					aSelectedSlotEntry.setLotsentour(wLotsentourSpinner.getSelectedItemPosition());
					aSelectedSlotEntry.setMandator(wMandatorEditText.getText().toString());
					aSelectedSlotEntry.setDrivername(wDrivernameEditText.getText().toString());
					aSelectedSlotEntry.setTelephone(wTelephoneEditText.getText().toString());
					aSelectedSlotEntry.setVehicleId(wVehicleIdEditText.getText().toString());
					aSelectedSlotEntry.setVehicleClass(wVehicleClassSpinner.getSelectedItemPosition());
					aSelectedSlotEntry.setWarenklasse(wWarenklasseSpinner.getSelectedItemPosition());
					aSelectedSlotEntry.setEquipmentId(wEquipmentIdEditText.getText().toString());
					aSelectedSlotEntry.setEquipmentClass(wEquipmentClassSpinner.getSelectedItemPosition());
					aSelectedSlotEntry.setShipmentId(wShipmentIdEditText.getText().toString());

					aSelectedSlotEntry.Slot.Entries.add(aSelectedSlotEntry);

					// The update is sent with the new values, and the screen changes only if the
					// server reports success.
					if (modifyEntry(aSelectedSlotEntry)) {
						removeView(aSelectedSlotEntry.View);
						// The entry is redrawn only if its chosen date is the day on screen.
						// Otherwise the view is removed and the entry leaves this day's slot.
						if (ivCurrentDayTimestamp == (Long) wDateButton.getTag()) {
							// Update Darstellung
							addSlotEntryToView(aSelectedSlotEntry);
						} else {
							aSelectedSlotEntry.Slot.Entries.remove(aSelectedSlotEntry);
							ivJobs.remove(aSelectedSlotEntry);
						}
					}
				} else {
					// Neues Element
					SlotEntry wSlotEntry = new SlotEntry();
					wSlotEntry.Slot = ivCurrentSlots.get(wSlotidSpinner.getSelectedItemPosition());
					wSlotEntry.setSlotId(wSlotEntry.Slot.Id);
					// A new entry starts with state 1 and, from the constructor, id -1 until
					// createNewEntry stores the id the server assigns.
					wSlotEntry.setState(1);
					wSlotEntry.HeaderColor = Color.GREEN;
					wSlotEntry.BodyColor = Color.LTGRAY;

					wSlotEntry.setScheduledTime(new Time());
					wSlotEntry.getScheduledTime().Hour = (wTime * 15 / 60) + ivStartHour;
					wSlotEntry.getScheduledTime().Minute = (wTime * 15) - ((wTime * 15 / 60) * 60);
					wSlotEntry.setTimestamp((Long) wDateButton.getTag() + wSlotEntry.getScheduledTime().Hour * 3600 + wSlotEntry.getScheduledTime().Minute * 60);

					wSlotEntry.setDuration((wDurationSpinner.getSelectedItemPosition() * 15) + 15);
					wSlotEntry.setDelay(wDelaySpinner.getSelectedItemPosition());
					wSlotEntry.setLotsentour(wLotsentourSpinner.getSelectedItemPosition());
					wSlotEntry.setMandator(wMandatorEditText.getText().toString());
					wSlotEntry.setDrivername(wDrivernameEditText.getText().toString());
					wSlotEntry.setTelephone(wTelephoneEditText.getText().toString());
					wSlotEntry.setVehicleId(wVehicleIdEditText.getText().toString());
					wSlotEntry.setVehicleClass(wVehicleClassSpinner.getSelectedItemPosition());
					wSlotEntry.setWarenklasse(wWarenklasseSpinner.getSelectedItemPosition());
					wSlotEntry.setEquipmentId(wEquipmentIdEditText.getText().toString());
					wSlotEntry.setEquipmentClass(wEquipmentClassSpinner.getSelectedItemPosition());
					wSlotEntry.setShipmentId(wShipmentIdEditText.getText().toString());

					// The entry is added to its slot before the request; it stays there only if a
					// marker is drawn for it.
					wSlotEntry.Slot.Entries.add(wSlotEntry);
					if (createNewEntry(wSlotEntry)) {
						if (ivCurrentDayTimestamp == (Long) wDateButton.getTag()) {
							addSlotEntryToView(wSlotEntry);
							// Only entries of the shown day join ivJobs, so they are shown again
							// after a page switch.
							ivJobs.add(wSlotEntry);
						}
					}
					// A refused entry, or one for another day, is not shown and leaves its slot.
					if (wSlotEntry.View == null) {
						wSlotEntry.Slot.Entries.remove(wSlotEntry);
					}
				}
				// Cleared so that a later long press on the grid dates the dialog by the shown day
				// again.
				ivCurrentSelectedSlotEntry = null;
				wMetadataDialog.dismiss();
			}
		});

		Button wButtonCopy = (Button) wDialogView.findViewById(R.id.button_copy);
		wButtonCopy.setBackgroundColor(Color.LTGRAY);
		// Copy is offered only while the field set on marker touch holds an entry.
		if (ivCurrentSelectedSlotEntry == null) {
			wButtonCopy.setVisibility(View.INVISIBLE);
		}
		wButtonCopy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Neues Element
				int wTime = wTimeSpinner.getSelectedItemPosition();
				// The copy is a new entry built only from the dialog fields, so the entry the
				// dialog was opened for stays unchanged.
				ivCurrentSelectedSlotEntry = new SlotEntry();
				ivCurrentSelectedSlotEntry.Slot = ivCurrentSlots.get(wSlotidSpinner.getSelectedItemPosition());
				ivCurrentSelectedSlotEntry.setSlotId(ivCurrentSelectedSlotEntry.Slot.Id);
				ivCurrentSelectedSlotEntry.HeaderColor = Color.GREEN;
				ivCurrentSelectedSlotEntry.BodyColor = Color.LTGRAY;

				ivCurrentSelectedSlotEntry.setScheduledTime(new Time());
				ivCurrentSelectedSlotEntry.getScheduledTime().Hour = (wTime * 15 / 60) + ivStartHour;
				ivCurrentSelectedSlotEntry.getScheduledTime().Minute = (wTime * 15) - ((wTime * 15 / 60) * 60);
				ivCurrentSelectedSlotEntry.setTimestamp((Long) wDateButton.getTag() + ivCurrentSelectedSlotEntry.getScheduledTime().Hour * 3600
						+ ivCurrentSelectedSlotEntry.getScheduledTime().Minute * 60);

				ivCurrentSelectedSlotEntry.setDuration((wDurationSpinner.getSelectedItemPosition() * 15) + 15);
				ivCurrentSelectedSlotEntry.setDelay(wDelaySpinner.getSelectedItemPosition());
				ivCurrentSelectedSlotEntry.setLotsentour(wLotsentourSpinner.getSelectedItemPosition());
				ivCurrentSelectedSlotEntry.setMandator(wMandatorEditText.getText().toString());
				ivCurrentSelectedSlotEntry.setDrivername(wDrivernameEditText.getText().toString());
				ivCurrentSelectedSlotEntry.setTelephone(wTelephoneEditText.getText().toString());
				ivCurrentSelectedSlotEntry.setVehicleId(wVehicleIdEditText.getText().toString());
				ivCurrentSelectedSlotEntry.setVehicleClass(wVehicleClassSpinner.getSelectedItemPosition());
				ivCurrentSelectedSlotEntry.setWarenklasse(wWarenklasseSpinner.getSelectedItemPosition());
				ivCurrentSelectedSlotEntry.setEquipmentId(wEquipmentIdEditText.getText().toString());
				ivCurrentSelectedSlotEntry.setEquipmentClass(wEquipmentClassSpinner.getSelectedItemPosition());
				ivCurrentSelectedSlotEntry.setShipmentId(wShipmentIdEditText.getText().toString());

				ivCurrentSelectedSlotEntry.Slot.Entries.add(ivCurrentSelectedSlotEntry);

				// Handled like a new entry: it is created on the server, drawn only if it is for
				// the shown day, and taken out of its slot if no marker was drawn.
				if (createNewEntry(ivCurrentSelectedSlotEntry)) {
					if (ivCurrentDayTimestamp == (Long) wDateButton.getTag()) {
						addSlotEntryToView(ivCurrentSelectedSlotEntry);
						ivJobs.add(ivCurrentSelectedSlotEntry);
					}
				}
				if (ivCurrentSelectedSlotEntry.View == null) {
					ivCurrentSelectedSlotEntry.Slot.Entries.remove(ivCurrentSelectedSlotEntry);
				}

				ivCurrentSelectedSlotEntry = null;
				wMetadataDialog.dismiss();
			}
		});

		Button wButtonDelete = (Button) wDialogView.findViewById(R.id.button_delete);
		wButtonDelete.setBackgroundColor(Color.RED);
		wButtonDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
				wBuilder.setTitle("Sicherheitsabfrage");
				wBuilder.setMessage("Auftrag wirklich löschen?");
				wBuilder.setPositiveButton("Ja", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Deletion acts on the entry the dialog shows, none for a new entry. Only
						// after the server confirms is it removed from the screen and from its
						// slot.
						if (aSelectedSlotEntry != null) {
							if (deleteEntry(aSelectedSlotEntry)) {
								removeView(aSelectedSlotEntry.View);
								aSelectedSlotEntry.Slot.Entries.remove(aSelectedSlotEntry);
								ivJobs.remove(aSelectedSlotEntry);
								ivCurrentSelectedSlotEntry = null;
							}
						}
						wMetadataDialog.dismiss();
					}
				});
				// Both answers also close the entry dialog.
				wBuilder.setNegativeButton("Nein", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						wMetadataDialog.dismiss();
					}
				});
				AlertDialog wAlert = wBuilder.create();
				wAlert.show();
			}
		});

		wMetadataDialog.show();
	}

	/**
	 * Opens a date picker at the date in the button's tag and writes the picked day back as
	 * day.month.year text and as local midnight in seconds. This Date constructor takes the year
	 * minus 1900 and a month counted from 0, and the picker also reports months from 0.
	 */
	private void showDateDialog(final Button aDateButton) {
		Date wDate = new Date((Long) aDateButton.getTag() * 1000);
		DatePickerDialog dpd = new DatePickerDialog(ASITCSlotplanActivity.this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Date wDate = new Date(year - 1900, monthOfYear, dayOfMonth, 0, 0, 0);
				aDateButton.setText(String.format("%02d.%02d.%04d", wDate.getDate(), wDate.getMonth() + 1, wDate.getYear() + 1900));
				aDateButton.setTag(wDate.getTime() / 1000);
			}
		}, wDate.getYear() + 1900, wDate.getMonth(), wDate.getDate());
		dpd.show();
	}

	/**
	 * Maps a stored goods class position to its short code; a value outside 0 to 14 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String mapWarenklasse(int aWarenklasse) {
		String[] wZuordnungen = new String[] { "Warengruppe", "DC", "ELF", "FOD", "PLA", "HGO", "KEP", "ENT", "ECO", "HDL", "MÖMO", "KÜMO", "SFI", "SLK", "SLA" };
		return wZuordnungen[aWarenklasse];
	}

	/**
	 * Builds the marker: a band in HeaderColor with the vehicle id, the goods code below it, the
	 * duration at y 100, and a left border as tall as the duration. The caller sets the outer
	 * size. The marker registers this activity as touch listener, which is how its touches reach
	 * markerViewTouched.
	 */
	private View createMarkerView(SlotEntry aParent) {
		AbsoluteLayout wViewGroup = new AbsoluteLayout(this);
		wViewGroup.setBackgroundColor(Color.GREEN);
		wViewGroup.setOnTouchListener(this);

		View wHeaderBackgroundView = new View(this);
		wHeaderBackgroundView.setBackgroundColor(aParent.HeaderColor);
		wViewGroup.addView(wHeaderBackgroundView, new AbsoluteLayout.LayoutParams(150, 50, 0, 0));

		TextView wIDView = new TextView(this);
		wIDView.setText(aParent.getVehicleId());
		wIDView.setTextColor(Color.BLACK);
		wIDView.setGravity(Gravity.CENTER);
		wViewGroup.addView(wIDView, new AbsoluteLayout.LayoutParams(150, 50, 0, 0));

		TextView wCatView = new TextView(this);
		wCatView.setText(mapWarenklasse(aParent.getWarenklasse()));
		wCatView.setTextColor(Color.BLACK);
		wCatView.setGravity(Gravity.CENTER);
		wViewGroup.addView(wCatView, new AbsoluteLayout.LayoutParams(150, 40, 0, 50));

		TextView wRest = new TextView(this);
		wRest.setText(String.format("%d min", aParent.getDuration()));
		wRest.setTextColor(Color.BLACK);
		wRest.setGravity(Gravity.CENTER);
		wViewGroup.addView(wRest, new AbsoluteLayout.LayoutParams(150, 50, 0, 100));

		View wVertLinkeLinie = new View(this);
		wVertLinkeLinie.setBackgroundColor(Color.BLACK);
		wViewGroup.addView(wVertLinkeLinie, new AbsoluteLayout.LayoutParams(1, aParent.getDuration() / 15 * 100, 0, 0));

		View wWaagerechteOberseite = new View(this);
		wWaagerechteOberseite.setBackgroundColor(Color.BLACK);
		wViewGroup.addView(wWaagerechteOberseite, new AbsoluteLayout.LayoutParams(150, 1, 0, 0));

		View wVertTimelineLinie = new View(this);
		wVertTimelineLinie.setBackgroundColor(Color.BLACK);
		wViewGroup.addView(wVertTimelineLinie, new AbsoluteLayout.LayoutParams(1, 50, 150, 0));

		return wViewGroup;
	}

	/**
	 * Gives short feedback while a dragged marker overlaps another entry.
	 */
	public void vibrate(int aMilliseconds) {
		Vibrator wVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		wVibrator.vibrate(aMilliseconds);
	}

	/**
	 * Id is the slot's id from slots.xml and the slotid stored in entries; Index is the column on
	 * the current page and is rewritten on every page change.
	 */
	private class Slot {
		public int Id;
		public String Header;

		public List<SlotEntry> Entries;
		public int Index;

		public Slot() {
			super();
			Entries = new ArrayList<SlotEntry>();
		}
	}

	/**
	 * Hour and minute of an entry on the grid, with no range check.
	 */
	private class Time {
		public int Hour;
		public int Minute;

		public Time() {
			super();
		}
	}

	/**
	 * An entry's values live in the XML holder under fixed keys and are sent as a "job" element.
	 * The on-screen Time is kept only in ivScheduledTime and has to be set from the timestamp or
	 * from the position.
	 */
	public class SlotEntry extends GenericXMLHolder {
		/**
		 * Slot and View link the entry to its column and marker; the LastValid positions hold the
		 * marker's last place without overlap during a drag.
		 */
		public Slot Slot;
		public View View;
		public int HeaderColor;
		public double LastValidYPosition;
		public double LastValidXPosition;
		public int BodyColor;

		private Time ivScheduledTime;

		public SlotEntry() {
			super();
			// The id stays -1 until createNewEntry or loadDay stores the server's io_id.
			setId(-1);
		}

		@Override
		public String toString() {
			// Serializes the stored values under a job element; this is the data the create and
			// update requests send.
			return toString("job");
		}

		public void setState(int aState) {
			setData("state", aState);
		}

		public void setId(int aId) {
			setData("id", aId);
		}

		public void setSlotId(int aSlotId) {
			setData("slotid", aSlotId);
		}

		public void setShipmentId(String aShipmentId) {
			setData("shipmentid", aShipmentId);
		}

		public void setTimestamp(long aTimestamp) {
			// Seconds since the epoch, as loadDay and initSlotEntries read it back.
			setData("sheduled_time", aTimestamp);
		}

		public void setScheduledTime(Time aTime) {
			ivScheduledTime = aTime;
		}

		public void setDuration(int aDuration) {
			setData("duration", aDuration);
		}

		public void setVehicle(String aVehicle) {
			setData("vehicle", aVehicle);
		}

		public void setVehicleId(String aVehicleId) {
			setData("vehicleid", aVehicleId);
		}

		public void setVehicleClass(int aVehicleClass) {
			setData("vehicleclass", aVehicleClass);
		}

		public void setWarenklasse(int aWarenklasse) {
			setData("warenklasse", aWarenklasse);
		}

		public void setMandator(String aMandator) {
			setData("mandator", aMandator);
		}

		public void setTelephone(String aTelephone) {
			setData("telephone", aTelephone);
		}

		public void setDrivername(String aDrivername) {
			setData("drivername", aDrivername);
		}

		public void setEquipmentId(String aEquipmentId) {
			setData("equipmentid", aEquipmentId);
		}

		public void setEquipmentClass(int aEquipmentClass) {
			setData("equipmentclass", aEquipmentClass);
		}

		public void setDelay(int aDelay) {
			setData("delay", aDelay);
		}

		public void setLotsentour(int aLotsentour) {
			setData("lotsentour", aLotsentour);
		}

		public int getState() {
			return getInt("state");
		}

		public int getId() {
			return getInt("id");
		}

		public int getSlotId() {
			return getInt("slotid");
		}

		public String getShipmentId() {
			return getString("shipmentid");
		}

		public long getTimestamp() {
			return getLong("sheduled_time");
		}

		public Time getScheduledTime() {
			return ivScheduledTime;
		}

		public int getDuration() {
			return getInt("duration");
		}

		public String getVehicle() {
			return getString("vehicle");
		}

		public String getVehicleId() {
			return getString("vehicleid");
		}

		public int getVehicleClass() {
			return getInt("vehicleclass");
		}

		public int getWarenklasse() {
			return getInt("warenklasse");
		}

		public String getMandator() {
			return getString("mandator");
		}

		public String getTelephone() {
			return getString("telephone");
		}

		public String getDrivername() {
			return getString("drivername");
		}

		public String getEquipmentId() {
			return getString("equipmentid");
		}

		public int getEquipmentClass() {
			return getInt("equipmentclass");
		}

		public int getDelay() {
			return getInt("delay");
		}

		public int getLotsentour() {
			return getInt("lotsentour");
		}
	}

	/**
	 * Reads slots.xml from the assets and numbers the slots in file order. It returns true even
	 * when the file has no slot elements, leaving ivAllSlots empty; a missing file or a parse
	 * error returns false.
	 */
	private boolean loadSlots() {
		try {
			String wXMLString = Util.readTextfileFromAssets("slots.xml");
			if (wXMLString != null) {
				Node wRootNode = Util.parseXML(wXMLString);
				int wCurrID = 0;
				ivAllSlots = new ArrayList<Slot>();
				List<Node> wSlotNodes = XMLUtils.getElementsByName(wRootNode, "slot");
				if (wSlotNodes != null && wSlotNodes.size() > 0) {
					for (Node wSlotNode : wSlotNodes) {
						Slot wSlot = new Slot();
						wSlot.Id = XMLUtils.getIntFromNodeValue(XMLUtils.getChildByName(wSlotNode, "id"));
						wSlot.Header = XMLUtils.getStringFromNodeValue(XMLUtils.getChildByName(wSlotNode, "header"));
						wSlot.Index = wCurrID;
						ivAllSlots.add(wSlot);
						wCurrID++;
					}
				}
				return true;
			}
		} catch (Exception ex) {
			Util.showError("jobx.xml konnte nicht geladen werden");
		}
		return false;
	}

	/**
	 * Fills ivCurrentSlots for the page, slots 0 to 10 on page 1 and 11 to 20 otherwise, and
	 * renumbers Index from 0 so that column x values stay 100 + Index*150. ivAllSlots needs at
	 * least 11 slots for page 1 and 21 for page 2, or get throws IndexOutOfBoundsException.
	 */
	private void initCurrentSlots() {
		ivCurrentSlots.clear();

		int wCurrID = 0;
		if (ivCurrentPage == 1) {
			for (int i = 0; i < 11; i++) {
				Slot wSlot = ivAllSlots.get(i);
				wSlot.Index = wCurrID;
				ivCurrentSlots.add(wSlot);
				wCurrID++;
			}
		} else {
			for (int i = 11; i < 21; i++) {
				Slot wSlot = ivAllSlots.get(i);
				wSlot.Index = wCurrID;
				ivCurrentSlots.add(wSlot);
				wCurrID++;
			}
		}
	}

	/**
	 * Searches only the current page, so it returns null for slots on the other page.
	 */
	private Slot getSlotById(int aSlotId) {
		for (Slot wSlot : ivCurrentSlots) {
			if (wSlot.Id == aSlotId) {
				return wSlot;
			}
		}
		return null;
	}

	/**
	 * True for states 4 to 6 whose scheduled day of month and month equal today's; the year is not
	 * compared.
	 */
	private boolean isEntryValid(SlotEntry aSlotEntry) {
		if (aSlotEntry.getState() >= 4 && aSlotEntry.getState() <= 6) {
			Date wNow = new Date();
			Date wShipmentDate = new Date(aSlotEntry.getTimestamp() * 1000);
			if (wShipmentDate.getDate() == wNow.getDate() && wShipmentDate.getMonth() == wNow.getMonth()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests the jobs of the shown day with a get_obj XML operation, URL-encoded into the query
	 * string, with the date formatted in local time. On succ=1 it replaces ivJobs, even when there
	 * are no objects; with no answer, another succ value or an exception it returns false and
	 * keeps the previous list.
	 */
	private boolean loadDay() {
		try {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			String wDateString = dateformat.format(new Date(ivCurrentDayTimestamp * 1000));
			String wRequest = "<operation op=\"get_obj\" mode=\"date\" auth=\"" + ASApp.Instance.getServiceAuthToken() + "\"><type>job</type><date>" + wDateString + "</date></operation>";
			String wResultXML = Util.processHTTPRequest(ASApp.Instance.getServiceURL() + "/?operation=" + URLEncoder.encode(wRequest));
			if (wResultXML != null) {
				Node wRootNode = Util.parseXML(wResultXML);
				if (XMLUtils.getIntFromNodeAttribute(wRootNode, "succ") == 1) {
					ivJobs = new ArrayList<SlotEntry>();
					Node wObjsNode = XMLUtils.getChildByName(wRootNode, "objs");
					if (wObjsNode != null) {
						List<Node> wObjNodes = XMLUtils.getElementsByName(wObjsNode, "obj");
						if (wObjNodes != null && wObjNodes.size() > 0) {
							for (Node wObjNode : wObjNodes) {
								Node wDataNode = XMLUtils.getChildByName(wObjNode, "data");
								if (wDataNode != null) {
									String wDataString = XMLUtils.getStringFromNodeValue(wDataNode);
									// A data value still wrapped as CDATA loses its 9-character
									// opening and 3-character closing marker before parsing.
									if (wDataString.startsWith("<![CDATA[")) {
										wDataString = wDataString.substring(9);
										wDataString = wDataString.substring(0, wDataString.length() - 3);
									}
									SlotEntry wEntry = new SlotEntry();
									wEntry.fromString(wDataString);
									// The id from the data is replaced by the object's io_id
									// attribute, which modifyEntry and deleteEntry send back.
									wEntry.setData("id", XMLUtils.getIntFromNodeAttribute(wObjNode, "io_id"));
									ivJobs.add(wEntry);
								}
							}
							return true;
						}
					}
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Attaches loaded jobs to the page's slots and derives the grid time from the timestamp in
	 * local time; jobs of the other page stay in ivJobs, unattached, until showPage switches
	 * pages.
	 */
	private void initSlotEntries() {
		if (ivJobs != null && ivJobs.size() > 0) {
			for (SlotEntry wEntry : ivJobs) {
				Slot wSlot = getSlotById(wEntry.getSlotId());
				if (wSlot != null) {
					wEntry.Slot = wSlot;
					wEntry.BodyColor = Color.LTGRAY;
					wEntry.HeaderColor = Color.GREEN;
					Date wScheduledTimestamp = new Date(wEntry.getTimestamp() * 1000);
					Time wTime = new Time();
					wTime.Hour = wScheduledTimestamp.getHours();
					wTime.Minute = wScheduledTimestamp.getMinutes();
					wEntry.setScheduledTime(wTime);
					wSlot.Entries.add(wEntry);
				}
			}
		}
	}

	/**
	 * Removes the page's markers and empties every slot's entry list and ivCurrentSlots, so
	 * initCurrentSlots and initSlotEntries can refill them without duplicates.
	 */
	private void removeAllSlotEntryViews() {
		for (Slot wSlot : ivCurrentSlots) {
			if (wSlot.Entries != null && wSlot.Entries.size() > 0) {
				for (SlotEntry wEntry : wSlot.Entries) {
					removeView(wEntry.View);
					ivScrollableElements.remove(wEntry.View);
				}
				wSlot.Entries.clear();
			}
		}
		ivCurrentSlots.clear();
	}

	/**
	 * loadDay runs on the calling thread, which is a background thread from the day buttons,
	 * onCreate and a rejected drag. The view rebuild is posted to the UI thread and runs only
	 * after a load succeeds, so a failed load leaves the old day on screen.
	 */
	private boolean refreshDay() {
		boolean wRet = loadDay();
		if (wRet) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Date wDate = new Date(ivCurrentDayTimestamp * 1000);
					ivDateTextView.setText(String.format("%02d.%02d.%04d", wDate.getDate(), wDate.getMonth() + 1, wDate.getYear() + 1900));

					ivLayoutScrolledY = 0;
					// Clearing has to come first, because initCurrentSlots and initSlotEntries
					// only append.
					removeAllSlotEntryViews();
					initCurrentSlots();
					initSlotEntries();
					addSlotEntriesToView();
					drawSlots();
				}
			});
		}
		return wRet;
	}

	/**
	 * Switches to page 1 or 2 using the ivJobs already loaded, without a server request, and shows
	 * the page's marker; the page buttons call it on the UI thread.
	 */
	private void showPage(int aPageNr) {
		ivCurrentPage = aPageNr;
		ivNavbarPage1Marker.setVisibility(View.INVISIBLE);
		ivNavbarPage2Marker.setVisibility(View.INVISIBLE);

		// The grid is redrawn unscrolled, so the markers are placed without the old offset.
		ivLayoutScrolledY = 0;
		removeAllSlotEntryViews();

		initCurrentSlots();
		initSlotEntries();
		addSlotEntriesToView();
		drawSlots();

		switch (ivCurrentPage) {
		case 1:
			ivNavbarPage1Marker.setVisibility(View.VISIBLE);
			break;
		case 2:
			ivNavbarPage2Marker.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Sends a new_obj request with the state as ind0, the day as ind1 and the entry's XML as data,
	 * and on succ=1 stores the returned io_id. get() blocks the caller until the background step
	 * ends, so the result and id are known when this returns; onPreExecute runs inside execute on
	 * the calling thread. Any failure, including an interrupted wait, returns false.
	 */
	private boolean createNewEntry(final SlotEntry aSlotEntry) {
		try {
			return new AsyncTask<Void, Void, Boolean>() {
				private AlertDialog alertDialog;

				private boolean error;
				private String errorMessage;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
					wBuilder.setTitle("Information");
					wBuilder.setMessage("Termin wird angelegt, bitte warten.");
					alertDialog = wBuilder.create();
					alertDialog.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						Date wDate = new Date(aSlotEntry.getTimestamp() * 1000);
						wDate.setHours(0);
						wDate.setMinutes(0);
						wDate.setSeconds(0);
						SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
						String wDateString = dateformat.format(wDate);

						String wRequest = "<operation op=\"new_obj\" auth=\"" + ASApp.Instance.getServiceAuthToken() + "\"><type>job</type><ind0>" + aSlotEntry.getState() + "</ind0><ind1>" + wDateString
								+ "</ind1><data>" + aSlotEntry.toString() + "</data></operation>";
						String wResultXML = Util.processHTTPRequest(ASApp.Instance.getServiceURL() + "/?operation=" + URLEncoder.encode(wRequest));

						if (wResultXML != null) {
							Node wRootNode = Util.parseXML(wResultXML);
							if (XMLUtils.getIntFromNodeAttribute(wRootNode, "succ") == 1) {
								Node wIdNode = XMLUtils.getChildByName(wRootNode, "io_id");
								aSlotEntry.setId(XMLUtils.getLongFromNodeValue(wIdNode));
								return true;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean aResult) {
					alertDialog.dismiss();
					alertDialog = null;
					if (error) {
						AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
						wBuilder.setTitle("Fehler");
						wBuilder.setMessage(errorMessage);
						wBuilder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						alertDialog = wBuilder.create();
						alertDialog.show();
					}
				}
			}.execute((Void) null).get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends an upd_obj request for the entry's io_id, with the day of its timestamp as ind1 and
	 * its XML as data, and on succ=1 stores the io_id from the answer. Like createNewEntry it
	 * blocks the caller and returns false on any failure.
	 */
	private boolean modifyEntry(final SlotEntry aSlotEntry) {
		try {
			return new AsyncTask<Void, Void, Boolean>() {
				private AlertDialog alertDialog;

				private boolean error;
				private String errorMessage;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
					wBuilder.setTitle("Information");
					wBuilder.setMessage("Termin wird geändert, bitte warten.");
					alertDialog = wBuilder.create();
					alertDialog.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						Date wDate = new Date(aSlotEntry.getTimestamp() * 1000);
						wDate.setHours(0);
						wDate.setMinutes(0);
						wDate.setSeconds(0);
						SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
						String wDateString = dateformat.format(wDate);

						String wRequest = "<operation op=\"upd_obj\" auth=\"" + ASApp.Instance.getServiceAuthToken() + "\"><io_id>" + aSlotEntry.getId() + "</io_id><ind1>" + wDateString
								+ "</ind1><data>" + aSlotEntry.toString() + "</data></operation>";
						String wResultXML = Util.processHTTPRequest(ASApp.Instance.getServiceURL() + "/?operation=" + URLEncoder.encode(wRequest));
						if (wResultXML != null) {
							Node wRootNode = Util.parseXML(wResultXML);
							if (XMLUtils.getIntFromNodeAttribute(wRootNode, "succ") == 1) {
								Node wIdNode = XMLUtils.getChildByName(wRootNode, "io_id");
								aSlotEntry.setId(XMLUtils.getLongFromNodeValue(wIdNode));
								return true;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean aResult) {
					alertDialog.dismiss();
					alertDialog = null;
					if (error) {
						AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
						wBuilder.setTitle("Fehler");
						wBuilder.setMessage(errorMessage);
						wBuilder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						alertDialog = wBuilder.create();
						alertDialog.show();
					}
				}
			}.execute((Void) null).get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends a del_obj request for the entry's io_id and returns true only for succ=1; like the
	 * other server helpers it blocks the caller.
	 */
	private boolean deleteEntry(final SlotEntry aSlotEntry) {
		try {
			return new AsyncTask<Void, Void, Boolean>() {
				private AlertDialog alertDialog;

				private boolean error;
				private String errorMessage;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
					wBuilder.setTitle("Information");
					wBuilder.setMessage("Termin wird gelöscht, bitte warten.");
					alertDialog = wBuilder.create();
					alertDialog.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						String wRequest = "<operation op=\"del_obj\" auth=\"" + ASApp.Instance.getServiceAuthToken() + "\"><io_id>" + aSlotEntry.getId() + "</io_id></operation>";
						String wResultXML = Util.processHTTPRequest(ASApp.Instance.getServiceURL() + "/?operation=" + URLEncoder.encode(wRequest));
						if (wResultXML != null) {
							Node wRootNode = Util.parseXML(wResultXML);
							if (XMLUtils.getIntFromNodeAttribute(wRootNode, "succ") == 1) {
								return true;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean aResult) {
					alertDialog.dismiss();
					alertDialog = null;
					if (error) {
						AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
						wBuilder.setTitle("Fehler");
						wBuilder.setMessage(errorMessage);
						wBuilder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						alertDialog = wBuilder.create();
						alertDialog.show();
					}
				}
			}.execute((Void) null).get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Starts the poller only if none is registered. It sleeps in 100 ms ticks, and every 25 ticks
	 * (2.5 seconds), while no notice is open, it asks ASApp for arriving-vehicle text and shows
	 * any it gets on the UI thread. The OK button unlocks the data in ASApp and clears the dialog
	 * field, so a later check can show a new notice.
	 */
	private void starteVehicleArrivingThread() {
		if (ivVehicleArrivingThread == null) {
			ivVehicleArrivingThread = new Thread(new Runnable() {

				@Override
				public void run() {
					long wTS = 0;
					System.out.println("ivVehicleArrivingThread stopped");
					while (ivVehicleArrivingThread != null) {
						wTS += 100;
						if (wTS >= 2500) {
							wTS = 0;
							try {
								if (ivVehicleArrivingDialog == null) {
									final String wVehicleData = ASApp.Instance.getArrivingVehicleData();
									if (wVehicleData != null) {
										System.out.println("vehicleData available!!!!!!!!!!!");
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder wBuilder = new AlertDialog.Builder(ASITCSlotplanActivity.this);
												wBuilder.setTitle("Ein oder mehrere Fahrzeuge nähern sich");
												wBuilder.setMessage(wVehicleData);
												wBuilder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int id) {
														ASApp.Instance.unlockData();
														ivVehicleArrivingDialog.dismiss();
														ivVehicleArrivingDialog = null;
													}
												});
												ivVehicleArrivingDialog = wBuilder.create();
												ivVehicleArrivingDialog.show();
											}
										});
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						Util.sleep(100);
					}
					System.out.println("ivVehicleArrivingThread stopped");
				}
			});
			ivVehicleArrivingThread.start();
		}
	}
}
