/*
 * Maps each of six action strings onto one CallUtils call: ending a call while calling or while
 * ringing, answering, opening the dial pad, and switching the speaker on or off. The receiver
 * keeps no state of its own.
 */
package com.dorviria.show.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorviria.show.util.CallUtils;

public class CallUtilsReceiver extends BroadcastReceiver {

	public static final String ACTION_ENDCALL_CALLING = "show.momo.endcall.calling";

	public static final String ACTION_ENDCALL_RINGING = "show.momo.endcall.ringing";

	public static final String ACTION_ANSWER = "show.momo.answer";

	public static final String ACTION_DIALPAD = "show.momo.dialpad";

	public static final String ACTION_SPEAKER_ON = "show.momo.speaker.on";

	public static final String ACTION_SPEAKER_OFF = "show.momo.speaker.off";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent yields an empty action, and unknown actions match no branch, so both are
		// ignored without error.
		String action = intent == null ? "" : intent.getAction();

		if (ACTION_ENDCALL_CALLING.equals(action)) {
			CallUtils.endCallWhenCalling(context);
		} else if (ACTION_ENDCALL_RINGING.equals(action)) {
			CallUtils.endCallWhenRinging(context);
		} else if (ACTION_ANSWER.equals(action)) {
			CallUtils.answerRingingCall(context);
		} else if (ACTION_DIALPAD.equals(action)) {
			CallUtils.showDialPad(context);
		} else if (ACTION_SPEAKER_ON.equals(action)) {
			CallUtils.setSpeakerOn(context);
		} else if (ACTION_SPEAKER_OFF.equals(action)) {
			CallUtils.setSpeakerOff(context);
		}
	}

}
