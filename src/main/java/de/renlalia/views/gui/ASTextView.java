/*
 * Text label placed by absolute position, which can be drawn rotated a quarter turn so that it
 * reads from top to bottom. fromXML reads geometry, text, colors, size, line count, visibility and
 * an onLoad script, and any geometry value that comes back as -1 falls back to the parent's
 * layout. It then runs that script with textView bound to this view. createTextView is a second
 * setup path that sizes the label as percentages of an ASSortedListView row. With topdown set,
 * onMeasure and onDraw work as a pair: one reserves the swapped size and the other rotates the
 * canvas into it.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.ParserUtils;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import org.w3c.dom.Node;

public class ASTextView extends TextView implements ASViewInterface
{
	private Context ivContext;
	private float ivWidth;
	private float ivHeight;
	private float ivX;
	private float ivY;
	private String ivId;
	private String ivTextColorName;
	private String ivColorName;
	private String ivOnLoadScript;
	private float ivTextSize;
	/**
	 * When true, measuring and drawing swap the axes; only the topdown element sets it.
	 */
	private boolean ivTopDown;

	public ASTextView (Context aContext)
	{
		super(aContext);
		ivContext = aContext;
		ASApp.ControlManager.addControl(this);
		// fromXML falls back to this temporary id when the element has no id attribute.
		setId(ASApp.getNextTempId());
	}
	
	// rotated text swaps width and height
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      if (!ivTopDown)
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      else {
         // Measures as if the view were upright by passing the height spec as the width, then
         // swaps the result: text measured 200 wide and 30 high reports 30 wide and 200 high.
         super.onMeasure(heightMeasureSpec, widthMeasureSpec);
         setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
      }
   }
   
   @Override
   protected void onDraw(Canvas canvas) {
      if (ivTopDown) {
         // The paint's color and drawable state are set by hand because the laid-out text is drawn
         // directly, which skips TextView's own onDraw.
         TextPaint textPaint = getPaint();
         textPaint.setColor(getCurrentTextColor());
         textPaint.drawableState = getDrawableState();

         canvas.save();
         // A quarter turn clockwise about the top-right corner, so the text runs from top to
         // bottom in the swapped size that onMeasure reserved.
         canvas.translate(getWidth(), 0);
         canvas.rotate(90);
         canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
         getLayout().draw(canvas);
         canvas.restore();
      } else
         super.onDraw(canvas);
   }
   
   public void createTextView(Object aParent, String aX, String aY, String aWidth, String aHeight){
   	// aParent must be an ASSortedListView.RowData, or the cast throws ClassCastException.
   	ASSortedListView.RowData rowData = (ASSortedListView.RowData)(aParent);

       setBackgroundColor(Color.GRAY);
       setId(ASApp.getNextTempId());
       // Coordinates are percentages of the row size; Float.valueOf(...).intValue() drops the
       // fraction, so "12.7" counts as 12 percent.
       ivX = Util.convertPercentWidth((int)rowData.Width, Float.valueOf(aX).intValue());
       ivY = Util.convertPercentHeight((int)rowData.Height, Float.valueOf(aY).intValue());
       ivWidth = Util.convertPercentWidth((int)rowData.Width, Float.valueOf(aWidth).intValue());
       ivHeight = Util.convertPercentHeight((int)rowData.Height, Float.valueOf(aHeight).intValue());
       
       ivTextSize = 15;
        
       onLoad();
   }
	
	public void fromXML(ASViewInterface aParent, Node aNodeElement)
	{	
		setBackgroundColor(Color.GRAY);
		
		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");
		if (ivId == null)
			ivId = Integer.valueOf(getId()).toString();
		
    	setId(ASApp.getNextTempId());
    	ivX = ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
    	// A result of -1 takes the parent's own layout value: x and y from its position, width and
    	// height from its size.
    	if (ivX == -1)
			ivX = aParent.getASLayoutParams().x; 
        ivY = ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
        if (ivY == -1)
			ivY = aParent.getASLayoutParams().y; 
        ivWidth = ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
        if (ivWidth == -1)
			ivWidth = aParent.getASLayoutParams().width;
        ivHeight = ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height"); 
        if (ivHeight == -1)
			ivHeight = aParent.getASLayoutParams().height;
        
        Node topdown = XMLUtils.getNodeElementByName(aNodeElement, "topdown");
        if (topdown != null){
        	ivTopDown = XMLUtils.getBooleanFromNodeValue(topdown);
        }
        
        Node size = XMLUtils.getNodeElementByName(aNodeElement, "textsize");
        if (size != null){
        	ivTextSize = Util.convertTextsize(aParent, XMLUtils.getStringFromNodeValue(size));
        	setTextSize(ivTextSize);
        }
        
        Node bg = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
        if (bg != null){
        	ivColorName = XMLUtils.getStringFromNodeValue(bg);
            setBackgroundColor(Util.translateColor(ivColorName));
        }
        
        Node text = XMLUtils.getNodeElementByName(aNodeElement, "text");
        if (text != null){
        	// Text is applied only when it is non-empty, so an empty text element leaves the text
        	// unset.
        	if (XMLUtils.getStringFromNodeValue(text) != null){
        		if (XMLUtils.getStringFromNodeValue(text).length() > 0){
        			setText(XMLUtils.getStringFromNodeValue(text));
        		}
        	}
        }
        
        Node hint = XMLUtils.getNodeElementByName(aNodeElement, "hint");
        if (hint != null){
        	setHint(XMLUtils.getStringFromNodeValue(hint));
        }
        
        Node gravity = XMLUtils.getNodeElementByName(aNodeElement, "gravity");
        if (gravity != null){
        	// Gravity.CENTER centers both ways, not only horizontally; any value other than
        	// hcenter is ignored.
        	if (XMLUtils.getStringFromNodeValue(gravity).equals("hcenter"))
        		setGravity(Gravity.CENTER);
        }
        
        Node textcolor = XMLUtils.getNodeElementByName(aNodeElement, "textcolor");
        if (textcolor != null){
        	ivTextColorName = XMLUtils.getStringFromNodeValue(textcolor);
        	setTextColor(Util.translateColor(ivTextColorName));
        }
        
        // The default is one line that scrolls sideways; a lines element overrides both, and only
        // a value of 1 keeps horizontal scrolling.
        setLines(1);
        setMaxLines(1);
        setHorizontallyScrolling(true);

        Node lines = XMLUtils.getNodeElementByName(aNodeElement, "lines");
        if (lines != null){
        	int l = XMLUtils.getIntFromNodeValue(lines);
        	setLines(l);
        	setMaxLines(l);
        	if (l == 1)
        		setHorizontallyScrolling(true);
        	else
        		setHorizontallyScrolling(false);
        }
        
        Node visible = XMLUtils.getNodeElementByName(aNodeElement, "visible");
        if (visible != null){	        	
	    	if (XMLUtils.getBooleanFromNodeValue(visible)){
	    		setVisibility(View.VISIBLE);
	    	}else{
	    		// An INVISIBLE view still takes up its space in the layout, unlike GONE.
	    		setVisibility(View.INVISIBLE);
	    	}
        
        }

        Node action = XMLUtils.getNodeElementByName(aNodeElement, "action");
        if (action != null){
        	try{
        		Node eventNode = action.getAttributes().getNamedItem("event");
	    		if (eventNode != null){	        				
	    			// Only the onLoad event is read here; an action with any other event is
	    			// ignored.
	    			if (eventNode.getNodeValue().equalsIgnoreCase("onLoad")){
	    				if (XMLUtils.getStringFromNodeValue(action) != null){
	    					ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(action);
	    				}	        					
	    			}	        				
	    		}
        	}catch(Exception ex){
        		ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
        	}
        }
        
        // Runs last so that the script sees the view with every property from the element already
        // applied.
        onLoad();
	}

	public AbsoluteLayout.LayoutParams getASLayoutParams()
	{
		return new AbsoluteLayout.LayoutParams((int)ivWidth, (int)ivHeight, (int)ivX, (int)ivY);
	}

	public String getASId() {
		return ivId;
	}

	public String getOnLoadScript()
	{
		// Binds textView to an ASSOText for this id ahead of the stored script; onLoad evaluates
		// the result only when that script is non-empty.
		String script = "var textView = new ASSOText(\"" + getASId() + "\");\n";
		script += ivOnLoadScript;
		
		return script;
	}

	public void onLoad(){
		if (ivOnLoadScript != null)
			if (ivOnLoadScript.length() > 0)
				try{
					ASApp.evaluateString(getOnLoadScript(), false);
				}catch(Exception ex){
					ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
				}
	}
	
	public void refreshView() {

	}

	public void persistData() {

	}

	public void restoreData() {

	}
}
