package com.dorviria.show.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Crash records kept apart from the app's main database, so a crash while that database is in use
 * can still be written. CrashHandler adds the rows and CrashUploadTask uploads and deletes them.
 */
public class CrashDatabaseHelper {
	private static final String CRASH_HISTORY_TABLE_SQL_CREATOR = "CREATE TABLE [crash_history] ( [id] INTEGER NOT NULL PRIMARY KEY, [version] INTEGER DEFAULT 0, [content] String);";

	private static final String DATABASE_NAME = "momoshow_crash.db3";
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = "CrashDatabaseHelper";
	private static SQLiteDatabase db;
	private static Context context;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CRASH_HISTORY_TABLE_SQL_CREATOR);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "update database");
		}
	}

	/**
	 * Returns the shared writable connection, reopening it when it was closed. initDatabase must
	 * have run first.
	 */
	public static synchronized SQLiteDatabase getInstance() {
		if (db == null || !db.isOpen()) {
			DatabaseHelper openHelper = new DatabaseHelper(context);
			db = openHelper.getWritableDatabase();
		}
		return db;
	}

	/**
	 * Keeps the context for later reopening and opens the shared connection up front.
	 */
	public static synchronized void initDatabase(Context context) {
		CrashDatabaseHelper.context = context;
		getInstance();
	}

	private CrashDatabaseHelper() {

	}
}
