/*
 * A plain coloured View that fills space in an absolute layout. fromXML reads the id, position,
 * size, optional background colour, alpha and visibility, and getASLayoutParams returns the stored
 * geometry for the parent to place it. setASLayoutParams replaces that geometry from code, and the
 * script and persistence hooks do nothing.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import org.w3c.dom.Node;

public class ASSpacerView extends View implements ASViewInterface
{
	private String ivBackgroundColorName;
	private String ivId;
	private float ivWidth;
	private float ivHeight;
	private float ivX;
	private float ivY;

	public ASSpacerView(Context aContext)
	{
		super(aContext);
		ASApp.ControlManager.addControl(this);
	}

	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement)
	{
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		// The Android id is a temporary number; the XML id is kept only in ivId for getASId.
		setId(ASApp.getNextTempId());
		// Converted coordinates are stored as returned, with no fallback to the parent's values.
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
		Node node = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
		if (node != null)
		{
			ivBackgroundColorName = XMLUtils.getStringFromNodeValue(node);
			setBackgroundColor(Util.translateColor(ivBackgroundColorName));
		}
		node = XMLUtils.getNodeElementByName(aNodeElement, "alpha");
		if (node != null)
		{
			// A bad alpha value is logged, and parsing carries on to visibility.
			try
			{
				float alpha = XMLUtils.getFloatFromNodeValue(node);
				Util.setAlphaForView(this, alpha);
			}
			catch (Exception ex)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
		node = XMLUtils.getNodeElementByName(aNodeElement, "visible");
		// With no visible element the view keeps its default visibility.
		if (node != null)
		{
			if (XMLUtils.getBooleanFromNodeValue(node))
			{
				setVisibility(View.VISIBLE);
			}
			else
			{
				setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setASLayoutParams(int aWidth, int aHeight, int aX, int aY)
	{
		ivWidth = aWidth;
		ivHeight = aHeight;
		ivX = aX;
		ivY = aY;
	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams()
	{
		// Truncates the stored floats, so a width of 99.9 becomes 99.
		return new AbsoluteLayout.LayoutParams((int) ivWidth, (int) ivHeight, (int) ivX, (int) ivY);
	}

	@Override
	public String getASId()
	{
		return ivId;
	}

	@Override
	public String getOnLoadScript()
	{
		return null;
	}

	@Override
	public void onLoad()
	{
		
	}

	@Override
	public void refreshView()
	{
	}

	@Override
	public void restoreData()
	{
		
	}

	@Override
	public void persistData()
	{
		
	}

	/**
	 * Takes an already resolved colour int, skipping translateColor, and leaves
	 * ivBackgroundColorName unchanged.
	 */
	public void setASBackgroundColor(int aColor)
	{
		super.setBackgroundColor(aColor);
	}

}
