package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.IImageDownload;
import de.renlalia.util.ImageDownloadTask;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * View Klasse für den "image" Skriptbefehl.
 * Zeigt eines von mehreren Bildern; die Bildquellen sind die Elemente "path" (Datei),
 * "name" (Asset) und "url" (http, https, file) in ihrer XML-Reihenfolge.
 */
public class ASImageView extends ImageView implements ASViewInterface, IImageDownload {

	private float ivX;
	private float ivY;
	private float ivWidth;
	private float ivHeight;

	private String ivId;
	private String ivOnCreateScript;
	private String ivOnLoadScript;

	// Bildquellen: Dateipfad, "asset://" + Name oder URL
	private List<String> ivImages = new ArrayList<String>();
	// Index des gezeigten Bildes ab 0
	private int ivImageIndex;

	/**
	 * The temporary id becomes the script id when the XML has no "id" attribute.
	 */
	public ASImageView(Context aContext) {
		super(aContext);
		ASApp.ControlManager.addControl(this);
		setId(ASApp.getNextTempId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) throws Exception {

		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		if (ivId == null) ivId = Integer.valueOf(getId()).toString();

		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");

		setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Sources are appended in XML order, so index 0 is the first path, name or url element. A
		// second fromXML call would append to the same list.
		for (Node lNode : XMLUtils.getNodeElements(aNodeElement)) {
			String lName = lNode.getNodeName();
			if (lName.equals("path") || lName.equals("url")) {
				ivImages.add(XMLUtils.getStringFromNodeValue(lNode));
			}
			else if (lName.equals("name")) {
				ivImages.add("asset://" + XMLUtils.getStringFromNodeValue(lNode));
			}
			else if (lName.equals("visible")) {
				// false ergibt INVISIBLE, der Platz im Layout bleibt erhalten
				setVisibility(XMLUtils.getBooleanFromNodeValue(lNode) ? View.VISIBLE : View.INVISIBLE);
			}
			else if (lName.equals("action")) {
				Node lEvent = lNode.getAttributes().getNamedItem("event");
				// An action without text is ignored. Of two actions for the same event, the later
				// one wins.
				if (lEvent != null && XMLUtils.getStringFromNodeValue(lNode) != null) {
					if (lEvent.getNodeValue().equalsIgnoreCase("onCreate")) {
						ivOnCreateScript = XMLUtils.getCDATAEncapsulatedString(lNode);
					}
					else if (lEvent.getNodeValue().equalsIgnoreCase("onLoad")) {
						ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(lNode);
					}
				}
			}
		}

		// Only the first source is shown at the start, matching ivImageIndex 0. An empty list
		// leaves the view blank.
		if (ivImages.size() > 0) showImage(ivImages.get(0));

		// Order: the onCreate script, then restoreData, then the onLoad script.
		onCreate();
		restoreData();
		onLoad();
	}

	/**
	 * Zeigt das nächste Bild der Liste; nach dem letzten kommt wieder das erste.
	 */
	public void nextImage() {
		if (ivImages.size() > 0) {
			// Wraps at the end, e.g. size 3, index 2 -> (2 + 1) % 3 = 0.
			ivImageIndex = (ivImageIndex + 1) % ivImages.size();
			showImage(ivImages.get(ivImageIndex));
		}
	}

	/**
	 * Zeigt das vorherige Bild der Liste; vor dem ersten kommt das letzte.
	 */
	public void previousImage() {
		if (ivImages.size() > 0) {
			// Adding the size first keeps the operand non-negative, e.g. size 3, index 0 -> (0 + 3
			// - 1) % 3 = 2.
			ivImageIndex = (ivImageIndex + ivImages.size() - 1) % ivImages.size();
			showImage(ivImages.get(ivImageIndex));
		}
	}

	/**
	 * Zeigt eine Bilddatei. Ein Name ohne Pfad (z.B. ein Foto des ASPhotoButton) liegt im
	 * Verzeichnis Util.getSDCardPath().
	 */
	public void loadImage(String aFilename) {
		showImage(aFilename);
	}

	/**
	 * Lädt das Bild der Quelle und zeigt es an; Dateien werden nach ihrer EXIF-Ausrichtung gedreht.
	 * URLs werden im Hintergrund geladen, ein Fehler lässt das aktuelle Bild stehen.
	 */
	private void showImage(String aSource) {
		try {
			if (aSource.startsWith("http://") || aSource.startsWith("https://")) {
				// The download runs in the background and ends in downloadFinished. The id 0 comes
				// back there unused.
				new ImageDownloadTask(this, 0).execute(new String[] {aSource});
				return;
			}

			Bitmap lBitmap;
			if (aSource.startsWith("asset://")) {
				lBitmap = BitmapFactory.decodeStream(new BufferedInputStream(getContext().getAssets().open(aSource.substring(8))));
			}
			else {
				String lPath = aSource.replace("file://", "");
				if (!lPath.startsWith("/")) lPath = Util.getSDCardPath() + "/" + lPath;
				lBitmap = Util.rotateBitmapEXIFOrientation(BitmapFactory.decodeFile(lPath), Util.getImageEXIFOrientation(lPath));
			}

			// An undecodable source keeps the current image.
			if (lBitmap != null) setImageBitmap(lBitmap);

		} catch (Exception ex) {
			// A missing asset or file is only logged, so fromXML and the image switching go on.
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}

	/**
	 * Kommt aus dem Hintergrund-Thread des ImageDownloadTask; null bei einem Fehler.
	 */
	public void downloadFinished(int aId, final Bitmap aBitmap) {
		if (aBitmap != null) {
			// post runs setImageBitmap on the UI thread, because views may only be changed there.
			post(new Runnable() {
				@Override
				public void run() {
					setImageBitmap(aBitmap);
				}
			});
		}
	}

	public void update(int aPercentage, int aSize) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		// The float values are truncated to whole pixels.
		return new AbsoluteLayout.LayoutParams((int) ivWidth, (int) ivHeight, (int) ivX, (int) ivY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getASId() {
		return ivId;
	}

	/**
	 * Each script is prefixed with an "image" variable bound to this control.
	 */
	private String getScript(String aScript) {
		String lScript = "var image;\n";
		lScript += "\n";
		// The id goes into a JavaScript string literal as it is, so it must not contain a double
		// quote or backslash.
		lScript += "image = new ASSOImage(\"" + getASId() + "\");\n";
		lScript += "\n";
		lScript += aScript;
		return lScript;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getOnLoadScript() {
		return getScript(ivOnLoadScript);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoad() {
		runScript(ivOnLoadScript);
	}

	public void onCreate() {
		runScript(ivOnCreateScript);
	}

	private void runScript(String aScript) {
		// A null or empty script is skipped entirely. Script errors are logged, not thrown, so
		// fromXML still finishes.
		if (aScript != null && aScript.length() > 0) {
			try {
				ASApp.evaluateString(getScript(aScript), false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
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
}
