/*
 * A button that is set up from an XML element and opens ASITCSlotplanActivity when clicked. The
 * constructor registers the instance with ASApp.ControlManager and gives it a temporary view id.
 * fromXML then reads the id attribute, the converted position and size, the text, the enabled flag
 * and the onCreate and onLoad action scripts. It ends by running onCreate, restoreData and onLoad
 * in that order. Each script is evaluated with a prefix that binds a button variable to this
 * control's id, and getASLayoutParams passes the stored geometry to an AbsoluteLayout parent.
 */
package de.renlalia.views.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.XMLUtils;

import java.util.List;

import org.w3c.dom.Node;

/**
 * 
 * ASITCSlotplanView
 *
 */

public class ASITCSlotplanView extends Button implements ASViewInterface {

	/**
	 * Geometry is kept as floats in the parent's units after ParserUtils conversion, and is
	 * truncated only when layout params are built.
	 */
	private float ivX;
	private float ivY;
	private float ivWidth;
	private float ivHeight;

	private String ivId;
	/**
	 * Raw script bodies taken from the action elements. Each stays null until an action with the
	 * matching event is read, and a null or empty body means that event runs nothing.
	 */
	private String ivOnCreateScript;
	private String ivOnLoadScript;
	private boolean ivEnabled;

	private Context ivContext;

	public ASITCSlotplanView(Context context)
	{
		super(context);

		ivContext = context;
		// Registration and the temporary id happen before any XML is read, so the instance is
		// known to the control manager even if fromXML is never called.
		ASApp.ControlManager.addControl(this);
		setId(ASApp.getNextTempId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {

		// Determine id
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");

		// Determine layout & position
		ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent,  aNodeElement, "y");
		ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");

		// Determine text
		Node lNode  = XMLUtils.getNodeElementByName(aNodeElement, "text");
		if(lNode != null) setText(XMLUtils.getStringFromNodeValue(lNode));

		// Determine active / inactive
		lNode  = XMLUtils.getNodeElementByName(aNodeElement, "enabled");
		if(lNode != null) {

			ivEnabled = XMLUtils.getBooleanFromNodeValue(lNode);	
			setEnabled(ivEnabled);
		}

		// Each action is matched on its event attribute, ignoring case. If two actions name the
		// same event, the later one overwrites the earlier script, and other event names are
		// skipped.
		List<Node> nodeList = XMLUtils.getElementsByName(aNodeElement, "action");

		if(nodeList != null && nodeList.size() > 0) {

			for(Node node:nodeList) {
				if(node != null) {

					// The try sits inside the loop, so a failing action is logged and the
					// remaining actions are still read.
					try {

						Node event = node.getAttributes().getNamedItem("event");
						if(event != null) {

							if(event.getNodeValue().equalsIgnoreCase("onCreate")) {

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

		// Global Click Event
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				try {

					// The listener is attached whatever the XML holds, so every click tries to
					// start the activity from ivContext. If the context is not an Activity, the
					// cast throws, the exception is logged and the click has no effect.
					Intent intent = new Intent(ivContext,
							ASITCSlotplanActivity.class);

					((Activity) ivContext).startActivity(intent);

				} catch(Exception ex) {
					ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
				}

			}
		});

		// Call create and load events
		onCreate();
		// restoreData sits between the two script events, after all XML state above is set; in
		// this class it does nothing.
		restoreData();
		onLoad();
	}

	/**
	 * {@inheritDoc}
	 */
	public AbsoluteLayout.LayoutParams getASLayoutParams() {

		// Floats are truncated toward zero, so a width of 120.8 becomes 120. The constructor takes
		// width, height, x and y in that order.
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
		// The id goes in as a string, e.g. id 5 gives "button = new ASSOButton(\"5\");".
		loadScript = loadScript + "button = new ASSOButton(\"" + this.getASId() + "\");\n";
		loadScript = loadScript + "\n";
		loadScript = loadScript + ivOnLoadScript;

		return loadScript;
	}

	/**
	 * {@inheritDoc}
	 */	
	public void onLoad() {

		String script = getOnLoadScript();

		// The script text is built first but evaluated only when the stored body is non-empty, so
		// a button without an onLoad action never calls the interpreter.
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
		createScript = createScript + "button = new ASSOButton(\"" + this.getASId() + "\");\n";
		createScript = createScript + "\n";
		createScript = createScript + ivOnCreateScript;

		return createScript;
	}

	/**
	 * Runs the creation script, if any.
	 */	
	public void onCreate() {

		String script = getOnCreateScript();

		// As with onLoad, the evaluation is skipped when no onCreate body was read, even though
		// the prefixed text was built.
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
}
