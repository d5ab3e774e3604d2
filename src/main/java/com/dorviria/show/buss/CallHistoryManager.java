/*
 * Reads the device call log and returns named callers keyed by the same nine-character reversed
 * lookup key that BlockContactManager uses. It is a lazily created singleton holding no state
 * between calls.
 */
package com.dorviria.show.buss;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.dorviria.show.types.CallLogInfo;

import java.util.HashMap;
import java.util.Map;

public class CallHistoryManager {

	public static final String CONTACT_NAME = "name";

	public static final String Phone_NUMBER = "number";
	public static final String Phone_NUMBER_TYPE = "numbertype";
	public static final String CALL_ID = "_id";
	public static final String CALL_DATE = "date";
	public static final String CALL_TYPE = "type";
	public static final String CONTACT_ID = "contact_id";
	public static final String CALL_DURATION = "duration";
	public static final String LOCATION = "location";

	private static CallHistoryManager mInstance = null;

	public static CallHistoryManager GetInstance() {
		if (mInstance == null) {
			mInstance = new CallHistoryManager();
		}

		return mInstance;
	}
	
	// 获取最近联系人信息
	private static final int topCallLogCount = 1000;

	/**
	 * Only entries with a cached name and a number longer than nine characters after removing
	 * dashes are kept. The default call log order is newest first, so the newest entry wins for
	 * each key.
	 */
	public Map<String, CallLogInfo> queryRecentCallLogs(Context context) {
		
		Cursor callC = null;
		Map<String, CallLogInfo> callLogMap = new HashMap<String, CallLogInfo>();
		try {
		callC = context.getContentResolver().query(
				CallLog.Calls.CONTENT_URI, null,
				null, null, CallLog.Calls.DEFAULT_SORT_ORDER + " limit " + topCallLogCount);
		if (callC != null){
			while (callC.moveToNext()) {
				
				String phoneNumber = callC.getString(callC.getColumnIndex(Phone_NUMBER));
				String cachedName = callC.getString(callC.getColumnIndex(CONTACT_NAME));
				
				try {
					// replace throws on a null number; the exception is swallowed, the number
					// stays null, and the length check below skips it.
					phoneNumber = phoneNumber.replace("-", "");
				} catch (Exception e) {
				}
				if (!TextUtils.isEmpty(cachedName)) {
					// This requires more than nine characters, while BlockContactManager accepts
					// exactly nine.
					if (phoneNumber != null && phoneNumber.length() > 9) {
						String lookupKey = new StringBuffer(phoneNumber)
								.reverse().toString();
						// Example: "139-1234-5678" becomes "13912345678", reverses to
						// "87654321931", and yields the key "876543219".
						String key = lookupKey.substring(0, 9);
						if (!callLogMap.containsKey(key)) {
							CallLogInfo callLog = new CallLogInfo();
							callLog.setName(cachedName);
							callLog.setNumber(phoneNumber);
							callLog.setLookupKey(key);
							callLogMap.put(key, callLog);
						}
					}
				}
				
			}
		}
		} catch (SecurityException e) {  //无读取通话记录权限
			// On any failure the entries collected so far are returned, and the cursor is closed
			// in finally.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (callC != null && !callC.isClosed()) {
				callC.close();
				callC = null;
			}
		}
		return callLogMap;
	}
}
