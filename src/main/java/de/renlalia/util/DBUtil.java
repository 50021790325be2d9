/*
 * A static wrapper around one SQLite database file on external storage. init must run first. It
 * copies the bundled database from the assets if no file exists yet, opens the file read-write and
 * switches it to WAL journaling. The remaining methods read and write these tables: queued and
 * startup messages, the log, the server list, job XML, typed XML, completed jobs, the upload queue
 * and timekeeping events. Some methods skip work when the database is closed, but many use the
 * handle directly and throw NullPointerException before init or after exit.
 */
package de.renlalia.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import de.renlalia.core.MessageHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DBUtil
{
	/**
	 * The one shared handle: null before init and after exit.
	 */
	private static SQLiteDatabase Database = null;
	
	private static String FILEPATH;
	
	private static String DBNAME = "renlalia.db";

	static
	{
		// The path is fixed once, at class load. The asset named by DBNAME is copied to this path
		// under a different file name.
		FILEPATH = Environment.getExternalStorageDirectory() + "/renlalia/renlalia10.db";
	}
	
	public static boolean init(Context aContext)
	{
		// deployDatabase's result is not checked here; openDatabase then throws if no file is at
		// FILEPATH.
		deployDatabase(aContext);
		Database = SQLiteDatabase.openDatabase(FILEPATH, null, SQLiteDatabase.OPEN_READWRITE);
		
		boolean result = false;
		Cursor cursor = Database.rawQuery("PRAGMA journal_mode = WAL", null);
		if (cursor != null)
		{
			result = true;
			cursor.close();
		}
		return result;
	}
	
	public static void exit()
	{
		if (Database != null)
		{
			Database.close();
			Database = null;
		}
	}
	
	public static boolean fileAvailable(String aFilepath)
	{
		return new File(aFilepath).exists();
	}

	/**
	 * The asset is copied in 1 KB chunks. true is returned only after the whole file is written
	 * and both streams are closed.
	 */
	private static boolean copyDatabase(Context aContext)
	{
		boolean result = false;

		try
		{
			byte[] buffer = new byte[1024];
			AssetManager assetManager = aContext.getAssets();
			InputStream inputStream = assetManager.open(DBNAME);
			OutputStream outputStream = new FileOutputStream(FILEPATH);
			
			while (true)
			{
				int readBytes = inputStream.read(buffer);
				if (readBytes == -1)
					break;
				outputStream.write(buffer, 0, readBytes);
			}
			inputStream.close();
			outputStream.flush();
			outputStream.close();
			result = true;
		}
		catch (Exception e)
		{
			// a partial copy would be taken for the database by every later start
			new File(FILEPATH).delete();
		}
		return result;
	}

	public static boolean deployDatabase(Context aContext)
	{
		boolean result = true;

		// An existing file is never replaced, so a changed asset database reaches only fresh
		// installs.
		if (fileAvailable(FILEPATH) == false)
		{
			Log.d("de.renlalia.app", "database not found -> copying");
			// If the directory cannot be created, nothing is copied and false is returned.
			if (Util.createDirectory(Util.getSDCardPath()))
				result = copyDatabase(aContext);
			else
				result = false;
		}
		else
		{
			Log.d("de.renlalia.app", "database already available");
		}
		return result;
	}

	public static void clearQueuedMessages()
	{
		Database.execSQL("delete from queued_messages");
	}

	public static void deleteMessageFromQueue(long aSerialId)
	{
		Database.execSQL("delete from queued_messages where serialid=" + aSerialId);
	}

	public static void saveMessageToQueue(long aSerialId, String aMessage)
	{
		// Deleting first keeps one row per serial id: saving serial 7 twice leaves only the second
		// message. Insert errors are printed, not thrown.
		deleteMessageFromQueue(aSerialId);
		ContentValues values = new ContentValues();
		values.put("serialid", aSerialId);
		values.put("message", aMessage);

		try
		{
			Database.insertOrThrow("queued_messages", null, values);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public class QueuedMessageInfo
	{
		public Long SerialId;

		public String Message;
	}

	/**
	 * Rows come back in ascending serialid order. An empty table gives null, not an empty list.
	 */
	public static List<MessageHolder> readQueuedMessages()
	{
		List<MessageHolder> currentMessages = null;

		Cursor cursor = Database.rawQuery("select serialid, message from queued_messages order by serialid", null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				currentMessages = new ArrayList<MessageHolder>();

				for (int i = 0; i < cursor.getCount(); i++)
				{
					MessageHolder message = new MessageHolder();
					message.SerialId = cursor.getLong(0);
					message.Message = cursor.getString(1);
					currentMessages.add(message);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return currentMessages;
	}

	public static void saveStartupMessage(String aMessage)
	{
		ContentValues values = new ContentValues();
		values.put("message", aMessage);

		try
		{
			Database.insertOrThrow("startup_messages", null, values);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when the table is empty. There is no ORDER BY, so the order of the rows is not
	 * fixed.
	 */
	public static List<String> readStartupMessages()
	{
		List<String> currentMessages = null;

		Cursor cursor = Database.rawQuery("select message from startup_messages", null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				currentMessages = new ArrayList<String>();

				for (int i = 0; i < cursor.getCount(); i++)
				{
					String message = cursor.getString(0);
					currentMessages.add(message);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return currentMessages;
	}

	public static void clearStartupMessages()
	{
		Database.execSQL("delete from startup_messages");
	}

	/**
	 * This does nothing while the database is closed, so logging is harmless before init or after
	 * exit.
	 */
	public static void saveLog(int aSeverity, long aTimestamp, String aMessage)
	{
		if (Database != null)
		{
			ContentValues values = new ContentValues();
			values.put("severity", aSeverity);
			values.put("timestamp", aTimestamp);
			values.put("message", aMessage);

			try
			{
				Database.insertOrThrow("log", null, values);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Each row becomes one line "severity:timestamp:message". Only rows inside the inclusive time
	 * range with severity at most aSeverity are kept: with severity 2 and range 100..200, rows of
	 * severity 0 to 2 stamped 100 to 200 are returned, oldest first.
	 */
	public static String dumpLoggedMessages(int aSeverity, long aStartTimestamp, long aEndTimestamp)
	{
		if (Database != null)
		{
			StringBuffer currentMessages = null;
			Cursor cursor = Database.rawQuery("select severity, timestamp, message from log where timestamp >= " + aStartTimestamp + " and timestamp <= " + aEndTimestamp
					+ " and severity <= " + aSeverity + " order by timestamp", null);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					currentMessages = new StringBuffer();

					for (int i = 0; i < cursor.getCount(); i++)
					{
						String line = String.format("%d:%d:%s", cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
						currentMessages.append(line + "\n");
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			// With no matching rows, the caller gets the same "Database == null" text as when the
			// database is closed.
			if (currentMessages != null)
				return currentMessages.toString();
		}
		return "Database == null";
	}

	public static List<String> readServerList()
	{
		List<String> serverlist = new ArrayList<String>();
		Cursor cursor = Database.rawQuery("select ip from serverlist", null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				for (int i = 0; i < cursor.getCount(); i++)
				{
					String server = cursor.getString(0);
					serverlist.add(server);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		// An empty table falls back to two built-in addresses, so the result is never null or
		// empty.
		if (serverlist.size() == 0)
		{
			serverlist.add("203.0.113.10:49200");
			serverlist.add("203.0.113.11:49200");
		}
		return serverlist;
	}

	public static void setServerList(List<String> aServerList)
	{
		if (aServerList == null)
			return;

		// A null or empty list leaves the stored list as it is. Otherwise the stored list is
		// replaced as a whole, and a server whose insert fails is left out.
		if (aServerList.size() > 0)
		{
			Database.execSQL("delete from serverlist");
			for (String server : aServerList)
			{
				try
				{
					ContentValues values = new ContentValues();
					values.put("ip", server);
					Database.insertOrThrow("serverlist", null, values);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	public static void deleteSavedJob(String aId)
	{
		Database.execSQL("delete from jobxml where job_id=?", new Object[] { String.valueOf(aId) });
	}

	public static void deleteSavedJobs()
	{
		Database.execSQL("delete from jobxml");
	}

	public static void saveJobXML(String aId, String aXML)
	{
		if (Database != null)
		{
			// Deleting first makes this a replace by job_id.
			deleteSavedJob(aId);

			ContentValues values = new ContentValues();
			values.put("job_id", aId);
			values.put("job_xml", aXML);

			try
			{
				Database.insertOrThrow("jobxml", null, values);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Each row becomes a Hashtable with the keys id, job_id and job_xml. An empty table gives
	 * null.
	 */
	public static List<Hashtable<String, Object>> getSavedJobList()
	{
		List<Hashtable<String, Object>> joblist = null;

		Cursor cursor = Database.rawQuery("select id, job_id, job_xml from jobxml", null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				joblist = new ArrayList<Hashtable<String, Object>>();

				for (int i = 0; i < cursor.getCount(); i++)
				{
					Hashtable<String, Object> data = new Hashtable<String, Object>();

					data.put("id", cursor.getInt(0));
					data.put("job_id", cursor.getString(1));
					data.put("job_xml", cursor.getString(2));

					joblist.add(data);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return joblist;
	}

	public static void clearXMLData()
	{
		Database.execSQL("delete from xmlholder");
	}

	/**
	 * Rows are never replaced here, so several rows can build up for one type until clearXMLData
	 * runs.
	 */
	public static void saveXML(String aType, String aXML)
	{
		if (Database != null)
		{
			ContentValues values = new ContentValues();
			values.put("type", aType);
			values.put("xml", aXML);

			try
			{
				Database.insertOrThrow("xmlholder", null, values);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public static String getXMLByType(String aType)
	{
		String result = null;

		Cursor cursor = Database.rawQuery("select xml from xmlholder where type=?", new String[] { String.valueOf(aType) });

		if (cursor != null)
		{
			// Only the first row the query returns is used, and the query has no ordering.
			if (cursor.moveToFirst())
				result = cursor.getString(0);
			cursor.close();
		}
		return result;
	}

	public static void saveCompletedJob(String aJobId, String aJobXML)
	{
		if (Database != null)
		{
			ContentValues values = new ContentValues();
			// The timestamp is in the units that removeOldCompletedJobs assumes when it prunes.
			values.put("timestamp", Util.getCorrectedTimestamp());
			values.put("job_id", aJobId);
			values.put("job_xml", aJobXML);

			try
			{
				Database.insertOrThrow("completedjobs", null, values);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public static List<String> getCompletedJobXMLs()
	{
		List<String> xmls = null;

		Cursor cursor = Database.rawQuery("select job_xml from completedjobs", null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				xmls = new ArrayList<String>();

				for (int i = 0; i < cursor.getCount(); i++)
				{
					String data = cursor.getString(0);

					xmls.add(data);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return xmls;
	}

	public static void addFileToUploadQueue(String aFilename)
	{
		if (Database != null)
		{
			ContentValues values = new ContentValues();
			values.put("filename", aFilename);
			// A new upload starts at chunk 0, which getNextFileToUpload treats as not yet started.
			values.put("chunk", 0);

			try
			{
				Database.insertOrThrow("uploads", null, values);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public static int getNumberOfFilesInUploadQueue()
	{
		int result = 0;
		if (Database != null)
		{
			Cursor cursor = Database.rawQuery("select * from uploads", null);
			result = cursor.getCount();
			cursor.close();
		}
		return result;
	}

	/**
	 * A file already in progress (chunk > 0) is picked before any other. With rows a(chunk 0) and
	 * b(chunk 3), b is returned. Returns null when the queue is empty.
	 */
	public static UploadMetadata getNextFileToUpload()
	{
		UploadMetadata result = null;

		if (Database != null)
		{
			Cursor cursor = Database.rawQuery("select filename, chunk from uploads where chunk > 0", null);
			boolean hasSomething = false;

			if (cursor.moveToFirst())
				hasSomething = true;
			else
			{
				// cant find an unfinished upload, looking for an unstarted upload
				cursor.close();
				cursor = Database.rawQuery("select filename, chunk from uploads limit 0,1", null);
				if (cursor.moveToFirst())
					hasSomething = true;
			}

			if (hasSomething == true)
			{
				result = new UploadMetadata();
				result.FilenameString = cursor.getString(0);
				result.Chunk = cursor.getInt(1);
			}

			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public static void deleteFileFromUploadQueue(String aFilename)
	{
		Database.execSQL("delete from uploads where filename=?", new Object[] { String.valueOf(aFilename) });
	}

	public static void saveTimekeeperEvent(String aTTEvent, double aLat, double aLong, long aTimestamp)
	{
		ContentValues values = new ContentValues();
		values.put("tt_event", aTTEvent);
		values.put("timestamp", aTimestamp);
		values.put("lat", aLat);
		values.put("long", aLong);

		try
		{
			Database.insertOrThrow("zeiterfassung", null, values);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void deleteTimekeeperEvent(int aId)
	{
		// The id is inserted into the SQL as a quoted literal, and SQLite compares it with the
		// numeric id column.
		Database.execSQL("delete from zeiterfassung where id='" + aId + "'");
	}

	/**
	 * Each event becomes a Hashtable with the keys id, tt_event, timestamp, lat and long, in
	 * ascending id order. An empty table gives null.
	 */
	public static List<Hashtable<String, Object>> readSavedTimekeepingEvents()
	{
		List<Hashtable<String, Object>> events = null;
		Cursor cursor = Database.rawQuery("select id, tt_event, timestamp, lat, long from zeiterfassung order by id", null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				events = new ArrayList<Hashtable<String, Object>>();

				for (int i = 0; i < cursor.getCount(); i++)
				{
					Hashtable<String, Object> event = new Hashtable<String, Object>();

					event.put("id", cursor.getInt(0));
					event.put("tt_event", cursor.getString(1));
					event.put("timestamp", cursor.getLong(2));
					event.put("lat", cursor.getDouble(3));
					event.put("long", cursor.getDouble(4));

					events.add(event);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return events;
	}
	
	public static void removeOldCompletedJobs()
	{
		// The cutoff is 14 * 24 * 60 * 60 = 1209600 before now, so the timestamps are taken as
		// seconds. At now = 2000000, rows older than 790400 are removed.
		Database.execSQL("delete from completedjobs where timestamp < " + (Util.getCorrectedTimestamp() - 14 * 24 * 60 * 60)); // 2 Wochen
	}
}
