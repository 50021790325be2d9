/*
 * Draws a fixed yard grid of 13 columns by 3 rows on an AbsoluteLayout, loads job entries from a
 * server through XML operations sent over HTTP, and shows each entry as a cell view that can be
 * dragged to another free cell or onto a red leave area. At start, onCreate draws the empty cell
 * frames and headers, then a background task runs loadEntries and refreshArrivingSection, which
 * post the entry views to the UI thread. Drops and context menu actions change an entry, send it
 * with modifyEntry, and redraw it with refreshYardView. modifyEntry blocks until the server
 * answers. Shared state is the ivSlots occupancy grid, indexed [column][row], plus the selected
 * view, the drag flags and the list of arriving entries.
 */
package de.renlalia.views.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import de.renlalia.app.ASApp;
import de.renlalia.app.R;
import de.renlalia.util.GenericXMLHolder;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

@SuppressLint("SimpleDateFormat")
public class ASITCRampActivity extends Activity implements View.OnTouchListener 
{
	/**
	 * Codes 0 to 33, one per cell function. FUNCTIONS places them on the grid. The drop handler
	 * tests them by value: RAMP1 to RAMP5 as a range, and SHUTTLE alone.
	 */
	private static long TRANSIT1 = 0;
	private static long TRANSIT2 = 1;
	private static long TRANSIT3 = 2;
	private static long TRANSIT4 = 3;
	private static long TRANSIT5 = 4;
	private static long TRANSIT6 = 5;
	private static long TRANSIT7 = 6;
	private static long TRANSIT8 = 7;
	private static long TRANSIT9 = 8;
	private static long TRANSIT10 = 9;
	private static long TRANSIT11 = 10;
	private static long TRANSIT12 = 11;
	
	/**
	 * The ramp codes 12 to 16 must stay consecutive, because the slot drop handler checks for a
	 * ramp cell with "function >= RAMP1 && function <= RAMP5".
	 */
	private static long RAMP1 = 12;
	private static long RAMP2 = 13;
	private static long RAMP3 = 14;
	private static long RAMP4 = 15;
	private static long RAMP5 = 16;
	
	private static long RECY1 = 17;
	private static long RECY2 = 18;
	
	private static long PRESS1 = 19;
	private static long PRESS2 = 20;
	private static long PRESS3 = 21;
	private static long PRESS4 = 22;
	
	private static long HDL1 = 23;
	private static long HDL2 = 24;
	private static long HDL3 = 25;
	private static long HDL4 = 26;
	
	private static long SLOT1 = 27;
	private static long SLOT2 = 28;
	private static long SLOT3 = 29;
	private static long SLOT4 = 30;
	private static long SLOT5 = 31;
	private static long SLOT6 = 32;
	
	private static long SHUTTLE = 33;
	
	/**
	 * Indexed [row][column], so FUNCTIONS[Y][X], the reverse of ivSlots. For example, row 0 column
	 * 2 gives RAMP3 (14) and row 2 column 6 gives SHUTTLE (33). Row 1 columns 6 to 10 hold 0, the
	 * same value as TRANSIT1. The labels in initMainLayout follow the same column order.
	 */
	private static long[][] FUNCTIONS = 
	{ 
		{ RAMP1, RAMP2, RAMP3, RAMP4, RAMP5, RECY1, RECY2, PRESS1, PRESS2, PRESS3, PRESS4, SLOT1, SLOT2 },
		{ TRANSIT1, TRANSIT2, TRANSIT3, TRANSIT4, TRANSIT5, TRANSIT6, 0, 0, 0, 0, 0, SLOT3, SLOT4 },
		{ TRANSIT7, TRANSIT8, TRANSIT9, TRANSIT10, TRANSIT11, TRANSIT12, SHUTTLE, HDL1, HDL2, HDL3, HDL4, SLOT5, SLOT6 }
	};
	
	/**
	 * Container for every header, cell frame, entry view and the leave area. Children are placed
	 * by absolute pixel coordinates.
	 */
	private AbsoluteLayout ivLayout;
	/**
	 * Occupancy grid indexed [column][row], 13 by 3. A null cell is free. The slot drop handler
	 * refuses any target whose cell is not null, so each drop, delete or leave must clear or set
	 * the matching cell.
	 */
	private View[][] ivSlots;
	/**
	 * Set when a drag starts from an entry's upper part, and cleared on ACTION_DRAG_ENDED. While
	 * it is true, a touch on an entry's lower part does not open the context menu.
	 */
	private boolean ivDragAndDropInProgress;
	/**
	 * The entry view whose lower part was last touched. The context menu actions, the tractive
	 * unit dialog and deleteEntry all work on the SlotInfo in its tag.
	 */
	private View ivCurrentlySelectedView;
	/**
	 * Becomes true when a drag enters a drop target and false when it leaves one or a new drag
	 * starts. The slot drop handler acts only while it is true.
	 */
	private boolean ivDropPositionValid;
	/**
	 * Entries loaded in state AT_RAMP. refreshArrivingSection lays them out in row 1. An entry is
	 * removed from the list when it is dropped onto a ramp cell.
	 */
	private List<SlotEntry> ivArrivingEntries;

	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
	
		// Android requires window features to be requested before setContentView adds the content,
		// so this call must stay first.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.itc_yard );
		ivLayout = (AbsoluteLayout)findViewById( R.id.itc_yard_layout );
		ivArrivingEntries = new ArrayList<SlotEntry>( );
		// Sized [13][3] to match the grid, so indices are [column][row], the same order as the
		// SlotInfo X and Y fields.
		ivSlots = new View[13][3];
		
	    initMainLayout( );
	    
	    // Row 0 gets a frame in every one of the 13 columns. The left edge is 20 + i * 195, so
	    // column 3 starts at x 605. Each cell is 185 wide, which leaves a 10 pixel gap. Each
	    // frame's tag is a SlotInfo without an entry, which the drop handler reads for the target
	    // coordinates.
	    for( int i = 0; i < 13; i++ )
	    {
	    	int x = 20 + i * 195; int y = 55;
	    	View view = createYardSkeleton( new Point( x, y ) );
	    	view.setTag( new SlotInfo( i, 0 ) );
	    	ivLayout.addView( view, new AbsoluteLayout.LayoutParams( 185, 450, x, y ) );
	    }
	    
	    // Row 1 gets frames only in columns 0 to 5 here and in columns 11 and 12 below. Columns 6
	    // to 10 of row 1 have no drop target, and the leave area is placed in that gap.
	    for( int i = 0; i < 6; i++ )
	    {
	    	int x = 20 + i * 195; int y = 565;
	    	View view = createYardSkeleton( new Point( x, y ) );
	    	view.setTag( new SlotInfo( i, 1 ) );
	    	ivLayout.addView( view, new AbsoluteLayout.LayoutParams( 185, 450, x, y ) );
	    }
	    
	    for( int i = 11; i < 13; i++ )
	    {
	    	int x = 20 + i * 195; int y = 565;
	    	View view = createYardSkeleton( new Point( x, y ) );
	    	view.setTag( new SlotInfo( i, 1 ) );
	    	ivLayout.addView( view, new AbsoluteLayout.LayoutParams( 185, 450, x, y ) );
	    }
	    
	    // Row 2 starts at y 1070, which is 565 + 450 + 55, leaving room for the row 2 headers at y
	    // 1020.
	    for( int i = 0; i < 13; i++ )
	    {
	    	int x = 20 + i * 195; int y = 1070;
	    	View view = createYardSkeleton( new Point( x, y ) );
	    	view.setTag( new SlotInfo( i, 2 ) );
	    	ivLayout.addView( view, new AbsoluteLayout.LayoutParams( 185, 450, x, y ) );
	    }
	    
	    // The Point argument is not read by createLeaveView. The position comes only from the
	    // layout params: 500 by 150 at (1450, 695), inside the empty part of row 1 that spans x
	    // 1385 to 2155.
	    View view = createLeaveView( new Point( 2000, 900 ) );
	    ivLayout.addView( view, new AbsoluteLayout.LayoutParams( 500, 150, 1450, 695 ) );
	    
	    // A null service URL counts as a failed login. The else branch shows the server's answer
	    // and ends the activity when OK is pressed.
	    if( ASApp.Instance.getServiceURL( ) != null )
		{
			// Loading runs off the UI thread. onPreExecute shows a wait dialog on the UI thread,
			// doInBackground calls loadEntries and refreshArrivingSection, and onPostExecute
			// removes the dialog. Both loaders hand their addView calls to runOnUiThread for this
			// reason.
			new AsyncTask<Void, Void, Void>()
			{
				private boolean ivError;
		    	private String ivErrorMessage;
		    	private boolean ivFinishActivity;
		    	private AlertDialog ivAlertDialog;
		    	
				protected void onPreExecute( )
				{
					super.onPreExecute( );
					ivError = false;
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ASITCRampActivity.this );
					alertDialogBuilder.setTitle( "Information" );
					alertDialogBuilder.setMessage( "Daten werden geladen, bitte warten." );
					ivAlertDialog = alertDialogBuilder.create( );
					ivAlertDialog.show( );
				}
				
				@Override
				protected Void doInBackground( Void... params )
				{
					boolean error = false;
					// The arriving row is laid out only after loadEntries has returned true,
					// because that call is what fills ivArrivingEntries.
					if( loadEntries( ) == true )
						refreshArrivingSection( );
					else
						error = true;
					
					if( error == true )
					{
						ivError = true;
						ivFinishActivity = true;
						ivErrorMessage = "Die Einträge konnten nicht geladen werden."; 
					}
					
					return null;
				}
				
				protected void onPostExecute( Void result ) 
			    {
					// The wait dialog is always closed. An error dialog follows only when loading
					// failed, and its OK button then finishes the activity.
					ivAlertDialog.dismiss( );
					ivAlertDialog = null;
					
					if( ivError == true )
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ASITCRampActivity.this );
						alertDialogBuilder.setTitle( "Fehler" );
						alertDialogBuilder.setMessage( ivErrorMessage );
						alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener( ) 
						{
				    		public void onClick( DialogInterface dialog, int id ) 
				    		{
				    			if( ivFinishActivity == true )
				    				ASITCRampActivity.this.finish( );
				    		}
				    	} ) ;
	
						ivAlertDialog = alertDialogBuilder.create( );
						ivAlertDialog.show( );
					}
			    }
				
			}.execute( (Void)null );
		}
		else
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
			alertDialogBuilder.setTitle( "Fehler" );
			alertDialogBuilder.setMessage( "Anmeldung fehlgeschlagen!\nAntwort des Servers: " 
					+ ASApp.Instance.getServiceAnswer( ) );
			alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() 
			{
	    		public void onClick( DialogInterface dialog, int id ) 
	    		{
	    			ASITCRampActivity.this.finish( );
	    		}
	    	} ) ;

			AlertDialog alertDialog = alertDialogBuilder.create( );
			alertDialog.show( );
		}
	}

	@Override
	protected void onResume( ) 
	{
		super.onResume( );
	}

	@Override
	protected void onPause( ) 
	{
		super.onPause( );
	}

	@Override
	public boolean onTouch( View view, MotionEvent event ) 
	{
		// Returns true, so any view this listener is set on consumes every touch event it
		// receives.
		return true;
	}
	
	/**
	 * Chooses between the two ramp menus. When the menu is opened from the entry touch handler,
	 * that handler has already stored the touched view in ivCurrentlySelectedView, so the tag read
	 * here belongs to the same view as v.
	 */
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenuInfo menuInfo ) 
	{
		super.onCreateContextMenu( menu, v, menuInfo );
		
		SlotInfo slotinfo = (SlotInfo) ivCurrentlySelectedView.getTag( );
		ivCurrentlySelectedView = v;
		
		MenuInflater menuInflater = getMenuInflater( );
		// The extended menu appears only when the entry exists and its shuttle flag is true. An
		// entry view without an entry, or a non-shuttle entry, gets the plain menu.
		if( slotinfo != null && slotinfo.SlotEntry != null && slotinfo.SlotEntry.isShuttle( ) == true )
			menuInflater.inflate( R.menu.ramp_menu_extended, menu );
		else
			menuInflater.inflate( R.menu.ramp_menu, menu );
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem item ) 
	{
		// Both actions use ivCurrentlySelectedView. "empty" sets the state to EMPTY, sends the
		// entry, and redraws the cell only when the server accepts the change.
		switch( item.getItemId( ) )
		{
			case R.id.assign_tractiveunit:
				showAssignTractiveUnitDialog( );
				break;
			case R.id.empty:
			{
				SlotInfo slotinfo = (SlotInfo)ivCurrentlySelectedView.getTag( );
				slotinfo.SlotEntry.setState( SlotEntry.EMPTY );
				
				if( modifyEntry( slotinfo.SlotEntry ) == true )
					refreshYardView( (AbsoluteLayout) ivCurrentlySelectedView, slotinfo.SlotEntry );
				
				break;
			}
				
		}
		
		// The call is passed on to the superclass whether or not an item was handled here.
		return super.onContextItemSelected( item );
	}
	
	/**
	 * Turns grid coordinates into the top-left pixel of a cell, using the same formula as
	 * onCreate. For example, (2, 1) gives (20 + 2 * 195, 565) = (410, 565). A row outside 0 to 2
	 * keeps the default y of 85.
	 */
	private Point calcPosition( int aX, int aY )
	{
		int x = 20 + aX * 195, y = 85;
		switch( aY )
		{
			case 0:
				y = 55;
				break;
			case 1:
				y = 565;
				break;
			case 2:
				y = 1070;
				break;
			default:
				break;
		}
		
		return new Point( x, y );
	}
	
	/**
	 * Adds the header labels above each row and the yellow arriving band. A header is added only
	 * where a cell frame exists: all 13 columns of row 0, columns 11 and 12 of row 1, and columns
	 * 6 to 12 of row 2.
	 */
	private void initMainLayout( )
	{
		// The three header arrays are indexed by column. Empty strings fill the columns that get
		// no header, so every index lines up with FUNCTIONS.
		String[] uberschriftenZeile1 = 
			{"Rampe 1", 
		     "Rampe 2", 
		     "Rampe 3", 
		     "Rampe 4", 
		     "Rampe 5", 
		     "Recy 1", 
		     "Recy 2", 
		     "Presse 1", 
		     "Presse 2", 
		     "Presse 3", 
		     "Presse 4", 
		     "Platz 1",  
		     "Platz 2"};

		String[] uberschriftenZeile2 = 
			{"", 
		     "", 
		     "", 
		     "", 
		     "", 
		     "", 
		     "", 
		     "", 
		     "", 
		     "", 
		     "", 
		     "Platz 3",  
		     "Platz 4" };

		String[] uberschriftenZeile3 = 
			{"", 
		     "", 
		     "", 
		     "", 
		     "", 
		     "", 
		     "Shuttle",
		     "HDL 1", 
		     "HDL 2", 
		     "HDL 3", 
		     "HDL 4", 
		     "Platz 5", 
		     "Platz 6"};
		
		//die aktuell ankommenden bzw. gerade rangierten Fahrzeuge
		TextView view = new TextView( this );
		// This band at (20, 510) is 1160 wide, so it ends at x 1180, the right edge of column 5
		// (20 + 5 * 195 + 185). It covers exactly the row 1 columns that refreshArrivingSection
		// can fill.
		view.setText( "Unterwegs" );
    	view.setTextColor( Color.BLACK );
    	view.setGravity( Gravity.CENTER );
    	view.setBackgroundColor( Color.YELLOW );
    	ivLayout.addView( view, new AbsoluteLayout.LayoutParams( 1160, 50, 20, 510 ) );
		
    	// Row 0 headers sit at y 0, just above the cells at y 55.
    	for( int i = 0; i < 13; i++ )
    	{
    		int x = 20 + i * 195;
	    	TextView text0 = new TextView( this );
	    	text0.setText( uberschriftenZeile1[i] );
	    	text0.setTextColor( Color.BLACK );
	    	text0.setGravity( Gravity.CENTER );
    		text0.setBackgroundColor( Color.argb( 255, 70, 137, 64 ) );
	    	ivLayout.addView( text0, new AbsoluteLayout.LayoutParams( 185, 50, x, 0 ) );
    	}
    	
    	// Only columns 11 and 12 of row 1 have headers, at y 510, sharing that line with the
    	// arriving band on the left.
    	for( int i = 11; i < 13; i++ )
    	{
    		int x = 20 + i * 195;
	    	TextView text0 = new TextView( this );
	    	text0.setText( uberschriftenZeile2[i] );
	    	text0.setTextColor( Color.BLACK );
	    	text0.setGravity( Gravity.CENTER );
    		text0.setBackgroundColor( Color.argb( 255, 70, 137, 64 ) );
	    	ivLayout.addView( text0, new AbsoluteLayout.LayoutParams( 185, 50, x, 510 ) );
    	}
    	
    	// Row 2 headers start at column 6, so "Shuttle" appears above the cell that FUNCTIONS
    	// marks as SHUTTLE.
    	for( int i = 6; i < 13; i++ )
    	{
    		int x = 20 + i * 195;
	    	TextView text0 = new TextView( this );
	    	text0.setText( uberschriftenZeile3[i] );
	    	text0.setTextColor( Color.BLACK );
	    	text0.setGravity( Gravity.CENTER );
    		text0.setBackgroundColor( Color.argb( 255, 70, 137, 64 ) );
	    	ivLayout.addView( text0, new AbsoluteLayout.LayoutParams( 185, 50, x, 1020 ) );
    	}
	}
	
	/**
	 * Builds the red leave area. Dropping an entry here marks its ramp work as done and takes the
	 * entry off the grid. Unlike the slot cells, this drop does not check ivDropPositionValid.
	 */
	private View createLeaveView( Point aPosition ) 
	{
		AbsoluteLayout layout = new AbsoluteLayout( this );
		layout.setBackgroundColor( Color.RED );
		layout.setLongClickable( true );
		// Returning false leaves the long click unconsumed.
		layout.setOnLongClickListener( new OnLongClickListener( ) 
		{
			public boolean onLongClick( View v ) 
			{
				return false;
			}
		} );
		
		layout.setOnDragListener( new View.OnDragListener( ) 
		{
			public boolean onDrag( View v, DragEvent event ) 
			{
				switch( event.getAction( ) ) 
				{
				    case DragEvent.ACTION_DROP: 
				    {
				    	// The local state is the dragged entry view, passed as the third argument
				    	// of startDrag in createYardEntry. Its tag carries the entry.
				    	View view = (View)event.getLocalState( );
				    	SlotInfo slotInfo = (SlotInfo) view.getTag( );
				    	slotInfo.SlotEntry.setState( SlotEntry.RAMP_WORK_DONE );
				    	// The actual leave time is set to now in seconds plus 30 * 60 = 1800
				    	// seconds, so a drop at T seconds stores T + 1800.
				    	slotInfo.SlotEntry.setDistractionActual( (new Date( ).getTime( ) / 1000) + 30 * 60 );
				    	// The view leaves the layout and its ivSlots cell only after the server
				    	// confirms.
				    	if( modifyEntry( slotInfo.SlotEntry ) == true )
				    	{
				    		ivSlots[slotInfo.SlotEntry.getSlotX( )][slotInfo.SlotEntry.getSlotY( )] = null;
				    		ivLayout.removeView( view );
				    	}
				    	break;
				    }
				    	
				    // The enter and exit cases update the same flag that the slot drop handler
				    // reads, so leaving this area during a drag makes the flag false again.
				    case DragEvent.ACTION_DRAG_ENTERED: // event: drag pointer has entered bounds of a view
				    	ivDropPositionValid = true;
				        break; 
				        
				    case DragEvent.ACTION_DRAG_EXITED: // drag pointer has exited bounds of a view
				    	ivDropPositionValid = false;
				    	break;
				    	
				    default:
				    	break; 
				}
				
				// Returning true for every event, ACTION_DRAG_STARTED included, keeps this view
				// receiving the rest of each drag.
				return true; 
			}
		} );
		
		TextView view = new TextView( this );
		view.setText( "Abgezogen" );
    	view.setTextColor( Color.BLACK );
    	view.setGravity( Gravity.CENTER );
    	view.setTextSize( 16 );
    	layout.addView( view, new AbsoluteLayout.LayoutParams( 490, 150, 5, 0 ) );
		
		return layout;
	}

    /**
     * Builds an empty 185 by 450 cell frame. Lines at y 135, 265 and 399 split the 400 pixel info
     * area into three bands, and the 400 to 449 band is kept for the tractive unit. The Point
     * argument is not read.
     */
    private View createYardSkeleton( Point aPosition )
	{
    	AbsoluteLayout layout = new AbsoluteLayout( this );
    	layout.setBackgroundColor( Color.WHITE );
    	layout.setLongClickable( true );
    	layout.setOnLongClickListener( new OnLongClickListener( ) 
    	{
    		public boolean onLongClick( View v ) 
    		{
    			return false;
    		}
    	} );
    	
    	layout.setOnDragListener( new View.OnDragListener( ) 
    	{
    		public boolean onDrag( View v, DragEvent event ) 
    		{
    			switch( event.getAction( ) ) 
    			{
	    		    case DragEvent.ACTION_DROP:
	    		    {
		    			// The drop is handled only if the drag pointer is still inside a target.
		    			// Otherwise it is ignored and the dragged view stays where it was.
		    			if( ivDropPositionValid == true )
		    			{
		    				View view = (View) event.getLocalState( );
		    				SlotInfo oldSlotInfo = (SlotInfo)view.getTag( );
		    				// v is always a frame from this method, because only frames carry this
		    				// listener. Its tag gives the target cell, while the dragged view's
		    				// tag gives the entry.
		    				SlotInfo newSlotInfo = (SlotInfo)v.getTag( );
		    				
	    					// An occupied target cell makes the drop do nothing at all.
	    					if( ivSlots[newSlotInfo.X][newSlotInfo.Y] == null )
	    					{
    		    				// The old coordinates, state, times and shuttle flag are kept so
    		    				// they can be restored if the server rejects the update.
    		    				int oldX = oldSlotInfo.SlotEntry.getSlotX( );
    		    				int oldY = oldSlotInfo.SlotEntry.getSlotY( );
    		    				int oldState = oldSlotInfo.SlotEntry.getState( );
    		    				long oldDistraction = oldSlotInfo.SlotEntry.getDistractionTime( );
    		    				long oldRampTimeActual = oldSlotInfo.SlotEntry.getRampTimeActual( );
    		    				Boolean oldShuttle = oldSlotInfo.SlotEntry.isShuttle( );
    		    				oldSlotInfo.SlotEntry.setSlotX( newSlotInfo.X );
								oldSlotInfo.SlotEntry.setSlotY( newSlotInfo.Y );
								// Reads FUNCTIONS in [row][column] order. For example, a drop on
								// column 2 of row 0 gives RAMP3 (14), which falls in the ramp
								// range.
								long function = FUNCTIONS[newSlotInfo.Y][newSlotInfo.X];
								
								// Only an AT_RAMP entry changes on a ramp cell. It becomes
								// REMOVED_FROM_YARD, its leave time is set to now plus its
								// duration in minutes (a duration of 45 gives now + 2700 seconds),
								// and its actual ramp time is set to now. Entries in any other
								// state just move.
								if( function >= RAMP1 && function <= RAMP5 )
								{
									switch( oldSlotInfo.SlotEntry.getState( ) )
									{
										case SlotEntry.AT_RAMP:
											oldSlotInfo.SlotEntry.setState( SlotEntry.REMOVED_FROM_YARD );
											oldSlotInfo.SlotEntry.setDistraction( (new Date( ).getTime( ) / 1000) + oldSlotInfo.SlotEntry.getDuration( ) * 60 );
											oldSlotInfo.SlotEntry.setRampTimeActual( new Date( ).getTime( ) / 1000 );
											ivArrivingEntries.remove( oldSlotInfo.SlotEntry );
											break;
											
										default:
											break;
									}
								}
								else if( function == SHUTTLE )
								{
									oldSlotInfo.SlotEntry.setIsShuttle( );
									oldSlotInfo.SlotEntry.setDistraction( (new Date( ).getTime( ) / 1000) + 30 * 60 );
								}
								
	    		    			// modifyEntry waits for the server's answer. The grid, the
	    		    			// occupancy cells and the view position change only after success.
	    		    			if( modifyEntry( oldSlotInfo.SlotEntry ) == true )
	    		    			{
	    		    				refreshYardView( (AbsoluteLayout) view, oldSlotInfo.SlotEntry );
	    		    				
	    		    				// Quellplatz freigeben und Zielplatz belegen
	    		    				ivSlots[oldX][oldY] = null;
	    		    				ivSlots[newSlotInfo.X][newSlotInfo.Y] = view;
	    		    				// Same height of 450 as when entries are first added, so the
	    		    				// tractive unit band below 400 stays visible.
	    		    				view.setLayoutParams( new AbsoluteLayout.LayoutParams( 185, 450, (int)v.getX( ), (int)v.getY( ) ) );
	    		    			}
	    		    			else
	    		    			{
	    		    				// Rollback on failure, so later updates do not send the rejected
	    		    				// changes.
	    		    				oldSlotInfo.SlotEntry.setSlotX( oldX );
									oldSlotInfo.SlotEntry.setSlotY( oldY );
									oldSlotInfo.SlotEntry.setState( oldState );
									oldSlotInfo.SlotEntry.setDistraction( oldDistraction );
									oldSlotInfo.SlotEntry.setRampTimeActual( oldRampTimeActual );
									// Written with setData because setIsShuttle can only set true.
									// This also restores a false or null flag.
									oldSlotInfo.SlotEntry.setData( "is_shuttle", oldShuttle );
	    		    			}
	    					}
		    			}
		    			
		    			
	    				break;
	    		    }
	    		    	
	    		    // These keep ivDropPositionValid in step with whether the drag pointer is over
	    		    // a cell frame.
	    		    case DragEvent.ACTION_DRAG_ENTERED: // event: drag pointer has entered bounds of a view
	    		    	ivDropPositionValid = true;
	    		        break; 
	    		        
	    		    case DragEvent.ACTION_DRAG_EXITED: // drag pointer has exited bounds of a view
	    		    	ivDropPositionValid = false;
	    		    	break;
	    		    	
	    		    default:
	    		    	break; 
    			}
    			
    			return true; 
    		}
    	} );
    	
    	// The frame lines are views 1 pixel thick. The horizontals at y 0, 135, 265, 399 and 449
    	// and the verticals at x 0 and 184 match the bands that refreshYardView draws.
    	View view = new View( this );
    	view.setBackgroundColor( Color.BLACK );
    	layout.addView( view, new AbsoluteLayout.LayoutParams( 185, 1, 0, 135 ) );
    	view = new View( this );
    	view.setBackgroundColor( Color.BLACK );
    	layout.addView( view, new AbsoluteLayout.LayoutParams( 195, 1, 0, 265 ) );
    	view = new View( this );
    	view.setBackgroundColor( Color.BLACK );
    	layout.addView( view, new AbsoluteLayout.LayoutParams( 1, 400, 0, 0 ) );
    	view = new View( this );
    	view.setBackgroundColor( Color.BLACK );
    	layout.addView( view, new AbsoluteLayout.LayoutParams( 1, 400, 184, 0 ) );
    	view = new View( this );
    	view.setBackgroundColor( Color.BLACK );
    	layout.addView( view, new AbsoluteLayout.LayoutParams( 185, 1, 0, 0 ) );
    	view = new View( this );
    	view.setBackgroundColor( Color.BLACK );
    	layout.addView( view, new AbsoluteLayout.LayoutParams( 184, 1, 0, 399 ) );
    	
    	view = new View( this );
    	view.setBackgroundColor( Color.BLACK );
    	layout.addView( view, new AbsoluteLayout.LayoutParams( 1, 50, 0, 400 ) );
    	view = new View( this );
    	view.setBackgroundColor( Color.BLACK );
    	layout.addView( view, new AbsoluteLayout.LayoutParams( 1, 50, 184, 400 ) );
    	view = new View( this );
    	view.setBackgroundColor( Color.BLACK );
    	layout.addView( view, new AbsoluteLayout.LayoutParams( 184, 1, 0, 449 ) );
    	return layout;
	}
    
    /**
     * Rebuilds a cell from scratch for one entry. It draws the state colors, then three text lines
     * (vehicle id, shipment, vehicle class) in the top band, a label with a date or time in the
     * middle band, a label with a remaining value in the bottom band, the tractive unit band, and
     * the frame. Stored times are Unix seconds, so each one is multiplied by 1000 for Date.
     */
    private void refreshYardView( AbsoluteLayout aView, SlotEntry aSlotEntry ) 
    {
    	Date date = new Date( aSlotEntry.getTimestamp( ) * 1000 );
    	Date dateRamp = new Date( aSlotEntry.getRampTime( ) * 1000 );
    	Date dateRampActual = new Date( aSlotEntry.getRampTimeActual( ) * 1000 );
    	Date dateDistraction = new Date( aSlotEntry.getDistractionTime( ) * 1000 );
    	
    	// Each delta is target minus now, in seconds: positive in the future, negative in the
    	// past. The minute values drop the sign, so 300 seconds ahead and 300 seconds overdue both
    	// give 5.
    	long timeDelta = (aSlotEntry.getTimestamp( ) * 1000 - (new Date( )).getTime( )) / 1000;
    	long minutes = Math.abs( timeDelta ) / 60;
    	
    	long timeDeltaRamp = (dateRamp.getTime( ) - (new Date( )).getTime( )) / 1000;
    	long minutesRamp = Math.abs( timeDeltaRamp ) / 60;
    	
    	long timeDeltaRampAktuell = (dateRampActual.getTime( ) - (new Date( )).getTime( )) / 1000;
    	long minutesRampAktuell = Math.abs( timeDeltaRampAktuell ) / 60;
    	
    	long timeDeltaDistraction = (aSlotEntry.getDistractionTime( ) * 1000 - (new Date( )).getTime( )) / 1000;
    	long minutesDistraction = Math.abs( timeDeltaDistraction ) / 60;
    	
    	// All old children are removed first, so repeated refreshes do not stack views.
    	aView.removeAllViews( );
    	
    	// Shuttle entries get the top 400 pixels in cyan. Other entries are colored by state, and
    	// states without a case here get no color.
    	if( aSlotEntry.isShuttle( ) == false )
    	{
    		switch( aSlotEntry.getState( ) )
    		{
    			case SlotEntry.AT_RAMP:
    			{
    				View view = new View( this );
			    	
			    	// Red when the ramp time has passed, yellow when it is less than 600 seconds
			    	// (10 minutes) away, and transparent otherwise. The color fills the bottom
			    	// band starting at y 266.
			    	if( timeDeltaRamp < 0 ) 
			    		view.setBackgroundColor( Color.RED );
			    	else if( timeDeltaRamp < 10 * 60 )
			    		view.setBackgroundColor( Color.YELLOW );
	    			
			    	aView.addView( view, new AbsoluteLayout.LayoutParams( 183, 132, 1, 133+133 ) );
			    	break;
    			}
    			
    			case SlotEntry.REMOVED_FROM_YARD:
    			{
    				View view = new View( this );
    				
			    	// The middle band is green once the actual ramp time is now or in the past,
			    	// and red while it is still in the future.
			    	if( timeDeltaRampAktuell <= 0 ) 
			    		view.setBackgroundColor( Color.GREEN );
			    	else if( timeDeltaRampAktuell > 0 )
			    		view.setBackgroundColor( Color.RED );
    				
			    	aView.addView( view, new AbsoluteLayout.LayoutParams( 183, 132, 1, 133 ) );
			    	break;
    			}
    			
    			case SlotEntry.EMPTY:
    			{
	    			// EMPTY tints the whole cell, not a single band.
	    			aView.setBackgroundColor( Color.rgb( 140, 180, 226 ) );
	    			break;
    			}
    		}
    	}
    	else
    	{
	    	View view = new View( this );
	    	view.setBackgroundColor( Color.rgb( 110, 255, 254 ) );
	    	aView.addView( view, new AbsoluteLayout.LayoutParams( 183, 400, 0, 0 ) );
    	}
    	
    	TextView view = new TextView( this );
    	view.setText( aSlotEntry.getVehicleId( ) );
    	view.setTextColor( Color.BLACK );
    	view.setGravity( Gravity.LEFT );
    	view.setTextSize( 13 );
    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 10 ) );
    	
    	// This switch is outside the shuttle check, so an AT_RAMP entry gets the bottom band here
    	// as well, shuttles included, with the same red and yellow rule.
    	switch( aSlotEntry.getState( ) )
    	{
    		case SlotEntry.AT_RAMP:
    		{
		    	View viewBackground = new View( this );
		    	if( timeDeltaRamp < 0 ) 
		    		viewBackground.setBackgroundColor( Color.RED );
		    	else if( timeDeltaRamp < 10 * 60 )
		    		viewBackground.setBackgroundColor( Color.YELLOW );
    			
		    	aView.addView( viewBackground, new AbsoluteLayout.LayoutParams( 183, 132, 1, 133+133 ) );
		    	break;
    		}
    	}
    	
    	view = new TextView( this );
    	// States that carry no load (EMPTY, RAMP_WORK_DONE, DELETED and NOT_ASSIGNED) show "Leer"
    	// instead of the shipment id.
    	switch( aSlotEntry.getState( ) )
    	{
    		case SlotEntry.EMPTY:
    		case SlotEntry.RAMP_WORK_DONE:
    		case SlotEntry.DELETED:
    		case SlotEntry.NOT_ASSIGNED:
    			view.setText( "Leer" );
    			break;
    			
    		default:
    			view.setText( aSlotEntry.getShipmentId( ) );
    			break;
    	}
    	
    	view.setTextColor( Color.BLACK );
    	view.setGravity( Gravity.LEFT );
    	view.setTextSize( 13 );
    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 50 ) );

    	view = new TextView( this );
    	view.setText( mapVehicleClass( aSlotEntry.getVehicleClass( ) ) );
    	view.setTextColor( Color.BLACK );
    	view.setGravity( Gravity.LEFT );
    	view.setTextSize( 13 );
    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 90 ) );
    	
    	View line = new View( this );
    	line.setBackgroundColor( Color.BLACK );
    	aView.addView( line, new AbsoluteLayout.LayoutParams( 185, 1, 0, 135 ) );
	    	
    	view = new TextView( this );
    	// States without a case here leave this label blank.
    	switch( aSlotEntry.getState( ) )
    	{
    		case SlotEntry.OPEN:
    			view.setText( "Zulauf Plan" );
    			break;
    		case SlotEntry.SCHEDULED:
    			view.setText( "Zulauf Ist" );
    			break;
    		case SlotEntry.ARRIVING:
    			view.setText( "Zulauf Ist" );
    			break;
    		case SlotEntry.AT_RAMP:
    			view.setText( "Ankunft PLAN" );
    			break;
    		case SlotEntry.REMOVED_FROM_YARD:
    			view.setText( "Abzug PLAN" );
    			break;
    			
    		case SlotEntry.EMPTY:
    			view.setText( "Ankunft IST" );
    			break;
    	}
    	
    	view.setTextColor( Color.BLACK );
    	view.setGravity( Gravity.LEFT );
    	view.setTextSize( 13 );
    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 140 ) );
    	
    	view = new TextView( this );
    	view.setTextColor( Color.BLACK );
    	view.setGravity( Gravity.LEFT );
    	view.setTextSize( 13 );
    	
    	// The middle band shows the ramp time for AT_RAMP, the leave time for REMOVED_FROM_YARD,
    	// only the clock time of the actual ramp time for EMPTY, and the scheduled time in any
    	// other state. Date.getMonth counts from 0 and getYear from 1900, so for 5 March getMonth
    	// returns 2 and "03" is printed.
    	switch( aSlotEntry.getState( ) )
    	{
    		case SlotEntry.AT_RAMP:
    	    	view.setText( String.format( "%02d.%02d.%d", dateRamp.getDate( ), dateRamp.getMonth( ) + 1, dateRamp.getYear( ) + 1900 ) );
    	    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 180 ) );
    	    	
    	    	view = new TextView( this );
    	    	view.setText( String.format( "%02d:%02d", dateRamp.getHours( ), dateRamp.getMinutes( ) ) );
    	    	view.setTextColor( Color.BLACK );
    	    	view.setGravity( Gravity.LEFT );
    	    	view.setTextSize( 13 );
    	    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 220 ) );
    	    	break;
    	    	
    		case SlotEntry.REMOVED_FROM_YARD:
    	    	view.setText( String.format( "%02d.%02d.%d", dateDistraction.getDate( ), dateDistraction.getMonth( ) + 1, dateDistraction.getYear( ) + 1900 ) );
    	    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 180 ) );
    	    	
    	    	view = new TextView( this );
    	    	view.setText( String.format( "%02d:%02d", dateDistraction.getHours( ), dateDistraction.getMinutes( ) ) );
    	    	view.setTextColor( Color.BLACK );
    	    	view.setGravity( Gravity.LEFT );
    	    	view.setTextSize( 13 );
    	    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 220 ) );
    	    	break;
    	    	
    		case SlotEntry.EMPTY:
    			view.setText( String.format( "%02d:%02d", dateRampActual.getHours( ), dateRampActual.getMinutes( ) ) );
        		aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 180 ) );
        		break;
    		
    		default:
    	    	view.setText( String.format( "%02d.%02d.%d", date.getDate( ), date.getMonth( ) + 1, date.getYear( ) + 1900 ) );
    	    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 180 ) );
    	    	
    			view = new TextView( this );
    	    	view.setText( String.format( "%02d:%02d", date.getHours( ), date.getMinutes( ) ) );
    	    	view.setTextColor( Color.BLACK );
    	    	view.setGravity( Gravity.LEFT );
    	    	view.setTextSize( 13 );
    	    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 220 ) );
    	    	break;
    		
    	}
    	
    	line = new View( this );
    	line.setBackgroundColor( Color.BLACK );
    	aView.addView( line, new AbsoluteLayout.LayoutParams( 195, 1, 0, 265 ) );

    	view = new TextView( this );
    	switch( aSlotEntry.getState( ) )
    	{
    		case SlotEntry.OPEN:
    			view.setText( "Zustell Plan" );
    			break;
    		case SlotEntry.SCHEDULED:
    			view.setText( "Zustell Plan" );
    			break;
    		case SlotEntry.ARRIVING:
    			view.setText( "Ankunft PLAN" );
    			break;
    		case SlotEntry.AT_RAMP:
    			view.setText( "Restzeit" );
    			break;
    		case SlotEntry.REMOVED_FROM_YARD:
    		case SlotEntry.EMPTY:
    			view.setText( "Restzeit" );
    			break;
    	}
    	
    	view.setTextColor( Color.BLACK );
    	view.setGravity( Gravity.LEFT );
    	view.setTextSize( 13 );
		aView.addView( view, new AbsoluteLayout.LayoutParams( 195, 40, 5, 270 ) );
		
    	view = new TextView( this );
    	view.setTextColor( Color.BLACK );
    	view.setGravity( Gravity.LEFT );
    	view.setTextSize( 13 );
    	
    	// AT_RAMP shows minutes from the scheduled timestamp, not from the ramp time.
    	// REMOVED_FROM_YARD and EMPTY show minutes to the leave time. Other states show the ramp
    	// date and time across two lines.
    	switch( aSlotEntry.getState( ) )
    	{
    		case SlotEntry.AT_RAMP:
		    	view.setText( String.format( "%02d min", minutes ) );
		    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 310 ) );
		    	break;
    		case SlotEntry.REMOVED_FROM_YARD:
    		case SlotEntry.EMPTY:
		    	view.setText( String.format( "%02d min", minutesDistraction ) );
		    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 310 ) );
		    	break;
		    	
    		default:
		    	view.setText( String.format( "%02d.%02d.%d", dateRamp.getDate( ), dateRamp.getMonth( ) + 1, dateRamp.getYear( ) + 1900 ) );
		    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 310 ) );
		    	
    			view = new TextView( this );
		    	view.setText( String.format( "%02d:%02d", dateRamp.getHours( ), dateRamp.getMinutes( ) ) );
		    	view.setTextColor( Color.BLACK );
		    	view.setGravity( Gravity.LEFT );
		    	view.setTextSize( 13 );
		    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 350 ) );
		    	break;
    	}
    	
    	// A non-empty tractive unit fills the bottom band with a color chosen by its name,
    	// ignoring case. A name other than LKW1, LKW2 or LKW3 gets the band and its label but no
    	// fill. With no unit, the band is painted white.
    	if( aSlotEntry.getTractiveVehicle( ) != null && aSlotEntry.getTractiveVehicle( ).length( ) > 0 )
    	{
    		View viewBackground = new View( this );
    		
	    	if( "LKW1".equalsIgnoreCase( aSlotEntry.getTractiveVehicle( ) ) == true )
	    		viewBackground.setBackgroundColor( Color.rgb( 255, 204, 102 ) );
	    	else if( "LKW2".equalsIgnoreCase( aSlotEntry.getTractiveVehicle( ) ) == true )
	    		viewBackground.setBackgroundColor( Color.rgb( 255, 128, 0 ) );
	    	else if( "LKW3".equalsIgnoreCase( aSlotEntry.getTractiveVehicle( ) ) == true )
	    		viewBackground.setBackgroundColor( Color.rgb( 255, 101, 1 ) );
	    	
	    	aView.addView( viewBackground, new AbsoluteLayout.LayoutParams( 185, 49, 1, 400 ) );
	    	
	    	view = new TextView( this );
	    	view.setText( aSlotEntry.getTractiveVehicle( ) );
	    	view.setTextColor( Color.BLACK );
	    	view.setGravity( Gravity.LEFT );
	    	view.setTextSize( 13 );
	    	aView.addView( view, new AbsoluteLayout.LayoutParams( 175, 40, 5, 400 + 5 ) );
    
	    	// linker Rand
	    	viewBackground = new View( this );
	    	viewBackground.setBackgroundColor( Color.BLACK );
	    	aView.addView( viewBackground, new AbsoluteLayout.LayoutParams( 1, 50, 0, 400 ) );
	    	// rechter Rand
			viewBackground = new View( this );
	    	viewBackground.setBackgroundColor( Color.BLACK );
	    	aView.addView( viewBackground, new AbsoluteLayout.LayoutParams( 1, 50, 184, 400 ) );
    	}
    	else
    	{
    		View viewBackground = new View( this );
	    	viewBackground.setBackgroundColor( Color.WHITE );
	    	aView.addView( viewBackground, new AbsoluteLayout.LayoutParams( 185, 49, 1, 400 ) );
    	}
    	
    	// The frame is added last so it is drawn above the colored bands.
    	View viewBorder = new View( this );
    	viewBorder.setBackgroundColor( Color.BLACK );
    	aView.addView( viewBorder, new AbsoluteLayout.LayoutParams( 1, 450, 0, 0 ) );
    	viewBorder = new View( this );
    	viewBorder.setBackgroundColor( Color.BLACK );
    	aView.addView( viewBorder, new AbsoluteLayout.LayoutParams( 1, 450, 184, 0 ) );
    	viewBorder = new View( this );
    	viewBorder.setBackgroundColor( Color.BLACK );
    	aView.addView( viewBorder, new AbsoluteLayout.LayoutParams( 185, 1, 0, 0 ) );
    	viewBorder = new View( this );
    	viewBorder.setBackgroundColor( Color.BLACK );
    	aView.addView( viewBorder, new AbsoluteLayout.LayoutParams( 184, 1, 0, 399 ) );
    	viewBorder = new View( this );
    	viewBorder.setBackgroundColor( Color.BLACK );
    	aView.addView( viewBorder, new AbsoluteLayout.LayoutParams( 184, 1, 0, 449 ) );
    }
    
    /**
     * Builds the view for one entry. The background is green when getLotsentour is 0 and light
     * gray otherwise. A touch on the top 200 pixels starts a drag, and a touch lower down opens
     * the context menu. The Point argument is not read, and callers set the tag and the layout
     * position themselves.
     */
    private View createYardEntry( Point aPosition, SlotEntry aSlotEntry ) 
    {
    	AbsoluteLayout layout = new AbsoluteLayout( this );
    	if( aSlotEntry.getLotsentour( ) == 0 )
    		layout.setBackgroundColor( Color.GREEN );
    	else
    		layout.setBackgroundColor( Color.LTGRAY );
    	
		registerForContextMenu( layout );
		
    	layout.setOnTouchListener( new View.OnTouchListener( ) 
    	{
			public boolean onTouch( View aView, MotionEvent aEvent ) 
			{
				if( aEvent.getAction( ) == MotionEvent.ACTION_DOWN ) 
				{
			        // With the cell 450 high, y 200 lies inside the middle band. The text in the
			        // top band and most of the middle band act as the drag handle.
			        if( aEvent.getY( ) <= 200 )
			        {
			        	ivDragAndDropInProgress = true;
			        	// The clip data is empty. The drop handlers read only the local state,
			        	// which is the view itself.
			        	ClipData data = ClipData.newPlainText( "", "" );
			        	View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder( aView );
			        	aView.startDrag( data, shadowBuilder, aView, 0 );
			        	aView.setAlpha( 0.4f );
			        	
			        	// Cleared so that a drop counts only after the drag has entered a target.
			        	ivDropPositionValid = false;
			        	return true;
			        }
			        else if( ivDragAndDropInProgress == false )
			        {
			        	ivCurrentlySelectedView = aView;
			        	openContextMenu( aView );
			        	return true;
			        }
				}
				
				// Every event is consumed, which is why opening the menu has to go through
				// openContextMenu.
				return true;
			}
		} );
    	
    	layout.setOnDragListener( new View.OnDragListener( ) 
    	{
			public boolean onDrag( View v, DragEvent event ) 
			{
				switch( event.getAction( ) )
				{
			        // Every entry view receives ACTION_DRAG_ENDED, so each one clears the flag and
			        // sets its alpha back to 1, including the dimmed source view.
			        case DragEvent.ACTION_DRAG_ENDED:
				    {
				    	ivDragAndDropInProgress = false;
				    	v.setAlpha( 1.f );
				    	break;
				    }
				    
				    default:
				    	break; 
				}
				
				// Returns true: a view that declines ACTION_DRAG_STARTED gets no ACTION_DRAG_ENDED,
				// and the drag mode would never end.
				return true;
			}
		} );

    	refreshYardView( layout, aSlotEntry );
    	
		return layout;
	}

    /**
     * Maps a vehicle class index from 0 to 10 to its label; for example, 4 gives "7,5t". Any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    private String mapVehicleClass( int aIndex )
    {
    	String[] classes = { "PKW", "Sprinter", "3,5t", "3,5t HT", "7,5t", "7,5t HT", "Hängerzug", "LKW-Koffer", "Sattelzugmaschine", "Abrollkipper", "Wechselchassis" };
    	
    	return classes[aIndex];
    }
    
    /**
     * Shows a date and time picker preset to now. Accept builds a Date from the pickers with
     * seconds set to 0, stores its milliseconds in the button's tag, and writes "dd.MM.yyyy HH:mm"
     * as the button text.
     */
    private void showDateDialog( final Button aDateButton ) 
    {
    	View view = getLayoutInflater( ).inflate( R.layout.datetimepickerdialog, null );
    	
    	final Date date = new Date( );
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder( this );
	    builder.setView( view );
	    final AlertDialog dialog = builder.create( );

	    final DatePicker datePicker = (DatePicker) view.findViewById( R.id.datePicker );
	    datePicker.updateDate( date.getYear( ) + 1900, date.getMonth( ), date.getDate( ) );
	    
	    final TimePicker timePicker = (TimePicker) view.findViewById( R.id.timePicker );
	    timePicker.setIs24HourView( true );
	    timePicker.setCurrentHour( date.getHours( ) );
	    timePicker.setCurrentMinute( date.getMinutes( ) );
	    
	    Button acceptButton = (Button) view.findViewById( R.id.accept );
	    
	    acceptButton.setOnClickListener( new View.OnClickListener( ) 
	    {
			public void onClick( View v ) 
			{
				Date date = new Date( );
				date.setYear( datePicker.getYear( ) - 1900 );
				date.setMonth( datePicker.getMonth( ) );
				date.setDate( datePicker.getDayOfMonth( ) );
				
				date.setHours( timePicker.getCurrentHour( ) );
				date.setMinutes( timePicker.getCurrentMinute( ) );
				date.setSeconds( 0 );
				
				aDateButton.setTag( date.getTime( ) );
				// The year shown comes straight from the picker, because date.getYear would need
				// 1900 added.
				aDateButton.setText( String.format( "%02d.%02d.%d %02d:%02d", date.getDate( ), date.getMonth( ) + 1, datePicker.getYear( ), date.getHours( ), date.getMinutes( ) ) );
				dialog.dismiss( );
			}
		} );
    	
	    dialog.show( );
    }
    
    /**
     * Links a view to its place on the grid through the view's tag. Empty cell frames carry
     * coordinates only, with a null entry, while entry views also carry their SlotEntry.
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

    /**
     * Typed access to the keyed fields of one job, stored through GenericXMLHolder. The same
     * object is sent as the data part of the server requests and is rebuilt from them with
     * fromString.
     */
    public class SlotEntry extends GenericXMLHolder
    {
    	public SlotInfo Slot;
    	
    	// die möglichen Statusänderungen eines Platzes
    	public static final int OPEN = 1;
    	/**
    	 * States from 1 to 9. isEntryValid accepts the range AT_RAMP to EMPTY (4 to 6), so the
    	 * numbering order matters.
    	 */
    	public static final int SCHEDULED = 2;
    	public static final int ARRIVING = 3;
    	public static final int AT_RAMP = 4;
    	public static final int REMOVED_FROM_YARD = 5;
    	public static final int EMPTY = 6;
    	public static final int RAMP_WORK_DONE = 7;
    	public static final int DELETED = 8;
    	public static final int NOT_ASSIGNED = 9; 
    	
    	public SlotEntry( )
    	{
			// An id of -1 marks an entry that has no server id yet. loadEntries and the server
			// answers replace it.
			setId( -1 );
		}
    	
		public String toString( )
		{
			// Serializes the entry under the element name "job", which is also the object type
			// requested in loadEntries.
			return toString( "job" );
		}
		
		public void setState( int aState )
		{
			setData( "state", aState );
		}
		
		public void setId( int aId )
		{
			setData( "id", aId );
		}
		
		public void setTimestamp( long aTimestamp )
		{
			// The getter reads the same "sheduled_time" key, so the spelling must be changed in
			// both places or neither.
			setData( "sheduled_time", aTimestamp );
		}
		
		public void setAdmissionActual( long aTimestamp )
		{
			setData( "admission_actual_time", aTimestamp );
		}
		
		public void setRampTime( long aTimestamp )
		{
			setData( "ramp_time", aTimestamp );
		}
		
		public void setRampTimeActual( long aTimestamp )
		{
			setData( "ramp_time_actual", aTimestamp );
		}
		
		public void setSlotX( int aSlotX )
		{
			setData( "slot_x", aSlotX );
		}
		
		public void setSlotY( int aSlotY )
		{
			setData( "slot_y", aSlotY );
		}
		
		public void setVehicleId( String aVehicleId )
		{
			setData( "vehicleid", aVehicleId );
		}
		
		public void setShipmentId( String aShipmentId )
		{
			setData( "shipmentid", aShipmentId );
		}
		
		public void setVehicleClass( int aVehicleClass )
		{
			setData( "vehicleclass", aVehicleClass );
		}
		
		public void setDistraction( long aTimestamp )
		{
			setData( "distraction_time", aTimestamp );
		}
		
		public void setDistractionActual( long aTimestamp )
		{
			setData( "distraction_actual_time", aTimestamp );
		}
		
		/**
		 * Can only set the flag to true. A rollback that needs false writes the key directly.
		 */
		public void setIsShuttle( )
		{
			setData( "is_shuttle", true );
		}
		
		public void setTractiveVehicle( String aVehicle )
		{
			setData( "tractive_vehicle", aVehicle );
		}
		
		public int getState( )
		{
			return getInt( "state" );
		}
		
		/**
		 * Scheduled time in Unix seconds. It drives the loading filter and the default date shown
		 * in a cell.
		 */
		public long getTimestamp( )
		{
			return getLong( "sheduled_time" );
		}
		
		public long getAdmissionActual( )
		{
			return getLong( "admission_actual_time" );
		}
		
		public long getRampTime( )
		{
			return getLong( "ramp_time" );
		}
		
		public long getRampTimeActual( )
		{
			return getLong( "ramp_time_actual" );
		}
		
		public long getDistractionTime( )
		{
			return getLong( "distraction_time" );
		}
		
		public int getId( )
		{
			return getInt( "id" );
		}
		
		public int getSlotX( )
		{
			return getInt( "slot_x" );
		}
		
		public int getSlotY( )
		{
			return getInt( "slot_y" );
		}
		
		public String getVehicleId( )
		{
			return getString( "vehicleid" );
		}
		
		public String getShipmentId( )
		{
			return getString( "shipmentid" );
		}
		
		public int getVehicleClass( )
		{
			return getInt( "vehicleclass" );
		}
		
		/**
		 * There is no setter for this value. It comes only from loaded data, and createYardEntry
		 * uses it to pick the background color.
		 */
		public int getLotsentour( )
		{
			return getInt( "lotsentour" );
		}
		
		/**
		 * Duration in minutes, used when an entry reaches a ramp cell: leave time = now + duration
		 * * 60.
		 */
		public int getDuration( )
		{
			return getInt( "duration" );
		}
		
		/**
		 * Returns a Boolean, so an entry without the key can give null, and the callers' "== true"
		 * checks then unbox it.
		 */
		public Boolean isShuttle( )
		{
			return getBoolean( "is_shuttle" );
		}
		
		public String getTractiveVehicle( )
		{
			return getString( "tractive_vehicle" );
		}
    }
    
    /**
     * Sends a new_obj request with the entry as data and blocks in get() until the background task
     * ends. On a reply with succ=1, the returned io_id becomes the entry's id and the method
     * returns true. Any exception gives false.
     */
    private boolean createNewEntry( final SlotEntry aSlotEntry )
	{
		boolean result = false;
		
		try
		{
			result = new AsyncTask<Void, Void, Boolean>( )
    		{
    			private boolean error;
    			private String errorMessage;
    			private AlertDialog alertDialog;
    			
    			@Override
    			protected void onPreExecute( )
    			{
    				super.onPreExecute( );
    				
    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ASITCRampActivity.this );
    				alertDialogBuilder.setTitle( "Information" );
    				alertDialogBuilder.setMessage( "Eintrag wird angelegt, bitte warten." );
    				alertDialog = alertDialogBuilder.create( );
    				alertDialog.show( );
    			}
    			
    			@Override
    		    protected Boolean doInBackground( Void... params ) 
    		    {
    		    	boolean result = false;
    		    	
    		    	try
    		    	{
    		    		//speichern
    		    		String xmlString = "<operation op=\"new_obj\" auth=\"" + ASApp.Instance.getServiceAuthToken( ) 
    		    				+ "\"><type>yardentry</type><data>" + aSlotEntry.toString( ) + " </data></operation>";
    		    		String answer = Util.processHTTPRequest( ASApp.Instance.getServiceURL( ) + "/?operation=" 
    		    				+ URLEncoder.encode( xmlString ) );
    		    		if( answer != null )
    		    		{
    		    			Node rootNode = Util.parseXML( answer );
    		    			if( XMLUtils.getIntFromNodeAttribute( rootNode, "succ" ) == 1 )
    		    			{
    		    				Node idNode = XMLUtils.getChildByName( rootNode, "io_id" );
    	        	    		aSlotEntry.setId( XMLUtils.getLongFromNodeValue( idNode ) );
    		    				result = true;
    		    			}
    		    		}
    		    	}
    		    	catch( Exception ex )
    		    	{
    		    		ex.printStackTrace( );
    		    	}
    		    	
    		    	return result;
    		    }

    		    protected void onPostExecute( Boolean result ) 
    		    {
    		    	alertDialog.dismiss( );
    		    	alertDialog = null;
    		        // Nothing here sets error, so the error dialog appears only if that field
    		        // changes.
    		        if( error == true )
    		        {
    		        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ASITCRampActivity.this );
    					alertDialogBuilder.setTitle( "Fehler" );
    					alertDialogBuilder.setMessage( errorMessage );
    					alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener( ) 
    					{
    			    		public void onClick( DialogInterface dialog, int id ) 
    			    		{
    			    		}
    			    	} ) ;

    					alertDialog = alertDialogBuilder.create( );
    					alertDialog.show( );
    		        }
    		    }
    		    
    		}.execute( (Void)null ).get( );
		}
		catch( Exception ex )
		{
			ex.printStackTrace( );
		}
		
		return result;
	}

    /**
     * Fetches all jobs with ind0 set to 0 and only prints the answer to standard output. Nothing
     * from it is parsed or stored.
     */
    private void loadSlotEntries( )
    {
    	try
    	{
    		String xmlString = "<operation op=\"get_obj\" mode=\"all\" auth=\"" + ASApp.Instance.getServiceAuthToken( ) 
    				+ "\"><ind0>0</ind0><type>job</type></operation>";
    		String answer = Util.processHTTPRequest( ASApp.Instance.getServiceURL( ) + "/?operation=" 
    				+ URLEncoder.encode( xmlString ) );
    		System.out.println( answer );
    	}
    	catch( Exception ex )
    	{
    		ex.printStackTrace( );
    	}
    }
    
	/**
	 * Accepts an entry only if its state is AT_RAMP, REMOVED_FROM_YARD or EMPTY, and its scheduled
	 * day of month and month match today. The year is not compared.
	 */
	private boolean isEntryValid( SlotEntry aSlotEntry )
	{
		boolean result = false;
		
		if( (aSlotEntry.getState( ) >= SlotEntry.AT_RAMP && aSlotEntry.getState( ) <= SlotEntry.EMPTY) )
		{
			Date currentDate = new Date( );
			Date slotDate = new Date( aSlotEntry.getTimestamp( ) * 1000 );
			if( slotDate.getDate( ) == currentDate.getDate( ) && slotDate.getMonth( ) == currentDate.getMonth( ) )
				result = true;
		}
		
		return result;
	}

	/**
	 * Runs on the loading thread. It fetches every job, rebuilds a SlotEntry from each "obj"
	 * element's data, keeps today's valid ones, and sorts them: AT_RAMP goes to ivArrivingEntries,
	 * and anything else goes straight to its stored cell. It returns true whenever the server
	 * reports succ=1, even with no objects, and false on a missing answer, on failure or on any
	 * exception.
	 */
	private boolean loadEntries( )
	{
		boolean result = false;
		
		try
    	{
			loadSlotEntries( );
			
    		String xmlString = "<operation op=\"get_obj\" mode=\"all\" auth=\"" + ASApp.Instance.getServiceAuthToken( ) 
    				+ "\"><type>job</type></operation>";
    		String answer = Util.processHTTPRequest( ASApp.Instance.getServiceURL( ) + "/?operation=" 
    				+ URLEncoder.encode( xmlString ) );
    		if( answer != null )
    		{
    			Node rootNode = Util.parseXML( answer );
    			if( XMLUtils.getIntFromNodeAttribute( rootNode, "succ" ) == 1 )
    			{
    				Node objectsNode = XMLUtils.getChildByName( rootNode, "objs" );
	    	    	if( objectsNode != null )
		    	    {
	    	    		List<Node> objects = XMLUtils.getElementsByName( objectsNode, "obj" );
	    	    		if( objects != null && objects.size( ) > 0 )
	    	    		{
	    	    			Iterator<Node> iterator = objects.iterator( );
	    	    			while( iterator.hasNext( ) == true )
	    	    			{
	    	    				Node objectNode = iterator.next( );
	    	    				
	    	    				Node dataNode = XMLUtils.getChildByName( objectNode, "data" );
		    	    			if( dataNode != null )
		    	    			{
		    	    				String encodedXML = XMLUtils.getStringFromNodeValue( dataNode );
		    	    				// Removes a CDATA wrapper: 9 characters for "<![CDATA[" at the
		    	    				// front, then 3 for "]]>" at the end. For example,
		    	    				// "<![CDATA[<job/>]]>" becomes "<job/>". A single trailing "]"
		    	    				// left after that is also dropped.
		    	    				if( encodedXML.startsWith( "<![CDATA[" ) )
		    	    				{
		    	    					encodedXML = encodedXML.substring( 9 );
		    	    					encodedXML = encodedXML.substring( 0, encodedXML.length( ) - 3 );
		    	    				}
		    	    				if( encodedXML.endsWith( "]" ) )
		    	    					encodedXML = encodedXML.substring( 0, encodedXML.length( ) - 1 );
		    	    				
		    	    				final SlotEntry slotEntry = new SlotEntry( );
		    	    				slotEntry.fromString( encodedXML );
		    	    				// The id comes from the object's io_id attribute, overriding
		    	    				// any id inside the data.
		    	    				slotEntry.setId( XMLUtils.getIntFromNodeAttribute( objectNode, "io_id" ) );
		    	    				
		    	    				if( isEntryValid( slotEntry ) == true )
		    				    	{
		    	    					// Stored coordinates are used as they are, so an entry
		    	    					// whose cell is already taken overwrites that ivSlots
		    	    					// cell.
		    	    					switch( slotEntry.getState( ) )
				    	    			{
				    	    				case SlotEntry.AT_RAMP:
				    	    				{
				    	    					ivArrivingEntries.add( slotEntry );
				    	    					break;
				    	    				}
				    							
				    						default:
				    	    				{
				    				    		final SlotInfo slotInfo = new SlotInfo( slotEntry.getSlotX( ), slotEntry.getSlotY( ), slotEntry );
				    				    		final Point position = calcPosition( slotInfo.X, slotInfo.Y );
				    				    		final View yardEntryView = createYardEntry( position, slotEntry );
				    				    		yardEntryView.setTag( slotInfo );
				    				    		// The grid cell is set on this background thread,
				    				    		// while adding the view waits for the UI thread.
				    				    		ivSlots[slotInfo.X][slotInfo.Y] = yardEntryView;
				    				    		
				    				    		runOnUiThread( new Runnable( ) 
				    				    		{
				    							    public void run( ) 
				    							    {
				    							    	ivLayout.addView( yardEntryView, new AbsoluteLayout.LayoutParams( 185, 450, position.x, position.y ) );
				    							    }
				    							} );
				    				    		
				    				    		break;
				    	    				}
				    	    			}
		    				    	}
		    	    			}
	    	    			}
	    	    		}
		    	    }
	    	    	result = true;
    			}
    		}
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace( );
    	}
		
		return result;
	}

	/**
	 * Sends an upd_obj request with the id, the state as ind0, and the serialized entry, and
	 * blocks in get() until it is done. It returns true only on succ=1, and then takes the
	 * returned io_id as the id. The drop handlers use this result to commit a change or roll it
	 * back.
	 */
	private boolean modifyEntry( final SlotEntry aSlotEntry )
	{
		boolean result = false;
		
		try
		{
			result = new AsyncTask<Void, Void, Boolean>( )
    		{
    			private boolean error;
    			private String errorMessage;
    			private AlertDialog alertDialog;
    			
    			@Override
    			protected void onPreExecute( )
    			{
    				super.onPreExecute( );
    				
    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ASITCRampActivity.this );
    				alertDialogBuilder.setTitle( "Information" );
    				alertDialogBuilder.setMessage( "Eintrag wird geändert, bitte warten." );
    				alertDialog = alertDialogBuilder.create( );
    				alertDialog.show( );
    			}
    			
    			@Override
    		    protected Boolean doInBackground( Void... params ) 
    		    {
    		    	boolean result = false;
    		    	
    		    	try
    		    	{
    		    		//speichern
    		    		String xmlString = "<operation op=\"upd_obj\" auth=\"" + ASApp.Instance.getServiceAuthToken( ) 
    		    				+ "\"><io_id>" + aSlotEntry.getId( ) + "</io_id><ind0>" + aSlotEntry.getState( ) + "</ind0><data>" + aSlotEntry.toString( ) + "</data></operation>";
    		    		String answer = Util.processHTTPRequest( ASApp.Instance.getServiceURL( ) + "/?operation=" 
    		    				+ URLEncoder.encode( xmlString ) );
    		    		if( answer != null )
    		    		{
    		    			Node rootNode = Util.parseXML( answer );
    		    			if( XMLUtils.getIntFromNodeAttribute( rootNode, "succ" ) == 1 )
    		    			{
    		    				Node idNode = XMLUtils.getChildByName( rootNode, "io_id" );
    	        	    		aSlotEntry.setId( XMLUtils.getLongFromNodeValue( idNode ) );
    		    				result = true;
    		    			}
    		    		}
    		    	}
    		    	catch( Exception ex )
    		    	{
    		    		ex.printStackTrace( );
    		    	}
    		    	
    		    	return result;
    		    }

    		    protected void onPostExecute( Boolean result ) 
    		    {
    		    	alertDialog.dismiss( );
    		    	alertDialog = null;
    		        // Nothing here sets error, so this dialog appears only if that field changes.
    		        if( error == true )
    		        {
    		        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ASITCRampActivity.this );
    					alertDialogBuilder.setTitle( "Fehler" );
    					alertDialogBuilder.setMessage( errorMessage );
    					alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener( ) 
    					{
    			    		public void onClick( DialogInterface dialog, int id ) 
    			    		{
    			    		}
    			    	} ) ;

    					alertDialog = alertDialogBuilder.create( );
    					alertDialog.show( );
    		        }
    		    }
    		    
    		}.execute( (Void)null ).get( );
		}
		catch( Exception ex )
		{
			ex.printStackTrace( );
		}
		
		return result;
	}

	/**
	 * Asks for confirmation first. Only "Ja" calls deleteEntry, and "Nein" just closes the dialog.
	 */
	private void startDeleteEntry( final SlotEntry aSlotEntry )
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setTitle( "Sicherheitsabfrage" );
		alertDialogBuilder.setMessage( "Eintrag wirklich löschen?" );
		alertDialogBuilder.setPositiveButton( "Ja", new DialogInterface.OnClickListener( ) 
		{
    		public void onClick( DialogInterface dialog, int id ) 
    		{
    			deleteEntry( aSlotEntry );
    		}
    	} ) ;
		
		alertDialogBuilder.setNegativeButton( "Nein", new DialogInterface.OnClickListener( ) 
		{
    		public void onClick( DialogInterface dialog, int id ) 
    		{
    		}
    	} ) ;

		AlertDialog alertDialog = alertDialogBuilder.create( );
		alertDialog.show( );
	}
	
	/**
	 * Sends del_obj for the entry's id and blocks until the task ends. The UI update removes
	 * ivCurrentlySelectedView, so it assumes that view shows aSlotEntry, and it clears the cell at
	 * the entry's stored coordinates.
	 */
	private boolean deleteEntry( final SlotEntry aSlotEntry )
	{
		boolean result = false;
		
		try
		{
			result = new AsyncTask<Void, Void, Boolean>( )
    		{
    			private boolean error;
    			private String errorMessage;
    			private AlertDialog alertDialog;
    			
    			@Override
    			protected void onPreExecute( )
    			{
    				super.onPreExecute( );
    				
    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ASITCRampActivity.this );
    				alertDialogBuilder.setTitle( "Information" );
    				alertDialogBuilder.setMessage( "Eintrag wird gelöscht, bitte warten." );
    				alertDialog = alertDialogBuilder.create( );
    				alertDialog.show( );
    			}
    			
    			@Override
    		    protected Boolean doInBackground( Void... params ) 
    		    {
    		    	boolean result = false;
    		    	
    		    	try
    		    	{
    		    		String xmlString = "<operation op=\"del_obj\" auth=\"" + ASApp.Instance.getServiceAuthToken( ) 
    		    				+ "\"><io_id>" + aSlotEntry.getId( ) + "</io_id></operation>";
    		    		String answer = Util.processHTTPRequest( ASApp.Instance.getServiceURL( ) + "/?operation=" 
    		    				+ URLEncoder.encode( xmlString ) );
    		    		if( answer != null )
    		    		{
    		    			Node rootNode = Util.parseXML( answer );
    		    			if( XMLUtils.getIntFromNodeAttribute( rootNode, "succ" ) == 1 )
    	        	    		result = true;
    		    		}
    		    	}
    		    	catch( Exception ex )
    		    	{
    		    		ex.printStackTrace( );
    		    	}
    		    	
    		    	return result;
    		    }

    		    protected void onPostExecute( Boolean result ) 
    		    {
    		    	alertDialog.dismiss( );
    		    	alertDialog = null;
    		        // error is never set to true in this task, so this branch runs after every
    		        // request and removes the view whatever the server answered.
    		        if( error == false )
    		        {
    		        	// View aus dem Layout löschen
    		        	ivSlots[aSlotEntry.getSlotX( )][aSlotEntry.getSlotY( )] = null;
    		        	ivLayout.removeView( ivCurrentlySelectedView );
    		        }
    		        else
    		        {
    		        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ASITCRampActivity.this );
    					alertDialogBuilder.setTitle( "Fehler" );
    					alertDialogBuilder.setMessage( errorMessage );
    					alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener( ) 
    					{
    			    		public void onClick( DialogInterface dialog, int id ) 
    			    		{
    							dialog.dismiss( );
    			    		}
    			    	} ) ;

    					alertDialog = alertDialogBuilder.create( );
    					alertDialog.show( );
    		        }
    		    }
    		    
    		}.execute( (Void)null ).get( );
		}
		catch( Exception ex )
		{
			ex.printStackTrace( );
		}
		
		return result;
	}
	
	/**
	 * Lays the arriving entries out from column 0 in row 1, in list order. Each entry takes the
	 * cell it is shown in as its coordinates, and ivSlots records it there.
	 */
	private void refreshArrivingSection( )
	{
		// Nothing happens with an empty list.
		if( ivArrivingEntries != null & ivArrivingEntries.size( ) > 0 )
		{
			Iterator<SlotEntry> iterator = ivArrivingEntries.iterator( );
			while( iterator.hasNext( ) == true )
			{
				SlotEntry slotEntry = iterator.next( );
			}
			
			int x = 0;
			iterator = ivArrivingEntries.iterator( );
			// The grid has 13 columns, so entries beyond them are not shown.
			while( iterator.hasNext( ) == true && x < ivSlots.length )
			{
				final SlotEntry slotEntry = iterator.next( );
				slotEntry.setSlotX( x );
				// The row and column are changed only on the local object here and are not sent to
				// the server. Each arriving entry goes to row 1 whatever coordinates were loaded.
				slotEntry.setSlotY( 1 );
				final SlotInfo slotInfo = new SlotInfo( slotEntry.getSlotX( ), slotEntry.getSlotY( ), slotEntry );
				// The x counter sets the cell: the first entry goes to column 0, the second to
				// column 1, and so on.
				final Point position = calcPosition( x, 1 );
				final View yardEntryView = createYardEntry( position, slotEntry );
	    		yardEntryView.setTag( slotInfo );
	    		// As in loadEntries, the grid cell is set on the calling thread and the view is
	    		// added on the UI thread.
	    		ivSlots[slotInfo.X][slotInfo.Y] = yardEntryView;
	    		
	    		runOnUiThread( new Runnable( ) 
	    		{
				    public void run( ) 
				    {
				    	ivLayout.addView( yardEntryView, new AbsoluteLayout.LayoutParams( 185, 450, position.x, position.y ) );
				    }
				} );
	    		
				x++;
			}
			
		}
	}
	
	/**
	 * Returns false, so the touch is not consumed and continues to the view's own handling.
	 */
	class LayoutOnTouchListener implements OnTouchListener
	{
		public boolean onTouch( View v, MotionEvent event ) 
		{
			return false;
		}
	}
	
	/**
	 * Shows a choice of tractive unit for the selected entry. A pick takes effect at once: the
	 * entry gets the unit's name, the cell is redrawn, the dialog closes, and only then is the
	 * change sent with modifyEntry.
	 */
	private void showAssignTractiveUnitDialog( )
	{
		View view = getLayoutInflater( ).inflate( R.layout.itc_assign_tractivevehicle, null );
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
	    builder.setView( view );
	    
	    final AlertDialog metadataDialog = builder.create( );
	    final RadioGroup radioGroup = (RadioGroup) view.findViewById( R.id.radioGroup1 );
	    radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener( ) 
	    {
	    	public void onCheckedChanged( RadioGroup group, int checkedId ) 
	    	{
	    		SlotInfo slotinfo = (SlotInfo)ivCurrentlySelectedView.getTag( );
	    		
	    		// A checked id other than the three units leaves the entry unchanged but still
	    		// redraws it and sends it.
	    		switch( checkedId )
				{
					case R.id.LKW1:
						slotinfo.SlotEntry.setTractiveVehicle( "LKW1" );
						break;
					case R.id.LKW2:
						slotinfo.SlotEntry.setTractiveVehicle( "LKW2" );
						break;
					case R.id.LKW3:
						slotinfo.SlotEntry.setTractiveVehicle( "LKW3" );
						break;
				}
	    		
	    		refreshYardView( (AbsoluteLayout)ivCurrentlySelectedView, slotinfo.SlotEntry );
	    		metadataDialog.dismiss( );
	    		
	    		modifyEntry( slotinfo.SlotEntry );
	    	}
	    } );
	    
	    metadataDialog.show( );
	}

}
