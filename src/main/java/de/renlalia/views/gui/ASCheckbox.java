package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.util.List;

import org.w3c.dom.Node;

/**
 * The implementation of the AS specific checkbox control.
 *
 */
public class ASCheckbox extends CheckBox implements ASViewInterface 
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
	 * Holds the text size.
	 */
	private float ivTextSize;
	/**
	 * Holds the text color name.
	 */
	private String ivTextColorName;
	/**
	 * Holds the background color name.
	 */
	private String ivColorName;
	
	/**
	 * The checkbox click script.
	 */
	private String ivOnClickScript;

    /**
     * The checkbox create script.
     */
    private String ivOnCreateScript;

    /**
     * The checkbox onload script.
     */
    private String ivOnLoadScript;

	/**
     * Parameterized constructor.
     *
     * @param         pContext
	 */
	public ASCheckbox(Context pContext) 
	{
		super(pContext);
		
	    // Unlike the button, the temporary view id is assigned in fromXML, not in the constructor.
	    ASApp.ControlManager.addControl(this);
	}


	/**
	 * Method to persist the data of the view or its children..
	 */
	public void persistData()
	{
	}
	
	/**
	 * Method to restores the data of the view or its children.
	 */
	public void restoreData()
	{
	}

	/**
	 * Initializes the control from the given XML node.
	 *
	 * @param        pParent
	 * @param        pNodeElement
	 */
    @Override
	public void fromXML(ASViewInterface pParent, Node pNodeElement)
	{
		this.ivId = XMLUtils.getStringFromNodeAttribute(pNodeElement, "id");
		// The XML id is kept separately; the Android view id is always a fresh temporary one.
		this.setId(ASApp.getNextTempId());
		this.ivX = ParserUtils.getConvertedXCoordinateFromNode(pParent, pNodeElement, "x");
		this.ivY = ParserUtils.getConvertedYCoordinateFromNode(pParent, pNodeElement, "y");
		this.ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(pParent, pNodeElement, "width");
		this.ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(pParent, pNodeElement, "height");

		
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
		

		lNode = XMLUtils.getNodeElementByName(pNodeElement, "checked");
		if (lNode != null)
		{
			this.setChecked(XMLUtils.getBooleanFromNodeValue(lNode));
		}
		
		// The text size is converted relative to the parent before it is applied.
		lNode = XMLUtils.getNodeElementByName(pNodeElement, "textsize");
		if (lNode != null)
		{
			this.ivTextSize = Util.convertTextsize(pParent, XMLUtils.getStringFromNodeValue(lNode));
			this.setTextSize(this.ivTextSize);
		}
		
		// Black is the default text color, replaced only when a "textcolor" element is present.
		this.setTextColor(Color.BLACK);
		lNode = XMLUtils.getNodeElementByName(pNodeElement, "textcolor");
		if (lNode != null)
		{
			this.ivTextColorName = XMLUtils.getStringFromNodeValue(lNode);
			this.setTextColor(Util.translateColor(this.ivTextColorName));
		}
		
		lNode = XMLUtils.getNodeElementByName(pNodeElement, "bgcolor");
		if (lNode != null)
		{
			this.ivColorName = XMLUtils.getStringFromNodeValue(lNode);
			this.setBackgroundColor(Util.translateColor(this.ivColorName));
		}


		
		// Every "action" element is scanned; a later element with the same event replaces the
		// earlier one, and a malformed action is logged and skipped.
		List<Node> lNodes = XMLUtils.getElementsByName(pNodeElement, "action");
		if ((lNodes != null) && (lNodes.size() > 0))
		{
			for (Node lAct : lNodes)
			{				
				if (lAct != null)
				{
					try
					{
						Node lEventNode = lAct.getAttributes().getNamedItem("event");
						if (lEventNode != null)
						{
							if (lEventNode.getNodeValue().equalsIgnoreCase("onClick"))
							{
								String lScript = XMLUtils.getStringFromNodeValue(lAct);
								if (lScript != null)
								{
									this.ivOnClickScript = XMLUtils.getCDATAEncapsulatedString(lAct);
									// The listener is attached only for a non-empty click script.
									if (this.ivOnClickScript != null && this.ivOnClickScript.length() > 0)
									{
										this.setOnClickListener(new View.OnClickListener()
										{
									        @Override
									        public void onClick(View v) 
									        {
												try
												{
													// Unlike the create and load scripts, the click
													// script is evaluated without the "checkbox"
													// variable prefix.
													ASApp.evaluateString(ASCheckbox.this.ivOnClickScript, false);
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
		
        // Create runs before data is restored and load runs after it, so load scripts see the
        // restored state.
        this.onCreate();

        this.restoreData();

        this.onLoad();
	}

	
	/**
	 * Refresh the view from the data.
	 */
	@Override
	public void refreshView()
	{
	}
	
	/**
	 * Returns the layout parameters for this checkbox.
	 *
	 * @return     the layout parameters
	 */
	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() 
	{
		return new AbsoluteLayout.LayoutParams((int)this.ivWidth, (int)this.ivHeight, (int)this.ivX, (int)this.ivY);
	}


	/**
	 * Return the control id
	 *
	 * @return   id of the checkbox
	 */
	@Override
	public String getASId()
	{
		return this.ivId;
	}
	
	/**
     * The method returns the load script.
     *
     * @return             the script string
     */
    public String getOnLoadScript()
    {
        // A null event script appends the text "null", so callers check the field first.
        String lScript = "var checkbox;\n";
        lScript += "\n";
        lScript += "checkbox = new ASSOCheckbox(\"" + this.getASId() + "\");\n";
        lScript += "\n";
        lScript += this.ivOnLoadScript;
        return lScript;
    }

    /**
     * This method executes the onLoad method of the checkbox.
     */
    public void onLoad()
    {
        String lScript = this.getOnLoadScript();
        // The wrapped script is evaluated only when a load script was found in the XML.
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
     *
     * @return             the script string
     */
    public String getOnCreateScript()
    {
        String lScript = "var checkbox;\n";
        lScript += "\n";
        lScript += "checkbox = new ASSOCheckbox(\"" + this.getASId() + "\");\n";
        lScript += "\n";
        lScript += this.ivOnCreateScript;
        return lScript;
    }

    /**
     * This method executes the onCreate method of the checkbox.
     */
    public void onCreate()
    {
        String lScript = this.getOnCreateScript();
        // The wrapped script is evaluated only when a create script was found in the XML.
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
}
