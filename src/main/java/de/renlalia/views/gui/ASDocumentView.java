/*
 * Shows a grid of image buttons, three per row, one for each queued view id, and opens that view
 * when a button is tapped. fromXML reads position, size, colour, alpha, visibility and the
 * onCreate/onLoad scripts from the layout node. It then inflates the documentview layout and runs
 * onCreate, restoreData and onLoad in that order. addDocument only queues entries. refreshView
 * turns the queue into rows inside the inflated LinearLayout, so fromXML must run and documents
 * must be added before refreshView builds anything.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.renlalia.app.ASApp;
import de.renlalia.app.R;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class ASDocumentView extends ASView implements ASViewInterface {

	/**
	 * ivDocumentsList holds the entries queued by addDocument in display order. ivChildView is the
	 * inflated documentview layout, and ivScrollViewLayout is the LinearLayout inside it that
	 * receives the row views; both stay null until fromXML runs.
	 */
	private ArrayList<DocumentInfo> ivDocumentsList;	private View ivChildView;	private LinearLayout ivScrollViewLayout;
	/**
	 * One queued document. Only the view id is kept, and it both names the button image and is the
	 * view pushed on click.
	 */
	private class DocumentInfo {
		
		public int ViewId;
	}

	private String ivId;
	private float ivX, ivY;
	private float ivWidth, ivHeight;
	private String ivBackgroundColorName, ivOnLoadScript, ivOnCreateScript;

	/**
	 * Registers with the control manager and takes a temporary view id at construction, so getId
	 * already holds a value when fromXML needs a fallback id.
	 */
	public ASDocumentView(Context context) {
		super(context);
		ASApp.ControlManager.addControl(this);
		this.setId(ASApp.getNextTempId());
		ivDocumentsList = new ArrayList<DocumentInfo>();
	}

	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement,"id");
		// Without an id attribute, the numeric view id becomes the script id; for example, view id
		// 42 gives "42".
		if(ivId == null){
			ivId = Integer.valueOf(getId()).toString();
		}

		this.ivX = de.renlalia.util.ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x"); 
		this.ivY = de.renlalia.util.ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		this.ivWidth = de.renlalia.util.ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		this.ivHeight = de.renlalia.util.ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");
		
		Node vNode = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
		if (vNode != null) {
			ivBackgroundColorName = XMLUtils.getStringFromNodeValue(vNode);
			this.setBackgroundColor(Util.translateColor(ivBackgroundColorName));	
		}
		
		vNode = XMLUtils.getNodeElementByName(aNodeElement, "alpha");
		if(vNode != null){
			// A malformed alpha value is logged and skipped, so the rest of the node is still
			// parsed.
			try {
				float alpha = XMLUtils.getFloatFromNodeValue(vNode);
				Util.setAlphaForView(this, alpha);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
			}	
		}
		
		// Visibility changes only when the tag is present. False gives INVISIBLE, which keeps the
		// layout space.
		vNode = XMLUtils.getNodeElementByName(aNodeElement, "visible");
		if(vNode != null){
			if(XMLUtils.getBooleanFromNodeValue(vNode)){
				setVisibility(View.VISIBLE);
			}else{
				setVisibility(View.INVISIBLE);
			}
		}
		
		// Only actions whose event attribute is onCreate or onLoad, ignoring case, are kept. A
		// later action with the same event replaces an earlier one, and an exception on one action
		// is logged without stopping the loop.
		java.util.List< Node> vList = XMLUtils.getElementsByName(aNodeElement, "action");
		if ((vList != null) && (vList.size() > 0)) {
			for (Node vNodeAction : vList) {
				if (vNodeAction != null) {
					try {
						Node vAttrEvent = vNodeAction.getAttributes().getNamedItem("event");
						if (vAttrEvent != null) {
							if (vAttrEvent.getNodeValue().equalsIgnoreCase("onCreate")) {
								if (XMLUtils.getStringFromNodeValue(vNodeAction) != null) {
									this.ivOnCreateScript = XMLUtils.getCDATAEncapsulatedString(vNodeAction);
								}
							}else if (vAttrEvent.getNodeValue().equalsIgnoreCase("onLoad")) {
								if (XMLUtils.getStringFromNodeValue(vNodeAction) != null) {
									this.ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(vNodeAction);
								}
							}
						}
					} catch (Exception ex) {
						ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
					}
				}
			}
		}	
		
		// The child layout is inflated and attached before the script callbacks run, so
		// ivScrollViewLayout is already set for any later refreshView.
		LayoutInflater vInflater = ASApp.CurrentActivity.getLayoutInflater();
        ivChildView = vInflater.inflate(R.layout.documentview, null);
        this.addView(ivChildView);
        ivScrollViewLayout= (LinearLayout)ivChildView.findViewById(R.id.documentview_scrollview);
		onCreate();
		restoreData();
		onLoad();
	}
	
	/**
	 * Replaces the position and size read from XML; getASLayoutParams reads these same fields.
	 */
	public void setASLayoutParams(int aWidth, int aHeight, int aX, int aY){
    	ivWidth=aWidth;
    	ivHeight=aHeight;
    	ivX=aX;
    	ivY=aY;  	
    }
    
	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		// The float fields are truncated by the casts, so a width of 120.9 becomes 120.
		return new AbsoluteLayout.LayoutParams((int)ivWidth, (int)ivHeight, (int)ivX, (int)ivY);
	}

	@Override
	public void refreshView() {
		// Rows are appended to whatever ivScrollViewLayout already holds. With an empty list,
		// nothing is inflated.
		if(ivDocumentsList.size() > 0){
			// three document buttons per row
			int vNeededRows=0, actRowCounter=1;
			View actRowLayout = null;
		
			LayoutInflater vInflater = ASApp.CurrentActivity.getLayoutInflater();
			actRowLayout=vInflater.inflate(R.layout.documentview_row, null); 
			ivScrollViewLayout.addView(actRowLayout);
			
			for(int i=0;i<ivDocumentsList.size();i++){
				
				
				// documentInfo is final, so each click listener captures its own entry's view id.
				final DocumentInfo documentInfo = ivDocumentsList.get(i);
				
				// The row number comes from the position: i = 4 gives 4/3+1 = 2. At i = 3 the
				// value first exceeds actRowCounter, so a second row is inflated before its first
				// button is set.
				vNeededRows=i/3+1;
								
				if(vNeededRows>actRowCounter){
					actRowCounter++;
					actRowLayout=vInflater.inflate(R.layout.documentview_row, null);
					ivScrollViewLayout.addView(actRowLayout);
				}
				// The slot within the row is i % 3, where 0, 1 and 2 pick the first, second and
				// third button. With five documents the second row fills only two buttons, and its
				// third keeps whatever the row layout defines.
				if(i % 3  == 0){
					ImageButton button = (ImageButton)actRowLayout.findViewById(R.id.documentview_row_button1);
					button.setImageBitmap(getButtonImage(String.valueOf(documentInfo.ViewId)));
					button.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ASApp.Instance.getViewManager().jsFunction_pushView(documentInfo.ViewId,null);
						}
					});
				}
				if(i % 3  == 1){
					ImageButton button = (ImageButton)actRowLayout.findViewById(R.id.documentview_row_button2);
					button.setImageBitmap(getButtonImage(String.valueOf(documentInfo.ViewId)));
					button.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ASApp.Instance.getViewManager().jsFunction_pushView(documentInfo.ViewId,null);
						}
					});
				}
				if(i % 3  == 2){
					ImageButton button = (ImageButton)actRowLayout.findViewById(R.id.documentview_row_button3);
					button.setImageBitmap(getButtonImage(String.valueOf(documentInfo.ViewId)));
					button.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ASApp.Instance.getViewManager().jsFunction_pushView(documentInfo.ViewId,null);
						}
					});
				}	
			}
		}		
	}	
	
	@Override
	public String getASId() {
		return ivId;
	}

	@Override
	public String getOnLoadScript() {
		// The script declares documentview bound to this control's id, then appends the XML onLoad
		// body. The wrapper is built even without a body, and onLoad evaluates it only when
		// ivOnLoadScript is non-empty.
		String vOnloadScript = "var documentview;" + "\n";
		vOnloadScript += "\n";
		vOnloadScript += "documentview = new ASSODocumentView(\"" + this.getASId() + "\");" + "\n";
		vOnloadScript += "\n";
		vOnloadScript += this.ivOnLoadScript;

		return vOnloadScript;
	}

	@Override
	public void onLoad() {
		String vOnLoadScriptInline = this.getOnLoadScript();
		if ((this.ivOnLoadScript != null) && (this.ivOnLoadScript.length() > 0)) {
			try {
				ASApp.evaluateString(vOnLoadScriptInline, false);
				
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
			}
		}
		
	}
	
	@Override
	public String getOnCreateScript() {
		String vOnCreateScript = "var documentview;" + "\n";
		vOnCreateScript += "\n";
		vOnCreateScript += "documentview = new ASSODocumentView(\"" + this.getASId() + "\");" + "\n";
		vOnCreateScript += "\n";
		vOnCreateScript += this.ivOnCreateScript;

		return vOnCreateScript;
	}

	@Override
	public void onCreate() {
		// The wrapped script is evaluated only if the XML supplied a non-empty onCreate body, and
		// a script error is logged rather than thrown.
		String vOnCreateScriptInline = this.getOnCreateScript();
		if ((this.ivOnCreateScript != null) && (this.ivOnCreateScript.length() > 0)) {
			try {
				ASApp.evaluateString(vOnCreateScriptInline, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
			}
		}
	}

	@Override
	public void persistData() {
	}

	@Override
	public void restoreData() {
	}

	public void setASBackgroundColor(int aColor) {
		super.setBackgroundColor(aColor);		
	}
	
	/**
	 * Only the view id is queued; aImageName is not stored, and nothing appears until refreshView
	 * runs.
	 */
	public void addDocument(int aViewId,String aImageName){
		DocumentInfo vDocinfo = new DocumentInfo();
		vDocinfo.ViewId = aViewId;
		ivDocumentsList.add(vDocinfo); 	
    }
	
	/**
	 * Loads <sdcard path>/<TemplateName>_<aFilename>.jpg; for example, view id 7 under template T
	 * gives .../T_7.jpg. If decoding yields null, as for a missing file, the bundled doc drawable
	 * is used instead.
	 */
	public Bitmap getButtonImage(String aFilename) {
		Bitmap vReturnBitmap=null;

		vReturnBitmap = BitmapFactory.decodeFile(Util.getSDCardPath() + "/"+ASApp.TemplateName+"_"+aFilename+".jpg");
		
		if(vReturnBitmap == null){
			vReturnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.doc);	
		}
		
		return vReturnBitmap;
	}
	
}
