/*
 * Turns an XML script element into a scroll view. fromXML reads the id, position and size, falling
 * back to the parent's layout values when a coordinate comes back as -1, then the background
 * color, visibility and onLoad action script. It fills a vertical LinearLayout with text rows and
 * finally calls refreshView, which runs the onLoad script only while the view is flagged visible.
 * getASLayoutParams turns the stored floats into absolute layout params for placing the view in a
 * form, and the constructor registers the view with the app's control manager.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.util.List;

import org.w3c.dom.Node;

/**
 * View Klasse für den ASScrollView Skriptbefehl.
 * Diese Klasse stellt ein ASScrollView dar, welche Skrollbalken-Effekt bieten kann
 */
public class ASScrollView extends ScrollView implements ASViewInterface {
	
	// Laenge und Breite der View
	private float		ivX;
	private float		ivY;
	private float		ivWidth;
	private float		ivHeight;
	// Identifiziert diese Componente eindeutig für die Benutzung in der Skriptsprache.
	private String		ivId;
	// OnLoad Script 
	private String		ivOnLoadScript;
	// Wird diese Componente dargestellt?
	private boolean		ivIsVisible;
	 // Context der View
	private Context		ivContext;

	public ASScrollView(Context context) {
		super(context);
		
		// Kept so that fromXML can build the inner layout and its rows with the same context.
		ivContext = context;
		
		ASApp.ControlManager.addControl(this);
	}

	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) throws Exception {
		this.setBackgroundColor(Color.RED);		
		
		// ID
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		this.setId(ASApp.getNextTempId());
		
		// X Koordinate
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		// A value of -1 means the coordinate was not found in the XML, so the view takes the
		// parent's value and fills it; for example, a parent x of 20 gives ivX 20.
		if (ivX == -1) {
			ivX = aParent.getASLayoutParams().x;
		}
		
		// Y Koordinate
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		if (ivY == -1) {
			ivY = aParent.getASLayoutParams().y;
		}
		
		// Breite
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		if (ivWidth == -1) {
			ivWidth = aParent.getASLayoutParams().width;
		}

		// Hoehe
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
		if (ivHeight == -1) {
			ivHeight = aParent.getASLayoutParams().height;
		}
		
		// Unter-XML Element holen
		// Hintergrundfarbe
		Node node = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
		String colorName = XMLUtils.getStringFromNodeValue(node);
		// The bgcolor value replaces the red set at the start of this method.
		this.setBackgroundColor(Util.translateColor(colorName));
		
		// Sichtbarkeit Element
		node = XMLUtils.getNodeElementByName(aNodeElement, "visible");
		// Without a visible element the view counts as visible and keeps its default Android
		// visibility.
		if (node != null) {
			boolean visible = XMLUtils.getBooleanFromNodeValue(node);
			
			if (visible) {
				ivIsVisible = true;
				this.setVisibility(View.VISIBLE);
			} 
			else {
				ivIsVisible = false;
				this.setVisibility(View.INVISIBLE);
			}
		}
		else {
			ivIsVisible = true;
		}
		
		// Skript onLoad Event herauslesen
		List<Node> actionElements = XMLUtils.getElementsByName(aNodeElement,
				"action");
		if (actionElements != null && actionElements.size() > 0) {
			// If several actions carry the onLoad event, the last one with a non-null value wins;
			// an exception on one action is logged and the loop moves on to the next.
			for (Node actionElement : actionElements) {
				try {
					if (actionElement == null) {
						continue;
					}
		
					// Eventtyp
					Node item = actionElement.getAttributes().getNamedItem("event");
		
					// ScriptCode
					if (item != null
							&& item.getNodeValue().equalsIgnoreCase("onLoad")) {
						if (XMLUtils.getStringFromNodeValue(actionElement) != null) {
							ivOnLoadScript = XMLUtils
									.getStringFromNodeValue(actionElement);
						}
					}
				} catch (Exception e) {
					ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
				}
			}
		}
		
		
		LinearLayout ll = new LinearLayout(ivContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		// A ScrollView hosts a single direct child, so the rows are added to this LinearLayout.
		this.addView(ll);
		
		for (int a = 0; a < 100; a++) {
			TextView tv = new TextView(ivContext);
			tv.setText("Dies ist ein Test");		
			ll.addView(tv);
		}
		
		// Must run after ivIsVisible and ivOnLoadScript are set, because refreshView reads both.
		refreshView();
	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		// The int casts truncate the floats; for example, a width of 100.7 becomes 100.
		return new AbsoluteLayout.LayoutParams((int) this.ivWidth, (int) this.ivHeight, (int) this.ivX, (int) this.ivY);
	}

	@Override
	public String getASId() {
		return ivId;
	}

	@Override
	public String getOnLoadScript() {
		return ivOnLoadScript;
	}

	@Override
	public void onLoad() {
		String onLoadScript = getOnLoadScript();
		
		// Absent or empty scripts are skipped, and errors from evaluation are logged rather than
		// thrown.
		if (ivOnLoadScript != null && ivOnLoadScript.length() > 0) {
			try {
				// Execute
				ASApp.evaluateString(onLoadScript, false);
			}
			catch(Exception e) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}
	}

	@Override
	public void refreshView() {
		if (ivIsVisible) {
			onLoad();
		}
	}

	@Override
	public void persistData() {
	}

	@Override
	public void restoreData() {
	}
	
	/**
	 * Changes only the flag, not the Android visibility; the flag decides whether refreshView runs
	 * the onLoad script.
	 */
	public void setVisible(boolean aVisible) {
		this.ivIsVisible = aVisible;
	}
}
