package com.dorviria.show.util.tencent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored Tencent Weibo grant: access token, lifetime in seconds ("expires") and the time in
 * milliseconds it was granted ("expires start"), all as text. Missing values read as "".
 */
public class TencentAuthoSharePreference {
	private static final String PREFS_NAME = "weibo_tencent_auth";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_EXPIRES = "expires";
	private static final String KEY_EXPIRES_START = "expires_start";

	private TencentAuthoSharePreference() {
	}

	public static void putToken(Context context, String token) {
		prefs(context).edit().putString(KEY_TOKEN, token).commit();
	}

	public static String getToken(Context context) {
		return prefs(context).getString(KEY_TOKEN, "");
	}

	public static void putExpires(Context context, String expires) {
		prefs(context).edit().putString(KEY_EXPIRES, expires).commit();
	}

	public static String getExpires(Context context) {
		return prefs(context).getString(KEY_EXPIRES, "");
	}

	public static void putExpiresStart(Context context, String expiresStart) {
		prefs(context).edit().putString(KEY_EXPIRES_START, expiresStart).commit();
	}

	public static String getExpiresStart(Context context) {
		return prefs(context).getString(KEY_EXPIRES_START, "");
	}

	public static void clearAll(Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
