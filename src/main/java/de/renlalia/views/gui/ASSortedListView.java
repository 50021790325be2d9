/*
 * Shows a list whose rows are built at run time by scripts declared in the view's XML. fromXML
 * reads the geometry, colour and visibility and the onLoad, onGetNumberOfRows and onRowClicked
 * scripts, installs a click handler, and then calls refreshView. refreshView empties ivRows, runs
 * the onLoad script, and hands the rows collected through addRow to a new SortedListAdapter, which
 * reads the same list. Rows are made with createRow and filled with addView before being passed to
 * addRow. A click stores the position in ivSelectedRow and runs the row-clicked script with that
 * position.
 */
package de.renlalia.views.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.renlalia.app.ASApp;
import de.renlalia.app.R;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.ScriptBinding;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ASSortedListView extends ListView implements ASViewInterface
{	
	/**
	 * A row's content layout, its size and offset inside the inflated row, and the row view once
	 * getView has built it.
	 */
	public class RowData
	{
		public AbsoluteLayout AbsoluteLayout;
		public float Height;
		public View Row;
		public float Width;
		public float X;
		public float Y;
	}
	
	/**
	 * Holds ivRows by reference, so the rows that refreshView adds or clears change what getCount
	 * reports. The superclass's own item list is never filled; only getCount and getView supply
	 * the data.
	 */
	private class SortedListAdapter extends ArrayAdapter<RowData>
	{
		 private Context ivContext;
		 private List<RowData> ivViews;
		 
		 public SortedListAdapter(Context aContext, List<RowData> aViews)
		 {
			 super(aContext, android.R.layout.simple_list_item_1);
			 ivContext = aContext;
			 ivViews = aViews;
		 }
		 
		 @Override
		 public int getCount()
		 {
			 return ivViews.size();
		 }
		 
		 @Override
		 public View getView(int aPosition, View aConvertView, ViewGroup aParent) 
		 {
			 View result = null;
			 RowData rowData = ivViews.get(aPosition);
			 // the row view is inflated once and cached in the row data
			 if (rowData.Row == null)
			 {
		         // The context must be an Activity, or this cast throws ClassCastException; the
		         // row is inflated with no parent.
		         View rowView = ((Activity) ivContext).getLayoutInflater().inflate(R.layout.sortedlist_row, null);
				 AbsoluteLayout absoluteLayout = (AbsoluteLayout) rowView.findViewById(R.id.layout01);
				 // The int casts truncate the stored floats, so a Width of 120.7 becomes 120
				 // pixels.
				 absoluteLayout.addView(rowData.AbsoluteLayout, new AbsoluteLayout.LayoutParams((int)rowData.Width, (int)rowData.Height, (int)rowData.X, (int)rowData.Y));
				 rowData.Row = rowView;
				 result = rowView;
			 }
			 else
			 {
				 result = rowData.Row;
			 }
			 return result;
		 }
	}
	
	private int ivCurrentRow;
	private String ivId;
	private String ivOnGetNumberOfRowsScript;
	private String ivOnLoadScript;
	private String ivOnRowClickedScript;
	/**
	 * Rebuilt on each visible refreshView and shared with the current adapter.
	 */
	private List<RowData> ivRows;
	/**
	 * Position of the last clicked row as AdapterView reports it, counted from 0; it stays 0 until
	 * the first click.
	 */
	private int ivSelectedRow;
	/**
	 * Gates refreshView. It is kept apart from the view's real visibility, which refreshView sets
	 * to INVISIBLE when no rows were added.
	 */
	private boolean ivIsVisible;
	private float ivWidth;
	private float ivHeight;
	private float ivX;
	private float ivY;
	
	public ASSortedListView(Context aContext) 
	{
		super(aContext);
		// The control is registered as it is constructed, before fromXML has set its id.
		ASApp.ControlManager.addControl(this);
		ivRows = new ArrayList<RowData>();
	}
	
	public void clearRows()
	{
		ivRows.clear();
	}
	
	/**
	 * The ASView sits at the origin of the row and gets a temporary id and the translated colour.
	 * The row's stored size goes through the percent conversions relative to this list. Any
	 * exception is reported through uploadException, and null is returned.
	 */
	public RowData createRow(int aWidth, int aHeight, String aColor)
	{
		RowData result = null;
		try
		{
			ASView absoluteLayout = new ASView(getContext(), 0, 0, aWidth, aHeight);
			absoluteLayout.setId(ASApp.getNextTempId());
			absoluteLayout.setBackgroundColor(Util.translateColor(aColor));
			result = new RowData();
			result.AbsoluteLayout = absoluteLayout;
			result.X = 0.0f;
			result.Y = 0.0f;
			result.Width = Util.convertPercentWidth(this, Float.valueOf((float)aWidth).intValue());
			result.Height = Util.convertPercentHeight(this, Float.valueOf((float)aHeight).intValue());
		}
		catch (Exception e)
		{
			Util.uploadException(getContext(), e);
		}
		return result;
	}
	
	public void addView(RowData aRowData, ScriptBinding aView)
	{
		// The wrapped instance must be both a View and an ASViewInterface, or a cast throws; the
		// child is placed using its own layout params.
		aRowData.AbsoluteLayout.addView((View)aView.getWrappedInstance(), ((ASViewInterface) aView.getWrappedInstance()).getASLayoutParams());
	}
	
	public void addRow(RowData aRowData)
	{
		// Rows are appended in call order with no duplicate check, and that order is the display
		// order.
		ivRows.add(aRowData);
	}

	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement)	throws Exception 
	{
		// The bgcolor value set a few lines later replaces this red.
		setBackgroundColor(Color.RED);
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		setId(ASApp.getNextTempId());
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		// A converted value of -1 makes the list take the parent's value; for example, x = -1
		// gives the parent's x.
		if (ivX == -1)
		{
			ivX = aParent.getASLayoutParams().x;
		}
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		if (ivY == -1)
		{
			ivY = aParent.getASLayoutParams().y;
		}
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		if (ivWidth == -1)
		{
			ivWidth = aParent.getASLayoutParams().width;
		}
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
		if (ivHeight == -1)
		{
			ivHeight = aParent.getASLayoutParams().height;
		}
		Node node = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
		String colorName = XMLUtils.getStringFromNodeValue(node);
		setBackgroundColor(Util.translateColor(colorName)); 	
		// A transparent cache hint lets the list's own background show while it scrolls.
		setCacheColorHint(Color.TRANSPARENT);
		node = XMLUtils.getNodeElementByName(aNodeElement, "visible");
		if (node != null)
		{
			if (XMLUtils.getBooleanFromNodeValue(node))
			{
				ivIsVisible = true;
				setVisibility(View.VISIBLE);
			}
			else
			{
				ivIsVisible = false;
				setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			// With no visible element the flag is true and the view's visibility is left as it is.
			ivIsVisible = true;
		}
		// The event attribute is matched case-insensitively, and a later action with the same
		// event replaces an earlier one. Empty content keeps the earlier value, other events are
		// skipped, and a failure on one action is logged before the loop moves on.
		List<Node> actionNodes = XMLUtils.getElementsByName(aNodeElement, "action");
		if (actionNodes != null && actionNodes.size() > 0)
		{
			for (Node actionNode:actionNodes)
			{
				if (actionNode != null)
				{
					try
					{
						Node eventNode = actionNode.getAttributes().getNamedItem("event");
						if (eventNode != null)
						{
							if (eventNode.getNodeValue().equalsIgnoreCase("onLoad"))
							{
								if (XMLUtils.getStringFromNodeValue(actionNode) != null)
								{
									ivOnLoadScript = XMLUtils.getStringFromNodeValue(actionNode);
								}
							}
							else if (eventNode.getNodeValue().equalsIgnoreCase("onGetNumberOfRows"))
							{
								if (XMLUtils.getStringFromNodeValue(actionNode) != null)
								{
									ivOnGetNumberOfRowsScript = XMLUtils.getStringFromNodeValue(actionNode);
								}
							}
							else if (eventNode.getNodeValue().equalsIgnoreCase("onRowClicked"))
							{
								if (XMLUtils.getStringFromNodeValue(actionNode) != null)
								{
									ivOnRowClickedScript = XMLUtils.getStringFromNodeValue(actionNode);
								}
							}
						}
					}
					catch (Exception e)
					{
						ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
					}
				}
			}
		}
		setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v,  int position, long id) 
			{
				try
				{
					// The position is stored before the script runs, so getSelectedRow already
					// returns the clicked row inside it.
					ivSelectedRow = position;
					onRowClicked(position);
				}
				catch (Exception e)
				{
					ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
				}
			}
		});
		// This runs last, so the onLoad script read above is in place when the rows are built.
		refreshView();
	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams()
	{
		return new AbsoluteLayout.LayoutParams((int) ivWidth, (int) ivHeight, (int) ivX, (int) ivY);
	}

	@Override
	public String getASId() 
	{
		return ivId;
	}

	public int getSelectedRow()
	{
		return ivSelectedRow;
	}

	@Override
	public String getOnLoadScript() 
	{
		// Prefixes a sortedList variable bound to this id. A null script would be appended as
		// text, but onLoad only evaluates a non-empty one.
		String result = "var sortedList = new ASSOSortedList(\"" + getASId() + "\");\n";
		result += ivOnLoadScript;
		return result;
	}

	@Override
	public void onLoad() 
	{
		String statements = getOnLoadScript();
		if (ivOnLoadScript != null && ivOnLoadScript.length() > 0)
		{
			try 
			{
				ASApp.evaluateString(statements, false);
			} 
			catch (Exception e) 
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}
	}
	
	public String getOnRowClickedScript(int aRowNumber)
	{
		// For row 3 the result is "var row;\n\nrow = 3;\n\n" followed by the script.
		String result = "var row;\n";
		result += "\n";
		result += "row = " + aRowNumber + ";\n";
		result += "\n";
		result += ivOnRowClickedScript;
		return result;
	}
	
	public void onRowClicked(int aRowNumber)
	{
		String statements = getOnRowClickedScript(aRowNumber);
		if (ivOnRowClickedScript != null && ivOnRowClickedScript.length() > 0)
		{
			try 
			{
				ASApp.evaluateString(statements, false);
			} 
			catch (Exception e) 
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}
	}
	
	/**
	 * Returns -1 when there is no script or it throws. An Integer result is used as is and a
	 * Double is truncated, so 4.9 gives 4; any other result, null included, gives 0. The script is
	 * evaluated without the sortedList prefix.
	 */
	public int Rows()
	{
		int result = - 1;
		if (ivOnGetNumberOfRowsScript != null && ivOnGetNumberOfRowsScript.length() > 0)
		{
			try
			{
				Object rowCount =  ASApp.evaluateString(ivOnGetNumberOfRowsScript);
				if (rowCount instanceof Integer)
				{
					result = ((Integer) rowCount).intValue();
				}
				else if (rowCount instanceof Double)
				{
					result = ((Double) rowCount).intValue();
				}
				else
				{
					result = 0;
				}
			}
			catch (Exception e)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}
		return result;
	}

	@Override
	public void refreshView() 
	{
		// When the flag is false, nothing runs and the old rows stay.
		if (ivIsVisible)
		{
			ivRows.clear();
			// the onLoad script fills the rows via addRow
			onLoad();
			try 
			{
				// An empty result hides the list and keeps the old adapter in place; that adapter reads
				// the cleared row list, so it is told of the change.
				if (ivRows.size() > 0)
				{
					// Each refresh with rows installs a fresh adapter over the same list.
					SortedListAdapter listAdapter = new SortedListAdapter(this.getContext(), ivRows);
					setAdapter(listAdapter);
					setVisibility(View.VISIBLE);
				}
				else
				{
					if (getAdapter() != null)
						((BaseAdapter) getAdapter()).notifyDataSetChanged();
					setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception ex)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	@Override
	public void persistData() 
	{
	}

	@Override
	public void restoreData()
	{
	}

	public int getCurrentRow()
	{
		return ivCurrentRow;
	}
	
	public void setNumberOfRows(int aRowCount)
	{
	}

	/**
	 * Only sets the flag; nothing changes on screen until the next refreshView.
	 */
	public void setVisible(boolean aVisible)
	{
		ivIsVisible = aVisible;
	}
}
