package de.renlalia.views.gui;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.XMLUtils;

import java.util.List;

import org.w3c.dom.Node;

/**
 * The implementation of the AS specific button control.
 *
 */
public class ASButton extends Button  implements ASViewInterface
{
	/**
	 * Holds the control id.
	 */
	private String ivId;
	/**
	 * Holds the x coordinate - this is relative to the parent.
	 */
	private float ivX;
	/**
	 * Holds the y coordinate - this is relative to the parent.
	 */
	private float ivY;
	/**
	 * Holds the width.
	 */
	private float ivWidth;
	/**
	 * Holds the height.
	 */
	private float ivHeight;
	/**
	 * Holds the enabled flag.
	 */
	private boolean ivEnabled;
	
	/**
	 * The button click script.
	 */
	private String ivOnClickScript;
	

	/**
	 * The button create script.
	 */
	private String ivOnCreateScript;

    /**
     * The button load script.
     */
    private String ivOnLoadScript;

    /**
     * Parameterized constructor.
     *
     * @param         pContext
     */
	public ASButton(Context pContext)
	{
		// The control registers itself with the control manager and takes a temporary view id
		// before any XML is read, so fromXML can fall back to that id.
		super(pContext);
		
		ASApp.ControlManager.addControl(this);
		this.setId(ASApp.getNextTempId());
	}
	
	/**
	 * Method to persist the data of the view or its children..
	 */
	@Override
	public void persistData()
	{
	}
	
	/**
	 * Method to restores the data of the view or its children.
	 */
	@Override
	public void restoreData()
	{
	}
	
	/**
	 * Initializes the control from the given XML node.
	 *
	 * @param        pParent
	 * @param        pNodeElement
	 */
	public void fromXML(ASViewInterface pParent, Node pNodeElement)
	{
		this.ivId = XMLUtils.getStringFromNodeAttribute(pNodeElement, "id");
		if (this.ivId == null)
		{
			// Without an "id" attribute the numeric view id becomes the control id, so getASId
			// never returns null for a button.
			this.ivId = (new Integer(this.getId())).toString();
		}
		this.ivX = ParserUtils.getConvertedXCoordinateFromNode(pParent, pNodeElement, "x");
		this.ivY = ParserUtils.getConvertedYCoordinateFromNode(pParent, pNodeElement, "y");
		this.ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(pParent, pNodeElement, "width");
		this.ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(pParent, pNodeElement, "height");

		
		// Each optional child element is applied only when present; missing elements leave the
		// Android defaults in place.
		Node lNode = XMLUtils.getNodeElementByName(pNodeElement, "text");
		if (lNode != null)
		{
			this.setText(XMLUtils.getStringFromNodeValue(lNode));
		}
		
		lNode = XMLUtils.getNodeElementByName(pNodeElement, "enabled");
		if (lNode != null)
		{
			this.ivEnabled = XMLUtils.getBooleanFromNodeValue(lNode);
			this.setEnabled(this.ivEnabled);
		}
		
		lNode = XMLUtils.getNodeElementByName(pNodeElement, "visible");
		if (lNode != null)
		{
			// A false "visible" value maps to INVISIBLE rather than GONE, so the button keeps its
			// layout space.
			if (XMLUtils.getBooleanFromNodeValue(lNode) == true)
			{
   		      this.setVisibility(View.VISIBLE);
			}
			else
			{
		      this.setVisibility(View.INVISIBLE);
			}
		}

		
		// Every "action" element is scanned; a later element with the same event replaces the
		// earlier script.
		List<Node> lNodes = XMLUtils.getElementsByName(pNodeElement, "action");
		if ((lNodes != null) && (lNodes.size() > 0))
		{
			for (Node lAct : lNodes)
			{				
				if (lAct != null)
				{
					// A malformed action is logged and skipped so the remaining actions are still
					// read.
					try
					{
						Node lEventNode = lAct.getAttributes().getNamedItem("event");
						if (lEventNode != null)
						{
							if (lEventNode.getNodeValue().equalsIgnoreCase("onClick"))
							{
								String lScript = XMLUtils.getStringFromNodeValue(lAct);
								// The plain node value only gates the branch; the stored script is
								// the CDATA content of the action.
								if (lScript != null)
								{
							        this.ivOnClickScript = XMLUtils.getCDATAEncapsulatedString(lAct);
									// The listener is attached only for a non-empty click script,
									// so a button without one stays without a click handler.
									if (this.ivOnClickScript != null && this.ivOnClickScript.length() > 0)
									{
										this.setOnClickListener(new View.OnClickListener()
										{
									        @Override
									        public void onClick(View v) 
									        {
												try
												{
													ASButton.this.onClick();
												}
												catch (Exception e) 
												{
    												ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
												}
									        }
									    });
									}
								}
							}
							else if (lEventNode.getNodeValue().equalsIgnoreCase("onCreate"))
							{
								String lScript = XMLUtils.getStringFromNodeValue(lAct);
								if (lScript != null)
								{
							        this.ivOnCreateScript = XMLUtils.getCDATAEncapsulatedString(lAct);
								}
							}
							else if (lEventNode.getNodeValue().equalsIgnoreCase("onLoad"))
							{
								String lScript = XMLUtils.getStringFromNodeValue(lAct);
								if (lScript != null)
								{
							        this.ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(lAct);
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

        // Order matters: the create script runs first, then stored data is restored, then the load
        // script sees the restored state.
        this.onCreate();

        this.restoreData();

        this.onLoad();
	}
	
	/**
	 * Refresh the view from the ivData.
	 */
	@Override
	public void refreshView()
	{
	}
	
	/**
	 * Returns the layout parameters for this button.
	 *
	 * @return             the layout parameters
	 */
	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() 
	{
		// Floating point coordinates are truncated toward zero, e.g. 12.9 becomes 12.
		return new AbsoluteLayout.LayoutParams((int)this.ivWidth, (int)this.ivHeight, (int)this.ivX, (int)this.ivY);
	}

	
	/**
	 * Return the control id
	 *
	 * @return             id of the button
	 */
	@Override
	public String getASId() 
	{
		return this.ivId;
	}
	
	/**
     * The method returns the load script.
     */
    public String getOnLoadScript()
    {
        // Each script is prefixed with a "button" variable bound to this control's id, so the XML
        // script can address its own button. If the event script is null the text "null" is
        // appended, which is why callers check the field before evaluating.
        String lScript = "var button;\n";
        lScript += "\n";
        lScript += "button = new ASSOButton(\"" + this.getASId() + "\");\n";
        lScript += "\n";
        lScript += this.ivOnLoadScript;
        return lScript;
    }

	/**
     * The method executs the onLoad method of the button.
	 */
	public void onLoad()
	{
		String lScript = this.getOnLoadScript();
		// The wrapper is built even when empty, but only evaluated when a load script exists.
		if (this.ivOnLoadScript != null && this.ivOnLoadScript.length() > 0)
		{
			try
			{
				ASApp.evaluateString(lScript, false);
			}
			catch (Exception e) 
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}
	}

    /**
     * The method returns the create script.
     */
    public String getOnCreateScript()
    {
        String lScript = "var button;\n";
        lScript += "\n";
        lScript += "button = new ASSOButton(\"" + this.getASId() + "\");\n";
        lScript += "\n";
        lScript += this.ivOnCreateScript;
        return lScript;
    }

    /**
     * The method executs the onCreate method of the button.
     */
    public void onCreate()
    {
        String lScript = this.getOnCreateScript();
        if (this.ivOnCreateScript != null && this.ivOnCreateScript.length() > 0)
        {
            try
            {
                ASApp.evaluateString(lScript, false);
            }
            catch (Exception e)
            {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
            }
        }
    }

    /**
     * The method returns the click script.
     */
    public String getOnClickScript()
    {
        String lScript = "var button;\n";
        lScript += "\n";
        lScript += "button = new ASSOButton(\"" + this.getASId() + "\");\n";
        lScript += "\n";
        lScript += this.ivOnClickScript;
        return lScript;
    }

    /**
     * The method executs the onClick method of the button.
     */
    public void onClick()
    {
        String lScript = this.getOnClickScript();
        if (this.ivOnClickScript != null && this.ivOnClickScript.length() > 0)
        {
            try
            {
                ASApp.evaluateString(lScript, false);
            }
            catch (Exception e)
            {
                ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
            }
        }
    }
}
