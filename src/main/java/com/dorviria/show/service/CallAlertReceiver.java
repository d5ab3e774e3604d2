/*
 * Turns alert action strings into showing or hiding the incoming and outgoing call overlays.
 * onReceive only unpacks the action and number, while the static onCallAlert holds the dispatch,
 * so it can also run without a broadcast.
 */
package com.dorviria.show.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorviria.show.cache.Utils;
import com.dorviria.show.util.CallUtils;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.StatisticsUtils;

import im.momo.show.call.overlay.IncomingCallOverlay;
import im.momo.show.call.overlay.IncomingCallOverlayHalf;
import im.momo.show.call.overlay.OutgoingCallOverlay;
import im.momo.show.call.utils.ModelMatcher;

public class CallAlertReceiver extends BroadcastReceiver {

	private static final String TAG = "CallAlertReceiver";

	public static final String ACTION_SHOW_INCOMING = "show.momo.alert.show.incoming";

	public static final String ACTION_HIDE_INCOMING = "show.momo.alert.hide.incoming";

	public static final String ACTION_SHOW_OUTGOING = "show.momo.alert.show.outgoing";

	public static final String ACTION_HIDE_OUTGOING = "show.momo.alert.hide.outgoing";

	public static final String EXTRAS_NUMBER = "show.momo.alert.extras.number";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent becomes an empty action, which matches no branch, so nothing happens.
		String action = intent == null ? "" : intent.getAction();
		String number = intent == null ? "" : intent
				.getStringExtra(EXTRAS_NUMBER);

		onCallAlert(context, action, number);
	}

	public static void onCallAlert(Context context, String action, String number) {
		Log.i(TAG, action + " : " + number);
		// An incoming show is only logged when the phone is not ringing. Otherwise the half
		// overlay is used when the config flag asks for it or autoHalf holds, and the full overlay
		// in every other case.
		if (ACTION_SHOW_INCOMING.equals(action)) {
			if (!CallUtils.isRinging(context)) {
				StatisticsUtils.logEvent(context,
						"call_incoming_show_but_not_ringing");
			} else if (isHalf(context)) {
				IncomingCallOverlayHalf.show(context, number);
			} else if (autoHalf(context)) {
				StatisticsUtils.logEvent(context,
						"call_secondary_sim_show_auto_half");
				IncomingCallOverlayHalf.show(context, number);
			} else {
				IncomingCallOverlay.show(context, number);
			}
		} else if (ACTION_HIDE_INCOMING.equals(action)) {
			// Both incoming variants are hidden, since either may be on screen.
			IncomingCallOverlayHalf.hide(context);
			IncomingCallOverlay.hide(context);
		} else if (ACTION_SHOW_OUTGOING.equals(action)) {
			OutgoingCallOverlay.show(context, number);
		} else if (ACTION_HIDE_OUTGOING.equals(action)) {
			OutgoingCallOverlay.hide(context);
		}
	}

	/**
	 * Reads the stored half-screen setting. With no stored value it defaults to true, unless
	 * ModelMatcher.isPerfect is set or isMIUI matches the device.
	 */
	public static boolean isHalf(Context context) {
		return ConfigHelper.getInstance(context).loadBooleanKey(
				ConfigHelper.CONFIG_KEY_INCOMING_CALL_HALF,
				!ModelMatcher.isPerfect && !ModelMatcher.isMIUI(context));
	}

	private static boolean autoHalf(Context context) {
		return Utils.hasJellyBean() && CallUtils.isRinging2(context);
	}

}
