/*
 * Looks up the area and number type of a phone number in an SQLite database shipped as a raw
 * resource. initPhoneDb stores the context and copies the resource into the app's files directory
 * if it is not already there. getInfo opens the database lazily, reduces the number to digits,
 * derives a lookup prefix and queries three joined tables. The context and database handle are
 * static and shared, so initPhoneDb must run before getInstance or getInfo, because building the
 * path reads the context.
 */
package com.dorviria.show.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PhoneNumberLocation {
	private static final String DATABASE_NAME = "phonev1.db3";
	
	private static PhoneNumberLocation _instance;
	private static SQLiteDatabase mDb;
	
	private static Context context;
	private static String getDBDir() {
        return context.getFilesDir().getAbsolutePath() + "/";
    }
    
    private static String getDBPath() {
        String path = getDBDir() + DATABASE_NAME;
        return path;
    }
    
	/**
	 * The copy happens only when the file is absent, and a failed copy deletes the partial file,
	 * so a later call copies it again.
	 */
	private static void createPhoneDB(){
		File dbFile = new File(getDBPath());        
        if(!dbFile.exists()) {
            File dirDir = new File(getDBDir());
            if (!dirDir.exists()) {
                dirDir.mkdirs();
            }
            try {
            	InputStream in = context.getResources().openRawResource(R.raw.phone); 
                writeToFile(in, dbFile);                
            } catch (Exception e) {
                Log.e("phonenumberlocation", "copy database failed", e);
                dbFile.delete();
            }
        }
	}
	
	/**
	 * Copies in chunks of 8192 bytes and closes both streams even when a read or write throws. The
	 * exception still reaches createPhoneDB.
	 */
	private static void writeToFile(InputStream ins,File file) throws Exception {
	    try {
	        OutputStream os = new FileOutputStream(file);
	        try {
	            int bytesRead = 0;
	            byte[] buffer = new byte[8192];
	            while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
	                os.write(buffer, 0, bytesRead);
	            }
	        } finally {
	            os.close();
	        }
	    } finally {
	        ins.close();
	    }
	}
	private PhoneNumberLocation(){
		mDb = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
	}
	
	public static PhoneNumberLocation getInstance(){
		if(_instance == null){
			_instance = new PhoneNumberLocation();
		}
		return _instance;
	}
	
	public static void initPhoneDb(Context cxt){
		context = cxt;
		createPhoneDB();
	}
	
	/**
	 * Returns {area, type}, which stay empty strings when no row matches or the query fails. It
	 * returns null for a null number, or when an exact match finds an area.
	 */
	public static String[] getInfo(String number){
		if(number == null)
			return null;
		if(mDb == null || !mDb.isOpen()) {
			// A failed copy left no file: it is copied again rather than opened empty.
			createPhoneDB();
			if (!new File(getDBPath()).exists())
				return new String[]{"", ""};
			mDb= SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		}
		// Drops a leading +86 and then every non-digit, so "+86 10-1234" becomes "101234".
		number = number.replaceAll("^\\+86", "").replaceAll("\\D", "");
		String[] s = new String[]{"", ""};
		String tmpNumber = "";
		// 处理大陆号码前缀
		if (number.length() >= 4 && number.charAt(0) == '0') {
			// 开头为01或02的为三位区号
			if (number.charAt(1) == '1' || number.charAt(1) == '2') {
				tmpNumber = number.substring(0, 3);
			}
			// 其他的为四位区号
			else {
				tmpNumber = number.substring(0, 4);
			}
		} else {
			if (number.length() > 7) {
				tmpNumber = number.substring(0, 7);
			} else {
				tmpNumber = "";
			}
		}
		String sqlte_clause ;
		// 没有可用前缀时按完整号码精确匹配
		if (TextUtils.isEmpty(tmpNumber)) {
			sqlte_clause="SELECT b.name, c.name " + "FROM phone_number a, city b, phone_number_type c "
							+ "WHERE a.number = " + number
							+ " AND a.city_id = b.id AND a.type_id = c.id ";
		} else {
			// Takes the largest stored number not above the prefix. It accepts that number only if
			// the prefix falls below it plus its count, meaning the row's range covers the prefix.
			sqlte_clause="SELECT b.name, c.name " + "FROM phone_number a, city b, phone_number_type c "
							+ "WHERE a.number = (SELECT max(number) from phone_number where number<= "
							+ tmpNumber
							+ " ) AND a.city_id = b.id AND a.type_id = c.id AND a.number > "
							+ tmpNumber + " - a.count ";
		}
		
		Cursor cursor = null;
		try{
			cursor = mDb.rawQuery(sqlte_clause, null);
			if (cursor.moveToFirst()) {
				s[0] = cursor.getString(0);
	
				// 如果没找到Number，但城市不为空，当作没找着
				if (TextUtils.isEmpty(tmpNumber) && !TextUtils.isEmpty(s[0]))
					return null;
				s[1] = cursor.getString(1);
			}
		}catch(Exception e){
			 Log.e("phonenumberlocation>>>>>>>>",e.getMessage());
		}finally{
			if (cursor != null)
				cursor.close();
		}
		return s;
	}
	
	/**
	 * Leaves mDb set, and getInfo reopens the database when it finds the handle closed.
	 */
	public static void  close(){
		if(mDb.isOpen())
			mDb.close();
	}
}
