package de.renlalia.views.gui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.DatePicker;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.XMLUtils;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Date picker view for Android as part of the ASSO-framework.
 */
public class ASDatePicker extends Button implements ASViewInterface
{
	/**
	 * XML "id" attribute; it is used as the script-side identifier and as part of the persistence
	 * keys, and is separate from the numeric Android view id.
	 */
	private String						ivId;
	
	private boolean						ivEnabled;

	private int							ivYear;
	private int							ivMonth;
	private int							ivDay;
	
	private float						ivX;
	private float						ivY;
	private float						ivWidth;
	private float						ivHeight;
	
	private DatePickerDialog			ivDatePickerDialog;
	
	private String						ivOnCreateScript;
	private String						ivOnLoadScript;
	private String						ivOnDateSetScript;
	
	/**
	 * Constructor
	 * 
	 * @param aContext The context
	 */
	public ASDatePicker( Context aContext )
	{
		super( aContext );
		// Every instance registers itself with the control manager as soon as it is constructed,
		// before fromXML has run.
		ASApp.ControlManager.addControl( this );
	}
	
	/**
	 * Build the view from XML.
	 * 
	 * @param aParent The parent view.
	 * @param aNodeElement The XML node representation of the view.
	 */
	public void fromXML( ASViewInterface aParent , Node aNodeElement )
	{
		ivId = XMLUtils.getStringFromNodeAttribute( aNodeElement , "id" );
		// The Android view id comes from the app's temporary counter, not from the XML id string.
		setId( ASApp.getNextTempId() );

		ivX = ParserUtils.getConvertedXCoordinateFromNode( aParent , aNodeElement , "x" );
		ivY = ParserUtils.getConvertedYCoordinateFromNode( aParent , aNodeElement , "y" );
		
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode( aParent , aNodeElement , "width" );
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode( aParent , aNodeElement , "height" );
		
		Node nodeTmp = XMLUtils.getNodeElementByName( aNodeElement , "title" );
		if ( nodeTmp != null )
			setText( XMLUtils.getStringFromNodeValue( nodeTmp ) );
		
		nodeTmp = XMLUtils.getNodeElementByName( aNodeElement , "enabled" );
		if ( nodeTmp != null )
		{
			ivEnabled = XMLUtils.getBooleanFromNodeValue( nodeTmp );
			this.setEnabled( ivEnabled );
		}
		
		this.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				onButtonClicked();
			}
		} );

		List<Node> nodesAction = XMLUtils.getElementsByName( aNodeElement , "action" );
		if ( nodesAction != null && nodesAction.size() > 0 )
		{
			for ( Node node : nodesAction )
			{
				if ( node != null )
				{
					try
					{
						Node nodeEvent = node.getAttributes().getNamedItem( "event" );
						if ( nodeEvent != null )
						{
							// Event names match without regard to case, so "onload" and "ONLOAD"
							// are treated the same; unknown events are ignored.
							if ( nodeEvent.getNodeValue().equalsIgnoreCase( "onCreate" ) )
							{
								if ( XMLUtils.getStringFromNodeValue( node ) != null )
									ivOnCreateScript = XMLUtils.getStringFromNodeValue( node );
							}
							else if ( nodeEvent.getNodeValue().equalsIgnoreCase( "onLoad" ) )
							{
								// Unlike the other two events, the onLoad body is read through the
								// CDATA helper.
								if ( XMLUtils.getStringFromNodeValue( node ) != null )
									ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString( node );
							}
							else if ( nodeEvent.getNodeValue().equalsIgnoreCase( "onSetDate" ) )
							{
								if ( XMLUtils.getStringFromNodeValue( node ) != null )
									ivOnDateSetScript = XMLUtils.getStringFromNodeValue( node );
							}
						}
					}
					catch ( Exception ex )
					{
						// A failing action is logged and the loop goes on, so the remaining
						// actions are still read.
						ASLogging.logException( ASLogging.SEVERITY_ERROR , ex );
					}
				}
			}
		}
		
		// Order matters: onCreate runs first, then restoreData (which may fire onSetDate with the
		// stored date), then onLoad sees the restored values.
		onCreate();
		restoreData();
		onLoad();
	}
	
	/**
	 * Get ASLayout parameter.
	 * 
	 * @return The layout parameter.
	 */
	@SuppressWarnings( "deprecation" )
	public AbsoluteLayout.LayoutParams getASLayoutParams()
	{
		return new AbsoluteLayout.LayoutParams( (int) ivWidth , (int) ivHeight , (int) ivX , (int) ivY );
	}
	
	/**
	 * Get view ID.
	 * 
	 * @return The ID.
	 */
	public String getASId()
	{
		return ivId;
	}
	
	/**
	 * Set the selected year.
	 * 
	 * @param aYear The year.
	 */
	public void setYear( int aYear )
	{
		ivYear = aYear;
	}
	
	/**
	 * Get the selected year.
	 * 
	 * @return The selected year.
	 */
	public String getSelectedYear()
	{
		return new Integer( ivYear ).toString();
	}

	/**
	 * Set the selected month.
	 * 
	 * @param aMonth The month.
	 */
	public void setMonth( int aMonth )
	{
		ivMonth = aMonth;
	}	
	
	/**
	 * Get the selected month.
	 * 
	 * @return The selected month.
	 */
	public String getSelectedMonth()
	{
		// Zero-padded to two digits, so month 3 becomes "03"; the year is returned unpadded.
		return String.format( "%02d" , ivMonth );
	}

	/**
	 * Set the selected day.
	 * 
	 * @param aDay The day.
	 */
	public void setDay( int aDay )
	{
		ivDay = aDay;
	}	
	
	/**
	 * Get the selected day.
	 * 
	 * @return The selected day.
	 */
	public String getSelectedDay()
	{
		return String.format( "%02d" , ivDay );
	}
	
	/**
	 * Get the script to be evaluated on onCreate() event
	 * 
	 * @return The script.
	 */
	public String getOnCreateScript()
	{
		String strEvaluate = "";
		
		strEvaluate += "var datepicker;\n";
		strEvaluate += "\n";
		strEvaluate += "datepicker = new ASSODatePicker(\"" + getASId() + "\");\n";
		strEvaluate += "\n";
		strEvaluate += ivOnCreateScript;
		
		return strEvaluate;
	}
	
	/**
	 * Start OnCreate function of ASSO DatePicker.
	 */
	public void onCreate()
	{
		String strEvaluate = getOnCreateScript();
		
		// The wrapper script is always built, but it is evaluated only when an onCreate body
		// exists and is non-empty; failures are logged, not thrown.
		if ( ivOnCreateScript != null && ivOnCreateScript.length() > 0 )
		{
			try
			{
				ASApp.evaluateString( strEvaluate , false );
			}
			catch ( Exception ex )
			{
				ASLogging.logException( ASLogging.SEVERITY_ERROR , ex );
			}
		}		
	}
	
	/**
	 * Get the script to be evaluated on OnLoad() event
	 * 
	 * @return The script.
	 */
	public String getOnLoadScript()
	{
		String strEvaluate = "";
		
		strEvaluate += "var datepicker;\n";
		strEvaluate += "\n";
		strEvaluate += "datepicker = new ASSODatePicker(\"" + getASId() + "\");\n";
		strEvaluate += "\n";
		strEvaluate += ivOnLoadScript;
		
		return strEvaluate;
	}
	
	/**
	 * Start OnLoad function of ASSO DatePicker.
	 */
	public void onLoad()
	{
		String strEvaluate = getOnLoadScript();
		
		if ( ivOnLoadScript != null && ivOnLoadScript.length() > 0 )
		{
			try
			{
				ASApp.evaluateString( strEvaluate , false );
			}
			catch ( Exception ex )
			{
				ASLogging.logException( ASLogging.SEVERITY_ERROR , ex );
			}
		}		
	}
	
	/**
	 * Get the script to be evaluated on onSetDate() event
	 * 
	 * @return The script.
	 */
	public String getOnSetDateScript()
	{
		String strEvaluate = "";
		
		strEvaluate += "var day;\n";
		strEvaluate += "var month;\n";
		strEvaluate += "var year;\n";
		strEvaluate += "var datepicker;\n";
		strEvaluate += "\n";
		// Day, month and year are inserted as plain numbers without padding; month is 1-based
		// here, e.g. March gives "month = 3;".
		strEvaluate += "day = " + ivDay + ";\n";
		strEvaluate += "month = " + ivMonth + ";\n";
		strEvaluate += "year = " + ivYear + ";\n";
		strEvaluate += "datepicker = new ASSODatePicker(\"" + getASId() + "\");\n";
		strEvaluate += "\n";
		strEvaluate += ivOnDateSetScript;
		
		return strEvaluate;
	}
	
	/**
	 * Start onSetDate function of ASSO DatePicker.
	 */
	public void onSetDate()
	{
		String strEvaluate = getOnSetDateScript();
		
		if ( ivOnDateSetScript != null && ivOnDateSetScript.length() > 0 )
		{
			try
			{
				ASApp.evaluateString( strEvaluate , false );
			}
			catch ( Exception ex )
			{
				ASLogging.logException( ASLogging.SEVERITY_ERROR , ex );
			}
		}				
	}
	
	/**
	 * Callback for button click.
	 */
	public void onButtonClicked()
	{
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet( DatePicker view , int year , int monthOfYear ,
					int dayOfMonth )
			{
				ivDay = dayOfMonth;
				// DatePicker months are zero-based while this view stores them 1-based, so March
				// arrives as 2 and is kept as 3.
				ivMonth = monthOfYear + 1;
				ivYear = year;
				
				onSetDate();
			}
		};
		
		// Converts back to the dialog's zero-based month, e.g. a stored 3 opens on March.
		ivDatePickerDialog = new DatePickerDialog( this.getContext() , dateSetListener , ivYear , ivMonth - 1 , ivDay );
		ivDatePickerDialog.show();
	}

	/**
	 * Refresh view. Not implemented.
	 */
	public void refreshView()
	{
		
	}

	/**
	 * Check if persistent data is available.
	 * 
	 * @return True if so, false otherwise.
	 */
	public boolean isPersistentDataAvailable()
	{
		// Keys have the form "<layoutId>_<viewId>", so layout "main" with view "date1" gives
		// "main_date1_day".
		String strKey = ASApp.CurrentActivity.getLayout().getASId() + "_" + getASId();
		String strResult = ASApp.GlobalData.dataAvailable( strKey + "_day" );
		// Only the day key is checked; the month and year keys are assumed to have been written
		// together with it by persistData.
		return ( strResult.equals( "true" ) );
	}	
	
	/**
	 * Save data to persistent storage.
	 */
	public void persistData()
	{
		String strKey = ASApp.CurrentActivity.getLayout().getASId() + "_" + getASId();
		
		// Save displayed value
		ASApp.GlobalData.putData( strKey + "_day" , new Integer( ivDay).toString() );
		ASApp.GlobalData.putData( strKey + "_month" , new Integer( ivMonth).toString() );
		ASApp.GlobalData.putData( strKey + "_year" , new Integer( ivYear).toString() );
	}
	
	/**
	 * Restore data from persistent storage.
	 */
	public void restoreData()
	{
		String strKey = ASApp.CurrentActivity.getLayout().getASId() + "_" + getASId();
		
		if ( isPersistentDataAvailable() )
		{
			// Stored value
			ivDay = new Integer( (String) ASApp.GlobalData.getData( strKey + "_day" ) ).intValue();
			ivMonth = new Integer( (String) ASApp.GlobalData.getData( strKey + "_month" ) ).intValue();
			ivYear = new Integer( (String) ASApp.GlobalData.getData( strKey + "_year" ) ).intValue();
			
			// Runs the onSetDate script so that script-side state matches the restored date.
			onSetDate();
		}
	}	
}
