package com.dorviria.show.buss;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorviria.show.db.MyDatabaseHelper;
import com.dorviria.show.types.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin wrapper over the ringtone_tag table; every method fetches the shared database from
 * MyDatabaseHelper on each call rather than holding its own connection.
 */
public class RingtoneTagManager {
	public static final boolean MY_SHOW = true;
	
	private static RingtoneTagManager mInstance = null;
	private String TABLE_TAG = "ringtone_tag";
	private String KEY_TAG_NAME = "name";
	private String KEY_TAG_IMAGE_URL = "image_url";
	private String KEY_TAG_NUMBER = "number";
	
	private SQLiteDatabase mDB = null;
	
	/**
	 * Lazy singleton without synchronization; two threads calling this at once can each build an
	 * instance.
	 */
	public static RingtoneTagManager GetInstance() {
		if (mInstance == null) {
			mInstance = new RingtoneTagManager();
		}
		return mInstance;
	}
	
	/**
	 * Returns every stored tag, or an empty list if the table is empty or the query throws; never
	 * returns null.
	 */
	public List<Tag> getAllTag() {
		List<Tag> tagList = new ArrayList<Tag>();
		Cursor cursor = null;
		try {
			mDB = MyDatabaseHelper.getInstance();
			StringBuilder sb = new StringBuilder();
			sb.append("select * from ");
			sb.append(TABLE_TAG);
			String sql = sb.toString();
			cursor = mDB.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				Tag tag = new Tag();
				// getColumnIndex returns -1 for a missing column, which makes the getter throw and
				// ends the read with only the rows gathered so far.
				String name = cursor.getString(cursor.getColumnIndex(KEY_TAG_NAME));
				String imageUrl = cursor.getString(cursor.getColumnIndex(KEY_TAG_IMAGE_URL));
				long number = cursor.getLong(cursor.getColumnIndex(KEY_TAG_NUMBER));
				tag.setName(name);
				tag.setImageUrl(imageUrl);
				tag.setNumber(number);
				tagList.add(tag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return tagList;
	}
	
	/**
	 * 
	 * @param tag
	 * @return true - 操作成功，否则-false
	 */
	public boolean replaceTag(Tag tag) {
		boolean result = true;
		if (tag != null && !TextUtils.isEmpty(tag.getName())) {
			Cursor cursor = null;
			try {
				mDB = MyDatabaseHelper.getInstance();
				mDB.beginTransaction();

				ContentValues values = new ContentValues();
				values.put(KEY_TAG_NAME, tag.getName());
				values.put(KEY_TAG_IMAGE_URL, tag.getImageUrl());
				values.put(KEY_TAG_NUMBER, tag.getNumber());
				String where = "name = ?";
				String[] whereValue = { String.valueOf(tag.getName()) };
				// Delete then insert inside one transaction, so a failure between them rolls back
				// and the old row stays.
				mDB.delete(TABLE_TAG, where, whereValue);
				mDB.insert(TABLE_TAG, null, values);
				mDB.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				// Ending without setTransactionSuccessful rolls back; the inTransaction check
				// avoids ending a transaction that never began.
				if (mDB.inTransaction()) {
					mDB.endTransaction();
				}
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param tagList
	 * @return true - 操作成功，否则-false
	 */
	public boolean replaceAllTag(List<Tag> tagList) {
		boolean result = true;
		if (tagList != null) {
			Cursor cursor = null;
			try {
				mDB = MyDatabaseHelper.getInstance();
				mDB.beginTransaction();
				
				mDB.delete(TABLE_TAG, null, null);
				// A null element throws here, and the whole transaction, including the delete, is
				// rolled back.
				for (Tag tag : tagList) {
					ContentValues values = new ContentValues();
					values.put(KEY_TAG_NAME, tag.getName());
					values.put(KEY_TAG_IMAGE_URL, tag.getImageUrl());
					values.put(KEY_TAG_NUMBER, tag.getNumber());
					mDB.insert(TABLE_TAG, null, values);
				}
				mDB.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				if (mDB.inTransaction()) {
					mDB.endTransaction();
				}
			}
		} else {
			result = false;
		}
		
		return result;
	}
}
