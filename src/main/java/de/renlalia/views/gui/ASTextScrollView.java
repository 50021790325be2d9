/*
 * Scrollable list of text rows stacked in a vertical LinearLayout and filled by the script given
 * as the onLoad action. fromXML reads position, size, selection flags and text size, stores the
 * onRowClicked script and runs the onLoad script, which adds rows through addTextRow or
 * addTextRowWithColor. Each row is built through ASApp.runOnUiThread and tagged with its insertion
 * index. Selection lives in ivSelectedRows as those indices; clicks toggle it and names from
 * ivSelectedParticipants seed it. refreshView empties the rows and reruns the onLoad script, and
 * this rebuild is how highlights are redrawn after the set changes.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.ParticipantList;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.specific.ASSOParticipantList;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ASTextScrollView extends ScrollView implements ASViewInterface
{
	private float ivWidth;
	private float ivHeight;
	private float ivX;
	private float ivY;
	private String ivId;
	private String ivOnLoadScript;
	private String ivOnClickScript;
	private boolean ivEnabled;
	private LinearLayout ivInnerLayout;
	/**
	 * Row index handed to the previous click script, -1 until the first click; getOnClickScript
	 * updates it.
	 */
	private int ivLastSelectedRow;
	/**
	 * Rows added since the last clear; the value becomes the index tag of the next row and decides
	 * its stripe color.
	 */
	private int ivInsertedRows;
	private float ivTextSize;
	
	private HashSet<Integer>ivSelectedRows;
	private boolean ivMultipleSelection;
	private boolean ivShowSelection;
		
	private ASSOParticipantList ivSelectedParticipants;
	
	public ASTextScrollView (Context context)
	{
		super(context);
		ASApp.ControlManager.addControl(this);
	}

	public void fromXML(ASViewInterface aParent, Node aNodeElement)
	{
		ivSelectedRows = new HashSet<Integer>();
		ivMultipleSelection = true;
		ivShowSelection = true;
		ivLastSelectedRow = -1;
		
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		// Without an id attribute, the current numeric view id becomes the script id; it is read
		// before setId replaces it with a temporary id.
		if (ivId == null)
			ivId = Integer.valueOf(getId()).toString();
		setId(ASApp.getNextTempId());
		
    	ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height"); 
		
		Node node = XMLUtils.getNodeElementByName(aNodeElement, "enabled");		
	    if (node != null){
	    	ivEnabled = XMLUtils.getBooleanFromNodeValue(node);
	        this.setEnabled(ivEnabled);
	    }
	    
	    node = XMLUtils.getNodeElementByName(aNodeElement, "multiple_selection");
	    if (node != null){
	        ivMultipleSelection = XMLUtils.getBooleanFromNodeValue(node);
	    }
	    
	    node = XMLUtils.getNodeElementByName(aNodeElement, "show_selection");
	    if (node != null){
	        ivShowSelection = XMLUtils.getBooleanFromNodeValue(node);
	    }
	    
	    node = XMLUtils.getNodeElementByName(aNodeElement, "textsize");
	    if (node != null){
	    	ivTextSize = Util.convertTextsize(aParent, XMLUtils.getStringFromNodeValue(node));
	    }
	    
	    // Created before the actions are parsed because the onLoad script run in the loop may add
	    // rows to it; it is attached to the scroll view only after the loop.
	    ivInnerLayout = new LinearLayout(getContext());
	    ivInnerLayout.setOrientation(LinearLayout.VERTICAL);
	    
	    List<Node> actions = XMLUtils.getElementsByName(aNodeElement, "action");
	    
	    if (actions != null && actions.size() > 0)
	    {
	    	for (Node action : actions){
	    		
	    		if (action != null){
	    			// Each action is guarded on its own, so a malformed one is logged and the rest
	    			// are still read; a later action with the same event replaces the earlier
	    			// script.
	    			try
	    			{
	    				NamedNodeMap attributes = action.getAttributes();
	    				Node eventNode = attributes.getNamedItem("event");
	    				if (eventNode != null)
	    				{	        				
	    					if (eventNode.getNodeValue().equalsIgnoreCase("onRowClicked")){
	    						if (XMLUtils.getStringFromNodeValue(action) != null){
	    							ivOnClickScript = XMLUtils.getCDATAEncapsulatedString(action);
	    						}	        					
	    					}else if (eventNode.getNodeValue().equalsIgnoreCase("onLoad")){
	    						if (XMLUtils.getStringFromNodeValue(action) != null){
	    							ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(action);
	    							onLoad();
	    						}	        					
	    					}	        				
	    				}
	    			}catch(Exception ex){
	    				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
	    			}
	    		}
	    	}
	    }
	    
	    addView(ivInnerLayout);
	}

	public AbsoluteLayout.LayoutParams getASLayoutParams(){
		return new AbsoluteLayout.LayoutParams((int)ivWidth, (int)ivHeight, (int)ivX, (int)ivY);
	}

			
	public String getASId() {
		return ivId;
	}

	public String getOnLoadScript()
	{
		String script = "var textscrollview;\n";
		script += "textscrollview = new ASSOTextScrollView(\"" + getASId() + "\");\n";
		script += "\n";
		script += ivOnLoadScript;
		
		return script;
	}

	public void onLoad()
	{
		String script = getOnLoadScript();

        if (ivOnLoadScript != null)
        	if (ivOnLoadScript.length() > 0)
        		try{
        			ASApp.evaluateString(script, false);
        		}catch(Exception ex){
        			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
        		}
	}

	public void refreshView()
	{
		// Resetting the counter before rerunning the onLoad script gives the rebuilt rows indices
		// from 0 again, so they match the indices kept in ivSelectedRows.
		ivInsertedRows = 0;
		clear();
		onLoad();
	}
	
	public void persistData()
	{
	}

	public void restoreData()
	{
	}
	
	public void setNumberOfRows(int aNumberOfRows)
	{
		// Empties the list and restarts indexing at 0, so the next row is striped #DDDDDD.
		ivInnerLayout.removeAllViews();
		ivInsertedRows = 0;
	}
	
	private boolean isSelected(String aName){
		boolean iReturnValue = false;
		
		if (ivSelectedParticipants != null)
		{
			String fullName = null;
			// A row counts as selected when its text equals a participant's first name, a space
			// and then the name, so first name A with name B matches the row text "A B".
			for (int j = 0; j < ivSelectedParticipants.jsFunction_getNumberOfParticipants(); j++)
			{
				ParticipantList.Participant participant = ivSelectedParticipants.getParticipantList().getParticipantByIndex(j);
				fullName = participant.getFirstname() + " " + participant.getName();
				if (fullName.equals(aName))
					return true;
			}
		}
		
		return iReturnValue;
	}
	
	public void addTextRow(String aText)
	{
		String colorName = "#EEEEEE";
		// Stripes alternate by index: rows 0, 1 and 2 get #DDDDDD, #EEEEEE and #DDDDDD.
		if (ivInsertedRows % 2 == 0)
			colorName = "#DDDDDD";
		addTextRowWithColor(aText, colorName);
	}
	
	public void addTextRowWithColor(final String aText, final String aColor)
	{
		// The views are created and the counter advanced inside this runnable, so the index tag is
		// taken when the runnable runs.
		ASApp.runOnUiThread(new Runnable(){
			public void run(){
				TextView tv = new TextView(getContext());
				tv.setTextColor(Color.BLACK);
				tv.setText(aText);
				tv.setTag(ivInsertedRows);
				tv.setPadding(5, 10, 0, 10);
				tv.setTextSize(ivTextSize);
				

				tv.setBackgroundColor(Util.translateColor(aColor));
				tv.setOnClickListener(new OnClickListener(){
			
				public void onClick(View arg0) {
					// The click script runs first, with the row's index tag and text, before the
					// selection set is updated below.
					onRowSelected((Integer)arg0.getTag(), ((TextView) arg0).getText().toString());
					
					// Without multiple selection, selecting a row clears every other selection.
					// When ivShowSelection is false, a click never adds a row.
					if (! ivSelectedRows.contains(arg0.getTag()))
					{
						if (ivShowSelection)
						{
							arg0.setBackgroundColor(Util.translateColor("yellow"));
							if (!ivMultipleSelection)
								ivSelectedRows.clear();
							ivSelectedRows.add((Integer)arg0.getTag());
						}
					}
					else
					{
						// Deselecting restores the row's stripe color by the same even and odd
						// rule that addTextRow uses.
						String colorName = "#EEEEEE";
						if ((Integer)arg0.getTag() % 2 == 0)
							colorName = "#DDDDDD";
						
						arg0.setBackgroundColor(Util.translateColor(colorName));
						
						ivSelectedRows.remove((Integer)arg0.getTag());
					}
					// In single selection mode the whole list is rebuilt, so rows no longer in the
					// set lose their yellow background.
					if (ivMultipleSelection == false){
						refreshView();
					}
					
					
					}
				});

				// Rows that match a selected participant are added to the set even when
				// highlighting is off, so they count in getNumberOfSelectedRows.
				if (isSelected(aText) || ivSelectedRows.contains(tv.getTag()))
				{
					if (ivShowSelection){
						tv.setBackgroundColor(Util.translateColor("yellow"));
					}
					
					ivSelectedRows.add(ivInsertedRows);
				}
				
				ivInnerLayout.addView(tv);
				
				// one pixel separator line below each row
				View v = new View(getContext());
				v.setBackgroundColor(Color.LTGRAY);
				v.setLayoutParams(new ViewGroup.LayoutParams((int) ivWidth, 1));
				ivInnerLayout.addView(v);
				
				ivInsertedRows += 1;
			}
		});
		
		
	}
	
	public void setSelectedRow(int aIndex){
		if (ivSelectedRows == null)
			ivSelectedRows = new HashSet<Integer>();
		
		// Replaces any selection with the single given index; existing rows keep their colors
		// until they are rebuilt, for example by refreshView.
		ivSelectedRows.clear();
		ivSelectedRows.add(aIndex);
		ivLastSelectedRow = aIndex;
	}
	
	public int getNumberOfSelectedRows(){
		return ivSelectedRows.size();
	}
	
	public int getSelectedRowNumberByIndex(int aIndex){
		// Positions follow the HashSet's iteration order, not the order of selection; aIndex must
		// lie between 0 and getNumberOfSelectedRows() - 1, or the array access throws.
		return (Integer) ivSelectedRows.toArray()[aIndex];
	}
	
	public void setSelectedParticipants(ASSOParticipantList aList){
		ivSelectedParticipants = aList;
	}
	
	public void clear()
	{
		ivInnerLayout.removeAllViews();
	}
	
	public void clearSelections()
	{
		ivSelectedRows.clear();
		// Rebuilding after emptying the set removes the highlights; rows matching
		// ivSelectedParticipants are marked again as they are re-added.
		refreshView();
	}
	
	public String getOnClickScript(int aRowNumber, String aRowText)
	{
		String script = "var row;\n";
		script += "\n";
		// lastRowNumber is the row of the previous call, so clicking row 2 and then row 5 gives
		// lastRowNumber = 2 and rowNumber = 5; the field is updated even when no click script is
		// stored.
		script += "lastRowNumber = " + ivLastSelectedRow + ";\n";
		script += "rowNumber = " + aRowNumber + ";\n";
		script += "rowText = \"" + escapeScriptString(aRowText) + "\";\n";
		script += "\n";
		script += ivOnClickScript;
		ivLastSelectedRow = aRowNumber;
		
		return script;
	}
	
	// escapes text for use inside a double-quoted script string literal
	private static String escapeScriptString(String aText)
	{
		if (aText == null)
			return null;
		// Backslashes are doubled first so that the backslashes added by the later replacements
		// are not doubled again: a"b becomes a\"b, and a line break becomes \n.
		return aText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	public void onRowSelected(int aRowNumber, String aRowText)
	{
		String script = getOnClickScript(aRowNumber, aRowText);

        if (ivOnClickScript != null)
        	if (ivOnClickScript.length() > 0)
        		try{
        			ASApp.evaluateString(script, false);
        		}catch(Exception ex){
        			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
        		}
	}
}
