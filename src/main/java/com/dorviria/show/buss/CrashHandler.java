package com.dorviria.show.buss;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorviria.show.db.CrashDatabaseHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records an uncaught exception in the crash_history table, which CrashUploadTask uploads later,
 * and then hands the exception on to the handler that was installed before, so the process still
 * ends as it would have.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final String TABLE_CRASH = "crash_history";

	private static CrashHandler sInstance = null;

	private Context mContext = null;
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (sInstance == null) {
			sInstance = new CrashHandler();
		}
		return sInstance;
	}

	/**
	 * Installs this handler for every thread. Calling it again keeps the handler found the first
	 * time, so the exception is never handed back to this handler itself.
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveCrash(thread, ex);
		} catch (Throwable e) {
			// Recording must not hide the original crash.
			Log.e(TAG, "saving crash failed", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrash(Thread thread, Throwable ex) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		printWriter.println("thread: " + thread.getName());
		ex.printStackTrace(printWriter);
		printWriter.close();

		int version = 0;
		try {
			version = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ContentValues values = new ContentValues();
		values.put("version", version);
		values.put("content", writer.toString());
		CrashDatabaseHelper.getInstance().insert(TABLE_CRASH, null, values);
		Log.e(TAG, "crash recorded", ex);
	}
}
