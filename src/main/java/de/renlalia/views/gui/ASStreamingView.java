/*
 * Shows a looping slideshow of numbered images fetched over the network, placed by absolute
 * position. fromXML reads position, size, image count, URL pattern and delay, then builds the two
 * runnables. When the window becomes visible, the current image is shown and a java.util.Timer
 * starts; its ticks post the next-image step to ivHandler. Each step starts an ImageDownloadTask
 * and raises ivActiveDownloadTasks, and downloadFinished lowers it and posts the bitmap for
 * display, so a tick that arrives while a download is pending is skipped. Hiding the window stops
 * the timer and resets the index.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.IImageDownload;
import de.renlalia.util.ImageDownloadTask;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.XMLUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;


public class ASStreamingView extends ImageView implements ASViewInterface, IImageDownload
{
	private float ivWidth;
	private float ivHeight;
	private float ivX;
	private float ivY;
	private String ivId;
	
	private float ivImageDelay;
	private java.util.Timer ivTimer;
    private ImageDownloadTask ivDownloadTask;
    private Handler ivHandler;
    private Runnable ivNextImageRunnable;
    private Runnable ivShowImageRunnable;
    private Bitmap ivBitmap;

    private String ivImageURL;
    private int ivImageCount;
    private int ivImageIndex;
    /**
     * Counts downloads started by showImage that downloadFinished has not yet reported; the
     * next-image step only advances while it is zero.
     */
    private int ivActiveDownloadTasks;

	
	public ASStreamingView (  Context aContext ){
		super(aContext);
		
		ASApp.ControlManager.addControl(this);
	}
	
	public void fromXML(ASViewInterface aParent, Node aNodeElement)
	{	
		ivImageIndex = 1;
		ivActiveDownloadTasks = 0;
		setBackgroundColor(Color.GRAY);
		
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
    	setId(ASApp.getNextTempId());
    	
    	ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
        ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
        ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
        ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
        
        
        Node node = XMLUtils.getNodeElementByName(aNodeElement, "imagecount");
        ivImageCount = XMLUtils.getIntFromNodeValue(node);
        
        ivImageURL = XMLUtils.getStringFromNodeValue(XMLUtils.getNodeElementByName(aNodeElement, "imageurl"));
        ivImageDelay = XMLUtils.getFloatFromNodeValue(XMLUtils.getNodeElementByName(aNodeElement, "imagedelay"));
        
        // The no-argument Handler binds to the looper of the thread running fromXML, so both
        // runnables run there rather than on the timer's background thread.
        ivHandler = new Handler();
        // advances to the next image unless a download is still running
        ivNextImageRunnable = new Runnable() {
                public void run() {
                    if (ivActiveDownloadTasks == 0) {
	                    ivImageIndex++;
	                	// Wraps after the last image: with an imagecount of 3 the indices run 1,
	                	// 2, 3, 1, 2 and so on.
	                	if (ivImageIndex > ivImageCount) {
	                		ivImageIndex = 1;
	                	}
	                	showImage(ivImageIndex);
                    }
                }
            };

        // Applies the last downloaded bitmap; downloadFinished posts it through ivHandler so that
        // the view is changed on the handler's thread.
        ivShowImageRunnable = new Runnable() {
            public void run() {
                setImageBitmap(ivBitmap);
            }
        };
        
    	initRefreshingImageView(ivImageURL, ivImageCount, ivImageDelay);
	}
	
	public AbsoluteLayout.LayoutParams getASLayoutParams(){
		return new AbsoluteLayout.LayoutParams((int)ivWidth, (int)ivHeight, (int)ivX, (int)ivY);
	}

	public void initRefreshingImageView(final String aImageURL, int aImageCount, float aImageDelay){
		// Stops any running timer so that the old schedule cannot keep posting steps; only
		// onWindowVisibilityChanged creates a new one.
		if (ivTimer != null) {
			ivTimer.cancel();
			ivTimer.purge();
		}
		ivImageURL = aImageURL;
		ivImageCount = aImageCount;
		ivImageIndex = 1;
		ivImageDelay = aImageDelay;
    }

    private void showImage(int aIndex){        
    	// the "%" placeholder in the URL is replaced by the image index
    	String imageName = ivImageURL.replace("%", new Integer(aIndex).toString());
        ivActiveDownloadTasks++;
        ivDownloadTask = new ImageDownloadTask(this, ivImageIndex);
        ivDownloadTask.execute(imageName);
    }

	public void downloadFinished(int aId, Bitmap aBitmap) {
		ivActiveDownloadTasks--;
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "showing image " + aId);
		if (aBitmap != null) {
			ivBitmap = aBitmap;
			ivDownloadTask = null;
			ivHandler.post(ivShowImageRunnable);
		} else {
			// A failed download steps the index back so that the next tick retries the same image:
			// a failure on 3 sets it to 2 and the next step raises it to 3 again, and a failure on
			// 1 gives 0 and then 1.
			ivImageIndex--;
		}
	}

	public void update(int aCurrentBytes, int aFilesize) {
		
	}
	
	public String getOnLoadScript() {
    	return null;
    }

	public String getASId() {
		return ivId;
	}

	public void onLoad() {
		
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            showImage(ivImageIndex);
            // The delay is in seconds and serves as both the first delay and the period, so 2.5
            // means an image every 2500 ms; java.util.Timer rejects a period of zero or less.
            ivTimer = new java.util.Timer();
            ivTimer.schedule(new java.util.TimerTask() {
    			@Override
    			public void run() {
    				ivHandler.post(ivNextImageRunnable);
    			}
    		}, (int) (ivImageDelay * 1000.0F), (int) (ivImageDelay * 1000.0F));
        } else {
            // On hiding, the cycle restarts from image 1 the next time the window becomes visible;
            // there is no timer before the window was first visible.
            if (ivTimer != null)
                ivTimer.cancel();
            ivTimer = null;
            ivImageIndex = 1;
        }
    }
	
	public void refreshView() {

	}

	public void persistData() {

	}

	public void restoreData() {

	}
}
