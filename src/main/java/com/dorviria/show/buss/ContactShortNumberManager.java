/*
 * Keeps a table that maps phone numbers to short numbers of up to MAX_LENGTH characters, and
 * resolves either side from the other. A phone is matched by its last nine characters.
 * getShortNumber and replaceShortNumber reverse the phone and compare the first nine reversed
 * characters against the stored lookup_key with a LIKE prefix. Each method fetches the database
 * from MyDatabaseHelper and catches its own exceptions, so a failed lookup returns an empty
 * string.
 */
package com.dorviria.show.buss;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorviria.show.db.MyDatabaseHelper;

public class ContactShortNumberManager {

	private String TABLE_SHORT_NUMBER = "contact_short_number";
	private String KEY_PHONE = "phone";
	private String KEY_LOOKUP_KEY = "lookup_key";
	private String KEY_SHORT_NUMBER = "short_number";

	public static final int MAX_LENGTH = 6;

	private SQLiteDatabase mDB = null;

	/**
	 * A single shared instance, created lazily on the first GetInstance call.
	 */
	private static ContactShortNumberManager mInstance = null;

	public static ContactShortNumberManager GetInstance() {
		if (mInstance == null) {
			mInstance = new ContactShortNumberManager();
		}
		return mInstance;
	}

	public String getShortNumber(String phone) {
		String shortNumber = "";
		if (!TextUtils.isEmpty(phone) && phone.length() >= 9) {
			// Reversing puts the last digits first, so "+8613812345678" and "13812345678" both
			// give the key "876543218", and the LIKE prefix makes them match the same row.
			String lookupKey = new StringBuffer(phone).reverse().toString();
			lookupKey = lookupKey.substring(0, 9);
			Cursor cursor = null;
			try {
				mDB = MyDatabaseHelper.getInstance();
				String sql = "select * from contact_short_number where lookup_key like ?";
				String[] selectionArgs = new String[] { lookupKey + "%" };
				cursor = mDB.rawQuery(sql, selectionArgs);
				// Only the first matching row is used. With no match the result stays "", and so
				// does a phone shorter than nine characters.
				while (cursor.moveToNext()) {
					shortNumber = cursor.getString(cursor
							.getColumnIndex(KEY_SHORT_NUMBER));
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return shortNumber;
	}

	public String getPhone(String shortNumber) {
		String phone = "";
		// Only codes of 1 to MAX_LENGTH characters are looked up, by exact match; anything else
		// returns "".
		if (!TextUtils.isEmpty(shortNumber) && shortNumber.length() <= MAX_LENGTH) {
			Cursor cursor = null;
			try {
				mDB = MyDatabaseHelper.getInstance();
				String sql = "select * from contact_short_number where short_number = ?";
				String[] selectionArgs = new String[] { shortNumber };
				cursor = mDB.rawQuery(sql, selectionArgs);
				while (cursor.moveToNext()) {
					phone = cursor.getString(cursor.getColumnIndex(KEY_PHONE));
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return phone;
	}

	public boolean replaceShortNumber(String phone, String shortNumber) {
		boolean flag = true;
		if (!TextUtils.isEmpty(phone) && phone.length() >= 9) {
			Cursor cursor = null;
			try {
				String lookupKey = new StringBuffer(phone).reverse().toString();
				mDB = MyDatabaseHelper.getInstance();
				// Both deletes and the insert run in one transaction. If any step throws,
				// setTransactionSuccessful is skipped and endTransaction rolls the whole change
				// back.
				mDB.beginTransaction();
				String likeString = lookupKey.substring(0, 9) + "%";
				String[] selectionArgs = new String[] { likeString };
				// Removes every row for this phone, matched by its last nine digits, so a phone
				// keeps at most one short number.
				mDB.delete(TABLE_SHORT_NUMBER, "lookup_key like ?", selectionArgs);
				// An empty shortNumber only clears the phone's mapping. Otherwise the code's
				// previous owner is removed first, so each short number points to one phone. The
				// full reversed phone is stored as the lookup_key.
				if (!TextUtils.isEmpty(shortNumber)) {
					String[] selectionArgs1 = new String[] { shortNumber };
					mDB.delete(TABLE_SHORT_NUMBER, "short_number = ?", selectionArgs1);
					ContentValues values = new ContentValues();
					values.put(KEY_PHONE, phone);
					values.put(KEY_LOOKUP_KEY, lookupKey);
					values.put(KEY_SHORT_NUMBER, shortNumber);
					mDB.insert(TABLE_SHORT_NUMBER, null, values);
				}
				mDB.setTransactionSuccessful();
			} catch (Exception e) {
				flag = false;
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				if (mDB.inTransaction()) {
					mDB.endTransaction();
				}
			}
		} else {
			// Phones shorter than nine characters are rejected without touching the table.
			flag = false;
		}
		return flag;
	}
}
