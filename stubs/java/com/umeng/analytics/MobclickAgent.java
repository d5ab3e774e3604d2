package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for com.umeng.analytics.MobclickAgent, which is not served by any registry; the Umeng
 * analytics SDK is only shipped by its maker. This one sends nothing: it writes the page and event
 * calls the app makes to the log, so the app runs without the analytics service.
 */
public final class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "onEvent " + eventId);
	}

	public static void onEventBegin(Context context, String eventId) {
		Log.d(TAG, "onEventBegin " + eventId);
	}

	public static void onEventEnd(Context context, String eventId) {
		Log.d(TAG, "onEventEnd " + eventId);
	}
}
