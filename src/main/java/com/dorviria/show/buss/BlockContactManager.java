/*
 * Keeps blocked phone numbers in the local SQLite table contact_block, one row per number with the
 * phone and its reversed string as lookup key. Matching uses the first nine characters of the
 * reversed number, which are the last nine digits, as a LIKE prefix. Numbers that differ only in
 * leading digits, such as a country code, therefore match the same entry. Each method fetches the
 * database from MyDatabaseHelper. unblockContact also asks the server to unblock the number and,
 * if that succeeds, removes the local row.
 */
package com.dorviria.show.buss;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorviria.show.db.MyDatabaseHelper;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BlockContactManager {
	private static BlockContactManager mInstance = null;
	
	private String TABLE_CONTACT_BLOCK = "contact_block";
	private String KEY_PHONE = "phone";
	private String KEY_LOOKUP_KEY = "lookup_key";
	
	private SQLiteDatabase mDB = null;
	
	/**
	 * Created lazily on first call and shared afterwards.
	 */
	public static BlockContactManager GetInstance(){
		if(mInstance == null){
			mInstance = new BlockContactManager();
		}
		return mInstance;
	}
	
	public boolean checkIsBlock(String phone){
		boolean isBlock = false;
		String lookupKey = "";
		Cursor cursor = null;
		
		// Numbers shorter than nine characters cannot form a key and are never reported as
		// blocked.
		if(TextUtils.isEmpty(phone) || phone.length() < 9){
			return isBlock;
		}
		
		// Example: "8613912345678" reverses to "8765432193168", giving the key "876543219". LIKE
		// '876543219%' then also matches a stored "13912345678", whose reversed form is
		// "87654321931".
		lookupKey = new StringBuffer(phone).reverse().toString();
		lookupKey = lookupKey.substring(0, 9);
		
		try {
			mDB = MyDatabaseHelper.getInstance();
			
			StringBuilder sb = new StringBuilder();
			sb.append("select * from ");
			sb.append(TABLE_CONTACT_BLOCK);
			sb.append(" where ");
			sb.append(KEY_LOOKUP_KEY);// LOOKUP_KEY
			sb.append(" like ?");
			String sql = sb.toString();
			String[] selectionArgs = { lookupKey + "%"};
			
			cursor = mDB.rawQuery(sql, selectionArgs);
			// One matching row is enough.
			if(cursor.moveToNext()){
				isBlock = true;
			}			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return isBlock;
	}
	
	/**
	 * Returns the distinct nine-character keys, not the phones; rows whose key is shorter than
	 * nine characters are skipped.
	 */
	public List<String> getAllBlock(){
		List<String> lookupList = new ArrayList<String>();
		Cursor cursor = null;
		
		try {
			mDB = MyDatabaseHelper.getInstance();
			
			String sql = "select * from " + TABLE_CONTACT_BLOCK + ";";
			cursor = mDB.rawQuery(sql, null);
			while(cursor.moveToNext()){
				String lookupKey = cursor.getString(cursor.getColumnIndex(KEY_LOOKUP_KEY));
				if(!TextUtils.isEmpty(lookupKey) && lookupKey.length() >= 9){
					lookupKey = lookupKey.substring(0, 9);
					if(!lookupList.contains(lookupKey)){
						lookupList.add(lookupKey);
					}
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return lookupList;
	}
	
	/**
	 * Removes every row that shares the last nine digits, then inserts one row for this phone. It
	 * returns false for an empty or short phone or on any exception.
	 */
	public boolean replaceBlock(String phone){
		boolean result = true;
		Cursor cursor = null;
		
		if(!TextUtils.isEmpty(phone) && phone.length() >= 9){
			try {
				String lookupKey = new StringBuffer(phone).reverse().toString();
				mDB = MyDatabaseHelper.getInstance();
				// The delete and insert run in one transaction; endTransaction commits only if
				// setTransactionSuccessful was reached.
				mDB.beginTransaction();
				
				ContentValues values = new ContentValues();
				values.put(KEY_PHONE, phone);
				values.put(KEY_LOOKUP_KEY, lookupKey);
				
				// The stored key is the full reversed string, while the delete pattern uses only
				// its nine-character prefix.
				lookupKey = lookupKey.substring(0, 9) + "%";
				String[] deleteSelectionArgs = {lookupKey};
				mDB.delete(TABLE_CONTACT_BLOCK, "lookup_key like ?", deleteSelectionArgs);
				
				mDB.insert(TABLE_CONTACT_BLOCK, null, values);
				mDB.setTransactionSuccessful();
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
				if (mDB.inTransaction()) {
					mDB.endTransaction();
				}
			} finally{
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				if (mDB.inTransaction()) {
					mDB.endTransaction();
				}
			}
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Deletes every row sharing the last nine digits, with no transaction; it returns false for an
	 * empty or short phone.
	 */
	public boolean removeBlock(String phone){
		boolean result = true;
		Cursor cursor = null;
		
		if(!TextUtils.isEmpty(phone) && phone.length() >= 9){
			try {
				String lookupKey = new StringBuffer(phone).reverse().toString();
				mDB = MyDatabaseHelper.getInstance();				
				lookupKey = lookupKey.substring(0, 9) + "%";
				String[] deleteSelectionArgs = {lookupKey};
				mDB.delete(TABLE_CONTACT_BLOCK, "lookup_key like ?", deleteSelectionArgs);
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			} finally{
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Clears the whole table, then inserts each entry of at least nine characters, skipping
	 * shorter ones without failing. A null list returns false; an empty list just empties the
	 * table and returns true.
	 */
	public boolean replaceAllBlock(List<String> blockList){
		boolean result = false;
		Cursor cursor = null;
		
		if(blockList != null){
			try {
				mDB = MyDatabaseHelper.getInstance();
				mDB.beginTransaction();
				mDB.delete(TABLE_CONTACT_BLOCK, null, null);
				
				for(String phone : blockList){
					if(!TextUtils.isEmpty(phone) && phone.length() >= 9){
						String lookupKey = new StringBuffer(phone).reverse().toString();
						ContentValues values = new ContentValues();
						values.put(KEY_PHONE, phone);
						values.put(KEY_LOOKUP_KEY, lookupKey);
						mDB.insert(TABLE_CONTACT_BLOCK, null, values);
					}
				}
				mDB.setTransactionSuccessful();
				result = true;
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
				if (mDB.inTransaction()) {
					mDB.endTransaction();
				}
			} finally{
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				if (mDB.inTransaction()) {
					mDB.endTransaction();
				}
			}
		}
		return result;
	}
	
	public boolean deleteAllBlock(){
		return replaceAllBlock(new ArrayList<String>());
	}
	
	public boolean unblockContact(String phone){
		boolean result = false;
		
		if(TextUtils.isEmpty(phone)){
			return result;
		}
		
		// Strips a +86 or 86 prefix before sending. The local removal still matches because it
		// compares only the last nine digits.
		if (phone.startsWith("+86")){
			phone = phone.substring(3);
		}else if (phone.startsWith("86")){
			phone = phone.substring(2);
		}
		
		HttpToolkit http = new HttpToolkit(RequestUrl.GRAPH_UNBLOCK);
		
		try {
			JSONObject paramsJson = new JSONObject();
			paramsJson.put("mobile", phone);
			
			int code = http.DoPost(paramsJson);
			String response = http.GetResponse();
			
			// Success needs both a SERVER_SUCCESS code and a true "result" field; only then is the
			// local row removed.
			if (code == HttpToolkit.SERVER_SUCCESS) {
				JSONObject json = new JSONObject(response);
				if(json != null && json.has("result")){
					result = json.optBoolean("result");
					if(result){
						removeBlock(phone);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
