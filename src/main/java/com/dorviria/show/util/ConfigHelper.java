package com.dorviria.show.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file so they last across runs. Missing text
 * keys read as "".
 */
public class ConfigHelper {
	private static final String PREFS_NAME = "momoshow_config";

	public static final String CONFIG_KEY_UID = "uid";
	public static final String CONFIG_KEY_NAME = "name";
	public static final String CONFIG_KEY_NICK_NAME = "nick_name";
	public static final String CONFIG_KEY_AVATAR = "avatar";
	public static final String CONFIG_KEY_OAUTH_TOKEN = "oauth_token";
	public static final String CONFIG_KEY_OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String CONFIG_KEY_QUEUE_NAME = "queue_name";
	public static final String CONFIG_KEY_MOBILE = "mobile";
	public static final String CONFIG_KEY_IMEI = "imei";
	public static final String CONFIG_KEY_IMSI = "imsi";
	public static final String CONFIG_KEY_MAC = "mac";
	public static final String CONFIG_KEY_IS_FIRST_RUN = "is_first_run";
	public static final String CONFIG_KEY_SMS_TIME = "sms_time";
	public static final String CONFIG_KEY_SMS_VERIFY = "sms_verify";
	public static final String CONFIG_KEY_SKIP_VERSION = "skip_version";

	public static final String CONFIG_KEY_INCOMING_CALL = "incoming_call";
	public static final String CONFIG_KEY_INCOMING_CALL_HALF = "incoming_call_half";
	public static final String CONFIG_KEY_INCOMING_CALL_HALF_SIZE = "incoming_call_half_size";
	public static final String CONFIG_KEY_INCOMING_ALWAYS_UNLOCK = "incoming_always_unlock";
	public static final String CONFIG_KEY_INCOMING_UNLOCK_WAY = "incoming_unlock_way";
	public static final String CONFIG_KEY_OUTGOING_CALL = "outgoing_call";
	public static final String CONFIG_KEY_OUTGOING_CALL_VIBRATE = "outgoing_call_vibrate";

	public static final String CONFIG_KEY_SHARE_SMS = "share_sms";
	public static final String CONFIG_KEY_SHARE_TO_TIME_LINE = "share_to_time_line";
	public static final String CONFIG_KEY_SHARE_TO_SINA = "share_to_sina";
	public static final String CONFIG_KEY_SHARE_TO_TENCENT = "share_to_tencent";
	public static final String CONFIG_KEY_MOBILE_NETWORK_FORCE = "mobile_network_force";

	public static final String CONFIG_KEY_CALL_LOG_NAME = "call_log_name";
	public static final String CONFIG_KEY_CALL_LOG_NUMBER = "call_log_number";
	public static final String CONFIG_MY_CURRENT_SHOW = "my_current_show";
	public static final String CONFIG_GUIDE_INPUT_NICKNAME = "guide_input_nickname";

	private final SharedPreferences mPrefs;

	private ConfigHelper(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Every helper reads and writes the same preferences file, through the given context's
	 * application; a null context falls back to the one saved in Utils.
	 */
	public static ConfigHelper getInstance(Context context) {
		Context c = context != null ? context : Utils.getContext();
		Context app = c.getApplicationContext();
		return new ConfigHelper(app != null ? app : c);
	}

	public String loadKey(String key) {
		return mPrefs.getString(key, "");
	}

	public void saveKey(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public long loadLongKey(String key, long defValue) {
		return mPrefs.getLong(key, defValue);
	}

	public void saveLongKey(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}

	public boolean loadBooleanKey(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	public void saveBooleanKey(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public int loadIntKey(String key, int defValue) {
		return mPrefs.getInt(key, defValue);
	}

	public void saveIntKey(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	public void removeKey(String key) {
		mPrefs.edit().remove(key).commit();
	}
}
