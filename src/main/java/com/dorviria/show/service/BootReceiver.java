/*
 * Starts FileService with the ACTION_BOOT action for any broadcast it receives, without filtering
 * on the incoming action, which is only logged.
 */
package com.dorviria.show.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "BootReceiver";

	public final static String ACTION_BOOT = "i.am.going.to.get.the.first";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive" + intent.getAction());
		Intent i = new Intent(context, FileService.class);
		i.setAction(ACTION_BOOT);
		context.startService(i);

	}
}
