/*
 * Keeps view and conversion events in a local SQLite table and uploads them to the server with one
 * request per row. The constructor gets the shared helper and opens the writable database that
 * every other method uses. addEvent inserts a row, and sendLog reads all rows through getAllEvents
 * and posts each one through RestClient. The response callbacks delete a row when the server
 * accepts it or answers 403. Other rows stay in the table, so each later sendLog posts again every
 * row present when it starts.
 */
package io.arise;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class EventLog {
	
	private static final String TAG = "EVENTLOG";
	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order of these columns fixes the cursor indexes read in cursorToEvent: 0 id, 1
	 * timestamp, 2 type, 3 tag name.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_TIMESTAMP, MySQLiteHelper.COLUMN_TYPE, MySQLiteHelper.COLUMN_TAG_NAME};

	public EventLog() {
		// getInstance returns one helper per process, so every EventLog uses the same database;
		// Arise.getContext must already be set.
		dbHelper = MySQLiteHelper.getInstance(Arise.getContext());
		open();
	}

	void open() throws SQLException {
		// On first use this runs the helper's onCreate, or its onUpgrade after a version change,
		// before returning the handle.
		database = dbHelper.getWritableDatabase();
	}

	void close() {
		dbHelper.close();
	}

	/**
	 * The type is stored as the lowercase text that cursorToEvent maps back; any other eventType
	 * stores an empty string.
	 */
	void addEvent(String tagName, RestClient.EventType eventType, Long timestamp) {
		ContentValues values = new ContentValues();
		String typeStr = "";
		
		if (eventType == RestClient.EventType.VIEW) {
			typeStr = "view";
		} else if (eventType == RestClient.EventType.CONVERSION) {
			typeStr = "conversion";
		}
		
		values.put(MySQLiteHelper.COLUMN_TIMESTAMP, timestamp);
		values.put(MySQLiteHelper.COLUMN_TYPE, typeStr);
		values.put(MySQLiteHelper.COLUMN_TAG_NAME, tagName);
		
		// The row id that insert returns, or -1 when the row is rejected, is ignored.
		database.insert(MySQLiteHelper.TABLE_EVENTLOG, null, values);
	}
	
	/**
	 * The synchronization covers only starting the requests; each response arrives later in its
	 * own callback.
	 */
	synchronized void sendLog() {
		List<Event> events = getAllEvents();
		for (final Event event : events) {
			String uuid = Device.requestUuid(); 
			
			RestClient.postEvent(uuid, event.getTimestamp(), event.getType(), event.getTagName(), new MyAsyncHttpResponseHandler(event) {
				
				@Override
				public void onSuccess(String response) {
					Log.i(TAG, "Event id " + event.getId() + " has been received by the server");
					deleteEvent(getEvent()); //remove the event from the local database
				}

				@Override
				public void onFailure(Throwable e, String response) {
					
					// failures without an HTTP status (e.g. no network) are kept for a retry
					int statusCode = 0;
					if (e instanceof HttpResponseException) {
						statusCode = ((HttpResponseException) e).getStatusCode();
					}
					
					if (statusCode == 403) {
						Log.i(TAG, "Event id " + event.getId() + " has NOT been received by the server : This experiment is not active or it has already been archived");
						deleteEvent(getEvent());
					} else {
						Log.i(TAG, "Event id " + event.getId() + " has NOT been received by the server. Will retry later.");
					}
				}
			});	
		}
	 
	}
	  
	  List<Event> getAllEvents() {
	    List<Event> events = new ArrayList<Event>();
	 
	    Cursor cursor = database.query(MySQLiteHelper.TABLE_EVENTLOG, allColumns, null, null, null, null, null);
	    
	    // On an empty table the cursor starts after the last row, so the loop is skipped and the
	    // list is empty.
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      Event event = cursorToEvent(cursor);
	      events.add(event);
	      cursor.moveToNext();
	    }
	    // Make sure to close the cursor
	    cursor.close();
	    return events;
	  }
	  
	  private Event cursorToEvent(Cursor cursor) {
		    Event event = new Event();
		    event.setId(cursor.getLong(0));
		    event.setTimestamp(cursor.getLong(1));
		    String typeStr = cursor.getString(2);
		    // A type text that is neither value leaves the event's type unassigned.
		    if (typeStr.equalsIgnoreCase("view")) {
		    	event.setType(RestClient.EventType.VIEW);
		    } else if (typeStr.equalsIgnoreCase("conversion")) {
		    	event.setType(RestClient.EventType.CONVERSION);
		    }
		    
		    event.setTagName(cursor.getString(3));
		    return event;
	  }
	  
	  void deleteEvent(Event event) {
		    long id = event.getId();
		    database.delete(MySQLiteHelper.TABLE_EVENTLOG, MySQLiteHelper.COLUMN_ID + " = " + id, null);
	  }
	  
}
