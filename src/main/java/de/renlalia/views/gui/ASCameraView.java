package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.XMLUtils;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The implementation of the AS specific camera view control.
 *
 */
public class ASCameraView extends SurfaceView implements ASViewInterface, SurfaceHolder.Callback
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
	 * Holds the click script.
	 */
	private String ivScript;
	
	/**
	 * The surface holder, camera and capture callbacks are created once per view; the camera
	 * itself exists only between surfaceCreated and surfaceDestroyed.
	 */
	private SurfaceHolder ivSurfaceHolder;
	private Camera ivCamera;
	private Camera.ShutterCallback ivShutterCallback;
	private Camera.PictureCallback ivRAWPictureCallback;
	private Camera.PictureCallback ivJPEGPictureCallback;

	
	/**
	 * Default constructor
	 *
	 * @param        pContext
	 */
	public ASCameraView(Context pContext)
	{
		super(pContext);
		
		ASApp.ControlManager.addControl(this);
		this.setId(ASApp.getNextTempId());
		
        // The view listens to its own surface so camera open, preview and release follow the
        // surface lifecycle.
        this.ivSurfaceHolder = this.getHolder();
        this.ivSurfaceHolder.addCallback(this);
        this.ivSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        this.ivShutterCallback = new Camera.ShutterCallback()
        {
    		public void onShutter()
    		{
    		}
    	};
        
        this.ivRAWPictureCallback = new Camera.PictureCallback()
        {
        	@Override
        	public void onPictureTaken(byte[] rawData, Camera camera)
        	{
        	}
        };
        
        this.ivJPEGPictureCallback = new Camera.PictureCallback()
        {
        	@Override
        	public void onPictureTaken(byte[] jpegData, Camera camera)
        	{
                // The JPEG bytes are decoded and rotated by 90 degrees to match the portrait
                // display orientation set in surfaceCreated.
                Bitmap pic = BitmapFactory.decodeByteArray(jpegData ,0, jpegData.length);
                Matrix mat = new Matrix();  
                mat.postRotate(90);  
                Bitmap rotated = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), mat, true);
        
    		    // The camera stops its preview when a picture is taken, so it is restarted here to
    		    // keep the view live.
    		    ASCameraView.this.ivCamera.startPreview();
    		    
    			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "onPictureTaken - jpeg");
        	}
        };
	}
	
	
	/**
	 * Initializes the control from the given XML node.
	 *
	 * @param         pParent 
	 * @param         pNodeElement
	 */
	public void fromXML(ASViewInterface pParent, org.w3c.dom.Node pNodeElement)
	{
		// Unlike the button, no fallback id is assigned here, so getASId may return null.
		this.ivId = XMLUtils.getStringFromNodeAttribute(pNodeElement, "id");
		this.ivX = ParserUtils.getConvertedXCoordinateFromNode(pParent, pNodeElement, "x");
		this.ivY = ParserUtils.getConvertedYCoordinateFromNode(pParent, pNodeElement, "y");
		this.ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(pParent, pNodeElement, "width");
		this.ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(pParent, pNodeElement, "height");

		// A camera left open by an earlier initialization is stopped and released before the view
		// is configured again; its surface still exists, so the camera is opened again for it.
		if (this.ivCamera != null)
		{
			this.ivCamera.stopPreview();
			this.ivCamera.setPreviewCallback(null);
			this.ivCamera.release();
			surfaceCreated(this.ivSurfaceHolder);
			surfaceChanged(this.ivSurfaceHolder, 0, (int) this.ivWidth, (int) this.ivHeight);
		}
		
		// Only the first "action" element is read, and only its onClick event; the script is the
		// plain node value and is evaluated without a wrapper.
		Node lNode = XMLUtils.getNodeElementByName(pNodeElement, "action");
		if (lNode != null)
		{
			try
			{
				Node lEventNode = lNode.getAttributes().getNamedItem("event");
				if (lEventNode != null)
				{
					if (lEventNode.getNodeValue().equalsIgnoreCase("onClick"))
					{
						String lScript = XMLUtils.getStringFromNodeValue(lNode);
						if (lScript != null)
						{
							this.ivScript = XMLUtils.getStringFromNodeValue(lNode);
							if (this.ivScript != null && this.ivScript.length() > 0)
							{
								this.setOnClickListener(new View.OnClickListener()
								{
							        @Override
							        public void onClick(View v) 
							        {
										try
										{
											ASApp.evaluateString(ASCameraView.this.ivScript, false);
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
				}
			}
			catch (Exception e)
			{
				ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
			}
		}
	}
	
	
	/**
	 * Returns the layout parameters for this control.
	 *
	 * @return         the layout parameters
	 */
	public AbsoluteLayout.LayoutParams getASLayoutParams()
	{
		return new AbsoluteLayout.LayoutParams((int)this.ivWidth, (int)this.ivHeight, (int)this.ivX, (int)this.ivY);
	}
	
	
	/**
	 * Return the id.
	 *
	 * @return         the id
	 */
	public String getASId()
	{
		return this.ivId;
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
	 * Refresh the view from the ivData.
	 */
	@Override
	public void refreshView()
	{
	}
	
	/**
     * The method returns the xml specific part of the onload script.
     *
     * @return                 the script string
     */
    @Override
	public String getOnLoadScript()
    {
        // The camera view provides no load script and its onLoad does nothing.
        return null;
    }

	/**
	 * The method is called to execute the on load event of controls.
	 */
    @Override
	public void onLoad()
	{
	}
	
	/**
	 * Picks the preview size closest in height to the target among sizes within 0.1 of the target
	 * aspect ratio. For a 640x480 target (ratio 1.33), 800x600 qualifies but 1280x720 (1.78) does
	 * not. If none qualifies, the closest height is taken regardless of ratio. Returns null for a
	 * null list.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> pSizes, int pWidth, int pHeight) 
	{
		Camera.Size optimalSize = null;

		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) pWidth / pHeight;
		if (pSizes == null) return null;

		double minDiff = Double.MAX_VALUE;

		int targetHeight = pHeight;

		// Try to find an size match aspect ratio and size
		for (Camera.Size size : pSizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : pSizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

    @Override
	public void surfaceChanged(SurfaceHolder pHolder, int pFormat, int pWidth, int pHeight)
    {
		// Now that the size is known, set up the camera parameters and begin the preview.
		Camera.Parameters lParameters = this.ivCamera.getParameters();

		List<Camera.Size> lSizes = lParameters.getSupportedPreviewSizes();

		// The preview size comes from the control's configured size, not from the surface size
		// passed in.
		Camera.Size lOptimalSize = getOptimalPreviewSize(lSizes, (int)this.ivWidth, (int)this.ivHeight);

		lParameters = this.ivCamera.getParameters();
		lParameters.setPreviewSize(lOptimalSize.width, lOptimalSize.height);
		// Rotation 90 tags captured pictures for portrait; the picture size is fixed at 640x480
		// with JPEG quality 50.
		lParameters.setRotation(90);
		lParameters.setPictureFormat(ImageFormat.JPEG);
		lParameters.setJpegQuality(50);
		lParameters.setPictureSize(640,480);
		
		this.ivCamera.setParameters(lParameters);
		this.ivCamera.startPreview();
    }

    @Override
	public void surfaceCreated(SurfaceHolder pHolder)
    {
        //from here on we can access the camera hardware
        this.ivCamera = Camera.open();
        // The preview is turned 90 degrees for portrait display.
        this.ivCamera.setDisplayOrientation(90);
        try
        {
            this.ivCamera.setPreviewDisplay(this.ivSurfaceHolder);
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }      
    }

    @Override
	public void surfaceDestroyed(SurfaceHolder pHolder)
    {
    	//destroy camera:
    	this.ivCamera.stopPreview();
    	this.ivCamera.setPreviewCallback(null);
    	this.ivCamera.release();
    	this.ivCamera = null;
    }
    
    public void takePicture()
    {
    	// Takes a picture only while the surface exists, since the camera is opened in surfaceCreated.
    	if (this.ivCamera != null)
    		this.ivCamera.takePicture(this.ivShutterCallback, this.ivRAWPictureCallback, this.ivJPEGPictureCallback);
    }
}
