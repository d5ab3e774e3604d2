package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for com.flurry.android.FlurryAgent, which is not served by any registry; the Flurry
 * analytics SDK is only shipped by its maker. This one sends nothing: it writes the session and
 * event calls the app makes to the log, so the app runs without the analytics service.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession " + context.getClass().getName());
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.d(TAG, "logEvent " + eventId + (timed ? " (timed)" : ""));
	}

	public static void endTimedEvent(String eventId) {
		Log.d(TAG, "endTimedEvent " + eventId);
	}
}
