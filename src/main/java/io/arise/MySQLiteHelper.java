/*
 * Defines the schema of the event table and hands out one shared helper. getInstance builds the
 * helper lazily from the application context; onCreate creates the table, and onUpgrade drops it
 * and creates it again, which discards every queued event.
 */
package io.arise;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
	
	private static MySQLiteHelper mInstance = null;

	static final String TABLE_EVENTLOG = "eventlog";
	/**
	 * An autoincrement primary key; EventLog deletes rows by this id.
	 */
	static final String COLUMN_ID = "_id";
	static final String COLUMN_TIMESTAMP = "timestamp";
	static final String COLUMN_TYPE = "type";
	static final String COLUMN_TAG_NAME = "tag_name";

	static final String DATABASE_NAME = "arise.db";
	/**
	 * Raising this value makes onUpgrade run on existing installs, which empties the event table.
	 */
	static final int DATABASE_VERSION = 3;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_EVENTLOG + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_TIMESTAMP + " numeric not null, "
			+ COLUMN_TYPE + " text not null, " + COLUMN_TAG_NAME + " text not null);";

	public static MySQLiteHelper getInstance(Context context) {

	    if (mInstance == null) {
	        // The application context is used so the helper does not keep a reference to the
	        // context that was passed in.
	        mInstance = new MySQLiteHelper(context.getApplicationContext());
	    }
	    return mInstance;
	}
	
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTLOG);
		onCreate(db);
	}

}
