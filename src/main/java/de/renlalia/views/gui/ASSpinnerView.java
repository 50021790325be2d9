/*
 * A drop-down whose entries come from scripts declared in its XML. fromXML reads the geometry and
 * the onCreate, onLoad, onGetNumberOfEntries and onItemSelected scripts. It then posts onCreate,
 * which runs its script and refreshView, restores a saved position through restoreData, and posts
 * onLoad. Scripts fill ivValues by calling setNumberOfEntries and then addEntry. refreshView wraps
 * that list in an ArrayAdapter and selects ivSelectedItemIndex. persistData and restoreData keep
 * the position in GlobalData under the layout id, an underscore and this id.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ASSpinnerView extends Spinner implements ASViewInterface
{

	private String ivId;

	private String ivOnCreateScript;
	private String ivOnLoadScript;
	private String ivOnGetNumberOfEntriesScript;
	private String ivOnItemSelectedScript;
	/**
	 * Stays null until setNumberOfEntries runs; refreshView skips the adapter while it is null.
	 */
	private ArrayList<String> ivValues;
	private float ivWidth;
	private float ivHeight;
	private float ivX;
	private float ivY;
	private int ivSelectedItemIndex;

	public ASSpinnerView(Context aContext)
	{
		super(aContext);
		ASApp.ControlManager.addControl(this);
	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams()
	{
		return new AbsoluteLayout.LayoutParams((int) ivWidth, (int) ivHeight, (int) ivX, (int) ivY);
	}

	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement)
	{
		setOnItemSelectedListener(new MyOnItemSelectedListener());
		// Starts at the first entry unless restoreData finds a saved position.
		ivSelectedItemIndex = 0;
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		setId(ASApp.getNextTempId());
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
		List<Node> actionNodes = XMLUtils.getElementsByName(aNodeElement, "action");
		this.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// The position is not passed on, so the script has to read it from the spinner.
				onItemSelectedCallback();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}

		});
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
							if (eventNode.getNodeValue().equalsIgnoreCase("onCreate"))
							{
								// Taken without a null check, and a later action with the same
								// event replaces it.
								ivOnCreateScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
							}
							else if (eventNode.getNodeValue().equalsIgnoreCase("onLoad"))
							{
								ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
							}
							else if (eventNode.getNodeValue().equalsIgnoreCase("onGetNumberOfEntries"))
							{
								ivOnGetNumberOfEntriesScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
							}
							else if (eventNode.getNodeValue().equalsIgnoreCase("onItemSelected"))
							{
								ivOnItemSelectedScript = XMLUtils.getCDATAEncapsulatedString(actionNode);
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
		// onCreate and onLoad are posted to the UI thread, but restoreData runs at once, before
		// the entries exist; it keeps the position in ivSelectedItemIndex, which the later
		// refreshView selects.
		onCreate();
		restoreData();
		onLoad();
	}

	@Override
	public String getASId()
	{
		return ivId;
	}

	public void setNumberOfEntries(int aNumberOfEntries)
	{
		// The count is ignored, and an empty list replaces any earlier entries. It must run before
		// addEntry, which otherwise throws NullPointerException.
		ivValues = new ArrayList<String>();
	}

	public void addEntry(String aEntry)
	{
		ivValues.add(aEntry);
	}

	public String getOnCreateScript()
	{
		// Every script getter prefixes a spinner variable; id "s1" gives spinner = new
		// ASSOSpinner("s1");.
		String result = "var spinner;\n";
		result += "spinner = new ASSOSpinner(\"" + getASId() + "\");\n";
		result += "\n";
		result += ivOnCreateScript;
		return result;
	}

	public void onCreate()
	{
		ASApp.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String statements = getOnCreateScript();
					if (ivOnCreateScript != null && ivOnCreateScript.length() > 0)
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
					// refreshView runs after the script, so entries added by the script reach the
					// adapter.
					refreshView();
				}
				catch (Exception e)
				{
					ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
				}
			}
		});
	}

	@Override
	public String getOnLoadScript()
	{
		String result = "var spinner;\n";
		result += "spinner = new ASSOSpinner(\"" + getASId() + "\");\n";
		result += "\n";
		result += ivOnLoadScript;
		return result;
	}

	@Override
	public void onLoad()
	{
		ASApp.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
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
				catch (Exception e)
				{
					ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
				}
			}
		});
	}

	public String getOnItemSelectedScript()
	{
		String result = "var spinner;\n";
		result += "spinner = new ASSOSpinner(\"" + getASId() + "\");\n";
		result += "\n";
		result += ivOnItemSelectedScript;
		return result;
	}

	public void onItemSelectedCallback()
	{
		String statements = getOnItemSelectedScript();
		if (ivOnItemSelectedScript != null && ivOnItemSelectedScript.length() > 0)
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

	public String getNumberOfEntriesScript()
	{
		String result = "var spinner\n";
		result += "spinner = new ASSOSpinner(\"" + getASId() + "\");\n";
		result += "\n";
		result += ivOnGetNumberOfEntriesScript;
		return result;
	}

	public void onGetNumberOfEntries()
	{
		// Unlike onCreate and onLoad, this runs at once on the calling thread.
		String statements = getNumberOfEntriesScript();
		if (ivOnGetNumberOfEntriesScript != null && ivOnGetNumberOfEntriesScript.length() > 0)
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

	public void setSelectedItemIndex(int aIndex)
	{
		// Only stores the index; the selection changes on the next refreshView.
		ivSelectedItemIndex = aIndex;
	}

	@Override
	public void refreshView()
	{
		ASApp.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ASLogging.log(ASLogging.SEVERITY_VERBOSE, "selectedItemIndex: " + ivSelectedItemIndex);
				if (ivValues != null)
				{
					// The adapter wraps ivValues itself, so later addEntry calls change its data.
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
							android.R.layout.simple_spinner_item, ivValues);
					setAdapter(dataAdapter);
				}
				setSelection(ivSelectedItemIndex);
			}
		});
	}

	public class MyOnItemSelectedListener implements OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
		}

		@Override
		public void onNothingSelected(AdapterView parent)
		{
			// Do nothing.
		}
	}

	@Override
	public void persistData()
	{
		// For layout "main" and id "color" at position 2, this stores "2" under "main_color".
		ASApp.GlobalData.putData(ASApp.CurrentActivity.getLayout().getASId() + "_" + getASId(),
				Integer.valueOf(getSelectedItemPosition()).toString());
	}

	@Override
	public void restoreData()
	{
		String key = ASApp.CurrentActivity.getLayout().getASId() + "_" + getASId();
		// dataAvailable returns a String, which is compared with "true".
		boolean dataAvailable = (ASApp.GlobalData.dataAvailable(key)).equals("true");
		if (dataAvailable)
		{
			// A saved value that is not an integer throws NumberFormatException, which passes out
			// of fromXML.
			ivSelectedItemIndex = Integer.valueOf((String) ASApp.GlobalData.getData(key)).intValue();
			setSelection(ivSelectedItemIndex);
		}
	}

	public boolean isPersistentDataAvailable()
	{
		String key = ASApp.CurrentActivity.getLayout().getASId() + "_" + getASId();
		// Uses the same key as restoreData but reads no value.
		return (ASApp.GlobalData.dataAvailable(key)).equals("true");
	}
}
