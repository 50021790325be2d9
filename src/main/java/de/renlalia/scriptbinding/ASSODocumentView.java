/*
 * Gives scripts a handle on one ASDocumentView found by control id, so they can show or hide it,
 * add documents to it and refresh it. Visibility and refresh go through ASApp.runOnUiThread.
 * addDocument calls the view directly on the script's thread, without the UI handoff.
 */
package de.renlalia.scriptbinding;

import android.view.View;

import de.renlalia.app.ASApp;
import de.renlalia.views.gui.ASDocumentView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ASSODocumentView extends ScriptableObject implements Scriptable
{
	private static final long serialVersionUID = 5495103012859815994L;

	private ASDocumentView ivWrappedInstance = null;

	public ASSODocumentView(){}

	public ASSODocumentView( String aControlId )
	{
		this.ivWrappedInstance = (ASDocumentView)(ASApp.ControlManager.getControl(aControlId));
	}


	@Override
	public String getClassName() {
		return "ASSODocumentView";
	}

	public void jsFunction_setVisible(final boolean aVisible){

		ASApp.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( ASSODocumentView.this.ivWrappedInstance != null )
				{
					if (aVisible){
						ASSODocumentView.this.ivWrappedInstance.setVisibility(View.VISIBLE);
					}else{
						// INVISIBLE keeps the view's layout space, as in ASSOButton.
						ASSODocumentView.this.ivWrappedInstance.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	public void jsFunction_addDocument( final int aViewId, final String aImageName) {	
		if ( this.ivWrappedInstance != null )
		{		
			// Passes the view id and image name through unchanged; nothing is posted to the UI
			// thread here.
			this.ivWrappedInstance.addDocument(aViewId, aImageName);
		}		
	}

	public void jsFunction_refreshView()
	{
		if ( this.ivWrappedInstance != null )
		{
			ASApp.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					ASSODocumentView.this.ivWrappedInstance.refreshView();
				}
			});
		}
	}

}
