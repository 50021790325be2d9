/*
 * Drives view navigation and template reloading for scripts. init must run first: it creates the
 * view stack and the template parser and, outside core mode, the Handler and Runnable that the
 * reload timer posts to. Showing a view always goes through showView on the UI thread, which
 * clears the previous view's data and callback registrations before activating the layout and
 * recording its id. pushView, popView and popToView keep a stack of earlier layout ids, with -1
 * standing for the root layout.
 */
package de.renlalia.scriptbinding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import de.renlalia.app.ASApp;
import de.renlalia.app.ASConfiguration;
import de.renlalia.util.DBUtil;
import de.renlalia.util.TemplateParser;
import de.renlalia.util.Util;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class ViewManager extends ScriptableObject
{
	private static final long serialVersionUID = -4746065642112560956L;
	
	private Timer 					ivTimer;
	private TemplateParser 			ivTemplateParser;
	/**
	 * Holds the ids of layouts left by pushView, restored last-in-first-out by popView and
	 * popToView.
	 */
	private Stack<Integer> 			ivViewStack;
	/**
	 * Created in init on the calling thread, so template reloads run on that thread's looper
	 * rather than on the Timer thread.
	 */
	private Handler 				ivHandler;
	private Runnable 				ivRunnable;
	/**
	 * Id of the layout currently shown; -1 means the root layout.
	 */
	private int 					ivActivatedLayoutId;
	
	/**
	 * Callback types that scripts registered for the current view; showView clears both lists, so
	 * a view must register after it is shown.
	 */
	private ArrayList<String>		registeredCallbackTypes = new ArrayList<String>();
	private ArrayList<String>		registeredDataChangedCallbackTypes = new ArrayList<String>();
	
	public String getClassName()
	{
		return "ViewManager";
	}
	
	public TemplateParser getTemplateParser()
	{
		return ivTemplateParser;
	}
	
	public void init(final Context aContext)
	{			
		ivActivatedLayoutId 	= -1;
		ivViewStack 			= new Stack<Integer>();		
		
		ivTemplateParser = new TemplateParser();
		
		// In core mode no handler or runnable is created, and startTimer skips its work on the
		// same check.
		if(!ASConfiguration.getMode().equals(ASConfiguration.MODE_CORE))
		{
			//Timer Action anlegen (fuer das neuladen der Templates via HTTP)
			ivHandler = new Handler();
			ivRunnable = new Runnable() 
			{
				@Override
				public void run() 
				{
					// Exceptions are logged here so a failed reload does not escape the handler.
					try
					{
						android.util.Log.d("renlalia", "reloading templates");
						refreshTemplates(aContext);
					}
					catch(Exception aException)
					{
						ASLogging.logException(ASLogging.SEVERITY_ERROR, aException);
					}					
				}
			};
		}
	}
	
	public void startTimer()
	{
		//Soll der Client MODE nur nutzen
		if(!ASConfiguration.getMode().equals(ASConfiguration.MODE_CORE))
		{
			//Wenn per HTTP das neuladen erlaubt ist dann timer starten
			if(ASConfiguration.isHttpTemplateReloadingEnabled())
			{
				// A second call while a timer exists does nothing. The first reload runs one
				// period after start and then once per period, so a reload time of 60 gives 60000
				// ms.
				if(ivTimer == null)
				{
					ivTimer = new Timer();
					
					//den Timer starten
					ivTimer.schedule(new TimerTask() 
					{
						@Override
						public void run()
						{
							ivHandler.post(ivRunnable);//Action des Timers ausfuehren
						}
					}, ASConfiguration.getHttpTemplateReloadingTime() * 1000, ASConfiguration.getHttpTemplateReloadingTime() * 1000);					
				}
			}
		}
	}
	
	public void stopTimer()
	{
		if(ivTimer != null)
		{
			ivTimer.cancel();
			// Clearing the field lets a later startTimer create a new Timer, since a cancelled
			// java.util.Timer cannot be rescheduled.
			ivTimer = null;
		}
	}
	
	/**
	 * A result of 0 shows the current layout again, or the root when the id is -1. A negative
	 * result reports an error, and a positive result leaves the display as it is.
	 */
	private void refreshTemplates(Context aContext) throws Exception
	{
		int lResultCode = loadTemplates(aContext);
		
		if(lResultCode == 0)
		{
			//wenn es ein TemplateReload war updaten des Layouts
			if(ivActivatedLayoutId == -1)
			{
				jsFunction_activateRootLayout();
			}
			else
			{
				showViewInternal(ivActivatedLayoutId);
			}
		}
		else if(lResultCode < 0)
		{
			Util.showError("Template konnte nicht aktualisiert werden.");
		}
	}
	
	public int loadTemplates(Context aContext) throws Exception
	{
		return ivTemplateParser.load(aContext);
	}
	
	/**
	 * Replaces the template from a string and refreshes the display the same way refreshTemplates
	 * does; any exception, from parsing or from showing, becomes an error message.
	 */
	public void setTemplate(String aTemplateXML)
	{
		try
		{
			ivTemplateParser.setTemplateXML(aTemplateXML);	
			
			if(ivActivatedLayoutId == -1)
			{
				jsFunction_activateRootLayout();
			}
			else
			{
				showViewInternal(ivActivatedLayoutId);
			}			
		}
		catch(Exception e)
		{
			Util.showError("Template konnte nicht aktualisiert werden.");
		}		
	}
	
	/**
	 * Forwards the XML to the current layout only when its type was registered since the last
	 * showView; without an activity nothing happens.
	 */
	public void holderChanged(final String aXMLString, final String aType)
	{
		
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "holderChanged: 1");
		if(ASApp.CurrentActivity != null)
			{
			boolean found=false;
			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "holderChanged: 2");
			for(String s :registeredCallbackTypes)
				{
				if(s.equals(aType))
					{
					found=true; 
					break;
					}
				}
			if(found)
				{
				ASLogging.log(ASLogging.SEVERITY_VERBOSE, "holderChanged: 3");
				ASApp.CurrentActivity.getLayout().onCallback(aXMLString, aType);
				}
		}
	}
	
	/**
	 * Applies the same filter as holderChanged, but against the separate data-changed list.
	 */
	public void dataChanged(final String aType)
	{
		if(ASApp.CurrentActivity != null)
		{
			boolean found=false;
			for(String s :registeredDataChangedCallbackTypes)
			{
			if(s.equals(aType))
			{
			found=true; 
			break;
			}
			}
		if(found)
		{
		ASApp.CurrentActivity.getLayout().onDataChangedCallback(aType);
		}
		}
	}
	
	private void showViewInternal(int aLayoutId)
	{
		ASApp.activateLayout(aLayoutId);
		// The id is recorded only after activation, so it always reflects the layout ASApp was
		// last asked to show.
		ivActivatedLayoutId = aLayoutId;
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "activating layout: " + aLayoutId);
	}
	
	public void jsFunction_showView(final int aLayoutId, final Object aParameter)
	{
		// Posted to the UI thread, so the clearing, copying and activation happen after the script
		// call returns.
		ASApp.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				//alten Parameter loeschen
				ASApp.LocalData.clearData();
				ASApp.ViewParameter.clearData();
				ASApp.ReturnData.clearData();
				
				registeredCallbackTypes.clear();
				registeredDataChangedCallbackTypes.clear();
						
				//sicherstellen, dass der Parameter vorhanden ist
				if(aParameter != null && !(aParameter instanceof Undefined))
				{
					// ReturnData is tested first because it is also a DataStorage; with the checks
					// swapped, returned data would land in ViewParameter. Null, Undefined and
					// other types leave both stores empty.
					if(aParameter instanceof ReturnData)
					{
						ASApp.ReturnData.putAll((ReturnData)aParameter);
					}
					else if(aParameter instanceof DataStorage)
					{
						ASApp.ViewParameter.putAll((DataStorage)aParameter);
					}
				}			
				
				//anzeigen
				showViewInternal(aLayoutId);				
			}
		});
	}
	
	public void jsFunction_activateRootLayout()
	{
		// -1 selects the root layout, and since no parameter is passed, all view data is cleared.
		jsFunction_showView(-1, null);
	}
	
	public void jsFunction_reloadView()
	{
		// Calls onLoad on the current layout without clearing data or callbacks, unlike showView.
		if (ASApp.CurrentActivity == null)
			ASLogging.log(ASLogging.SEVERITY_ERROR, "jsFunction_reloadView: ASApp.CurrentActivity == null");
		else if (ASApp.CurrentActivity.getLayout() == null)
			ASLogging.log(ASLogging.SEVERITY_ERROR, "jsFunction_reloadView: ASApp.CurrentActivity.getlayout() == null");
		else
			ASApp.CurrentActivity.getLayout().onLoad();
	}
	
	public void jsFunction_pushView(int aViewId, Object aParameter)
	{
		// Pushes the id set by the last completed showViewInternal, because showView itself is
		// deferred to the UI thread.
		ivViewStack.push(ivActivatedLayoutId);
		jsFunction_showView(aViewId, aParameter);
	}
	
	public void jsFunction_popView(Object aReturnData)
	{
		// Before leaving, saves a thumbnail of the current layout as <TemplateName>_<ASId>.jpg on
		// the SD card path, sized from 167 and 100 density-independent pixels converted for this
		// screen.
		Bitmap lSource = Util.getScreenshot(ASApp.CurrentActivity.getLayout());
		if(lSource != null)
		{
			Resources lResources = ASApp.CurrentActivity.getResources();
			float lTransitionImageDefaultDimensionX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, lResources.getDisplayMetrics());
			float lTransitionImageDefaultDimensionY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 167, lResources.getDisplayMetrics());
			
			String lFileName = ASApp.TemplateName + "_" + ASApp.CurrentActivity.getLayout().getASId() + ".jpg";
			
			Bitmap lResizedPic = Util.resizeBitmap(lSource, (int)lTransitionImageDefaultDimensionY, (int)lTransitionImageDefaultDimensionX);
			
			// The full screenshot is recycled once it is resized, and the resized copy once it is
			// saved.
			lSource.recycle();
			Util.saveBitmap(lResizedPic, Util.getSDCardPath() + "/" + lFileName);
			lResizedPic.recycle();
		}

		
		// Popping an empty stack throws EmptyStackException.
		int lNewViewId = ivViewStack.pop();
		
		jsFunction_showView(lNewViewId, aReturnData);
	}
	
	/**
	 * Pops until aViewId comes off the stack, removing that entry too, then shows it; stack [-1,
	 * 3, 5] with aViewId 3 pops 5 and 3 and leaves [-1]. If the id is absent, the stack empties
	 * and EmptyStackException is thrown.
	 */
	public void jsFunction_popToView(int aViewId, Object aReturnData)
	{
		int lNewViewId;
		
		do
		{
			lNewViewId = ivViewStack.pop();
		}
		while(lNewViewId != aViewId);
		
		jsFunction_showView(lNewViewId, aReturnData);
	}
	
	public void jsFunction_showMessage(final String aText)
	{
		ASApp.runOnUiThread(new Runnable() 
		{		
			public void run() 
			{
				Toast.makeText(ASApp.Instance.getApplicationContext(), aText, Toast.LENGTH_LONG).show();
				ASLogging.log(ASLogging.SEVERITY_VERBOSE, aText);
			}
		});		
	}
	
	public void jsFunction_persistData()
	{
		ASApp.ControlManager.persistDataInternal();
	}
	
	public void jsFunction_removePersistentData()
	{
		ASApp.ControlManager.removePersistentData();
	}
	
	public void jsFunction_exitApp()
	{
		ASApp.exitApp();
	}
	
	public void jsFunction_registerCallback(String aType)
	{
		// Duplicate registrations are kept but change nothing, since the lookup stops at the first
		// match.
		registeredCallbackTypes.add(aType);
	}
	public void jsFunction_registerDataChangedCallback(String aType)
	{
		registeredDataChangedCallbackTypes.add(aType);
	}
	
	public void jsFunction_vibrate(int aMilliseconds)
	{
		// Needs CurrentActivity to be set; the duration is in milliseconds.
		Vibrator lVibrator = (Vibrator) ASApp.CurrentActivity.getSystemService(Context.VIBRATOR_SERVICE);
		
		lVibrator.vibrate(aMilliseconds);
	}
	
	public int jsFunction_getActivatedLayoutId()
	{
		return ivActivatedLayoutId;
	}
	
	public void jsFunction_addFileToUploadQueue(String aFilename)
	{
		DBUtil.addFileToUploadQueue(aFilename);
	}
}
