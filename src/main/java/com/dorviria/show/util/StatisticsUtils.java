/*
 * Forwards each analytics event to both Flurry and Umeng. onEventBegin starts a timed event in
 * both, and onEventEnd closes it, so it needs the same event name.
 */
package com.dorviria.show.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

public class StatisticsUtils {

	public static void logEvent(Context context, String event) {
		FlurryAgent.logEvent(event);
		MobclickAgent.onEvent(context, event);
	}

	public static void onEventBegin(Context c, String event) {
		FlurryAgent.logEvent(event, true);
		MobclickAgent.onEventBegin(c, event);
	}

	public static void onEventEnd(Context c, String event) {
		FlurryAgent.endTimedEvent(event);
		MobclickAgent.onEventEnd(c, event);
	}
}
