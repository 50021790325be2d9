package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import de.renlalia.app.ASApp;
import de.renlalia.util.IImageDownload;
import de.renlalia.util.ImageDownloadTask;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.XMLUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;

/**
 * View Klasse für den ASRefreshingImageView Skriptbefehl.
 * Diese Klasse stellt einen Bildbetrachter dar, welcher animierte
 * Bildsequenzen darstellen kann.
 */
public class ASRefreshingImageView extends ImageView implements ASViewInterface, IImageDownload {
		
	// Handler für Zeitschaltung
	private Handler		ivHandler; 
	// Runnable
	private Runnable	ivNextImageRunnable;
	/**
	 * Posted to the UI thread from downloadFinished; shows the bitmap of the current index, not
	 * necessarily the one just downloaded.
	 */
	private Runnable	ivShowImageRunnable;
	// Timer
	private Timer		ivTimer;
	// Bildanzahl
	private int			ivImageCount;
	// Bild Cache
	private ImageCache[] ivImageCache;
	// Bildname
	private String		ivImageURL;
	// Aktuell gezeigtes Bild ab 1
	private int			ivImageIndex;
	// Zwischen wann wird ein Bild angezeigt
	private int			ivImageDelay;
	// Laenge und Breite der View
	private float		ivX, ivY, ivWidth, ivHeight;
	// Identifiziert diese Componente eindeutig für die Benutzung in der Skriptsprache.
	private String		ivId;
	
	public ASRefreshingImageView(Context context) {
		super(context);
		ASApp.ControlManager.addControl(this);		
	}
	
	/**
	 * Liest die Parameter aus dem XML und falls welche nicht gefunden werden
	 * gelten defaultwerte.
	 * 
	 * @param aParent Layout parameter des Elternelement
	 * @param aNodeElement Element das eingelesen wird.
	 */
	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		
		// Reset to 1 because showImage and the runnables subtract one to get the array slot.
		ivImageIndex = 1;
        this.setBackgroundColor(Color.GRAY);		
		
		// ID
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		this.setId(ASApp.getNextTempId());
		
		// X Koordinate
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		
		// Y Koordinate
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		
		// Breite
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");

		// Hoehe
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
				
		// Unter-XML Element holen
		Node node = XMLUtils.getNodeElementByName(aNodeElement, "imagecount");
		if (node != null) {
			ivImageCount = XMLUtils.getIntFromNodeValue(node);
		}

		node = XMLUtils.getNodeElementByName(aNodeElement, "imageurl");
		if (node != null) {
			ivImageURL = XMLUtils.getStringFromNodeValue(node);
		}

		node = XMLUtils.getNodeElementByName(aNodeElement, "imagedelay");
		if (node != null) {
			ivImageDelay = XMLUtils.getIntFromNodeValue(node);
		}

		// Created here on the thread that calls fromXML, so posted runnables run on that thread's
		// looper.
		ivHandler = new Handler();
		
		ivNextImageRunnable = new Runnable() {
			@Override
			public void run() {
				
				// Cycles 1..ivImageCount and wraps back to 1; with a count of 3 the sequence is
				// 1,2,3,1.
				ivImageIndex++;
				if (ivImageIndex > ivImageCount) {
					ivImageIndex = 1;
				}
				showImage(ivImageIndex);
				
			}
		};
		
		ivShowImageRunnable = new Runnable() {
			@Override
			public void run() {
				// Runs on the handler thread; by then the timer may have moved ivImageIndex, so
				// the bitmap shown is whatever the current slot holds, possibly null.
				setImageBitmap(ivImageCache[ivImageIndex - 1].ImageBitmap);
				
				ivImageCache[ivImageIndex - 1].DownloadTask = null;
			}
		};
				
		// Jetzt alles initialisieren
		initRefreshingImageView(ivImageURL, ivImageCount, ivImageDelay);
	}
	
	/**
	 * Berechnet die LayoutParameter für eine ASView anhand der ermittelten
	 * XML Werten. Wird zum Beispiel benötigt um einer Form anzufügen.
	 * 
	 * @return LayoutParameter
	 */
	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		return new AbsoluteLayout.LayoutParams((int) this.ivWidth,
				(int) this.ivHeight, (int) this.ivX, (int) this.ivY);
	}
	
	/**
	 * Initialisiert diese View mit den übergebenen Parameter initialisiert
	 * und startet einen aktualisierungstimer.
	 * @param aImageURL Bild URL
	 * @param aImageCount Anzahl der Bilder in der Animation
	 * @param aImageDelay Verzögerung zwischen den Bildern in Sekunden
	 */
	public void initRefreshingImageView(String aImageURL, int aImageCount, int aImageDelay) {

		// A previous timer must stop before the cache is replaced, or its ticks would index into
		// the new array with an old count.
		if (ivTimer != null) {
			ivTimer.cancel();
			ivTimer.purge();
		}

		// Pending downloads of the old cache are cancelled so their callbacks stop filling slots
		// of a cache that is being dropped.
		if (ivImageCache != null) {
			for (int i = 0; i < ivImageCache.length; i++) {
				ImageCache entry = ivImageCache[i];
				if (entry.DownloadTask != null) {
					ivImageCache[i].DownloadTask.cancel(true);
				}
			}
		}

		// Bild Cache
		ivImageCache = new ImageCache[aImageCount];
		for (int i = 0; i < aImageCount; i++) {
			ivImageCache[i] = new ImageCache();
		}

		// Parameter uebertragen
		ivImageURL = aImageURL;
		ivImageCount = aImageCount;
		ivImageIndex = 1;
		ivImageDelay = aImageDelay;

		// Shows the first image at once; the timer only fires after the first delay.
		showImage(ivImageIndex);

		// Timer starten; without a delay the first image stays.
		if (ivImageDelay > 0) {
			ivTimer = new Timer();
			ivTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on a background thread, so the view update is posted to the
					// handler created in fromXML.
					ivHandler.post(ivNextImageRunnable);
				}
			}, ivImageDelay * 1000, ivImageDelay * 1000);
		}
	}

	/**
	 * The view leaves its screen when that is destroyed; its timer ends then.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (ivTimer != null) {
			ivTimer.cancel();
		}
	}
	
	/**
	 * Zeigt das Bild mit der übergebenen index Nummer
	 * an. Falls es noch nicht im Cache ist wird es aus URL geladen.
	 * @param aIndex Index
	 */
	private void showImage(int aIndex) {
		// aIndex counts from 1, so the cache slot is aIndex - 1; index 3 reads slot 2.
		if (ivImageCache[aIndex - 1].ImageBitmap != null) {
			setImageBitmap(ivImageCache[aIndex - 1].ImageBitmap);
		}
		else {
			// Bild holen
			String imageName = (ivImageURL).replace("%",
					(Integer.valueOf(aIndex)).toString());
			
			// The slot keeps the running task so a later initRefreshingImageView can cancel it;
			// the task reports back with the 0-based slot.
			ivImageCache[aIndex - 1].DownloadTask = new ImageDownloadTask(ASRefreshingImageView.this, aIndex - 1);
			
			ivImageCache[aIndex - 1].DownloadTask.execute(new String[] {imageName});			
		}		
	}

	@Override
	public String getOnLoadScript() {
		return null;
	}

	@Override
	public String getASId() {
		return ivId;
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

	@Override
	public void onLoad() {
	}
	
	public void downloadFinished(int aId, Bitmap aBitmap) {
		// aId is the 0-based slot passed to ImageDownloadTask; the bitmap stays cached so later
		// cycles skip the download.
		ivImageCache[aId].ImageBitmap = aBitmap;
		ivImageCache[aId].DownloadTask = null;
		ivHandler.post(ivShowImageRunnable);
	}
	
	public void update(int aCurrentBytes, int aFilesize) {
	}

	//////////////////////////////////////////////////////////////////////////
	// Schachtelklassen
	//////////////////////////////////////////////////////////////////////////
	
	private class ImageCache {
		public ImageDownloadTask DownloadTask;
		public Bitmap			 ImageBitmap;
	}
}
