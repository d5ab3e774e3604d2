/*
 * Keeps one SQLite database file for the app's contact shows, their history, events, nicknames,
 * ringtone tags, short numbers and blocked contacts, and hands out connections to it. Callers run
 * initDatabase first, which stores the Context that every later open needs and opens the shared
 * writable connection. getInstance returns that shared connection, or a connection private to the
 * calling thread once set(true) was called on that thread. An inner SQLiteOpenHelper builds all
 * tables on first open and, on upgrade, runs idempotent steps that probe for a column or table and
 * add it only when the probe fails.
 */
package com.dorviria.show.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Only static members are used; the private constructor keeps the class from being instantiated.
 */
public class MyDatabaseHelper {
	private static final String CONTACT_CONTRAST_TABLE_SQL_CREATOR = "CREATE TABLE [contact_contrast] ( [contact_id] INTEGER DEFAULT 0, [contrast] String);";
    
    private static final String EVENT_HISTORY_TABLE_SQL_CREATOR = "CREATE TABLE [event_history] ( [id] INTEGER NOT NULL PRIMARY KEY, [event_id] INTEGER NOT NULL, [initiator] VARCHAR(1024), [event_time] INTEGER DEFAULT 0, [title] VARCHAR(1024), [detail] String, [type] INTEGER NOT NULL);";
    private static final String EVENT_HISTORY_TABLE_SQL_IDX = "CREATE INDEX [event_id_idx] ON [event_history] ([event_id]);";
    
    private static final String CONTACT_SHOW_HISTORY_TABLE_SQL_CREATOR = "CREATE TABLE [show_history] ( [id] INTEGER NOT NULL PRIMARY KEY, [show_id] INTEGER NOT NULL, [ring] VARCHAR(1024), [image] VARCHAR(1024), [video] VARCHAR(1024), [label] VARCHAR(1024), [refid] INTEGER DEFAULT 0, [create_time] INTEGER DEFAULT 0, [update_time] INTEGER DEFAULT 0, [creator] VARCHAR(1024), [owner] VARCHAR(1024), [gift] VARCHAR(1024),[is_friend] INTEGER DEFAULT 0);";
    
    private static final String CONTACT_SHOW_TABLE_SQL_CREATOR = "CREATE TABLE [show] ( [id] INTEGER NOT NULL PRIMARY KEY, [show_id] INTEGER NOT NULL, [status] INTEGER DEFAULT 0, [contact_id] INTEGER NOT NULL, [is_mine] INTEGER DEFAULT 0, [is_xiaomi] INTEGER DEFAULT 0, [create_time] INTEGER DEFAULT 0, [update_time] INTEGER DEFAULT 0, [history_count] INTEGER DEFAULT 0, [mobile] VARCHAR(32), [label] VARCHAR(1024), [lookup_key] VARCHAR(32), [show_refid] INTEGER DEFAULT 0, [image_url] VARCHAR(1024), [image_mime] VARCHAR(1024), [image_refid] INTEGER DEFAULT 0, [ringtone_title] VARCHAR(1024), [ringtone_mime] VARCHAR(1024), [ringtone_unset] INTEGER DEFAULT 0, [video_url] VARCHAR(1024), [video_mime] VARCHAR(1024), [video_refid] INTEGER DEFAULT 0, [video_duration] INTEGER DEFAULT 0, [video_snapshot_url] VARCHAR(1024), [video_snapshot_mime] VARCHAR(1024), [creator] VARCHAR(1024), [owner] VARCHAR(1024), [ringtone_refid] INTEGER DEFAULT 0, [ringtone_duration] INTEGER DEFAULT 0, [ringtone_url] VARCHAR(1024), [gift_total] INTEGER DEFAULT 0, [gift_mine] INTEGER DEFAULT 0, [share] VARCHAR(1024),[forwarded] VARCHAR(1024));";
    
    private static final String LOOKUP_SHOW_TABLE_SQL_IDX = "CREATE INDEX [lookup_idx] ON [show] ([lookup_key]);";
    
    private static final String CONTACT_SHOW_TABLE_SQL_IDX = "CREATE INDEX [contact_id_idx] ON [show] ([contact_id]);";
    
    private static final String CONTACT_SHORT_NUMBER_TABLE_SQL_CREATOR = 
    		"CREATE TABLE [contact_short_number] ( [id] INTEGER NOT NULL PRIMARY KEY, [phone] VARCHAR(32), [lookup_key] VARCHAR(32), [short_number] VARCHAR(16));";
    
    private static final String NICKNAME_SQL_CREATOR = "CREATE TABLE [nickname] ( [id] INTEGER NOT NULL PRIMARY KEY, [nickname] String, [lookup_key] VARCHAR(32)); ";
    private static final String LOOKUP_NICKNAME_TABLE_SQL_IDX = "CREATE INDEX [nickname_lookup_idx] ON [nickname] ([lookup_key]);";
    
    private static final String RINGTONE_TAG_SQL_CREATOR = "CREATE TABLE [ringtone_tag] ( [id] INTEGER NOT NULL PRIMARY KEY, [name] VARCHAR(1024), [image_url] VARCHAR(1024), [number] INTEGER DEFAULT 0); ";
    
    private static final String CONTACT_BLOCK_TABLE_SQL_CREATOR = "CREATE TABLE [contact_block] ( [id] INTEGER NOT NULL PRIMARY KEY, [phone] VARCHAR(32), [lookup_key] VARCHAR(32));";
    
    private static final String DATABASE_NAME = "momoshow.db3";
    /**
     * Each step in onUpgrade is guarded by a version below this one, so raising this number is
     * what makes a new step run on existing installs.
     */
    private static final int DATABASE_VERSION = 8;
    private static final String TAG = "MyDatabaseHelper";
    /**
     * Shared writable connection used by every thread that has not opted into its own connection.
     */
    private static SQLiteDatabase db;
    /**
     * Read connection kept apart from the writable one and reopened lazily when closed.
     */
    private static SQLiteDatabase readDb;
    /**
     * Set only by initDatabase and used by every later open, so any open before initDatabase gets
     * a null Context.
     */
    private static Context context;
	
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The null cursor factory gives default cursors; the file name and version here decide
            // whether onCreate or onUpgrade runs.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	this.createDatabase(db);
        }

        /**
         * Steps are cumulative rather than exclusive: with oldVersion 3 every block from the
         * version-4 check through the version-8 check runs in order. Exceptions from the ALTER
         * statements inside the column helpers are not caught and leave onUpgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "update database");
            
            // The probe in each helper makes a step harmless if the column or table already
            // exists.
            if (oldVersion < 2) {
            	MyDatabaseHelper.addColumnRingtoneUnset(db);
            }
            
            if (oldVersion < 3) {
            	MyDatabaseHelper.addColumnUpdateTime(db);
            	MyDatabaseHelper.addColumnHistoryShowCount(db);
            }
            
            if (oldVersion < 4) {
            	MyDatabaseHelper.addShowHistoryUpdateTime(db);
            }
            
            if (oldVersion < 5) {
            	MyDatabaseHelper.addVideoColumns(db);
            }
            
            if (oldVersion < 6) {
            	MyDatabaseHelper.addRingtoneTagTable(db);
            	MyDatabaseHelper.addContactShortNumberTable(db);
            	MyDatabaseHelper.addContactBlockTable(db);
            }
            
            if (oldVersion < 7) {
            	MyDatabaseHelper.addShareOptionToShowTable(db);
            }
            
            if (oldVersion < 8) {
            	MyDatabaseHelper.addIsFriendToShowHistoryTable(db);
            	MyDatabaseHelper.addForwardedToShowTable(db);
            }
            
        }
        
        /**
         * Each index statement runs after the table it indexes has been created; creating an index
         * on a missing table would fail.
         */
        private void createDatabase(SQLiteDatabase db) {
        	db.execSQL(CONTACT_SHOW_HISTORY_TABLE_SQL_CREATOR);
            db.execSQL(CONTACT_SHOW_TABLE_SQL_CREATOR);
            db.execSQL(CONTACT_SHOW_TABLE_SQL_IDX);
            db.execSQL(LOOKUP_SHOW_TABLE_SQL_IDX);
            db.execSQL(CONTACT_CONTRAST_TABLE_SQL_CREATOR);
            db.execSQL(EVENT_HISTORY_TABLE_SQL_CREATOR);
            db.execSQL(EVENT_HISTORY_TABLE_SQL_IDX);
            db.execSQL(NICKNAME_SQL_CREATOR);
            db.execSQL(LOOKUP_NICKNAME_TABLE_SQL_IDX);
            db.execSQL(RINGTONE_TAG_SQL_CREATOR);
            db.execSQL(CONTACT_SHORT_NUMBER_TABLE_SQL_CREATOR);
            db.execSQL(CONTACT_BLOCK_TABLE_SQL_CREATOR);
        }
    }
    
    /**
     * Reads the calling thread's settings. When none exist, a fresh Data with the flag false is
     * used and is not stored, so the thread falls back to the shared connection.
     */
    public static SQLiteDatabase getInstance() {
    	SQLiteDatabase db;
    	
    	Data data = MyThreadLocal.get();
    	if (data == null) {
    		data = new Data();
    	}
    	
		// Shared path: reopens the static connection only when it is missing or was closed, for
		// example by close().
		if (data.isUseNewConnected == false) {
			if (MyDatabaseHelper.db == null || !MyDatabaseHelper.db.isOpen()) {
				DatabaseHelper mOpenHelper = new DatabaseHelper(context);
			    MyDatabaseHelper.db = mOpenHelper.getWritableDatabase();
			}
			db = MyDatabaseHelper.db;
		} else {
			// Per-thread path: a connection closed by closeThreadDb is reopened here on the next
			// call, and the Data holding it is stored back into the thread-local.
			if (data.db == null || ! data.db.isOpen()) {
				DatabaseHelper openHelper = new DatabaseHelper(context);
				data.db = openHelper.getWritableDatabase();
				MyThreadLocal.set(data);
			}
			db = data.db;
		}
		
		return db;
	}
    
    /**
     * Opens its own helper instead of reusing the writable connection, so closing the shared
     * connection leaves this one open.
     */
    public static SQLiteDatabase getReadableDatabase() {
    	if (readDb == null || !readDb.isOpen()) {
			DatabaseHelper openHelper = new DatabaseHelper(context);
			readDb = openHelper.getReadableDatabase();
		}
    	
    	return readDb;
    }
    
    /**
     * Must run before getInstance or getReadableDatabase, since both build helpers from the
     * Context stored here. Repeated calls replace the Context but reopen only when the shared
     * connection is missing or closed.
     */
    public static void initDatabase(Context context) {
    	MyDatabaseHelper.context = context;
    	
    	if (MyDatabaseHelper.db == null || !MyDatabaseHelper.db.isOpen()) {
            DatabaseHelper OpenHelper = new DatabaseHelper(context);
            MyDatabaseHelper.db = OpenHelper.getWritableDatabase();
        }
    }
    
    /**
     * Ensures the calling thread has a Data record and then sets its flag. Setting false keeps any
     * per-thread connection open but makes getInstance return the shared one.
     */
    public static void set(boolean isUseNewConnected) {
    	if(MyThreadLocal.get() == null) {
    		Data data = new Data();
    		data.isUseNewConnected = isUseNewConnected;
    		MyThreadLocal.set(data);
    	}
    	
    	Data data = MyThreadLocal.get();
    	data.isUseNewConnected = isUseNewConnected;
    	MyThreadLocal.set(data);
    }
    
    /**
     * Closes only this thread's private connection and leaves the Data in place, so a later
     * getInstance with the flag still true opens a new one.
     */
    public static void closeThreadDb() {
    	Data data = MyThreadLocal.get();
    	if (data != null && data.db != null && data.db.isOpen()) {
    		data.db.close();
    	}
    }
    
    /**
     * Closes only the shared writable connection; the read connection and per-thread connections
     * stay open.
     */
    public static void close() {
    	if (db != null && db.isOpen()) {
    		db.close();
    	}
    }
    
    private MyDatabaseHelper() {
    	
    }
    
    /**
     * Per-thread state: the flag chooses between shared and private connections, and db holds the
     * private one once it is opened.
     */
    private static class Data {
    	public boolean isUseNewConnected = false;
    	public SQLiteDatabase db = null;
    }
    
    // per-thread connection settings
    private static class MyThreadLocal {
    	
    	/**
    	 * Each thread sees its own Data, and get returns null until set is called on that thread.
    	 */
    	private static ThreadLocal<Data> tLocal = new ThreadLocal<Data>();
    	
    	public static void set(Data data) {
    		tLocal.set(data);
    	}
    	
    	public static Data get() {
    		return tLocal.get();
    	}
    }
    
    /**
     * Returns false for a null database or a name that is null or blank after trimming. Otherwise
     * a table counts as existing when selecting from it raises no exception.
     */
    private static boolean tableIsExist(SQLiteDatabase database, String tabName){
	    boolean result = false;
	    if(tabName == null || tabName.trim().length() < 1 || database == null) {
	        return result;
	    }

	    Cursor cursor = null;
	    try {
	    	// The trimmed name is joined straight into the SQL, so it must be a plain table name.
	    	String sql = "select * from "+tabName.trim();
	        cursor = database.rawQuery(sql, null);
	        // Reached only if rawQuery returned without throwing, which is taken as proof that the
	        // table exists.
	        result = true;
	    } catch(Exception e) {
	    	e.printStackTrace();
	    } finally {
	    	if(cursor != null && !cursor.isClosed()) {
	    		cursor.close();
	    	}
	    }
	    
	    return result;
	}
    
    // the column is added when selecting it fails
    private static void addColumnRingtoneUnset(SQLiteDatabase database) {
    	if (database == null) {
    		return;
    	}
    	
    	Cursor c = null;
    	try {
    		// The probe throws when the column is missing, and the catch block then adds it; when
    		// the column is present only the cursor is closed.
    		String exec = "select ringtone_unset from show limit 1";
    		c = database.rawQuery(exec, null);
    		if (c == null) {
    			return;
    		}
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show ADD ringtone_unset INTEGER DEFAULT 0";
    		database.execSQL(exec);
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    }

    /**
     * Adds update_time to show when the probe fails, then fills it for existing rows.
     */
    private static void addColumnUpdateTime(SQLiteDatabase database) {
    	if (database == null) {
    		return;
    	}
    	
    	Cursor c = null;
    	try {
    		String exec = "select update_time from show limit 1";
    		c = database.rawQuery(exec, null);
    		if (c == null) {
    			return;
    		}
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show ADD update_time INTEGER DEFAULT 0";
    		database.execSQL(exec);
    		try {
    			// Copies create_time into update_time so old rows do not keep the default 0. A
    			// failure here is only logged, and the new column stays at 0.
    			exec = "update show set update_time = create_time";
    			database.execSQL(exec);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    }
    
    /**
     * Same probe-and-add pattern as for show, applied to show_history, with update_time filled
     * from create_time.
     */
    private static void addShowHistoryUpdateTime(SQLiteDatabase database) {
    	if (database == null) {
    		return;
    	}
    	
    	Cursor c = null;
    	try {
    		String exec = "select update_time from show_history limit 1";
    		c = database.rawQuery(exec, null);
    		if (c == null) {
    			return;
    		}
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show_history ADD update_time INTEGER DEFAULT 0";
    		database.execSQL(exec);
    		try {
    			exec = "update show_history set update_time = create_time";
    			database.execSQL(exec);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    }
    
    /**
     * Adds history_count to show with default 0 when selecting it fails; existing rows get that
     * default.
     */
    private static void addColumnHistoryShowCount(SQLiteDatabase database) {
    	if (database == null) {
    		return;
    	}
    	
    	Cursor c = null;
    	try {
    		String exec = "select history_count from show limit 1";
    		c = database.rawQuery(exec, null);
    		if (c == null) {
    			return;
    		}
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show ADD history_count INTEGER DEFAULT 0";
    		database.execSQL(exec);
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    }
    
    /**
     * Adds the share column to show when selecting it fails. New rows leave it null unless a value
     * is written.
     */
    private static void addShareOptionToShowTable(SQLiteDatabase database) {
        if (database == null) {
        	return;
        }
        
        Cursor c = null;
        try {
            final String exec = "select share from show limit 1";
            c = database.rawQuery(exec, null);
            if (c == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            database.execSQL("ALTER TABLE show ADD COLUMN share VARCHAR(1024);");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Adds forwarded to show on a failed probe, using the same steps as the share column.
     */
    private static void addForwardedToShowTable(SQLiteDatabase database) {
        if (database == null) {
        	return;
        }
        
        Cursor c = null;
        try {
            final String exec = "select forwarded from show limit 1";
            c = database.rawQuery(exec, null);
            if (c == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            database.execSQL("ALTER TABLE show ADD COLUMN forwarded VARCHAR(1024);");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Adds is_friend to show_history with default 0 when selecting it fails.
     */
    private static void addIsFriendToShowHistoryTable(SQLiteDatabase database) {
        if (database == null) {
        	return;
        }
        
        Cursor c = null;
        try {
            final String exec = "select is_friend from show_history limit 1";
            c = database.rawQuery(exec, null);
            if (c == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            database.execSQL("ALTER TABLE show_history ADD COLUMN is_friend INTEGER DEFAULT 0;");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Runs one probe per column, each in its own try, so a column that already exists does not
     * stop the others from being added. With only video_mime missing, the first probe succeeds,
     * the second throws and adds video_mime, and the rest succeed.
     */
    private static void addVideoColumns(SQLiteDatabase database) {
    	if (database == null) {
    		return;
    	}
    	
    	Cursor c = null;
    	try {
    		String exec = "select video_url from show limit 1";
    		c = database.rawQuery(exec, null);
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show ADD video_url VARCHAR(1024);";
    		database.execSQL(exec);
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    	try {
    		String exec = "select video_mime from show limit 1";
    		c = database.rawQuery(exec, null);
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show ADD video_mime VARCHAR(1024);";
    		database.execSQL(exec);
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    	try {
    		String exec = "select video_refid from show limit 1";
    		c = database.rawQuery(exec, null);
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show ADD video_refid INTEGER DEFAULT 0";
    		database.execSQL(exec);
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    	try {
    		String exec = "select video_duration from show limit 1";
    		c = database.rawQuery(exec, null);
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show ADD video_duration INTEGER DEFAULT 0";
    		database.execSQL(exec);
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    	try {
    		String exec = "select video_snapshot_url from show limit 1";
    		c = database.rawQuery(exec, null);
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show ADD video_snapshot_url VARCHAR(1024);";
    		database.execSQL(exec);
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    	try {
    		String exec = "select video_snapshot_mime from show limit 1";
    		c = database.rawQuery(exec, null);
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show ADD video_snapshot_mime VARCHAR(1024);";
    		database.execSQL(exec);
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    	// The last probe checks show_history rather than show; its early return on a null cursor
    	// only skips the end of the method.
    	try {
    		String exec = "select video from show_history limit 1";
    		c = database.rawQuery(exec, null);
    		if (c == null) {
    			return;
    		}
    	} catch(Exception exception) {
    		exception.printStackTrace();
    		String exec = "ALTER TABLE show_history ADD video VARCHAR(1024);";
    		database.execSQL(exec);
    	} finally {
    		if(c != null) {
    			c.close();
    		}
    	}
    	
    }
    
    /**
     * Creates ringtone_tag only when the probe query fails. An error from the CREATE is not caught
     * here and leaves onUpgrade.
     */
    private static void addRingtoneTagTable(SQLiteDatabase database) {
    	boolean isExist = MyDatabaseHelper.tableIsExist(database, "ringtone_tag");
    	if(isExist) {
    		return;
    	}
    	
    	database.execSQL(RINGTONE_TAG_SQL_CREATOR);
    }
    
    /**
     * Creates the table when the probe fails; an error from the CREATE is logged rather than
     * passed on, unlike in addRingtoneTagTable.
     */
    private static void addContactShortNumberTable(SQLiteDatabase database) {
    	boolean isExist = MyDatabaseHelper.tableIsExist(database, "contact_short_number");
    	if(isExist) {
    		return;
    	}
    	
    	try {
    		database.execSQL(CONTACT_SHORT_NUMBER_TABLE_SQL_CREATOR);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Same steps as addContactShortNumberTable, applied to the contact_block table.
     */
    private static void addContactBlockTable(SQLiteDatabase database) {
    	boolean isExist = MyDatabaseHelper.tableIsExist(database, "contact_block");
    	if(isExist) {
    		return;
    	}
    	
    	try {
    		database.execSQL(CONTACT_BLOCK_TABLE_SQL_CREATOR);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }

}
