/*
 * Data storage whose jsFunction_ methods let scripts check, put and read keyed values, plus a view
 * id set from Java. clearData also resets that id to -1. ViewManager copies it into
 * ASApp.ReturnData when it is passed to showView.
 */
package de.renlalia.scriptbinding;

public class ReturnData extends DataStorage {	
	private static final long serialVersionUID = 2620756606220877266L;
	
	private int ivReturnViewId;
	
	public String getClassName()
	{
		return "ReturnData";
	}
	
	public void clearData()
	{
		super.clearData();
		ivReturnViewId = -1;
	}
	
	public void setReturnViewId(int aViewId)
	{
		ivReturnViewId = aViewId;		
	}
	
	public int jsFunction_getReturnViewId()
	{
		return ivReturnViewId;
	}
	
	public String jsFunction_dataAvailable(String aKey)
	{
		return super.dataAvailable(aKey);
	}
	
	public void jsFunction_putData(String aKey, Object aData)
	{
		super.putData(aKey, aData);
	}
	
	public Object jsFunction_getData(String aKey)
	{
		return super.getData(aKey);
	}
}
