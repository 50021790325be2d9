/*
 * Draws a trailer yard as a grid of 13 columns by 3 rows of fixed-pixel slot frames on an
 * AbsoluteLayout. It then loads today's job entries from the service in a background task and
 * places each one as a card. Entries in state 1 or 7 are lined up along row 2, and the rest go to
 * their stored slot_x/slot_y cell. Dropping a card on an empty frame changes its coordinates and,
 * depending on the FUNCTIONS cell, its state and timestamps, then sends an update; on success the
 * card moves and the shared ivSlots grid follows, and on failure the changed fields are put back.
 * Each server call builds an XML operation string, URL-encodes it into the operation query
 * parameter and treats a succ attribute of 1 as success.
 */
package de.renlalia.views.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ClipData;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import de.renlalia.app.ASApp;
import de.renlalia.app.R;
import de.renlalia.util.GenericXMLHolder;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The lint suppression covers the SimpleDateFormat that loadEntries builds without an explicit
 * Locale.
 */
@SuppressLint("SimpleDateFormat")
public class ASITCYardplanActivity extends Activity implements OnTouchListener
{
	// **************************************************************************************************************
	// Constants
	// **************************************************************************************************************
	private static long SLOT1 				= 0;
	/**
	 * SLOT1 to SLOT20 take the consecutive values 0 to 19, so the drop handler can recognise any
	 * place with one range test. These are function codes, not coordinates.
	 */
	private static long SLOT2 				= 1;
	private static long SLOT3 				= 2;
	private static long SLOT4 				= 3;
	private static long SLOT5 				= 4;
	private static long SLOT6 				= 5;
	private static long SLOT7 				= 6;
	private static long SLOT8 				= 7;
	private static long SLOT9 				= 8;
	private static long SLOT10 				= 9;
	private static long SLOT11 				= 10;
	private static long SLOT12 				= 11;
	private static long SLOT13 				= 12;
	private static long SLOT14 				= 13;
	private static long SLOT15 				= 14;
	private static long SLOT16 				= 15;	
	private static long SLOT17 				= 16;
	private static long SLOT18 				= 17;
	private static long SLOT19 				= 18;
	private static long SLOT20 				= 19;	
	
	/**
	 * APPROACH codes 20 to 32 fall outside the SLOT and TRANSIT ranges and differ from SHUTTLE, so
	 * a drop on row 2 matches no state branch and only changes the coordinates.
	 */
	private static long APPROACH1			= 20;
	private static long APPROACH2			= 21;
	private static long APPROACH3			= 22;
	private static long APPROACH4			= 23;
	private static long APPROACH5			= 24;
	private static long APPROACH6			= 25;
	private static long APPROACH7			= 26;
	private static long APPROACH8			= 27;
	private static long APPROACH9			= 28;
	private static long APPROACH10			= 29;
	private static long APPROACH11			= 30;
	private static long APPROACH12			= 31;
	private static long APPROACH13			= 32;
	
	/**
	 * TRANSIT1 to TRANSIT5 (33 to 37) are also tested as one range. SHUTTLE (38) is matched on its
	 * own.
	 */
	private static long TRANSIT1			= 33;
	private static long TRANSIT2			= 34;
	private static long TRANSIT3			= 35;
	private static long TRANSIT4			= 36;
	private static long TRANSIT5			= 37;
	/**
	 * In FUNCTIONS, row 1 runs TRANSIT1..5 and then SLOT20 down to SLOT13, which matches the
	 * headers initMainLayout draws. Column 5 sits at x = 5 * 195 + 20 = 995, where the "Platz 20"
	 * label starts.
	 */
	private static long SHUTTLE			    = 38;
	
	
	// Function of each slot, indexed by [row][column]
	private static long[][] FUNCTIONS 		= {
		{ SHUTTLE, SLOT1, SLOT2, SLOT3, SLOT4, SLOT5, SLOT6, SLOT7, SLOT8, SLOT9, SLOT10, SLOT11, SLOT12 },
		{ TRANSIT1, TRANSIT2, TRANSIT3, TRANSIT4, TRANSIT5, SLOT20, SLOT19, SLOT18, SLOT17, SLOT16, SLOT15, SLOT14, SLOT13 },
		{ APPROACH1, APPROACH2, APPROACH3, APPROACH4, APPROACH5, APPROACH6, APPROACH7, APPROACH8, APPROACH9, APPROACH10, APPROACH11, APPROACH12, APPROACH13 }
	};
	
	// **************************************************************************************************************
	// GUI components
	// **************************************************************************************************************
	private View						ivSlots[][];
	/**
	 * Holds the title, the section headers, the slot frames and the entry cards. Every child is
	 * placed at absolute pixel coordinates.
	 */
	private AbsoluteLayout				ivLayout;
	/**
	 * Set by onCreateContextMenu and read later by onContextItemSelected and by deleteEntry's
	 * onPostExecute, so those act on the card whose menu was opened last.
	 */
	private View						ivCurrentlySelectedView;
	/**
	 * Filled by loadEntries with entries in state 1 or 7, and laid out along row 2 by
	 * refreshArrivingSection. The drop handler removes an entry once it reaches a place or the
	 * shuttle.
	 */
	private List< SlotEntry >			ivArrivingEntries;
	
	// **************************************************************************************************************
	// Runtime
	// **************************************************************************************************************
	private boolean						ivDragAndDropInProgress;
	/**
	 * ivDragAndDropInProgress is set when a card starts a drag and cleared on ACTION_DRAG_ENDED;
	 * while it is true, touches on a card's lower part don't open the menu. ivDropPositionValid is
	 * reset to false at drag start, set by frames on ENTERED/EXITED, and a drop is only handled
	 * while it is true.
	 */
	private boolean						ivDropPositionValid;
	
	
	/**
	 * Returning false leaves every touch event unconsumed, so it goes on to the next handler.
	 */
	class LayoutOnTouchListener implements OnTouchListener 
	{
		
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			return false;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds content; Android throws
		// if the order is reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.itc_yard);
		
		// Initialize GUI components
		ivLayout = (AbsoluteLayout) findViewById(R.id.itc_yard_layout);
		// Any failure before the yard is filled leaves the list empty rather than null, because
		// refreshArrivingSection reads it.
		ivArrivingEntries = new ArrayList< SlotEntry >();
		// ivSlots is indexed [column][row], the opposite order to FUNCTIONS[row][column]. A null
		// cell counts as free. Cells hold entry cards, never the frames built below.
		ivSlots = new View[ 13 ][ 3 ];
		
		// Build the graphical user interface
		initMainLayout();
		// Row 0 frames start at y = 85 and x = i * 195 + 20, so they are 185 px wide with 10 px
		// gaps; column 12 lands at x = 2360 and ends at 2545. The SlotInfo tag has no entry and
		// tells the drop handler which cell was hit.
		for ( int i = 0; i < 13; i++ )
		{
			int xPos = i * 195 + 20;
			int yPos = 85;
			View yardEntryView = createYardSkeleton( new Point( xPos, yPos ) );
			yardEntryView.setTag( new SlotInfo( i, 0 ) );
			ivLayout.addView( yardEntryView, new AbsoluteLayout.LayoutParams( 185, 450, xPos, yPos ) );
		}
		// Row 1 uses the same column spacing at y = 605, below the "Unterwegs" and place headers
		// at 550 to 567.
		for ( int i = 0; i < 13; i++ )
		{
			int xPos = i * 195 + 20;
			int yPos = 605;
			View yardEntryView = createYardSkeleton( new Point( xPos, yPos ) );
			yardEntryView.setTag( new SlotInfo( i, 1 ) );
			ivLayout.addView( yardEntryView, new AbsoluteLayout.LayoutParams( 185, 450, xPos, yPos ) );
		}
		// Row 2 frames at y = 1130 are 400 px high instead of 450, and sit under the "Zulauf"
		// header at y = 1070.
		for ( int i = 0; i < 13; i++ )
		{
			int xPos = i * 195 + 20;
			int yPos = 1130;
			View yardEntryView = createYardSkeleton( new Point( xPos, yPos ) );
			yardEntryView.setTag( new SlotInfo( i, 2 ) );
			ivLayout.addView( yardEntryView, new AbsoluteLayout.LayoutParams( 185, 400, xPos, yPos ) );
		} 
		
		// Load relevant objects
		if ( ASApp.Instance.getServiceURL() != null ) {
			// The wait dialog appears on the UI thread, and loading runs in doInBackground. That
			// is why loadEntries and refreshArrivingSection post their addView calls through
			// runOnUiThread.
			new AsyncTask<Void, Void, Void>() {

				private AlertDialog ivAlertDialog;
				private boolean ivError;
				private boolean ivFinishActivity;
				private String ivErrorMessage;
				

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// The error flag starts false and is raised only in doInBackground, so
					// onPostExecute shows the error dialog only after a failed load.
					ivError = false;
					Builder alertDialogBuilder = new AlertDialog.Builder( ASITCYardplanActivity.this ); 
					alertDialogBuilder.setTitle( "Information" );
					alertDialogBuilder.setMessage( "Daten werden geladen, bitte warten." );
					ivAlertDialog = alertDialogBuilder.create();
					ivAlertDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					// error stays true unless loadEntries returns true. Any load failure therefore
					// sets both flags, and the activity closes when OK is pressed.
					boolean error = true;
					if ( loadEntries() ) {
						refreshArrivingSection();
						error = false;
					}

					// Handle possible errors
					if ( error ) {
						ivError = true;
						ivFinishActivity = true;
						ivErrorMessage = "Die Eintr\u00e4ge konnten nicht geladen werden.";
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// The wait dialog from onPreExecute is closed before any error dialog replaces
					// it in the same field.
					ivAlertDialog.dismiss();
					ivAlertDialog = null;
					
					// Handle possible errors
					if ( ivError ) {
						Builder alertDialogBuilder = new AlertDialog.Builder( ASITCYardplanActivity.this ); 
						alertDialogBuilder.setTitle( "Fehler" );
						alertDialogBuilder.setMessage( ivErrorMessage );
						alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() { 
							
							public void onClick(DialogInterface dialog, int id) { 
								// ivFinishActivity is only ever set together with ivError, so
								// confirming this dialog always ends the activity.
								if ( ivFinishActivity ) { 
									ASITCYardplanActivity.this.finish();
								}
							}
						});
						ivAlertDialog = alertDialogBuilder.create();
						ivAlertDialog.show();
					}
				} 
			}.execute( ( Void ) null );
		} else {
			// A missing service URL is treated as a failed login: the server's answer is shown,
			// and OK finishes the activity without loading anything.
			Builder alertDialogBuilder = new AlertDialog.Builder( this ); 
			alertDialogBuilder.setTitle( "Fehler" );
			alertDialogBuilder.setMessage( "Anmeldung fehlgeschlagen!\nAntwort des Servers: " + ASApp.Instance.getServiceAnswer() );
			alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) { 
					ASITCYardplanActivity.this.finish();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	/**
	 * Returning true marks every event passed to this listener as consumed.
	 */
	@Override 
	public boolean onTouch(View view, MotionEvent event) 
	{	
		return true; 
	} 
	
	/**
	 * Reached through registerForContextMenu in createYardEntry and the openContextMenu call made
	 * when a card's lower part is touched.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo)
	{
		super.onCreateContextMenu( aMenu, aView, aMenuInfo );
        // The menu handlers have no other way to find the card, so the view is kept here before
        // the menu is built.
        ivCurrentlySelectedView = aView;
        getMenuInflater().inflate( R.menu.yardentry_menu, aMenu );
    }

    @Override 
	public boolean onContextItemSelected(MenuItem item) {      
        switch (item.getItemId())
        {
        // State 9 counts as finished, and isEntryValid hides states >= 9, so the view is removed
        // and its place freed only after the server has accepted the change.
        case R.id.returncomplete:
        	// Cards carry a SlotInfo whose SlotEntry is set by loadEntries or
        	// refreshArrivingSection. Frames carry a SlotInfo without an entry and never open this
        	// menu.
        	SlotInfo slotInfo = ( SlotInfo ) ivCurrentlySelectedView.getTag();
        	slotInfo.SlotEntry.setState( 9 );
        	if ( modifyEntry( slotInfo.SlotEntry ) ) {
        		// The grid cell is freed at the entry's stored coordinates, which the drop handler
        		// keeps up to date after each accepted move.
        		ivSlots[ slotInfo.SlotEntry.getSlotX() ][ slotInfo.SlotEntry.getSlotY() ] = null;
        		ivLayout.removeView( ivCurrentlySelectedView );
        	}
        	break;
        }
        // The superclass is called for every item, and its result is what the menu framework
        // receives.
        return super.onContextItemSelected( item );
	}
    
    // Converts a slot column / row into the pixel position on the yard layout
    private Point calcPosition( int aX, int aY )
    {
		// Uses the same spacing as onCreate. For example, column 3, row 1 gives (3 * 195 + 20,
		// 605) = (605, 605); any row other than 1 or 2 keeps y at 85.
		int x = aX * 195 + 20;
		int y = 85;
		switch ( aY )
		{
		case 0:
			y = 85;
			break;
		case 1:
			y = 605;
			break;
		case 2:
			y = 1130;
			break;
		}
    	return new Point( x, y );
    }
    
	private void initMainLayout()
	{
		// Draw title
		TextView tv = new TextView( ASITCYardplanActivity.this );
		tv.setText( "Traileryard" );
		tv.setTextColor( Color.BLACK );
		// The title bar is 2560 px wide and 50 px high at the top, above the headers at y = 50 and
		// the first frames at y = 85.
		tv.setBackgroundColor( Color.argb( 255, 70, 137, 64 ) );
		tv.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
		ivLayout.addView( tv, new AbsoluteLayout.LayoutParams( 2560, 50, 0, 0 ) );
		
		// Draw section headers
		tv = new TextView( ASITCYardplanActivity.this );
		tv.setText( "Shuttle" );
		tv.setTextColor( Color.BLACK );
		tv.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
		tv.setBackgroundColor( Color.argb( 255, 70, 137, 64 ) );
		// Column 0 of row 0 is the shuttle (FUNCTIONS[0][0]), so it gets its own coloured header
		// at x = 20.
		ivLayout.addView( tv, new AbsoluteLayout.LayoutParams( 185, 45, 20, 51 ) );
		// The loop starts at 1 because column 0 is labelled above. It labels columns 1 to 12
		// "Platz 1" to "Platz 12", matching SLOT1 to SLOT12 in FUNCTIONS row 0.
		for ( int i = 1; i < 13; i++ )
		{
			int xPos = i * 195 + 20;
			tv = new TextView( ASITCYardplanActivity.this );
			tv.setText( "Platz " + i );
			tv.setTextColor( Color.BLACK );
			tv.setGravity( Gravity.LEFT );
			ivLayout.addView( tv, new AbsoluteLayout.LayoutParams( 185, 50, xPos, 50 ) );
		}
		
		tv = new TextView( ASITCYardplanActivity.this );
		tv.setText( "Unterwegs" );
		tv.setTextColor( Color.BLACK );
		tv.setBackgroundColor( Color.YELLOW );
		tv.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
		// The header is 975 px wide from x = 10 and ends at 985, covering the five transit columns
		// of row 1 just before column 5 at x = 995.
		ivLayout.addView( tv, new AbsoluteLayout.LayoutParams( 975, 50, 10, 550 ) );
		
		// Labels columns 5 to 12 of row 1 from right to left in numbers: i = 0 puts "Platz 20" at
		// x = 995, and i = 7 puts "Platz 13" at 995 + 7 * 195 = 2360, column 12.
		for ( int i = 0; i < 8; i++ )
		{
			int xPos = i * 195 + 995;
			tv = new TextView( ASITCYardplanActivity.this );
			tv.setText( "Platz " + ( 20 - i ) );
			tv.setTextColor( Color.BLACK );
			tv.setGravity( Gravity.LEFT );
			ivLayout.addView( tv, new AbsoluteLayout.LayoutParams( 185, 50, xPos, 567 ) );
		}
		
		tv = new TextView( ASITCYardplanActivity.this );
		tv.setText( "Zulauf" );
		tv.setTextColor( Color.BLACK );
		tv.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
		tv.setBackgroundColor( Color.argb( 255, 70, 137, 64 ) );
		// The approach header runs from x = 20 for 2525 px to 2545, the right edge of column 12.
		ivLayout.addView( tv, new AbsoluteLayout.LayoutParams( 2525, 50, 20, 1070 ) );
	}
	
	// Creates an empty yard slot that accepts dropped yard entries
	private View createYardSkeleton( Point aPosition )
	{
		// The frame is itself an AbsoluteLayout, so its dividers and borders can be placed at
		// pixel offsets inside it.
		AbsoluteLayout slot = new AbsoluteLayout( ASITCYardplanActivity.this ); 
		slot.setBackgroundColor( Color.WHITE );
		slot.setLongClickable( true );
        slot.setOnLongClickListener( new OnLongClickListener()
        {
        	@Override
            public boolean onLongClick( View v )
            {  
                // Returning false reports the long click as not handled.
                return false;
            }
        });
        // The listener returns true for every action. Accepting ACTION_DRAG_STARTED is what makes
        // this frame receive the later enter, exit and drop events.
        slot.setOnDragListener( new OnDragListener()
        {
            @Override
            public boolean onDrag( View v, DragEvent event ) 
            {
            	switch (event.getAction()) 
            	{
                case DragEvent.ACTION_DRAG_ENDED:
                	break;
                	
                case DragEvent.ACTION_DRAG_ENTERED:
                	// ENTERED and EXITED toggle one shared flag, so only the frame under the
                	// finger at drop time leaves it true.
                	ivDropPositionValid = true;
                	break;
                	
                case DragEvent.ACTION_DRAG_EXITED:
                	ivDropPositionValid = false;
                	break;
                	
                case DragEvent.ACTION_DRAG_STARTED:
                	break;	
                	
                case DragEvent.ACTION_DROP:
                	// The local state is the card passed as the third argument of startDrag in
                	// createYardEntry.
                	View view = ( View ) event.getLocalState();
                	if ( ivDropPositionValid ) {
                		SlotInfo oldSlotInfo = ( SlotInfo ) view.getTag();
                		// The card's tag supplies the entry, and the target frame's tag supplies
                		// only the new column and row.
                		SlotInfo newSlotInfo = ( SlotInfo ) v.getTag();
                		
                		// Drop allowed on empty slots only yet !
                		if ( ivSlots[ newSlotInfo.X ][ newSlotInfo.Y ] == null ) {
                			// The old coordinates, state and times are kept so the entry can be
                			// restored if the server rejects the move, and so the old grid cell
                			// can be cleared.
                			int oldX = oldSlotInfo.SlotEntry.getSlotX();
                			int oldY = oldSlotInfo.SlotEntry.getSlotY();
                			int oldState = oldSlotInfo.SlotEntry.getState();
                			long oldAdmissionActual = oldSlotInfo.SlotEntry.getAdmissionActual();
                			long oldRefluxActual = oldSlotInfo.SlotEntry.getRefluxActualTime();
                			long oldRampTime = oldSlotInfo.SlotEntry.getRampTimestamp();
                			
                    		// The new coordinates are written before modifyEntry runs, so the
                    		// update request carries the target cell.
                    		oldSlotInfo.SlotEntry.setSlotX( newSlotInfo.X );
                    		oldSlotInfo.SlotEntry.setSlotY( newSlotInfo.Y );
                    		
                    		// Adjust the entry state
                    		long function = FUNCTIONS[ newSlotInfo.Y ][ newSlotInfo.X ];
                    		// FUNCTIONS is indexed by row first, so Y comes before X. For example,
                    		// a drop on column 3, row 0 reads SLOT3 (value 2), which lies in 0..19
                    		// and takes the place branch.
                    		if ( function >= SLOT1 && function <= SLOT20 ) {
                    			// Only states 1 and 7 change when a card reaches a place; any
                    			// other state keeps its value and just moves. State 1 becomes 2
                    			// and records the actual admission time in epoch seconds.
                    			switch ( oldSlotInfo.SlotEntry.getState() )
                    			{
                    			case 1:
                    				oldSlotInfo.SlotEntry.setAdmissionActual( ( new Date().getTime() / 1000 ) );
		                       		oldSlotInfo.SlotEntry.setState( 2 );
		                        	ivArrivingEntries.remove( oldSlotInfo.SlotEntry );
		                        	break;
                    			case 7:
                        			// State 7 becomes 8 and records the actual reflux time in
                        			// seconds. Both cases take the entry out of the arriving list.
                        			oldSlotInfo.SlotEntry.setState( 8 );
                        			oldSlotInfo.SlotEntry.setRefluxActualTime( new Date().getTime() / 1000 );
		                        	ivArrivingEntries.remove( oldSlotInfo.SlotEntry );
                        			break;
                    			}                    			
                    		} else if ( function >= TRANSIT1 && function <= TRANSIT5 ) {
                       			// Any transit cell sets state 4 and a ramp time 1800 s (30
                       			// minutes) from now. For a drop at now = T seconds, ramp_time
                       			// becomes T + 1800.
                       			oldSlotInfo.SlotEntry.setState( 4 );
                    			oldSlotInfo.SlotEntry.setRampTime( ( new Date().getTime() / 1000 ) + 1800 );
                    		} else if ( function == SHUTTLE ) {
                    			// The shuttle cell sets state 8 from any state and stamps the
                    			// reflux time.
                    			oldSlotInfo.SlotEntry.setState( 8 );
                    			oldSlotInfo.SlotEntry.setRefluxActualTime( new Date().getTime() / 1000 ) ;
	                        	ivArrivingEntries.remove( oldSlotInfo.SlotEntry );
                    		}
                    		
                       		// An approach cell matches no branch above, so only the coordinates
                       		// are sent. modifyEntry waits for the server's answer before this
                       		// branch is chosen.
                       		if ( modifyEntry( oldSlotInfo.SlotEntry ) ) {
                       			// On success the card is redrawn for its new state. The old grid
                       			// cell is freed before the new one is taken, and the card is moved
                       			// to the frame's position at a fixed 185 x 450 size.
                       			refreshYardView( ( AbsoluteLayout ) view, oldSlotInfo.SlotEntry );
                       			ivSlots[ oldX ][ oldY ] = null;
                       			ivSlots[ newSlotInfo.X ][ newSlotInfo.Y ] = view;
                       			view.setLayoutParams( new AbsoluteLayout.LayoutParams( 
                       				185, 450, ( int ) v.getX(), ( int ) v.getY() ) );
                       		} else {
                       			// When the server rejects the change, every entry field written
                       			// above is set back to its saved value, so the entry again matches
                       			// what the server holds.
                       			oldSlotInfo.SlotEntry.setSlotX( oldX );
                       			oldSlotInfo.SlotEntry.setSlotY( oldY );
                       			oldSlotInfo.SlotEntry.setState( oldState );
                       			oldSlotInfo.SlotEntry.setAdmissionActual( oldAdmissionActual );
                       			oldSlotInfo.SlotEntry.setRefluxActualTime( oldRefluxActual );
                       			oldSlotInfo.SlotEntry.setRampTime( oldRampTime );
                       		}
                		}
                	}
                	break;
                }
                // Returning true for every action keeps this frame receiving events for the whole
                // drag.
                return true;
            }
        });

		// Draw the layout slot skeleton
		// Upper divider
		View topDivider = new View( ASITCYardplanActivity.this );
		topDivider.setBackgroundColor( Color.BLACK );
		// The dividers at y = 135 and y = 265 split the frame into the three text bands that
		// refreshYardView fills at offsets 10 to 90, 140 to 220 and 270 to 350.
		slot.addView( topDivider, new AbsoluteLayout.LayoutParams( 185, 1, 0, 135 ) );
		
		// Middle divider
		View middleDivider = new View( ASITCYardplanActivity.this );
		middleDivider.setBackgroundColor( Color.BLACK );
		slot.addView( middleDivider, new AbsoluteLayout.LayoutParams( 195, 1, 0, 265 ) );
		
		// Create dividing borders
		View leftBorder = new View( ASITCYardplanActivity.this );
		leftBorder.setBackgroundColor( Color.BLACK );
		// The outer borders are 400 px high. The strip from 400 to 450, edged by the tab lines
		// below, is where refreshYardView puts the tractive vehicle.
		slot.addView( leftBorder, new AbsoluteLayout.LayoutParams( 1, 400, 0, 0 ) );
		
		View rightBorder = new View( ASITCYardplanActivity.this );
		rightBorder.setBackgroundColor( Color.BLACK );
		slot.addView( rightBorder, new AbsoluteLayout.LayoutParams( 1, 400, 184, 0 ) );		
		
		View topBorder = new View( ASITCYardplanActivity.this );
		topBorder.setBackgroundColor( Color.BLACK );
		slot.addView( topBorder, new AbsoluteLayout.LayoutParams( 185, 1, 0, 0 ) );
		
		View bottomBorder = new View( ASITCYardplanActivity.this );
		bottomBorder.setBackgroundColor( Color.BLACK );
		slot.addView( bottomBorder, new AbsoluteLayout.LayoutParams( 184, 1, 0, 399 ) );
		
		// Borders of the bottom section
		View leftTab = new View( ASITCYardplanActivity.this );
		leftTab.setBackgroundColor( Color.BLACK );
		slot.addView( leftTab, new AbsoluteLayout.LayoutParams( 1, 50, 0, 400 ) );
		
		View rightTab = new View( ASITCYardplanActivity.this );
		rightTab.setBackgroundColor( Color.BLACK );
		slot.addView( rightTab, new AbsoluteLayout.LayoutParams( 1, 50, 184, 400 ) );
		
		View tabBottomBorder = new View( ASITCYardplanActivity.this );
		tabBottomBorder.setBackgroundColor( Color.BLACK );
		slot.addView( tabBottomBorder, new AbsoluteLayout.LayoutParams( 184, 1, 0, 449 ) );
		
		return slot;
	}
	
	// Rebuilds the content of a yard entry view from the given slot entry
	private void refreshYardView( AbsoluteLayout aView, SlotEntry aSlotEntry ) 
	{
		// Entry times are stored in epoch seconds and multiplied by 1000 for Date, which works in
		// milliseconds.
		Date date = new Date( aSlotEntry.getTimestamp() * 1000 );
		Date dateRamp = new Date( aSlotEntry.getRampTimestamp() * 1000 );
		Date dateArriving = new Date( aSlotEntry.getDistractionTimestamp() * 1000 );
		Date dateRefluxActual = new Date( aSlotEntry.getRefluxActualTime() * 1000 );
		Date currentDate = new Date();
		
		// Calculate the remaining time until the Vehicule leaves the yard
		long timeDeltaRamp = ( aSlotEntry.getRampTimestamp() * 1000 - new Date().getTime() ) / 1000;
		long rampMinutes = Math.abs( timeDeltaRamp ) / 60;
		
		// The same calculation applied to the distraction time feeds the state 7 remaining-time
		// display.
		long timeDeltaArriving = ( aSlotEntry.getDistractionTimestamp() * 1000 - new Date().getTime() ) / 1000;
		long minutesArriving = Math.abs( timeDeltaArriving ) / 60;
		
		long timeDeltaRefluxActual = ( aSlotEntry.getRefluxActualTime() * 1000 - new Date().getTime() ) / 1000;
		long refluxMinutes = Math.abs( timeDeltaRefluxActual ) / 60;
		
		// Clearing the view removes its dividers and borders as well as the old content, which is
		// why the rest of this method draws them again.
		aView.removeAllViews();
		
		switch ( aSlotEntry.getState() )
		{
		// For state 1, with lotsentour 0, the lower band is coloured by how far the scheduled time
		// lies in the past. For example, 90 minutes past gives 5,400,000 ms, over the 3,600,000 ms
		// limit, so it turns red; 10 minutes past turns yellow; a future time adds the view
		// without a colour.
		case 1: 
			// Zulauf
			View view1;
			
			if ( aSlotEntry.getLotsentour() == 0 ) {
				view1 = new View( ASITCYardplanActivity.this );
				if ( ( currentDate.getTime() - date.getTime() ) > (60 * 60 * 1000) )
				{
			        view1.setBackgroundColor( Color.RED ); 	
				}
				else if ( ( currentDate.getTime() - date.getTime() ) > 0 )
				{
					view1.setBackgroundColor( Color.YELLOW );
				}

				aView.addView( view1, new AbsoluteLayout.LayoutParams( 183, 132, 1, 266 ) );
			}
			break;
		// State 2 uses the same one-hour red and past-due yellow rule against the scheduled time.
		case 2: 
			// Auf Platz gefahren
			View view2;
			if ( aSlotEntry.getLotsentour() == 0 ) {
				view2 = new View( ASITCYardplanActivity.this );
				if ( ( currentDate.getTime() - date.getTime() ) > (60 * 60 * 1000) )
				{
			        view2.setBackgroundColor( Color.RED ); 	
				}
				else if ( ( currentDate.getTime() - date.getTime() ) > 0 )
				{
			        view2.setBackgroundColor( Color.YELLOW );
				}

				aView.addView( view2, new AbsoluteLayout.LayoutParams( 183, 132, 1, 266 ) );
			}
			break;
		// For state 4 the colour depends on the ramp time: red once it has passed, yellow with
		// under 600 s (10 minutes) left.
		case 4: 
			// Ankunft
			View view4 = new View( ASITCYardplanActivity.this );
			if ( timeDeltaRamp < 0 )
			{
		        view4.setBackgroundColor( Color.RED ); 	
			}
			else if ( timeDeltaRamp < 600 )
			{
		        view4.setBackgroundColor( Color.YELLOW ); 	
			}
			aView.addView( view4, new AbsoluteLayout.LayoutParams( 183, 132, 1, 266 ) );
			break;
			
		// States 7 and 8 colour the whole card rather than a band, with one colour for shuttle
		// entries and another for all other entries.
		case 7:
		case 8:
			if(aSlotEntry.isShuttle() == false)
				aView.setBackgroundColor(Color.rgb(140, 180, 226));
			else
				aView.setBackgroundColor(Color.rgb(110, 255, 254));
			break;				
		}
		
		
		TextView tvVehicleNumber = new TextView( ASITCYardplanActivity.this );
		// The upper band shows vehicle id, shipment id and vehicle class at y = 10, 50 and 90,
		// above the divider at 135.
		tvVehicleNumber.setText( aSlotEntry.getVehicleId() );
		tvVehicleNumber.setTextColor( Color.BLACK );
		tvVehicleNumber.setGravity( Gravity.LEFT );
		tvVehicleNumber.setTextSize( 13 );
		aView.addView( tvVehicleNumber, new AbsoluteLayout.LayoutParams( 175, 40, 5, 10 ) );
		
		TextView tvShipmentId = new TextView( ASITCYardplanActivity.this );
		
		switch ( aSlotEntry.getState() )
		{
		
		// For states 7 and 8 the shipment id is replaced by "Leer".
		case 7:
		case 8:
			tvShipmentId.setText( "Leer" );
			break;
		default:
			tvShipmentId.setText( aSlotEntry.getShipmentId() );
		}
		
		tvShipmentId.setTextColor( Color.BLACK );
		tvShipmentId.setGravity( Gravity.LEFT );
		tvShipmentId.setTextSize( 13 );
		aView.addView( tvShipmentId, new AbsoluteLayout.LayoutParams( 175, 40, 5, 50 ) );

		TextView tvVehicleClass = new TextView( ASITCYardplanActivity.this );
		// mapVehicleClass indexes an 11-entry array, so vehicleclass has to be 0 to 10 or an
		// ArrayIndexOutOfBoundsException is thrown.
		tvVehicleClass.setText( mapVehicleClass( aSlotEntry.getVehicleClass() ) );
		tvVehicleClass.setTextColor( Color.BLACK );
		tvVehicleClass.setGravity( Gravity.LEFT );
		tvVehicleClass.setTextSize( 13 );
		aView.addView( tvVehicleClass, new AbsoluteLayout.LayoutParams( 175, 40, 5, 90 ) );
		
		// Upper divider
		View topDivider = new View( ASITCYardplanActivity.this );
		topDivider.setBackgroundColor( Color.BLACK );
		aView.addView( topDivider, new AbsoluteLayout.LayoutParams( 185, 1, 0, 135 ) );
		
		// States without a case here (for example 5 or 6) leave the label empty.
		TextView tvState = new TextView( ASITCYardplanActivity.this );
		switch ( aSlotEntry.getState() )
		{
		case 1: tvState.setText( "Zulauf PLAN" );break;
		case 2: tvState.setText( "Zulauf IST" );break;
		case 3: tvState.setText( "Zulauf IST" );break;
		
		case 4: tvState.setText( "Ankunft PLAN" ); break;
		case 7: tvState.setText( "R\u00fccklauf PLAN" ); break;
		case 8: tvState.setText( "R\u00fccklauf PLAN" ); break;
		}
		tvState.setTextColor( Color.BLACK );
		tvState.setGravity( Gravity.LEFT );
		tvState.setTextSize( 13 );
		aView.addView( tvState, new AbsoluteLayout.LayoutParams( 185, 40, 5, 140 ) );
		
		TextView tvTime = new TextView( ASITCYardplanActivity.this );
		tvTime.setTextColor( Color.BLACK );
		tvTime.setGravity( Gravity.LEFT );
		tvTime.setTextSize( 13 );
		switch ( aSlotEntry.getState() )
		{
		// Each case writes the date at y = 180 as dd.MM.yyyy and the time at y = 220 as HH:mm. The
		// deprecated Date getters need +1 on the 0-based month and +1900 on the year.
		case 2: 
			// Actual admission time
			Date dateAdmissionActual = new Date( aSlotEntry.getAdmissionActual() * 1000 );
			tvTime.setText( String.format( "%02d.%02d.%d", dateAdmissionActual.getDate(), dateAdmissionActual.getMonth() + 1, dateAdmissionActual.getYear() + 1900 ) );			
			aView.addView( tvTime, new AbsoluteLayout.LayoutParams( 175, 40, 5, 180 ) );
		
			TextView tvKommisioniertIst = new TextView( ASITCYardplanActivity.this );
			tvKommisioniertIst.setText( String.format( "%02d:%02d", dateAdmissionActual.getHours() , dateAdmissionActual.getMinutes() ) );
			tvKommisioniertIst.setTextColor( Color.BLACK );
			tvKommisioniertIst.setGravity( Gravity.LEFT );
			tvKommisioniertIst.setTextSize( 13 );
			aView.addView( tvKommisioniertIst, new AbsoluteLayout.LayoutParams( 175, 40, 5, 220 ) );
			
			break;
		// For state 4 the middle band shows the planned ramp time set by a transit drop.
		case 4: 
			// Planned ramp time
			tvTime.setText( String.format( "%02d.%02d.%d", dateRamp.getDate(), dateRamp.getMonth() + 1, dateRamp.getYear() + 1900 ) );
			aView.addView( tvTime, new AbsoluteLayout.LayoutParams( 175, 40, 5, 180 ) );
		
			TextView tvKommisioniert = new TextView( ASITCYardplanActivity.this );
			tvKommisioniert.setText( String.format( "%02d:%02d", dateRamp.getHours() , dateRamp.getMinutes() ) );
			tvKommisioniert.setTextColor( Color.BLACK );
			tvKommisioniert.setGravity( Gravity.LEFT );
			tvKommisioniert.setTextSize( 13 );
			aView.addView( tvKommisioniert, new AbsoluteLayout.LayoutParams( 175, 40, 5, 220 ) );
			
			break;
		// States 7 and 8 both show the distraction time in the middle band.
		case 7: 
			tvTime.setText( String.format( "%02d.%02d.%d", dateArriving.getDate(), dateArriving.getMonth() + 1, dateArriving.getYear() + 1900 ) );
			aView.addView( tvTime, new AbsoluteLayout.LayoutParams( 175, 40, 5, 180 ) );
		
			TextView tvKommisioniertRuecklauf = new TextView( ASITCYardplanActivity.this );
			tvKommisioniertRuecklauf.setText( String.format( "%02d:%02d", dateArriving.getHours() , dateArriving.getMinutes() ) );
			tvKommisioniertRuecklauf.setTextColor( Color.BLACK );
			tvKommisioniertRuecklauf.setGravity( Gravity.LEFT );
			tvKommisioniertRuecklauf.setTextSize( 13 );
			aView.addView( tvKommisioniertRuecklauf, new AbsoluteLayout.LayoutParams( 175, 40, 5, 220 ) );

			
			break;
			
		case 8: 
			// Ankunft Ist
			tvTime.setText( String.format( "%02d.%02d.%d", dateArriving.getDate(), dateArriving.getMonth() + 1, dateArriving.getYear() + 1900 ) );
			aView.addView( tvTime, new AbsoluteLayout.LayoutParams( 175, 40, 5, 180 ) );
		
			TextView tvAnkunftIst = new TextView( ASITCYardplanActivity.this );
			tvAnkunftIst.setText( String.format( "%02d:%02d", dateArriving.getHours() , dateArriving.getMinutes() ) );
			tvAnkunftIst.setTextColor( Color.BLACK );
			tvAnkunftIst.setGravity( Gravity.LEFT );
			tvAnkunftIst.setTextSize( 13 );
			aView.addView( tvAnkunftIst, new AbsoluteLayout.LayoutParams( 175, 40, 5, 220 ) );

			
			break;
		// Other states show the scheduled date, with the hour shifted back by 2. A scheduled 14:30
		// is shown as 12:30.
		default:
			// Scheduled time
			tvTime.setText( String.format( "%02d.%02d.%d", date.getDate(), date.getMonth() + 1, date.getYear() + 1900 ) );
			aView.addView( tvTime, new AbsoluteLayout.LayoutParams( 175, 40, 5, 180 ) );
		
			TextView tvKommisioniertPlan = new TextView( ASITCYardplanActivity.this );
			tvKommisioniertPlan.setText( String.format( "%02d:%02d", date.getHours() - 2 , date.getMinutes() ) );
			tvKommisioniertPlan.setTextColor( Color.BLACK );
			tvKommisioniertPlan.setGravity( Gravity.LEFT );
			tvKommisioniertPlan.setTextSize( 13 );
			aView.addView( tvKommisioniertPlan, new AbsoluteLayout.LayoutParams( 175, 40, 5, 220 ) );
			break;
		}
		
		
		// Middle divider
		View middleDivider = new View( ASITCYardplanActivity.this );
		middleDivider.setBackgroundColor( Color.BLACK );
		aView.addView( middleDivider, new AbsoluteLayout.LayoutParams( 195, 1, 0, 265 ) );
		
		// The lower band label is chosen by state. States without a case leave it empty.
		TextView tvLowerState = new TextView( ASITCYardplanActivity.this );
		switch ( aSlotEntry.getState() )
		{
		case 1: tvLowerState.setText( "Zustell Plan" );break;
		case 2: tvLowerState.setText( "Zustell Plan" );break;
		case 3: tvLowerState.setText( "Ankunft PLAN" );break;
		case 4: tvLowerState.setText( "Restzeit" );break;
		case 7: tvLowerState.setText( "Restzeit" );break;
		case 8: tvLowerState.setText( "R\u00fccklauf IST" );break;
		}
		tvLowerState.setTextColor( Color.BLACK );
		tvLowerState.setGravity( Gravity.LEFT );
		tvLowerState.setTextSize( 13 );
		aView.addView( tvLowerState, new AbsoluteLayout.LayoutParams( 195, 40, 5, 270 ) );
		
		date = new Date( aSlotEntry.getTimestamp() * 1000 );

		TextView tvLowerTime = new TextView( ASITCYardplanActivity.this );
		tvLowerTime.setTextColor( Color.BLACK );
		tvLowerTime.setGravity( Gravity.LEFT );
		tvLowerTime.setTextSize( 13 );

		switch ( aSlotEntry.getState() )
		{
		// The remaining time is printed with at least two digits: 5 minutes as "05 min", 125 as
		// "125 min".
		case 4:
			tvLowerTime.setText( String.format( "%02d min", rampMinutes ) );  
			aView.addView( tvLowerTime, new AbsoluteLayout.LayoutParams( 175, 40, 5, 310 ) );	
			break;
		case 7: 
			tvLowerTime.setText( String.format( "%02d min", minutesArriving ) );  
			aView.addView( tvLowerTime, new AbsoluteLayout.LayoutParams( 175, 40, 5, 310 ) );	
			break;
		// State 8 shows the actual reflux date and time at y = 310 and 350.
		case 8: 
			// Rueckzustellung
			tvLowerTime.setText( String.format( "%02d.%02d.%d", dateRefluxActual.getDate(), dateRefluxActual.getMonth() + 1, dateRefluxActual.getYear() + 1900 ) );
			aView.addView( tvLowerTime, new AbsoluteLayout.LayoutParams( 175, 40, 5, 310 ) );
		
			TextView tvKommisioniertRuecklauf = new TextView( ASITCYardplanActivity.this );
			tvKommisioniertRuecklauf.setText( String.format( "%02d:%02d", dateRefluxActual.getHours() , dateRefluxActual.getMinutes() ) );
			tvKommisioniertRuecklauf.setTextColor( Color.BLACK );
			tvKommisioniertRuecklauf.setGravity( Gravity.LEFT );
			tvKommisioniertRuecklauf.setTextSize( 13 );
			aView.addView( tvKommisioniertRuecklauf, new AbsoluteLayout.LayoutParams( 175, 40, 5, 350 ) );

			
			break;
			
			
		// Other states show the scheduled date and time without the two-hour shift used in the
		// middle band.
		default:
			tvLowerTime.setText( String.format( "%02d.%02d.%d", date.getDate(), date.getMonth() + 1, date.getYear() + 1900 ) );
			aView.addView( tvLowerTime, new AbsoluteLayout.LayoutParams( 175, 40, 5, 310 ) );	
	
			TextView tvZustellPlan = new TextView( ASITCYardplanActivity.this );
			tvZustellPlan.setText( String.format( "%02d:%02d", date.getHours() , date.getMinutes() ) );
			tvZustellPlan.setTextColor( Color.BLACK );
			tvZustellPlan.setGravity( Gravity.LEFT );
			tvZustellPlan.setTextSize( 13 );
			aView.addView( tvZustellPlan, new AbsoluteLayout.LayoutParams( 175, 40, 5, 350 ) );
			break;
		}		
		
		// A non-empty tractive vehicle fills the bottom strip. LKW1, LKW2 and LKW3 are matched
		// ignoring case and get their own colours; any other value keeps the label but gets no
		// background colour. A null or empty value leaves a plain white strip.
		if ( ( aSlotEntry.getTractiveVehicle() != null ) && ( aSlotEntry.getTractiveVehicle().length() > 0 ) ) 
		{
			// Traktorvehicle yes
			View view = new View( ASITCYardplanActivity.this );
			if ( "LKW1".equalsIgnoreCase( aSlotEntry.getTractiveVehicle() ) )
			{
				view.setBackgroundColor( Color.rgb( 0xff, 0xcc, 0x66 ) );
			} 
			else if ( "LKW2".equalsIgnoreCase( aSlotEntry.getTractiveVehicle() ) )
			{
				view.setBackgroundColor( Color.rgb( 0xff, 0x80, 0x00 ) );
			} 
			else if ( "LKW3".equalsIgnoreCase( aSlotEntry.getTractiveVehicle() ) )
			{
				view.setBackgroundColor( Color.rgb( 0xff, 0x65, 0x01 ) );
			}
			aView.addView( view, new AbsoluteLayout.LayoutParams( 185, 49, 1, 400 ) );
			
			// Tractive vehicle label
			TextView tvTractiveVehicle = new TextView( ASITCYardplanActivity.this );
			tvTractiveVehicle.setText( aSlotEntry.getTractiveVehicle() );
			tvTractiveVehicle.setTextColor( Color.BLACK );
			tvTractiveVehicle.setGravity( Gravity.LEFT );
			tvTractiveVehicle.setTextSize( 13 );
			aView.addView( tvTractiveVehicle, new AbsoluteLayout.LayoutParams( 175, 40, 5, 405 ) );
			
			View leftBorder = new View( ASITCYardplanActivity.this );
			leftBorder.setBackgroundColor( Color.BLACK );
			aView.addView( leftBorder, new AbsoluteLayout.LayoutParams( 1, 50, 0, 400 ) );
			
			View rightBorder = new View( ASITCYardplanActivity.this );
			rightBorder.setBackgroundColor( Color.BLACK );
			aView.addView( rightBorder, new AbsoluteLayout.LayoutParams( 1, 50, 184, 400 ) );
		} 
		else 
		{
			 // Traktorvehicle No
			View view = new View( ASITCYardplanActivity.this );
			view.setBackgroundColor( Color.WHITE );
			aView.addView( view, new AbsoluteLayout.LayoutParams( 185, 49, 1, 400 ) );			
		}
		
		// Draw borders
		View leftBorder = new View( ASITCYardplanActivity.this );
		leftBorder.setBackgroundColor( Color.BLACK );
		aView.addView( leftBorder, new AbsoluteLayout.LayoutParams ( 1, 450, 0, 0 ) );
		
		View rightBorder = new View( ASITCYardplanActivity.this );
		rightBorder.setBackgroundColor( Color.BLACK );
		aView.addView( rightBorder, new AbsoluteLayout.LayoutParams( 1, 450, 184, 0 ) ); 		
		
		View topBorder = new View( ASITCYardplanActivity.this );
		topBorder.setBackgroundColor( Color.BLACK );
		aView.addView( topBorder, new AbsoluteLayout.LayoutParams( 185, 1, 0, 0 ) );
		
		View bottomBorder = new View( ASITCYardplanActivity.this );
		bottomBorder.setBackgroundColor( Color.BLACK );
		aView.addView( bottomBorder, new AbsoluteLayout.LayoutParams ( 184, 1, 0, 399 ) );
		
		View tabBottomBorder = new View( ASITCYardplanActivity.this );
		tabBottomBorder.setBackgroundColor( Color.BLACK );
		aView.addView( tabBottomBorder, new AbsoluteLayout.LayoutParams ( 184, 1, 0, 449 ) );
	}
	
	// Creates a draggable view for the given slot entry
	private View createYardEntry( Point aPosition, SlotEntry aSlotEntry )
	{
		// The card background marks its kind: green for non-shuttle entries with lotsentour 0,
		// light grey for other non-shuttle entries, and light blue for shuttle entries.
		// refreshYardView may later override it for states 7 and 8.
		AbsoluteLayout slot = new AbsoluteLayout( ASITCYardplanActivity.this );
		
		if(aSlotEntry.isShuttle() == false) {
			if ( aSlotEntry.getLotsentour() == 0 ) {
				slot.setBackgroundColor( Color.GREEN );
			} else {
				slot.setBackgroundColor( Color.LTGRAY );
			}
		} else
			slot.setBackgroundColor( Color.rgb(140, 180, 226) );
		
		
        // Registration is needed for the openContextMenu call below to show R.menu.yardentry_menu.
        registerForContextMenu( slot );
        slot.setOnTouchListener( new OnTouchListener()
        {
			@Override
			public boolean onTouch( View aView, MotionEvent aEvent )
			{
				// Only ACTION_DOWN decides anything. A press at y <= 200 in card pixels (the upper
				// band and the top of the middle band) starts a drag; a lower press opens the menu
				// unless a drag is already running.
				if ( aEvent.getAction() == MotionEvent.ACTION_DOWN )
				{
					// Enter drag and drop mode if the user touches the upper part
					// of the yard vehicule entry
					if ( aEvent.getY() <= 200 )
					{
		                ivDragAndDropInProgress = true;
		                ClipData dragData = ClipData.newPlainText( "", "" );
		                DragShadowBuilder shadowBuilder = new View.DragShadowBuilder( aView );
		                // The card itself is passed as the drag's local state, which the frame's
		                // drop handler reads back. Dimming it to 0.4 marks it while it moves.
		                aView.startDrag( dragData, shadowBuilder, aView, 0 );
		                aView.setAlpha( 0.4f );
		                // Clearing the flag at each drag start stops a value left over from the
		                // last drag from allowing a drop before any frame is entered.
		                ivDropPositionValid = false;
					}
					else if ( ivDragAndDropInProgress == false ) 
					{
						openContextMenu( aView ); 
					}
				}
				// Every touch is consumed, so the card gets the full gesture and touches don't
				// fall through to the frame below.
				return true;
			}
        });
        slot.setOnDragListener( new OnDragListener()
        {
            @Override
            public boolean onDrag( View v, DragEvent event ) 
            {
            	switch ( event.getAction() ) 
            	{
                case DragEvent.ACTION_DRAG_ENDED:
                	// ACTION_DRAG_ENDED reaches the card whether or not the drop succeeded, so the
                	// flag and opacity are always restored here.
                	ivDragAndDropInProgress = false;
                	v.setAlpha( 1.0f );
                	break;
                }
                // Returns true: a view that declines ACTION_DRAG_STARTED gets no ACTION_DRAG_ENDED,
                // and the drag mode would never end.
                return true;
            }
        });
		
		// The content is drawn once here, and again by the drop handler after each accepted move.
		refreshYardView( slot, aSlotEntry );
		
		return slot;
	}
	
	private String mapVehicleClass( int aIndex )
	{
		// Example: vehicleclass 4 maps to "7,5t".
		String classes[] = new String[] { "PKW", "Sprinter", "3,5t", "3,5t HT", "7,5t", "7,5t HT", "H\u00e4ngerzug", "LKW-Koffer", "Sattelzugmaschine", "Abrollkipper", "Wechselchassis" };
		return classes[ aIndex ];
	}
	
	private String mapDrawingVehicle( int aIndex )
	{
		// Index 0 gives an empty label, and 1 to 3 give truck labels. Any other index throws.
		String classes[] = new String[] { "", "Truck 1", "Truck 2", "Truck 3" };
		return classes[ aIndex ];
	}

	/**
	 * Opens the date/time picker dialog preset to now. On accept, the chosen moment goes into the
	 * button's tag as epoch milliseconds (unlike the seconds stored in SlotEntry) and into its
	 * text as dd.MM.yyyy HH:mm.
	 */
	private void showDateDialog( final Button aDateButton )
	{
		View view = getLayoutInflater().inflate( R.layout.datetimepickerdialog, null );
		Date date = new Date();
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setView( view );
		final AlertDialog dialog = builder.create();
		final DatePicker datePicker = ( DatePicker ) view.findViewById( R.id.datePicker );
		// Date years are offset by 1900, while the DatePicker takes the full year; both count
		// months from 0.
		datePicker.updateDate( date.getYear() + 1900, date.getMonth(), date.getDate() );
		final TimePicker timePicker = ( TimePicker ) view.findViewById( R.id.timePicker );
		timePicker.setIs24HourView( true );
		timePicker.setCurrentHour( date.getHours() );
		timePicker.setCurrentMinute( date.getMinutes() );
		Button acceptButton = ( Button ) view.findViewById( R.id.accept );
		acceptButton.setOnClickListener( new View.OnClickListener() 
		{
		    @Override
		    public void onClick( View v ) 
		    {
		        Date date = new Date();
		        // The picked values overwrite the fields of a fresh current Date. Year and month
		        // are set before the day, and seconds are zeroed.
		        date.setYear( datePicker.getYear() - 1900 );
		        date.setMonth( datePicker.getMonth() ); 
		        date.setDate( datePicker.getDayOfMonth() );
		        date.setHours( timePicker.getCurrentHour() );
		        date.setMinutes( timePicker.getCurrentMinute() );
		        date.setSeconds( 0 );
		        aDateButton.setTag( Long.valueOf( date.getTime() ) );
		        aDateButton.setText( String.format( 
		            "%02d.%02d.%d %02d:%02d", date.getDate(), date.getMonth() + 1, datePicker.getYear(), date.getHours(), date.getMinutes() ) );
		        dialog.dismiss();
		    }
		});
		dialog.show();
	}
	
	/**
	 * get() waits for doInBackground and returns its Boolean, so the caller gets a synchronous
	 * result. An exception from get() leaves the result false.
	 */
	private boolean createNewEntry( final SlotEntry aSlotEntry )
	{
		boolean retVal = false;
		
		try {
			retVal = new AsyncTask< Void, Void, Boolean >() {
				private AlertDialog alertDialog;
				private boolean error;
				private String errorMessage;
						
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					Builder alertDialogBuilder = new AlertDialog.Builder( ASITCYardplanActivity.this ); 
					alertDialogBuilder.setTitle( "Information" );
					alertDialogBuilder.setMessage( "Eintrag wird angelegt, bitte warten." );
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// Create the new yardplan entry in the server database
						String xmlString = "<operation op=\"new_obj\" auth=\"" + ASApp.Instance.getServiceAuthToken() + 
							"\"><type>yardentry</type><data>" + aSlotEntry.toString() + " </data></operation>";
						// The whole XML operation is URL-encoded into one query parameter.
						// URLEncoder.encode(String) uses the platform default charset.
						String answer = Util.processHTTPRequest( ASApp.Instance.getServiceURL() + "/?operation=" + URLEncoder.encode( xmlString ) );
						if ( answer != null ) {
							Node rootNode = Util.parseXML( answer );
							// Only a root succ attribute of 1 counts as success. A null answer,
							// any other value or any exception gives false.
							if ( XMLUtils.getIntFromNodeAttribute( rootNode, "succ" ) == 1 ) {
								// Update the primary key from the server
								Node idNode = XMLUtils.getChildByName( rootNode, "io_id" );
								// The io_id returned by the server replaces the -1 that the
								// SlotEntry constructor sets.
								aSlotEntry.setId( XMLUtils.getLongFromNodeValue( idNode ) );
								
								return true;
							}
						}
					} catch ( Exception ex ) {
						ex.printStackTrace();
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					alertDialog.dismiss();
					alertDialog = null;
					if ( error ) {
						Builder alertDialogBuilder = new AlertDialog.Builder( ASITCYardplanActivity.this ); 
						alertDialogBuilder.setTitle( "Fehler" );
						alertDialogBuilder.setMessage( errorMessage );
						alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int id) { 
							}
						});
						alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				}
			}.execute( ( Void ) null ).get();
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
		return retVal;
	}
	
	private void loadSlotEntries()
	{
		try {
			// Asks for all job objects with ind0 set to 0. The answer is only printed, and
			// failures are only logged, so this call never changes what loadEntries returns.
			String xmlString = "<operation op=\"get_obj\" mode=\"all\" auth=\"" + ASApp.Instance.getServiceAuthToken() + 
					"\"><ind0>0</ind0>" + "<type>job</type></operation>";
			String answer = Util.processHTTPRequest( ASApp.Instance.getServiceURL() + "/?operation=" + URLEncoder.encode( xmlString ) );
			
			System.out.println( answer );
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	// An entry is shown if its state is relevant and it is scheduled for today
	private boolean isEntryValid( SlotEntry aSlotEntry )
	{
        // Rejects states 5, 6 and 9 or higher. For example, state 4 passes, and state 6 or 9 is
        // dropped.
        if ( ( aSlotEntry.getState() > 4 && aSlotEntry.getState() < 7 ) || aSlotEntry.getState() >= 9 ) {
        	return false;
        }
        
		Date currentDate = new Date();
		Date slotDate = new Date( aSlotEntry.getTimestamp() * 1000 );
		// Only day of month and month are compared; the year is not part of the test.
		if ( ( slotDate.getDate() == currentDate.getDate() ) && ( slotDate.getMonth() == currentDate.getMonth() ) ) {
			return true;
		}
		
		return false;
	}
	
	private boolean loadEntries()
	{
		try {
			Date date = new Date();
			// SimpleDateFormat prints only yyyy-MM-dd, so resetting the time fields leaves the
			// string as today's local date.
			date.setHours( 0 );
			date.setMinutes( 0 );
			date.setSeconds( 0 );
			SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
			String dateString = dateFormat.format( date ); // Current day as a string
			
			loadSlotEntries();
			
			// The request selects job objects whose ind1 equals today's date string.
			String xmlString = "<operation op=\"get_obj\" mode=\"all\" auth=\"" + ASApp.Instance.getServiceAuthToken() + 
					"\"><type>job</type><ind1>" + dateString  + "</ind1></operation>";
			String answer = Util.processHTTPRequest( ASApp.Instance.getServiceURL() + "/?operation=" + URLEncoder.encode( xmlString ) );
			// A null answer or a succ value other than 1 ends in false. A successful answer with
			// no objs node or no obj children returns true, so an empty yard is not an error.
			if ( answer != null ) {
				Node rootNode = Util.parseXML( answer );
				if ( XMLUtils.getIntFromNodeAttribute( rootNode, "succ" ) == 1 ) {
					Node objectsNode = XMLUtils.getChildByName( rootNode, "objs" );
					if ( objectsNode != null ) {
						List< Node > objects = XMLUtils.getElementsByName( objectsNode, "obj" );
						if ( objects != null && objects.size() > 0 ) {
							for ( Node objectNode : objects ) {
								Node dataNode = XMLUtils.getChildByName( objectNode, "data" );
								if ( dataNode != null ) {
									String encodedXML = XMLUtils.getStringFromNodeValue( dataNode );
									// Strips a CDATA wrapper: 9 characters for the opening
									// "<![CDATA[" and the last 3 characters. For example,
									// "<![CDATA[<job/>]]>" becomes "<job/>".
									if ( encodedXML.startsWith( "<![CDATA[" ) ) {
										encodedXML = encodedXML.substring( 9 );
										encodedXML = encodedXML.substring( 0, encodedXML.length() - 3 );
									}
									// If the text still ends in ']' after that step, one more
									// character is cut.
									if ( encodedXML.endsWith( "]" ) ) {
										encodedXML = encodedXML.substring( 0, encodedXML.length() - 1 );
									}
									SlotEntry slotEntry = new SlotEntry();
									slotEntry.fromString( encodedXML );
									// The id comes from the obj element's io_id attribute and
									// overrides any id in the data.
									slotEntry.setId( XMLUtils.getIntFromNodeAttribute( objectNode, "io_id" ) );

									// Skip entries that are not relevant for today's yard
									if ( isEntryValid( slotEntry ) ) {
										// Entries in state 1 or 7 only collect here, and
										// refreshArrivingSection lays them out afterwards. Any
										// other valid entry goes straight to its stored cell,
										// which must lie inside the 13 x 3 grid; otherwise the
										// exception is caught and the load returns false.
										switch ( slotEntry.getState() )
										{
										case 1:
										case 7:
											ivArrivingEntries.add( slotEntry );
											break;
											
										default:
											SlotInfo slotInfo = new SlotInfo( slotEntry.getSlotX(), slotEntry.getSlotY(), slotEntry );
											final Point position = calcPosition( slotInfo.X, slotInfo.Y );
											final View yardEntryView = createYardEntry( position, slotEntry );
											yardEntryView.setTag( slotInfo );
											ivSlots[ slotInfo.X ][ slotInfo.Y ] = yardEntryView;
											// This runs inside doInBackground, so adding to the
											// layout is posted to the UI thread.
											runOnUiThread( new Runnable() { 
												public void run() {
													ivLayout.addView( yardEntryView, new AbsoluteLayout.LayoutParams( 
														185, 450, position.x, position.y ) );
										        }
									        });
										}
									}
								}
							}
							return true;
						}
					}
					return true;
				}
			}		
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Used by the drop handler and by the returncomplete menu item. Like createNewEntry, it blocks
	 * in get() and returns false on a failed answer or any exception.
	 */
	private boolean modifyEntry( final SlotEntry aSlotEntry )
	{
		boolean retVal = false;
		
		try {
			retVal = new AsyncTask< Void, Void, Boolean >() {
				private AlertDialog alertDialog;
				private boolean error;
				private String errorMessage;
						
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					Builder alertDialogBuilder = new AlertDialog.Builder( ASITCYardplanActivity.this ); 
					alertDialogBuilder.setTitle( "Information" );
					alertDialogBuilder.setMessage( "Eintrag wird ge\u00e4ndert, bitte warten." );
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// Modify the yardplan entry in the server database
						String xmlString = "<operation op=\"upd_obj\" auth=\"" + ASApp.Instance.getServiceAuthToken() + 
							"\"><io_id>" + aSlotEntry.getId() + "</io_id><ind0>" + aSlotEntry.getState() + "</ind0><data>" + aSlotEntry.toString() + "</data></operation>";
						String answer = Util.processHTTPRequest( ASApp.Instance.getServiceURL() + "/?operation=" + URLEncoder.encode( xmlString ) );
						if ( answer != null ) {
							Node rootNode = Util.parseXML( answer );
							if ( XMLUtils.getIntFromNodeAttribute( rootNode, "succ" ) == 1 ) {
								// Update the primary key from the server
								Node idNode = XMLUtils.getChildByName( rootNode, "io_id" );
								// On success the entry's id is replaced with the io_id from the
								// reply.
								aSlotEntry.setId( XMLUtils.getLongFromNodeValue( idNode ) );
								
								return true;
							}
						}
					} catch ( Exception ex ) {
						ex.printStackTrace();
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					alertDialog.dismiss();
					alertDialog = null;
					if ( error ) {
						Builder alertDialogBuilder = new AlertDialog.Builder( ASITCYardplanActivity.this ); 
						alertDialogBuilder.setTitle( "Fehler" );
						alertDialogBuilder.setMessage( errorMessage );
						alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int id) { 
							}
						});
						alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				}
			}.execute( ( Void ) null ).get();
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
		return retVal;
	}

	private void startDeleteEntry( final SlotEntry aSlotEntry )
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this ); 
		alertDialogBuilder.setTitle( "Sicherheitsabfrage" );
		alertDialogBuilder.setMessage( "Eintrag wirklich l\u00f6schen?" );
		alertDialogBuilder.setPositiveButton( "Ja", new DialogInterface.OnClickListener() {
			
			public void onClick( DialogInterface aDialog, int aId ) {
				// Only "Ja" triggers the delete. "Nein" just lets the dialog close.
				deleteEntry( aSlotEntry );
			  }
		});
		alertDialogBuilder.setNegativeButton( "Nein", new DialogInterface.OnClickListener() {
		
			public void onClick( DialogInterface aDialog, int aId ) {
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Sends del_obj with the entry's server id and, like the other calls, returns the background
	 * result through get().
	 */
	private boolean deleteEntry( final SlotEntry aSlotEntry )
	{
		boolean retVal = false;
		
		try {
			retVal = new AsyncTask< Void, Void, Boolean >() {
				private AlertDialog alertDialog;
				private boolean error;
				private String errorMessage;
						
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					Builder alertDialogBuilder = new AlertDialog.Builder( ASITCYardplanActivity.this ); 
					alertDialogBuilder.setTitle( "Information" );
					alertDialogBuilder.setMessage( "Eintrag wird gel\u00f6scht, bitte warten." );
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// Delete the entry from the server
						String xmlString = "<operation op=\"del_obj\" auth=\"" + ASApp.Instance.getServiceAuthToken() + 
							"\"><io_id>" + aSlotEntry.getId() + "</io_id></operation>";
						String answer = Util.processHTTPRequest( ASApp.Instance.getServiceURL() + "/?operation=" + URLEncoder.encode( xmlString ) );
						if ( answer != null ) {
							Node rootNode = Util.parseXML( answer );
							if ( XMLUtils.getIntFromNodeAttribute( rootNode, "succ" ) == 1 ) {
								return true;
							}
						}
					} catch ( Exception ex ) {
						ex.printStackTrace();
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					alertDialog.dismiss();
					alertDialog = null;
					// On success, the card removed is ivCurrentlySelectedView, and the cell freed
					// is the one at the entry's stored coordinates. The entry must therefore
					// belong to the card whose menu was opened last.
					if ( error == false ) {
						ivSlots[ aSlotEntry.getSlotX() ][ aSlotEntry.getSlotY() ] = null;
						ivLayout.removeView( ivCurrentlySelectedView );
					} else {
						Builder alertDialogBuilder = new AlertDialog.Builder( ASITCYardplanActivity.this ); 
						alertDialogBuilder.setTitle( "Fehler" );
						alertDialogBuilder.setMessage( errorMessage );
						alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int id) { 
								dialog.dismiss();
							}
						});
						alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				}
			}.execute( ( Void ) null ).get();
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
		return retVal;
	}
	
	// Places all arriving entries side by side in the approach row
	private void refreshArrivingSection()
	{
		if ( ivArrivingEntries != null & ivArrivingEntries.size() > 0 ) {
			Iterator< SlotEntry > i = ivArrivingEntries.iterator();
			if ( i.hasNext() == false ) {
	        	return;
	        }
			
			int xPosition = 0;
			// Arriving entries take approach row columns 0, 1, 2… in list order, and that cell
			// becomes their slot; the grid has 13 columns, so entries beyond them are not shown.
			for ( SlotEntry slotEntry : ivArrivingEntries ) {
				// ivSlots.length is the number of columns (13) because the first index is the
				// column, so at most 13 arriving entries get a card.
				if ( xPosition == ivSlots.length ) {
					break;
				}
				// The entry's coordinates are changed only locally here; nothing is sent to the
				// server.
				slotEntry.setSlotX( xPosition );
				slotEntry.setSlotY( 2 );
				SlotInfo slotInfo = new SlotInfo( xPosition, 2, slotEntry );
				final Point position = calcPosition( xPosition , 2 );
				final View yardEntryView = createYardEntry( position, slotEntry );
				yardEntryView.setTag( slotInfo );
				ivSlots[ slotInfo.X ][ slotInfo.Y ] = yardEntryView;
				// Called from doInBackground, so the card is added on the UI thread.
				runOnUiThread( new Runnable() { 

					public void run() {
						ivLayout.addView( yardEntryView, new AbsoluteLayout.LayoutParams( 
							185, 450, position.x, position.y ) );
			        }
		        });
				
				xPosition++;
			}
		}
	}
	
	/**
	 * Typed accessors over GenericXMLHolder's keyed data. Each getter and setter pair must use the
	 * same key string, since toString serialises those keys into the data of new_obj and upd_obj,
	 * and fromString reads them back.
	 */
	public class SlotEntry extends GenericXMLHolder 
	{
		public SlotInfo Slot;
		
		public SlotEntry()
		{
			super();
			// -1 marks an entry that has no server id yet; createNewEntry and modifyEntry replace
			// it with the io_id from the reply.
			setId( -1 );
		}
		
		public String toString()
		{
			// Serialises the entry under the element name "job", the type that loadEntries
			// requests.
			return toString( "job" ); 
		}
		
		public void setState( int aState ) { setData( "state", new Integer( aState ) ); }
		public void setId( int aId ) { setData( "id", new Integer( aId ) ); }
		/**
		 * The key "sheduled_time" has to match getTimestamp and the server's data exactly.
		 */
		public void setTimestamp( long aTimestamp ) { setData( "sheduled_time", new Long( aTimestamp ) ); }
		public void setAdmissionActual( long aTimestamp ) { setData( "admission_actual_time", new Long( aTimestamp ) ); }
		public void setRampTime( long aTimestamp ) { setData( "ramp_time", new Long( aTimestamp ) ); }
		public void setRefluxActualTime(long aTimestamp) { setData ("reflux_actual_time", new Long( aTimestamp)); }
		public void setDuration( int aDuration ) { setData( "duration", new Integer( aDuration ) ); }
		public void setVehicle( String aVehicle ) { setData( "vehicle", aVehicle ); }
		public void setWarenklasse( int aWarenklasse ) { setData( "warenklasse", new Integer( aWarenklasse ) ); }
		public void setMandator( String aMandator ) { setData( "mandator", aMandator ); }
		public void setTelephone( String aTelephone ) { setData( "telephone", aTelephone ); }
		public void setDrivername( String aDrivername ) { setData( "drivername", aDrivername ); }
		public void setEquipmentId( String aEquipmentId ) { setData( "equipmentid", aEquipmentId ); }
		public void setEquipmentClass( int aEquipmentClass ) { setData( "equipmentclass", new Integer( aEquipmentClass) ); }
		public void setDelay( int aDelay ) { setData( "delay", new Integer( aDelay ) ); }
		public void setLotsentour( int aLotsentour ) { setData( "lotsentour", new Integer( aLotsentour ) ); }
		public void setSlotX( int aSlotX ) { setData( "slot_x", new Integer( aSlotX ) ); }
		public void setSlotY( int aSlotY ) { setData( "slot_y", new Integer( aSlotY ) ); }
		public void setVehicleId( String aVehicleId ) { setData( "vehicleid", aVehicleId ); }
		public void setShipmentId( String aShipmentId ) { setData( "shipmentid", aShipmentId ); }
		public void setVehicleClass( int aVehicleClass ) { setData( "vehicleclass", new Integer( aVehicleClass ) ); }
		public void setDrawingVehicle( int aDrawingVehicle ) { setData( "drawingvehicle", new Integer( aDrawingVehicle ) ); }
		
		public int getState() { return getInt( "state" ); }
		public int getSlotId() { return getInt( "slotid" ); }
		public String getShipmentId() { return getString( "shipmentid" ); }
		public long getTimestamp() { return getLong( "sheduled_time" ); }
		public long getRampTimestamp() { return getLong( "ramp_time" ); }
		/**
		 * No setter in this class writes "distraction_actual_time", so its value comes only from
		 * loaded data.
		 */
		public long getDistractionTimestamp() { return getLong( "distraction_actual_time" ); }
		public long getAdmissionActual() { return getLong( "admission_actual_time" ); }
		public long getRefluxActualTime(){ return getLong( "reflux_actual_time" ); }
		public int getDuration() { return getInt( "duration" ); }
		public String getVehicle() { return getString( "vehicle" ); }
		public String getVehicleId() { return getString( "vehicleid" ); }
		public int getVehicleClass() { return getInt( "vehicleclass" ); }
		public int getWarenklasse() { return getInt( "warenklasse" ); }
		public String getMandator() { return getString( "mandator" ); }
		public String getTelephone() { return getString( "telephone" ); }
		public String getDrivername() { return getString( "drivername" ); }
		public String getEquipmentId() { return getString( "equipmentid" ); }
		public int getEquipmentClass() { return getInt( "equipmentclass" ); }
		public int getDelay() { return getInt( "delay" ); }
		public int getLotsentour() { return getInt( "lotsentour" ); }
		public int getId() { return getInt( "id" ); }
		public int getSlotX() { return getInt( "slot_x" ); }
		public int getSlotY() { return getInt( "slot_y" ); }
		public int getDrawingVehicle() { return getInt( "drawingvehicle" ); }
		public Boolean isShuttle () { return getBoolean( "is_shuttle" ); }
		public String getTractiveVehicle() { return getString( "tractive_vehicle" ); }
	}
	
	/**
	 * Tag object for both kinds of view: frames carry a column X and row Y with a null entry, and
	 * cards also carry their SlotEntry. The drop handler takes X and Y from the frame and the
	 * entry from the card.
	 */
	class SlotInfo
	{
		public int X;
		public int Y;
		public SlotEntry SlotEntry;
		
		public SlotInfo( int aX, int aY, SlotEntry aSlotEntry )
		{
			X = aX;
			Y = aY;
			SlotEntry = aSlotEntry;
		}
		
		public SlotInfo( int aX, int aY )
		{
			X = aX;
			Y = aY;
			SlotEntry = null;
		}
	}
}
