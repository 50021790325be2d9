/*
 * Binds a ParticipantList to scripts by id, reusing a stored list or creating and storing an empty
 * one. The id "selected_participants" is kept in ASApp.GlobalData and every other id in
 * ASApp.DataManager.getData(). Scripts fill a list by copying entries, by index or by id, out of
 * another list in DataManager, and then read names, the count or getIdString. Java code reaches
 * the wrapped list through getParticipantList.
 */
package de.renlalia.scriptbinding.specific;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.specific.ParticipantList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/************************************************************
 * ASSOParticipantList class.
 *
 *************************************************************/
public class ASSOParticipantList extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 2669557971441170989L;
	private ParticipantList ivWrappedInstance;

	public ASSOParticipantList() {

	}

	public ASSOParticipantList(String aParticipantListId) {
		if(aParticipantListId != null && !aParticipantListId.equals("undefined"))
		{
			// Only the id "selected_participants" is read from GlobalData; every other id is read
			// from DataManager's map, and the store below splits the same way.
			if( !aParticipantListId.equals("selected_participants") )
			{
				ivWrappedInstance = (ParticipantList)ASApp.DataManager.getData().get(aParticipantListId);
			}
			else
			{
				ivWrappedInstance = (ParticipantList)ASApp.GlobalData.getData(aParticipantListId);
			}
			// After this block the field is non-null for any id that is not null or "undefined",
			// because a miss creates and stores a new empty list.
			if( ivWrappedInstance == null )
			{
				ivWrappedInstance = new ParticipantList();
				if( !aParticipantListId.equals("selected_participants") )
				{
					ASApp.DataManager.getData().put( aParticipantListId, ivWrappedInstance );
				}
				else
				{
					ASApp.GlobalData.putData( aParticipantListId, ivWrappedInstance );
				}
			}
		}
	}

	@Override
	public String getClassName() {
		return "ASSOParticipantList";
	}
	
	/**
	 * Java-side accessor that returns the wrapped list itself.
	 */
	public ParticipantList getParticipantList()
	{
		return ivWrappedInstance;
	}

	public void jsFunction_clear()
	{
		ivWrappedInstance.clear();
	}

	public int jsFunction_getNumberOfParticipants()
	{
		return ivWrappedInstance.getNumberOfParticipants();
	}

	public String jsFunction_getParticipantNameByIndex( int aIndex )
	{
		return ivWrappedInstance.getParticipantNameByIndex(aIndex);
	}

	public void jsFunction_addParticipantByIndex( String aSourceListId, int aIndex )
	{
		// The source is looked up only in DataManager's map, never in GlobalData; a missing source
		// throws NullPointerException on the next line.
		ParticipantList sourceParticipantList = (ParticipantList)ASApp.DataManager.getData().get(aSourceListId);
		ivWrappedInstance.addParticipant( sourceParticipantList.getParticipantByIndex(aIndex));
	}

	/**
	 * Same as addParticipantByIndex, but picks the source entry by a numeric id.
	 */
	public void jsFunction_addParticipantById( String aSourceListId, int aId )
	{
		ParticipantList sourceParticipantList = (ParticipantList)ASApp.DataManager.getData().get(aSourceListId);
		ivWrappedInstance.addParticipant( sourceParticipantList.getParticipantById( aId ) );
	}
	
	public String jsFunction_getIdString()
	{
		return ivWrappedInstance.getIdString();
	}
	
}
