/*
 * Watches outgoing-call and phone-state broadcasts and turns them into show and hide broadcasts
 * for the call overlays through BroadcastUtils. Because each broadcast may reach a new receiver
 * instance, the call history lives in static fields: whether the last event was outgoing, whether
 * a ring has been seen since the last IDLE, and the last state received. For ordered broadcasts
 * during an outgoing call it may also stop delivery to later receivers.
 */
package com.dorviria.show.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.util.BroadcastUtils;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.StatisticsUtils;

public class CallsBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "CallsBroadcastReceiver";

	public final static String EXTRAS_PHONE = "phone_number";

	private static boolean isOutgoing = false;

	/**
	 * Set by every RINGING and cleared only by IDLE, so it spans a whole call.
	 */
	private static boolean isLastRing = false;

	private static String lastState = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.i(TAG, "onReceive" + bundle.keySet().size());
		for (String s : bundle.keySet()) {
			Log.i(TAG, "onReceive, key: " + s);
		}

		String phoneNr = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

		String state = bundle.getString(TelephonyManager.EXTRA_STATE);
		Log.i(TAG, "onReceive action " + intent.getAction() + " state: "
				+ state);
		boolean isOrdered = isOrderedBroadcast();
		Log.i(TAG, "isOrdered:" + isOrdered);

		Log.v(TAG, "phoneNr: " + phoneNr);

		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			isOutgoing = true;

			String outgoing_phoneNr = intent
					.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Log.v(TAG, "calling phoneNr: " + outgoing_phoneNr);

			// The number comes from EXTRA_PHONE_NUMBER, then a "number" extra, then the
			// ORIGINAL_URI extra with its "tel:" prefix stripped. For example, "tel:123" gives
			// "123", while a bare "tel:" of length 4 is skipped.
			if (TextUtils.isEmpty(outgoing_phoneNr)) {
				outgoing_phoneNr = intent.getStringExtra("number");
			}

			if (TextUtils.isEmpty(outgoing_phoneNr)) {
				String phoneExtras = intent.getStringExtra("android.phone.extra.ORIGINAL_URI");
				if (!TextUtils.isEmpty(phoneExtras)) {
					phoneExtras = phoneExtras.trim();
					if (phoneExtras.length() > 4) {
						String head = phoneExtras.substring(0, 4);
						if (head.equalsIgnoreCase("tel:")) {
							outgoing_phoneNr = phoneExtras.substring(4);
						}
					}
				}
			}

			BroadcastUtils.sendShowOutgoingBroadcast(context, outgoing_phoneNr);
		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			// isOutgoing is reset only here, so it stays true through the IDLE that ends an
			// outgoing call.
			isOutgoing = false;
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				// A repeated RINGING with no other state in between is the same call and is skipped.
				// A second RINGING with no IDLE in between is treated as call waiting, so overlays
				// are hidden instead of shown.
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
					Log.i(TAG, "repeated ringing");
				} else if (isLastRing) {
					Log.w(TAG, "is call waiting");
					StatisticsUtils.logEvent(context, "call_incoming_waiting");
					BroadcastUtils.sendHideIncomingBroadcast(context, phoneNr);
					BroadcastUtils.sendHideOutgoingBroadcast(context);
				} else {
					Log.w(TAG, "is not calling");
					BroadcastUtils.sendShowIncomingBroadcast(context, phoneNr);
				}
				// Example: a first RINGING shows the overlay, OFFHOOK only updates lastState, and
				// a second RINGING then finds isLastRing true and hides instead.
				isLastRing = true;
			}
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			StatisticsUtils.logEvent(context, "call_idle_event");
			BroadcastUtils.sendHideIncomingBroadcast(context, phoneNr);
			BroadcastUtils.sendHideOutgoingBroadcast(context);
			isLastRing = false;
		}
		// Broadcasts with no state extra leave lastState unchanged.
		if (state != null) {
			lastState = state;
		}

		// abortBroadcast applies only to ordered broadcasts, hence the check. It stops later
		// receivers when an outgoing call is tracked and the outgoing-call setting, which defaults
		// to true, is on.
		if (isOrdered) {
			boolean outgoingCall = ConfigHelper.getInstance(context)
					.loadBooleanKey(ConfigHelper.CONFIG_KEY_OUTGOING_CALL, true);
			if (isOutgoing && outgoingCall) {
				abortBroadcast();
			}
		}
	}

}
