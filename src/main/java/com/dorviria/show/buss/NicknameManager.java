/*
 * Stores one nickname per phone number in the SQLite "nickname" table and looks it up again. The
 * key is the phone's last nine digits, reversed. A single lazily created instance uses the
 * database handle from MyDatabaseHelper.
 */
package com.dorviria.show.buss;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorviria.show.db.MyDatabaseHelper;

public class NicknameManager {
	
	private static NicknameManager mInstance = null;

	private String TABLE_NICKNAME = "nickname";

	private String KEY_NICKNAME = "nickname";

	private String KEY_LOOKUP_KEY = "lookup_key";

	private SQLiteDatabase mDB = null;

	public static NicknameManager GetInstance() {
		if (mInstance == null) {
			mInstance = new NicknameManager();
		}

		return mInstance;
	}

	/**
	 * Reversing and taking nine characters gives the last nine digits backwards: "13812345678"
	 * becomes "87654321831", then "876543218". Phones shorter than 9 characters return null. Only
	 * the first matching row is read.
	 */
	public String getNickname(String phone) {
		String nickname = null;
		if (phone == null || phone.length() < 9)
			return nickname;

		Cursor cursor = null;
		try {
			mDB = MyDatabaseHelper.getInstance();
			String lookupKey = new StringBuffer(phone).reverse().toString()
					.substring(0, 9);
			// The argument has no wildcard, so this LIKE matches the whole stored key.
			String sql = "select * from nickname where lookup_key like ?;";
			String[] selectionArgs = new String[] { lookupKey };
			cursor = mDB.rawQuery(sql, selectionArgs);
			if (cursor.moveToNext()) {
				nickname = cursor.getString(cursor
						.getColumnIndex(KEY_NICKNAME));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return nickname;
	}

	/**
	 * Delete-then-insert inside one transaction keeps a single row per key. Empty nicknames and
	 * phones shorter than 9 characters return false without touching the table.
	 */
	public boolean addNickname(String nickname, String phone) {
		if (TextUtils.isEmpty(nickname) 
				|| phone == null || phone.length() < 9)
			return false;

		boolean result = true;
		try {
			mDB = MyDatabaseHelper.getInstance();
			mDB.beginTransaction();

			String lookupKey = new StringBuffer(phone).reverse().toString()
					.substring(0, 9);

			// 数据库插入信息：昵称和对应的lookupKey
			ContentValues values = new ContentValues();
			values.put(KEY_NICKNAME, nickname);
			values.put(KEY_LOOKUP_KEY, lookupKey);

			// 先删除与lookupKey前9位相同的，以保持唯一性
			lookupKey = lookupKey + "%";
			String[] selectionArgs = new String[] { lookupKey };
			mDB.delete(TABLE_NICKNAME, "lookup_key like ?", selectionArgs);

			// 再插入新值
			mDB.insert(TABLE_NICKNAME, null, values);

			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			// Ending the transaction without setTransactionSuccessful rolls it back, so after an
			// exception neither the delete nor the insert is kept.
			if (mDB.inTransaction())
				mDB.endTransaction();
		}

		return result;
	}
}
