/*
 * Exposes a button control to scripts under the barcode scanner name, using ASButton for its text
 * and enabled state. Changes are queued through ASApp.runOnUiThread, with the null check made
 * inside the Runnable. getText reads the button's current text straight away on the calling
 * thread.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASButton;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSOBarcodeScanner extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -8913159702229268457L;
	private ASButton ivWrappedInstance = null;

	public ASSOBarcodeScanner(){}

	public ASSOBarcodeScanner( String aControlId ){
		// If getControl returns null, the field stays null and both setters then do nothing.
		this.ivWrappedInstance = (ASButton)(ASApp.ControlManager.getControl(aControlId));
	}

	@Override
	public String getClassName() {
		return "ASSOBarcodeScanner";
	}

	public void jsFunction_setText(final String aText)
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOBarcodeScanner.this.ivWrappedInstance != null )
				{
					ASSOBarcodeScanner.this.ivWrappedInstance.setText(aText);
				}
			}
		});
	} 

	public String jsFunction_getText()
	{
		return this.ivWrappedInstance.getText().toString();
	} 


	public void jsFunction_setEnabled(final boolean aEnabled)
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSOBarcodeScanner.this.ivWrappedInstance != null )
				{
					ASSOBarcodeScanner.this.ivWrappedInstance.setEnabled(aEnabled);
				}
			}
		});
	}
}
