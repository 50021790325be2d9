package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import org.w3c.dom.Node;

/**
 * View Klasse für den ASScrollableText Skriptbefehl.
 * Diese Klasse stellt ein scrollenden Textfeld dar
 */
public class ASScrollableTextView extends ScrollView implements ASViewInterface {
	
	// Laenge und Breite der View
	private float		ivX;
	private float		ivY;
	private float		ivWidth;
	private float		ivHeight;
	private float		ivTextSize; // Größe des Texts
	// Identifiziert diese Componente eindeutig für die Benutzung in der Skriptsprache.
	private String		ivId;
	// Hintergrundfarbe
	private String		ivColorName;
	// Textfarbe
	private String		ivTextColorName;
	// OnLoad Script 
	private String		ivOnLoadScript;
	
	private TextView	ivInnerTextView;

	public ASScrollableTextView(Context context) {
		super(context);

		ASApp.ControlManager.addControl(this);
	}

	/** 
	 * Laedt die Werte des Skriptbefehls aus der XML Schnittstelle heraus.
	 * 
	 * @param aParent Parent View Element
	 * @param aNodeElement XML Element, das geparsed wird
	 */
	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		this.setBackgroundColor(Color.GRAY);		
		this.setClickable(false);
		
		// ID
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		this.setId(ASApp.getNextTempId());
		
		// X Koordinate
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		// -1 marks a missing coordinate; the value is then taken from the parent's layout params.
		if (ivX == -1) {
			// Wenn die Koordinaten -1 sind (nicht gefunden) ist das Element formfueller und hat die Daten vom Parent uebezommen
			ivX = aParent.getASLayoutParams().x;
		}
		
		// Y Koordinate
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		if (ivY == -1) {
			// Wenn die Koordinaten -1 sind (nicht gefunden) ist das Element formfueller und hat die Daten vom Parent uebezommen
			ivY = aParent.getASLayoutParams().y;
		}
		
		// Breite
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		if (ivWidth == -1) {
			// Wenn die Breite -1 ist (nicht gefunden) ist das Element formfueller und hat die Daten vom Parent uebezommen
			ivWidth = aParent.getASLayoutParams().width;
		}
		
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
		if (ivHeight == -1) {
			// Wenn die Hoehe -1 ist (nicht gefunden) ist das Element formfueller und hat die Daten vom Parent uebezommen
			ivHeight = aParent.getASLayoutParams().height;
		}
		
		// The text lives in an inner TextView because ScrollView takes exactly one child;
		// FILL_PARENT width and WRAP_CONTENT height let long text exceed the view and scroll.
		ivInnerTextView = new TextView(this.getContext());
		ivInnerTextView.setBackgroundColor(Color.TRANSPARENT);
		ivInnerTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		this.addView(ivInnerTextView);
		
		
		// Unter-XML Element holen
		// textsize		
		Node node = XMLUtils.getNodeElementByName(aNodeElement, "textsize");
		if (node != null) {
			String textSize = XMLUtils.getStringFromNodeValue(node);
			ivTextSize = Util.convertTextsize(aParent, textSize);
			
			// The size is converted through Util.convertTextsize against the parent before use.
			ivInnerTextView.setTextSize(ivTextSize);
		}

		// Hintergrundfarbe
		node = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
		if (node != null) {
			ivColorName = XMLUtils.getStringFromNodeValue(node);
			this.setBackgroundColor(Util.translateColor(ivColorName));
		}
		
		// Text
		node = XMLUtils.getNodeElementByName(aNodeElement, "text");
		if (node != null) {
			// Empty text is not set, so the inner view keeps showing the hint.
			if (XMLUtils.getStringFromNodeValue(node) != null
					&& XMLUtils.getStringFromNodeValue(node).length() > 0) {
				ivInnerTextView.setText(XMLUtils.getStringFromNodeValue(node));
			}
		}
		
		// Hint
		node = XMLUtils.getNodeElementByName(aNodeElement, "hint");
		if (node != null) {
			ivInnerTextView.setHint(XMLUtils.getStringFromNodeValue(node));
		}
		
		// Textfarbe
		node = XMLUtils.getNodeElementByName(aNodeElement, "textcolor");
		if (node != null) {
			ivTextColorName = XMLUtils.getStringFromNodeValue(node);
			ivInnerTextView.setTextColor(Util.translateColor(ivTextColorName));
		}
		
		// Anzahl Textzeilen
		node = XMLUtils.getNodeElementByName(aNodeElement, "lines");
		if (node != null) {
			int lines = XMLUtils.getIntFromNodeValue(node);
			
			// Setting both lines and maxLines fixes the inner view to exactly that many lines.
			ivInnerTextView.setLines(lines);
			ivInnerTextView.setMaxLines(lines);
        }
				
		// Skript onLoad Event herauslesen
		node = XMLUtils.getNodeElementByName(aNodeElement, "action");
		if (node != null) {
			try {
		        // Eventtyp
		        Node item = node.getAttributes().getNamedItem("event");

		        // ScriptCode
		        if (item != null && item.getNodeValue().equalsIgnoreCase("onLoad")) {
		       	 	if (XMLUtils.getStringFromNodeValue(node) != null) {
		       	 		// The stored script is the CDATA content, while the null check uses the
		       	 		// plain node value.
		       	 		ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(node);
		       	 	}
		        }
			}
			catch(Exception e) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
	    	}
		}
				
		// Runs the onLoad script directly at the end of parsing, once the inner TextView exists
		// for it.
		onLoad();
	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		return new AbsoluteLayout.LayoutParams((int) this.ivWidth, (int) this.ivHeight, (int) this.ivX, (int) this.ivY);
	}

	@Override
	public String getASId() {
		return ivId;
	}

	@Override
	public String getOnLoadScript() {
		// The script is prefixed with a "textView" variable bound to this view's id, so the onLoad
		// code can refer to it.
		String script = "";

		// Definition of textView
		script += "var textView = new ASSOScrollableText(\"" + this.getASId() + "\");\n";
		script += ivOnLoadScript;
		
		return script;
	}

	@Override
	public void onLoad() {
		// Without an onLoad action nothing runs, so the prefix alone is never evaluated.
		if (ivOnLoadScript != null) {
			try {
				// Execute
				ASApp.evaluateString(getOnLoadScript(), false);
			}
			catch(Exception e) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}
	}

	@Override
	public void refreshView() {
	}

	@Override
	public void persistData() {
	}

	@Override
	public void restoreData() {
	}
	
	public void setText(String aText) {
		ivInnerTextView.setText(aText);
	}
}
