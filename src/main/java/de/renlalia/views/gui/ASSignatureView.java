package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import de.renlalia.app.ASApp;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * View Klasse für den ASSignatureView Skriptbefehl.
 * Diese Klasse stellt ein Unterschriftslabel dar
 */
public class ASSignatureView extends View implements ASViewInterface {
	
	// Speicherplatz fuer alle Koordinatenwerte wenn der Benutzer auf dem Bildschirm malt
	private ArrayList<Point> ivPoints = new ArrayList<Point>();
	// Laenge und Breite der View
	private float		ivX;
	private float		ivY;
	private float		ivWidth;
	private float		ivHeight;
	// Identifiziert diese Componente eindeutig für die Benutzung in der Skriptsprache.
	private String		ivId;
	private String		ivBackgroundColorName;
	private boolean 	ivFlipHorizontal;

	public ASSignatureView(Context context) {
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
		
		// ID
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		this.setId(ASApp.getNextTempId());
		
		// Richtung
		ivFlipHorizontal = false;
		
		// X Koordinate
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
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
		
		// Unter-XML Element holen
		// Read with getChildByName, unlike the other elements which use getNodeElementByName.
		Node node = XMLUtils.getChildByName(aNodeElement, "flip_horizontal");
		if (node != null) {
			ivFlipHorizontal = XMLUtils.getBooleanFromNodeValue(node);
		}
		
		// Overrides the gray set at the start; white is the default unless a "bgcolor" element is
		// given.
		this.setBackgroundColor(Color.WHITE);
		
		// Hintergrundfarbe
		node = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
		if (node != null) {
			ivBackgroundColorName = XMLUtils.getStringFromNodeValue(node);
			this.setBackgroundColor(Util.translateColor(ivBackgroundColorName));
		}
	}
	
	/**
	 * Clippt einen X Koordinaten Wert in den korrekten Bereich. Es wird also
	 * unterbunden dass X Werte ermittelt werden was ausserhalb der View Bahmen
	 * liegen.
	 * 
	 * @param aX X Koordinate
	 * @return Das geclippte Ergebiniss
	 */
	private int clipXPosition(final float aX) {
		// Keeps points within 0..getWidth(); a touch at -5 becomes 0, one past the right edge
		// becomes the width.
		float value = aX;
		
		if (value < 0) {
			value = 0;
		}
		
		if (value > getWidth()) {
			value = getWidth();
		}
		
		return (int)value;
	}
	
	/**
	 * Klippt den Y Wert in den korrekten Bereich. Der Bereich muss innerhalb
	 * der View liegen.
	 * @param aY Y Koordinate
	 * @return Das geclippte Ergebnis
	 */
	private int clipYPosition(final float aY) {
		float value = aY;
		
		if (value < 0) {
			value = 0;
		}
		
		if (value > getHeight()) {
			value = getHeight();
		}
		
		return (int)value;
	}

	/**
	 * Evente Verarbeitung. Holt die Koordinaten der Berührung des Benutzers
	 * Alle Daten werden in eine ArrayList eingespeichert.
	 * @param event Event Objekt
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each stroke is its points from down through moves to up, followed by null as a
		// separator.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ivPoints.add(new Point(clipXPosition(event.getX()), clipYPosition(event.getY())));
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			ivPoints.add(new Point(clipXPosition(event.getX()), clipYPosition(event.getY())));
			// The null closes the stroke so onDraw and getVector start a new line after it.
			ivPoints.add(null);
		}
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			ivPoints.add(new Point(clipXPosition(event.getX()), clipYPosition(event.getY())));
		}
				
		invalidate();
		
		// Returning true keeps receiving the move and up events of the gesture.
		return true;
	}
	
	/**
	 * Zeichnet Linien zwischen aufeinanderfolgenden Koordinaten. Ein null
	 * Eintrag beendet die aktuelle Linie.
	 * @param canvas Canvas Objekt auf denen gemalt wird.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (ivPoints != null) {
			Paint paint = new Paint();
			Point startPoint = null;
			Point endPoint = null;
	
			// Consecutive non-null points become line segments; each end point starts the next
			// segment, and null starts a fresh line.
			for (Point point : ivPoints) {
				if (point != null) {
					if (startPoint == null) {
						startPoint = point;
					} 
					else if (endPoint == null) {
						if (point != null) {
							endPoint = point;
						}
					}
					if (startPoint != null && endPoint != null) {
						canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
						startPoint = endPoint;
						endPoint = null;
					}
				} 
				else {
					startPoint = null;
					endPoint = null;
				}
			}
		}
	}
	
	/**
	 * Entfernt alle Koordinaten.
	 */
	public void clear() {
		ivPoints.clear();
		invalidate();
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
		return null;
	}

	@Override
	public void onLoad() {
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
	
	/**
	 * Wandelt die Daten aus dem Eingabescreen (Koordinaeten Punkte) in einen String um.
	 * 
	 * Beispiel Unterschrift A2,6;5,4;56,34;22,12;12,11;12,33;A5,4;23,43;54,22;45,3; ...
	 * 
	 * A bedeutet, dass die Linie abgebrochen wurde. Alle Koordinaten nach A werden als
	 * neue Linie erkannt.
	 * 
	 * @return Signaturdaten als String zurückliefern
	 */
	public String getVector() {
		int w = this.getWidth();
		int h = this.getHeight();
		
		// The leading "A" opens the first line; each null separator adds another "A".
		String result = "A";
		
		for (int a = 0; a < ivPoints.size(); a++) {
			Point point = ivPoints.get(a);
			
			if (point != null) {
				if (!ivFlipHorizontal) {
					result += point.x + "," + point.y + ";";
				}
				else {
					// Flipping mirrors both axes against the view size; in a 100x50 view the point
					// (10,5) becomes (90,45).
					result += (w - point.x) + "," + (h - point.y) + ";";
				}
			}
			else {
				result += "A";
			}
		}
		
		// The trailing null of the last stroke yields ";A", which is cut off; "A1,2;3,4;A" becomes
		// "A1,2;3,4".
		if (result.endsWith(";A")) {
			result = result.substring(0, result.length() - 2);
		}
						
		return result;
	}
	
	/**
	 * Prüft, ob genügend Punkte gezeichnet wurden, damit nicht versehentlich
	 * leere Unterschriften gespeichert werden.
	 * @return Gibt zurück, ob die Unterschrift eine Mindestgroesse hat.
	 */
	public boolean isValid() {
		// Counts stored entries including null separators; 26 or more pass, so a few short strokes
		// may count while one tap does not.
		return ivPoints.size() > 25;
	}
}
