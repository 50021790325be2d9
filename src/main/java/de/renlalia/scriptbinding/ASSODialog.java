/*
 * Lets scripts build and show a dialog. Each script object creates its own ASDialog when it is
 * constructed. The script then configures it with a title, message, buttons, background colour,
 * back-button rule and global mode, and calls show. Each of these calls is wrapped in a Runnable
 * for ASApp.runOnUiThread. Closing works differently: closeDialog calls a static ASDialog method
 * directly, without going through this object's dialog and without the UI handoff.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASDialog;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSODialog extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -2747697708441064689L;
	/**
	 * Created together with the wrapper rather than looked up by id, so each wrapper gets its own
	 * ASDialog object.
	 */
	private ASDialog ivWrappedInstance = new ASDialog();


	@Override
	public String getClassName() {
		return "ASSODialog";
	}
	
	
	public void jsFunction_setGlobalMode(final boolean aGlobalMode, final String aUserData){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODialog.this.ivWrappedInstance != null )
				{
					ASSODialog.this.ivWrappedInstance.setGlobalMode(aGlobalMode, aUserData);
				}
			}
		});
	}

	public void jsFunction_setTitle( final String aTitle )
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODialog.this.ivWrappedInstance != null )
				{
					ASSODialog.this.ivWrappedInstance.setTitle(aTitle);
				}
			}
		});
	}
	
	public void jsFunction_setMessage( final String aMessage )
	{
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODialog.this.ivWrappedInstance != null )
				{
					ASSODialog.this.ivWrappedInstance.setMessage(aMessage);
				}
			}
		});

	}

	public void jsFunction_show(){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODialog.this.ivWrappedInstance != null )
				{
					ASSODialog.this.ivWrappedInstance.show();
				}
			}
		});
	}


	/**
	 * aValue is the int paired with the button's title; how it is used is decided inside ASDialog.
	 */
	public void jsFunction_addButton( final String aTitle, final int aValue ){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODialog.this.ivWrappedInstance != null )
				{
					ASSODialog.this.ivWrappedInstance.addButton(aTitle, aValue);				
				}
			}
		});

	}
	
	/**
	 * Passes the colour string straight to ASDialog, unlike ASSOButton and ASSOEdit, which first
	 * convert it with Util.translateColor.
	 */
	public void jsFunction_setBackgroundColor(final String aColorString){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODialog.this.ivWrappedInstance != null )
				{
					ASSODialog.this.ivWrappedInstance.setBackgroundColor(aColorString);	
				}
			}
		});
	}

	
	public void jsFunction_setBackAllowed(final boolean aAllow){
		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODialog.this.ivWrappedInstance != null )
				{
					ASSODialog.this.ivWrappedInstance.setBackAllowed(aAllow);				
				}
			}
		});
	}
	
	public void jsFunction_closeDialog(){
		ASDialog.closeDialog();
	}
	
}
