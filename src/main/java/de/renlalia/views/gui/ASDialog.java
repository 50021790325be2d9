/*
 * Holds a title, a message, a background color and up to three buttons, then shows them as one
 * dialog built from the jobreceived layout. show() queues a background task that waits until no
 * other ASDialog is visible, sets the shared DIALOGVISIBLE flag and posts the view work to the UI
 * thread. Fields are read when that UI runnable runs, not when show() is called. A button click
 * removes the dialog from ASApp's list, dismisses it and reports the button Id to the current
 * layout. Dismissing, or pressing back when allowed, clears the flag so the next queued dialog may
 * appear.
 */
package de.renlalia.views.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.renlalia.app.ASApp;
import de.renlalia.app.R;
import de.renlalia.util.Util;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Dialog implementation for Android as part of the ASSO framework.
 */
public class ASDialog
{
	/**
	 * Shared by every instance and true while a dialog is on screen. The background task sets it;
	 * CustomDialog.dismiss, closeDialog and an allowed back key clear it. While it stays true,
	 * each queued show() keeps polling.
	 */
	public static Boolean				DIALOGVISIBLE = false;

	/**
	 * The dialogs wait for each other in turn on this thread, not on AsyncTask's serial executor,
	 * where the task of the script that shows them waits behind them.
	 */
	private static final Executor		DIALOGEXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Entries map to slots in the order they were added: the first to button1, the second to
	 * button2, the third to button3. show() ignores any entries after the third.
	 */
	private ArrayList<ASButtonInfo>		ivButtonInfo = new ArrayList<ASButtonInfo>();
	
	private String						ivTitle;
	private String						ivMessage;
	private int							ivBackgroundColor = Color.BLACK;
	
	/**
	 * Drives setCancelable and also decides whether the back key clears DIALOGVISIBLE.
	 */
	private boolean						ivBackAllowed = true;
	
	/**
	 * When true, clicks go to onGlobalDialogCallback together with ivGlobalUserData; otherwise
	 * onDialogCallback receives only the button Id.
	 */
	private boolean			      		ivGlobalMode;
	private String			      		ivGlobalUserData;
	
	private class ASButtonInfo
	{
		public String					Title;
		public int						Id;
	}
	
	/**
	 * Every dismiss clears DIALOGVISIBLE, whether it comes from a button or from a cancel by back.
	 * The back path also removes the dialog from ASApp's list, which the button handlers do
	 * themselves.
	 */
	private class CustomDialog extends Dialog
	{
		public CustomDialog( Context context )
		{
			super( context );
		}

		@Override
		public void onBackPressed()
		{
			super.onBackPressed();
			ASApp.removeDialogFromList( this );
		}
		
		@Override
		public void dismiss()
		{
			super.dismiss();
			DIALOGVISIBLE = false;
		}
	}
	
	/**
	 * Reset internal flag, which indicates an open dialog.
	 */
	public static void closeDialog()
	{
		// Lets the next waiting show() proceed without any dismiss.
		DIALOGVISIBLE = false;
	}
	
	/**
	 * Set background color by color string.
	 * 
	 * @param aColorString Color string.
	 */
	public void setBackgroundColor( String aColorString )
	{
		ivBackgroundColor = Util.translateColor( aColorString );
	}
	
	/**
	 * Indicates if the back event may cancel the dialog.
	 * 
	 * @param aBackAllowed True if the back event may cancel the dialog.
	 */
	public void setBackAllowed( boolean aBackAllowed )
	{
		ivBackAllowed = aBackAllowed;
	}
	
	/**
	 * Add button to the dialog.
	 * 
	 * @param aTitle Title of the button.
	 * @param aId Id of the button.
	 */
	public void addButton( String aTitle , int aId )
	{
		ASButtonInfo buttonInfo = new ASButtonInfo();

		buttonInfo.Title = aTitle;
		buttonInfo.Id = aId;

		ivButtonInfo.add( buttonInfo );
	}
	
	/**
	 * Set the global mode of the dialog.
	 * In global mode button clicks are reported via onGlobalDialogCallback.
	 * 
	 * @param aGlobalMode Global mode flag.
	 * @param aUserData User data passed to the global callback.
	 */
	public void setGlobalMode( boolean aGlobalMode , String aUserData )
	{
		ivGlobalMode = aGlobalMode;
		ivGlobalUserData = aUserData;
	}

	/**
	 * Set dialog message.
	 * 
	 * @param aMessage The message.
	 */
	public void setMessage( String aMessage )
	{
		ivMessage = aMessage;
	}

	/**
	 * Set dialog title.
	 * 
	 * @param aTitle The dialog title.
	 */
	public void setTitle( String aTitle )
	{
		ivTitle = aTitle;
	}

	/**
	 * Create and show dialog asynchronously.
	 */
	public void show()
	{
		try
		{
			new AsyncTask<Void , Void , Boolean>()
			{
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
				}

				protected Boolean doInBackground( Void... params )
				{
					try
					{
						// Example: two show() calls in a row. The first finds the flag false and
						// sets it; the second polls every 100 ms until that dialog is dismissed.
						// The single-thread executor runs the tasks one at a time, in call order.
						synchronized (DIALOGVISIBLE)
						{
							while ( DIALOGVISIBLE == true )
								Util.sleep( 100 );
							DIALOGVISIBLE = true;
						}
						
						// Views must be built on the UI thread. This task ends right after
						// posting, so the next queued task starts polling.
						ASApp.runOnUiThread( new Runnable()
						{
							public void run()
							{
								// Copied into a final local because the anonymous key listener
								// captures it.
								final boolean backAllowed = ivBackAllowed;
								final CustomDialog dialog = new CustomDialog( ASApp.CurrentActivity );
								Button button;
	
								LayoutInflater inflater = (LayoutInflater) ASApp.CurrentActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
								View xmlView = inflater.inflate( R.layout.jobreceived , null , false );
						        WebView wv = (WebView) xmlView.findViewById( R.id.jobreceived_webview );
						        RelativeLayout rl = (RelativeLayout) xmlView.findViewById( R.id.jobreceived_layout );
	
								dialog.setContentView( xmlView );
								
								rl.setBackgroundColor( ivBackgroundColor );
								
								if ( ivTitle != null )
									dialog.setTitle( ivTitle );
	
								if ( ivMessage != null )
								{
									// The message is put into the HTML as-is inside a white font
									// tag; the WebView then gets a gray background.
									wv.loadDataWithBaseURL( null , "<font color=\"white\">" + ivMessage + "</font>" , "text/html" , "UTF-8" , null );
									wv.getSettings();
									wv.setBackgroundColor( Color.argb( 255 , 128 , 128 , 128 ) );
								}
								
								dialog.setCancelable( ivBackAllowed );
	
								if ( ivButtonInfo.size() > 0)
								{
									// Captured as final so the listener reports this slot's Id.
									final ASButtonInfo buttonInfo = ivButtonInfo.get( 0 );
									button = (Button) xmlView.findViewById( R.id.jobreceived_button1 );
									button.setVisibility( View.VISIBLE );
									button.setText( buttonInfo.Title );
									// The tag carries the dialog so the handler can remove it from
									// ASApp's list.
									button.setTag( dialog );
									button.setOnClickListener( new View.OnClickListener()
									{
										@Override
										public void onClick( View v )
										{
											Button btn = (Button) v;
											// Disabling the button stops a second tap from sending
											// a second callback before the dialog closes.
											btn.setEnabled( false );
											
											ASApp.removeDialogFromList( (Dialog) btn.getTag() );
	
											// Dismissing before the callback clears DIALOGVISIBLE,
											// so a dialog the callback shows can appear.
											dialog.dismiss();
	
											if ( !ivGlobalMode )
												ASApp.CurrentActivity.getLayout().onDialogCallback( buttonInfo.Id );
											else
												ASApp.CurrentActivity.getLayout().onGlobalDialogCallback( buttonInfo.Id , ivGlobalUserData );
										}
									} );
								}
	
								if ( ivButtonInfo.size() > 1)
								{
									final ASButtonInfo buttonInfo = ivButtonInfo.get( 1 );
									button = (Button) xmlView.findViewById( R.id.jobreceived_button2 );
									button.setVisibility( View.VISIBLE );
									button.setText( buttonInfo.Title );
									button.setTag( dialog );
									button.setOnClickListener( new View.OnClickListener()
									{
										@Override
										public void onClick( View v )
										{
											Button btn = (Button) v;
											btn.setEnabled( false );
											
											ASApp.removeDialogFromList( (Dialog) btn.getTag() );
	
											dialog.dismiss();
	
											if ( !ivGlobalMode )
												ASApp.CurrentActivity.getLayout().onDialogCallback( buttonInfo.Id );
											else
												ASApp.CurrentActivity.getLayout().onGlobalDialogCallback( buttonInfo.Id , ivGlobalUserData );
										}
									} );
								}
	
								if ( ivButtonInfo.size() > 2)
								{
									final ASButtonInfo buttonInfo = ivButtonInfo.get( 2 );
									button = (Button) xmlView.findViewById( R.id.jobreceived_button3 );
									button.setVisibility( View.VISIBLE );
									button.setText( buttonInfo.Title );
									button.setTag( dialog );
									button.setOnClickListener( new View.OnClickListener()
									{
										@Override
										public void onClick( View v )
										{
											Button btn = (Button) v;
											
											ASApp.removeDialogFromList( (Dialog) btn.getTag() );
	
											if ( !ivGlobalMode )
												ASApp.CurrentActivity.getLayout().onDialogCallback( buttonInfo.Id );
											else
												ASApp.CurrentActivity.getLayout().onGlobalDialogCallback( buttonInfo.Id , ivGlobalUserData );
	
											// In this slot the callback runs before dismiss, so
											// DIALOGVISIBLE is still true during the callback, and
											// the button is not disabled.
											dialog.dismiss();
										}
									} );
								}
	
								dialog.setOnKeyListener( new DialogInterface.OnKeyListener()
								{
									@Override
									public boolean onKey( DialogInterface dialog , int keyCode , KeyEvent event )
									{
										// Returning false leaves the back key to the dialog, which
										// cancels it only when it is cancelable.
										if ( keyCode == KeyEvent.KEYCODE_BACK && backAllowed )
											DIALOGVISIBLE = false;
											
										return false;
									}
								} );
	
								// Registered with ASApp before it is shown, so the list also holds
								// dialogs that are open.
								ASApp.addDialogToList( dialog );
	
								dialog.show();
							}
						} );
					}
					catch ( Exception ex )
					{
						// Failures are only printed. The task always returns false, and
						// onPostExecute ignores the result.
						ex.printStackTrace();
					}
					
					return false;
				}

				@Override
				protected void onPostExecute( Boolean result )
				{
				}
			}.executeOnExecutor( DIALOGEXECUTOR , (Void) null );
		}
		catch ( Exception ex )
		{
			// Catches a failure to submit the task; no dialog is shown then.
			ex.printStackTrace();
		}
	}
}
