/*
 * Static helpers that turn call-control and call-alert requests into broadcasts aimed at one of
 * two receivers in the app. Each method returns early when the context is null, then builds an
 * Intent with a fixed action string, binds it to a receiver class and sends it. Answer, end call,
 * dialpad and speaker actions go to CallUtilsReceiver, while alert show and hide actions go to
 * CallAlertReceiver, with the phone number attached where one is given. Showing the incoming alert
 * skips the broadcast and calls the receiver's static method directly.
 */
package com.dorviria.show.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorviria.show.service.CallAlertReceiver;
import com.dorviria.show.service.CallUtilsReceiver;

public class BroadcastUtils {
	
	private static final String TAG = "BroadcastUtils";
	
	// send answer broadcast
	public static void sendAnswerBroadcast(Context ctx){
		if(ctx == null){
			Log.w(TAG, "sendAnswerBroadcast fail, null context");
			return;
		}
		Intent intent = new Intent("show.momo.answer");
		// setClass makes the intent explicit, so only CallUtilsReceiver gets it rather than any
		// receiver registered for the action.
		intent.setClass(ctx, CallUtilsReceiver.class);
		ctx.sendBroadcast(intent);
	}
	
	// send endcall broadcast
	public static void sendEndcallBroadcastWhenCalling(Context ctx){
		if(ctx == null){
			Log.w(TAG, "sendEndcallBroadcast fail, null context");
			return;
		}
		// Ending a call has two actions, this one for an active call and the next method's for a
		// ringing one, so the receiver can tell the two cases apart by action alone.
		Intent intent = new Intent("show.momo.endcall.calling");
		intent.setClass(ctx, CallUtilsReceiver.class);
		ctx.sendBroadcast(intent);
	}
	
	// send endcall broadcast
	public static void sendEndcallBroadcastWhenRinging(Context ctx){
		if(ctx == null){
			Log.w(TAG, "sendEndcallBroadcast fail, null context");
			return;
		}
		Intent intent = new Intent("show.momo.endcall.ringing");
		intent.setClass(ctx, CallUtilsReceiver.class);
		ctx.sendBroadcast(intent);
	}
	
	// send dialpad broadcast
	public static void sendDialpadBroadcast(Context ctx){
		if(ctx == null){
			Log.w(TAG, "sendDialpadBroadcast fail, null context");
			return;
		}
		Intent intent = new Intent("show.momo.dialpad");
		intent.setClass(ctx, CallUtilsReceiver.class);
		ctx.sendBroadcast(intent);
	}
	
	// show the incoming call alert directly
	public static void sendShowIncomingBroadcast(Context ctx, String number){
		// The event is logged before the null check, so this call receives ctx even when it is
		// null.
		StatisticsUtils.logEvent(ctx, "call_incoming_event");
		if(ctx == null){
			Log.w(TAG, "sendShowIncomingBroadcast fail, null context");
			return;
		}
		// A direct static call, so the alert handling runs at once on the caller's thread and the
		// number is passed as an argument instead of an extra.
		CallAlertReceiver.onCallAlert(ctx, "show.momo.alert.show.incoming", number);
	}
	
	// send hide incoming broadcast
	public static void sendHideIncomingBroadcast(Context ctx, String number){
		if(ctx == null){
			Log.w(TAG, "sendHideIncomingBroadcast fail, null context");
			return;
		}
		Intent intent = new Intent("show.momo.alert.hide.incoming");
		// The number travels under the same extra key that the outgoing show broadcast uses.
		intent.putExtra("show.momo.alert.extras.number", number);
		intent.setClass(ctx, CallAlertReceiver.class);
		ctx.sendBroadcast(intent);
	}
	
	// send show outgoing broadcast
	public static void sendShowOutgoingBroadcast(Context ctx, String number){
		StatisticsUtils.logEvent(ctx, "call_outgoing_event");
		if(ctx == null){
			Log.w(TAG, "sendShowOutgoingBroadcast fail, null context");
			return;
		}
		Intent intent = new Intent("show.momo.alert.show.outgoing");
		intent.putExtra("show.momo.alert.extras.number", number);
		intent.setClass(ctx, CallAlertReceiver.class);
		ctx.sendBroadcast(intent);
	}
	
	// send hide outgoing broadcast
	public static void sendHideOutgoingBroadcast(Context ctx){
		if(ctx == null){
			Log.w(TAG, "sendHideOutgoingBroadcast fail, null context");
			return;
		}
		// Unlike hiding the incoming alert, no number is attached here.
		Intent intent = new Intent("show.momo.alert.hide.outgoing");
		intent.setClass(ctx, CallAlertReceiver.class);
		ctx.sendBroadcast(intent);
	}
	
	// send speaker on broadcast
	public static void sendSetSpeakerOnBroadcast(Context ctx){
		// The speaker methods return on a null context without logging a warning.
		if(ctx == null){
			return;
		}
		Intent intent = new Intent("show.momo.speaker.on");
		intent.setClass(ctx, CallUtilsReceiver.class);
		ctx.sendBroadcast(intent);
	}
	
	// send speaker off broadcast
	public static void sendSetSpeakerOffBroadcast(Context ctx){
		if(ctx == null){
			return;
		}
		Intent intent = new Intent("show.momo.speaker.off");
		intent.setClass(ctx, CallUtilsReceiver.class);
		ctx.sendBroadcast(intent);
	}
	
}
