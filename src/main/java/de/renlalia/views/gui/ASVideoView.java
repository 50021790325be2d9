/*
 * VideoView placed from XML: fromXML reads the id, the geometry and an optional url element that
 * becomes the video path, then requests focus. It defines no scripts and keeps no saved state, so
 * the load, refresh and persistence callbacks do nothing.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.XMLUtils;

import org.w3c.dom.Node;

public class ASVideoView extends VideoView implements ASViewInterface {
	
	private float ivX;
	private float ivY;
	private float ivWidth;
	private float ivHeight;
	private String ivId;

	public ASVideoView(Context context) {
		super(context);
		ASApp.ControlManager.addControl(this);
	}

	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		// ivId holds the XML id returned by getASId, while the Android view id is a fresh
		// temporary value.
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		this.setId(ASApp.getNextTempId());
		
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
		
		// Without a url element no video path is set, and a failing setVideoPath is logged while
		// parsing continues.
		Node lNode = XMLUtils.getNodeElementByName(aNodeElement, "url");
		if (lNode != null) {
			try {
				String lUrl = XMLUtils.getStringFromNodeValue(lNode);
				
				this.setVideoPath(lUrl);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
		
		this.requestFocus();
	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		return new AbsoluteLayout.LayoutParams((int)ivWidth, (int)ivHeight, (int)ivX, (int)ivY);
	}

	@Override
	public String getASId() {
		return ivId;
	}

	/**
	 * There is no onLoad script, so this returns null and onLoad does nothing.
	 */
	@Override
	public String getOnLoadScript() {
		return null;
	}

	@Override
	public void onLoad() {}

	@Override
	public void refreshView() {
		
	}

	@Override
	public void persistData() {
		
	}

	@Override
	public void restoreData() {
		
	}

}
