/*
 * Uploads stored crash reports in the background when a network is available. It reads rows from
 * the crash_history table into CrashInfo objects and posts each one as JSON to the log endpoint,
 * tagged with the app id, device model and OS release. A row is deleted only after the server
 * answers with SERVER_SUCCESS, so reports that fail to upload stay for a later run. The database
 * handle is taken once in the constructor and shared by the read and delete steps.
 */
package com.dorviria.show.buss;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dorviria.show.db.CrashDatabaseHelper;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashUploadTask extends AsyncTask<Void, Void, Void> {

	private String TAG = "CrashUploadTask";
	private String TABLE_CRASH = "crash_history";
	private String KEY_ID = "id";
	private String KEY_VERSION = "version";
	private String KEY_CONTENT = "content";

	private Context mContext = null;
	private SQLiteDatabase mDB = null;

	/**
	 * Holds one crash_history row between the database read and the upload loop.
	 */
	private class CrashInfo {
		private long id = 0;
		private int version = 0;
		private String content = "";

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public int getVersion() {
			return version;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

	}

	public CrashUploadTask(Context context) {
		this.mContext = context;
		// The crash database is separate from the main one used by the other managers.
		mDB = CrashDatabaseHelper.getInstance();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// When getActiveNetWorkName returns null, nothing is read or sent and every stored report
		// is kept.
		String activeNet = HttpToolkit.getActiveNetWorkName(mContext);
		if (activeNet != null) {
			List<CrashInfo> crashList = new ArrayList<CrashInfo>();
			Cursor cursor = null;
			try {
				String sql = "select * from " + TABLE_CRASH;
				cursor = mDB.rawQuery(sql, null);
				if (cursor.moveToNext()) {
					CrashInfo crash = new CrashInfo();
					long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
					int version = cursor
							.getInt(cursor.getColumnIndex(KEY_VERSION));
					String content = cursor.getString(cursor
							.getColumnIndex(KEY_CONTENT));
					crash.setId(id);
					crash.setVersion(version);
					crash.setContent(content);
					crashList.add(crash);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

			// One HttpToolkit for the upload URL is reused for every post in the loop.
			HttpToolkit http = new HttpToolkit(RequestUrl.UPLOAD_LOG);
			JSONObject param = null;
			for (CrashInfo carsh : crashList) {
				param = new JSONObject();
				try {
					param.put("appid", GlobalManager.APP_ID);
					param.put("content", carsh.getContent());
					param.put("client_version", carsh.getVersion());
					param.put("source", 1);
					param.put("phone_model", Build.MODEL);
					param.put("os_version", Build.VERSION.RELEASE);
					Log.i(TAG, "upload crash param:" + param.toString());
					int code = http.DoPost(param);
					Log.i(TAG, "code:" + code);
					// A non-success code leaves the row in place, so the same report is sent again
					// next time.
					if (code == HttpToolkit.SERVER_SUCCESS) {
						String whereClause = "id = ?";
						String[] whereArgs = new String[1];
						// The numeric id is turned into a string because SQLite where-arguments
						// are strings.
						whereArgs[0] = carsh.getId() + "";
						try {
							mDB.delete(TABLE_CRASH, whereClause, whereArgs);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
