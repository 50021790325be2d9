/*
 * Text input configured from a layout node, with its text kept between screens and onCreate,
 * onLoad and onChanged scripts. fromXML sets defaults and reads geometry, falling back to the
 * parent's layout params. It then reads appearance, input type and action scripts, attaches the
 * editor and text listeners, and runs onCreate, restoreData and onLoad. persistData and
 * restoreData share one ASApp.GlobalData key built from the current layout's id and this control's
 * id. Because the text watcher is attached before restoreData, restoring a text that differs from
 * the empty start fires onChanged.
 */
package de.renlalia.views.gui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ASEditText extends EditText implements ASViewInterface {
	private String ivId;
	private float ivX, ivY;
	private float ivWidth, ivHeight;
	private String ivTextColorName, ivBackgroundColorName, ivOnLoadScript, ivOnChangedScript;
	private float ivTextSize;
	private boolean ivEnabled;
	private boolean ivPassword;
	private String ivOnCreateScript;
	/**
	 * This is the last text for which onChanged ran. It starts empty, so the first text that
	 * differs triggers the script.
	 */
	private String ivPreviousText;

	/**
	 * Kept to reach the input method service from the editor listener.
	 */
	private Context ivContext;

	public ASEditText(Context context) {
		super(context);
		ASApp.ControlManager.addControl(this);
		ivContext = context;
		ivPreviousText = "";
	}

	@SuppressWarnings("deprecation")
	@Override
	public void fromXML(ASViewInterface aParent, Node aNodeElement) {

		// Defaults are set first so that tags present in the node override them.
		this.setBackgroundColor(Color.GRAY);
		this.setLines(1);
		this.setMaxLines(1);

		ivId = XMLUtils.getStringFromNodeAttribute(aNodeElement, "id");

		// Create new unique Id
		this.setId(ASApp.getNextTempId());

		this.ivX = de.renlalia.util.ParserUtils.getConvertedXCoordinateFromNode(aParent, aNodeElement, "x");
		
		// A parser result of -1 is replaced by the parent's own value; for example, a -1 x takes
		// the parent's layout x. The same holds for y, width and height below.
		if(this.ivX == -1){
			this.ivX = aParent.getASLayoutParams().x;
		}
		
		this.ivY = de.renlalia.util.ParserUtils.getConvertedYCoordinateFromNode(aParent, aNodeElement, "y");
		
		if(this.ivY == -1){
			this.ivY = aParent.getASLayoutParams().y;
		}		
		
		this.ivWidth = de.renlalia.util.ParserUtils.getConvertedWidthCoordinateFromNode(aParent, aNodeElement, "width");
		
		if(this.ivWidth == -1){
			this.ivWidth = aParent.getASLayoutParams().width;
		}	
		
		this.ivHeight = de.renlalia.util.ParserUtils.getConvertedHeightCoordinateFromNode(aParent, aNodeElement, "height");

		
		if(this.ivHeight == -1){
			this.ivHeight = aParent.getASLayoutParams().height;
		}			
		
		Node vNode = XMLUtils.getNodeElementByName(aNodeElement, "textsize");
		if (vNode != null) {
			this.ivTextSize = Util.convertTextsize(aParent, XMLUtils.getStringFromNodeValue(vNode));

			this.setTextSize(ivTextSize);
		}

		vNode = XMLUtils.getNodeElementByName(aNodeElement, "textcolor");
		if (vNode != null) {
			ivTextColorName = XMLUtils.getStringFromNodeValue(vNode);
			this.setTextColor(Util.translateColor(ivTextColorName));
		}

		vNode = XMLUtils.getNodeElementByName(aNodeElement, "bgcolor");
		if (vNode != null) {
			ivBackgroundColorName = XMLUtils.getStringFromNodeValue(vNode);
			this.setBackgroundColor(Util.translateColor(ivBackgroundColorName));
		}

		vNode = XMLUtils.getNodeElementByName(aNodeElement, "text");
		if (vNode != null) {
			this.setText(XMLUtils.getStringFromNodeValue(vNode));
		}
		
		vNode = XMLUtils.getNodeElementByName(aNodeElement, "hint");
		if (vNode != null) {
			this.setHint(XMLUtils.getStringFromNodeValue(vNode));
		}		

		// setSingleLine runs before the password and the keyboard type, whose masking its own
		// transformation would replace; a later lines value above 1 must reset the input type.
		this.setSingleLine();

		vNode = XMLUtils.getNodeElementByName(aNodeElement, "password");
		if (vNode != null) {
			ivPassword = XMLUtils.getBooleanValue((Element) aNodeElement, "password");
			// Masking is only ever switched on. A false value leaves the single-line
			// transformation in place.
			if (ivPassword) {
				this.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		}

		vNode = XMLUtils.getNodeElementByName(aNodeElement, "enabled");
		if (vNode != null) {
			ivEnabled = XMLUtils.getBooleanValue((Element) aNodeElement, "enabled");
			this.setEnabled(ivEnabled);
		}

		vNode = XMLUtils.getNodeElementByName(aNodeElement, "selectallonfocus");
		if (vNode != null) {
			boolean selectAll = XMLUtils.getBooleanValue((Element) aNodeElement, "selectallonfocus");
			if(selectAll){
				this.setSelectAllOnFocus(true);
			}
		}		
		
		// Unknown keyboardtype values leave the input type unchanged. "number" maps to the phone
		// input class rather than a numeric one.
		vNode = XMLUtils.getNodeElementByName(aNodeElement, "keyboardtype");
		 if(vNode != null){
			 String keyboardtype = XMLUtils.getStringFromNodeValue(vNode);
			 
			 if(keyboardtype.equals("text")){
				 this.setInputType(InputType.TYPE_CLASS_TEXT);
				
			 }else if(keyboardtype.equals("password")){
				 this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			 }else if(keyboardtype.equals("number")){
				 this.setInputType(InputType.TYPE_CLASS_PHONE);
			 }
		 }

		
		vNode = XMLUtils.getNodeElementByName(aNodeElement, "lines");
		if (vNode != null) {
			int Anzahl = XMLUtils.getIntFromNodeValue(vNode);
			this.setLines(Anzahl);
			
			if(Anzahl>1){
				// The multi-line flag is added to the keyboard type set above.
				this.setInputType(this.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				this.setHorizontallyScrolling(false);
			}			
		}
		
		
		// Same event dispatch as the other controls, extended with onChanged. The onCreate body is
		// stored with getStringFromNodeValue, while onLoad and onChanged store the
		// CDATA-encapsulated string.
		java.util.List< Node> vList = XMLUtils.getElementsByName(aNodeElement, "action");
		if ((vList != null) && (vList.size() > 0)) {
			for (Node vNodeAction : vList) {
				if (vNodeAction != null) {
					try {
						Node vAttrEvent = vNodeAction.getAttributes().getNamedItem("event");
						if (vAttrEvent != null) {
							if (vAttrEvent.getNodeValue().equalsIgnoreCase("onCreate")) {
								if (XMLUtils.getStringFromNodeValue(vNodeAction) != null) {
									this.ivOnCreateScript = XMLUtils.getStringFromNodeValue(vNodeAction);
								}
							}else if (vAttrEvent.getNodeValue().equalsIgnoreCase("onLoad")) {
								if (XMLUtils.getStringFromNodeValue(vNodeAction) != null) {
									this.ivOnLoadScript = XMLUtils.getCDATAEncapsulatedString(vNodeAction);
								}
							}else if (vAttrEvent.getNodeValue().equalsIgnoreCase("onChanged")) {
								if (XMLUtils.getStringFromNodeValue(vNodeAction) != null) {
									this.ivOnChangedScript = XMLUtils.getCDATAEncapsulatedString(vNodeAction);
								}
							}
						}
					} catch (Exception ex) {
						ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
					}
				}
			}
		}		
		
		//Erstellen des listener 
		this.setOnEditorActionListener(new OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				  // A null event comes from an IME action such as Done; that or an Enter key hides
				  // the soft keyboard. Returning true marks every editor action as handled.
				  if(event == null || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
		                //Keyboard ausblenden
		                InputMethodManager in = (InputMethodManager)ivContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		                in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            }
				return true;
			}
			
		});
		
		// Every edit calls onChanged after the text has changed, and onChanged itself drops
		// notifications where the text is the same as before.
		this.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
                onChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			
		});
		
		// onCreate runs before stored text is restored, and onLoad runs after it, so only onLoad
		// sees the restored text.
		this.onCreate();
		this.restoreData();
		this.onLoad();
	}

	@Override
	public AbsoluteLayout.LayoutParams getASLayoutParams() {
		return new AbsoluteLayout.LayoutParams((int)ivWidth, (int)ivHeight, (int)ivX, (int)ivY);
	}

	@Override
	public String getASId() {
		return ivId;
	}

	@Override
	public String getOnLoadScript() {
		// The wrapper declares edittext as an ASSOEdit for this control's id before the XML body,
		// so scripts can use that name. The same prefix is used for the onCreate and onChanged
		// scripts.
		String vOnloadScript = "var edittext;" + "\n";
		vOnloadScript += "\n";
		vOnloadScript += "edittext = new ASSOEdit(\"" + this.getASId() + "\");" + "\n";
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

	public String getOnCreateScript() {
		String vOnCreateScript = "var edittext;" + "\n";
		vOnCreateScript += "\n";
		vOnCreateScript += "edittext = new ASSOEdit(\"" + this.getASId() + "\");" + "\n";
		vOnCreateScript += "\n";
		vOnCreateScript += this.ivOnCreateScript;

		return vOnCreateScript;
	}	
	
	public void onCreate() {
		String vOnCreateScriptInline = this.getOnCreateScript();
		if ((this.ivOnCreateScript != null) && (this.ivOnCreateScript.length() > 0)) {
			try {
				ASApp.evaluateString(vOnCreateScriptInline, false);
			} catch (Exception ex) {
				ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
			}
		}
	}	
	
	public String getOnChangedScript(){
		String vOnChangedScript = "var edittext;" + "\n";
		vOnChangedScript += "\n";
		vOnChangedScript += "edittext = new ASSOEdit(\"" + this.getASId() + "\");" + "\n";
		vOnChangedScript += "\n";
		vOnChangedScript += this.ivOnChangedScript;

		return vOnChangedScript;
	}
	
	public void onChanged(){
		// Only a real change runs the script; setting the same text twice runs it once.
		// ivPreviousText is updated even when no onChanged script exists.
		if(!this.getText().toString().equals(ivPreviousText)){
			ivPreviousText = this.getText().toString();
			String vOnChangedScriptInline = this.getOnChangedScript();
			if ((this.ivOnChangedScript != null) && (this.ivOnChangedScript.length() > 0)) {
				try {
					ASApp.evaluateString(vOnChangedScriptInline, false);
				} catch (Exception ex) {
					ASLogging.logException(ASLogging.SEVERITY_ERROR,ex);
				}
			}			
		}

	}

	@Override
	public void refreshView() {
	}

	public boolean isPersistentDataAvailable() {
		// The key is the layout id, "_", then the control id; layout login with control user gives
		// login_user. persistData and restoreData build the same key.
		String vKeyInGlobalData = ASApp.CurrentActivity.getLayout().getASId() + "_" + 
				this.getASId();
		
		String vDataAvailable = ASApp.GlobalData.dataAvailable(vKeyInGlobalData);
		
		// dataAvailable returns a string, so only the exact text "true" counts as available.
		return vDataAvailable.equals("true");
	}
	
	@Override
	public void persistData() {
		String vKeyInGlobalData = ASApp.CurrentActivity.getLayout().getASId() + "_" + 
				this.getASId();
		ASApp.GlobalData.putData(vKeyInGlobalData, this.getText().toString());
		
	}

	@Override
	public void restoreData() {
		String vKeyInGlobalData = ASApp.CurrentActivity.getLayout().getASId() + "_" + 
				this.getASId();
		String vDataAvailable = ASApp.GlobalData.dataAvailable(vKeyInGlobalData);
		// Text is replaced only when stored data exists; otherwise the text from XML stays.
		if (vDataAvailable.equals("true")) {
			
			this.setText((String) ASApp.GlobalData.getData(vKeyInGlobalData));
		}
		
	}
}
