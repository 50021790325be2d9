/*
 * An image button that is set up from an XML element. It reads an id, falling back to its
 * temporary view id, along with the converted geometry, an image from a file path, an asset name
 * or a URL, the enabled and visible flags, and the onClick, onCreate and onLoad action scripts.
 * The image sources are handled in that order, so a later source that sets a bitmap overrides an
 * earlier one. Each script is evaluated through ASApp.evaluateString after a prefix that binds a
 * button variable to an ASSOImageButton for this id. After parsing, fromXML runs onCreate,
 * restoreData and onLoad in order, while the click script runs only through a listener installed
 * during parsing.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.BufferedInputStream;
import java.util.List;

import org.w3c.dom.Node;

/**
 * 
 * ASImageButton
 *
 */

public class ASImageButton extends ImageButton implements ASViewInterface {

	private float ivX;
	private float ivY;
	private float ivWidth;
	private float ivHeight;

	private String ivId;
	private String ivOnCreateScript;
	private String ivOnLoadScript;
	/**
	 * Click script body. Besides being run by onClick, whether it is empty decides if a click
	 * listener is attached at all.
	 */
	private String ivOnClickScript;
	private boolean ivEnabled;

	private Context ivContext;

	public ASImageButton(Context context)
	{
		super(context);

		ivContext = context;
		ASApp.ControlManager.addControl(this);
		// Registration and the temporary id precede fromXML, and that id later serves as the
		// fallback script id.
		setId(ASApp.getNextTempId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {

		// Determine id
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		// When the id attribute is absent, the numeric view id is used instead, so temp id 42
		// gives "42" and the generated scripts still have an id to bind.
		if(ivId == null) ivId = new Integer(this.getId()).toString();

		// Determine layout & position
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent,  aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");

		// Determine local path
		Node lNode  = XMLUtils.getNodeElementByName(aNodeElement, "path");
		if(lNode != null) {

			try {

				String filepath = XMLUtils.getStringFromNodeValue(lNode);
				// BitmapFactory.decodeFile yields null when the file cannot be read or decoded,
				// and the result is set either way.
				Bitmap bitmap = BitmapFactory.decodeFile(filepath);

				setImageBitmap(bitmap);

			} catch(Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}

		// Determine local name
		lNode  = XMLUtils.getNodeElementByName(aNodeElement, "name");
		// Asset loading, rotation and error handling happen inside setImageByName, so a failure
		// there leaves the current image in place.
		if(lNode != null) setImageByName(XMLUtils.getStringFromNodeValue(lNode));

		// Determine remote url
		lNode  = XMLUtils.getNodeElementByName(aNodeElement, "url");
		if(lNode != null) {

			try {

				String urlString = XMLUtils.getStringFromNodeValue(lNode);
				byte[] data = null;

				// The prefixes are matched case-sensitively, and only http, https and file load
				// anything. Any other value leaves data null, so the image from path or name is
				// kept.
				if(urlString.startsWith("http://") || urlString.startsWith("https://")) {
					data = Util.loadHTTPFile(urlString, true);
				} 

				else if(urlString.startsWith("file://")) {

					// cut file:// part from url string
					data = Util.loadFile(urlString.replace("file://", ""));
				}

				if(data != null) {

					// The whole downloaded array is decoded, from offset 0 to its full length.
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					setImageBitmap(bitmap);
				}

			} catch(Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}

		// Determine active / inactive
		lNode  = XMLUtils.getNodeElementByName(aNodeElement, "enabled");
		if(lNode != null) {

			ivEnabled = XMLUtils.getBooleanFromNodeValue(lNode);	
			setEnabled(ivEnabled);
		}

		// Determine visible / invisible
		lNode  = XMLUtils.getNodeElementByName(aNodeElement, "visible");
		if(lNode != null) {

			boolean value = XMLUtils.getBooleanFromNodeValue(lNode);

			// False maps to INVISIBLE, so the hidden button keeps its space in the layout.
			if(value == true) {
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.INVISIBLE);
			}
		}

		// Event names are compared ignoring case, a later action with the same event overwrites
		// the earlier script, and unknown events are skipped.
		List<Node> nodeList = XMLUtils.getElementsByName(aNodeElement, "action");

		if(nodeList != null && nodeList.size() > 0) {

			for(Node node:nodeList) {
				if(node != null) {

					// Each action is wrapped separately, so one failing action is logged and the
					// rest are still read.
					try {

						Node event = node.getAttributes().getNamedItem("event");
						if(event != null) {

							if(event.getNodeValue().equalsIgnoreCase("onClick")) {

								String lScript = XMLUtils.getStringFromNodeValue(node);
								if(lScript != null) {

									ivOnClickScript = XMLUtils.getCDATAEncapsulatedString(node);

									// The listener is attached only for a non-empty click script,
									// so without one the button has no click handler from this
									// class.
									if(ivOnClickScript != null && ivOnClickScript.length() > 0) {

										this.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View arg0) {

												try {

													// The call is qualified with the outer class
													// because, inside the anonymous listener, a bare
													// onClick() would resolve to the listener's own
													// onClick(View) and would not compile.
													ASImageButton.this.onClick();

												} catch(Exception ex) {
													ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
												}
											}
										});
									}
								}
							}

							else if(event.getNodeValue().equalsIgnoreCase("onCreate")) {

								String lScript = XMLUtils.getStringFromNodeValue(node);
								if(lScript != null) {
									ivOnCreateScript = XMLUtils.getCDATAEncapsulatedString(node);
								}
							}

							else if(event.getNodeValue().equalsIgnoreCase("onLoad")) {

								String lScript = XMLUtils.getStringFromNodeValue(node);
								if(lScript != null) {

									ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(node);
								}
							}
						}

					} catch(Exception ex) {
						ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
					}
				}
			}
		}

		// Call create and load events
		onCreate();
		// The create and load scripts run only after every XML-derived property, image and
		// listener above is in place; restoreData does nothing here.
		restoreData();
		onLoad();
	}

	/**
	 * {@inheritDoc}
	 */
	public AbsoluteLayout.LayoutParams getASLayoutParams() {

		// Floats are truncated toward zero, so a height of 48.6 becomes 48; the argument order is
		// width, height, x, y.
		return new AbsoluteLayout.LayoutParams((int)ivWidth, (int)ivHeight, (int)ivX, (int)ivY);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getASId() {
		return ivId;
	}

	/**
	 * {@inheritDoc}
	 */	
	public String getOnLoadScript() {

		String loadScript = "var button;\n";
		loadScript = loadScript + "\n";
		loadScript = loadScript + "button = new ASSOImageButton(\"" + this.getASId() + "\");\n";
		loadScript = loadScript + "\n";
		loadScript = loadScript + ivOnLoadScript;

		return loadScript;
	}

	/**
	 * {@inheritDoc}
	 */	
	public void onLoad() {

		String script = getOnLoadScript();

		// The interpreter is called only when an onLoad action supplied a non-empty body, although
		// the prefixed text is always built.
		if(ivOnLoadScript != null && ivOnLoadScript.length() > 0) {

			try {

				// Give script to ASApp to be evaluated
				ASApp.evaluateString(script, false);

			} catch(Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	/**
	 * Builds the script run on creation.
	 */	
	public String getOnCreateScript() {

		String createScript = "var button;\n";
		createScript = createScript + "\n";
		createScript = createScript + "button = new ASSOImageButton(\"" + this.getASId() + "\");\n";
		createScript = createScript + "\n";
		createScript = createScript + ivOnCreateScript;

		return createScript;
	}

	/**
	 * Runs the creation script, if any.
	 */	
	public void onCreate() {

		String script = getOnCreateScript();

		if(ivOnCreateScript != null && ivOnCreateScript.length() > 0) {

			try {

				// Give script to ASApp to be evaluated
				ASApp.evaluateString(script, false);

			} catch(Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	/**
	 * Builds the script run on click.
	 */	
	public String getOnClickScript() {

		String clickScript = "var button;\n";
		clickScript = clickScript + "\n";
		clickScript = clickScript + "button = new ASSOImageButton(\"" + this.getASId() + "\");\n";
		clickScript = clickScript + "\n";
		clickScript = clickScript + ivOnClickScript;

		return clickScript;
	}

	/**
	 * Runs the click script, if any.
	 */	
	public void onClick() {

		String script = getOnClickScript();

		// This runs on every click through the listener, but only evaluates when a non-empty click
		// body was read.
		if(ivOnClickScript != null && ivOnClickScript.length() > 0) {

			try {

				// Give script to ASApp to be evaluated
				ASApp.evaluateString(script, false);

			} catch(Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */	
	public void persistData() {

	}		

	/**
	 * {@inheritDoc}
	 */
	public void restoreData() {

	}		

	/**
	 * {@inheritDoc}
	 */
	public void refreshView() {


	}

	/**
	 * Loads the image from the app's assets by name.
	 */
	public void setImageByName(String aName) {

		try {

			// The name is looked up in the app's assets through ivContext. A missing asset throws,
			// is logged, and leaves the existing image unchanged.
			AssetManager assetManager = ivContext.getAssets();
			BufferedInputStream in = new BufferedInputStream(assetManager.open(aName));
			Bitmap bitmap = BitmapFactory.decodeStream(in);

			// Rotate the bitmap (if needed)
			Bitmap rotatedBitmap = null;
			// The orientation value Util reports for the name is passed on, so the bitmap is
			// turned to match it before display.
			int rotationValue = Util.getImageEXIFOrientation(aName);
			rotatedBitmap = Util.rotateBitmapEXIFOrientation(bitmap, rotationValue);

			// A transparent background leaves only the bitmap visible instead of the default
			// button background.
			setBackgroundColor(Color.TRANSPARENT);

			//Display the decoded bitmap
			setImageBitmap(rotatedBitmap);
			// FIT_CENTER scales the bitmap to fit inside the view, keeps its aspect ratio and
			// centres it.
			setScaleType(ImageView.ScaleType.FIT_CENTER);

		} catch(Exception ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}

}
