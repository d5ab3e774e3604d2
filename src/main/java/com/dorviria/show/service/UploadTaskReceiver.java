/*
 * Receives explicit broadcasts that trigger show uploads. The single-show action carries one show
 * as a JSON string and uploads only that show. Any other action, including none, uploads all local
 * shows. The static helpers build these broadcasts for callers.
 */
package com.dorviria.show.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.types.Show;

import im.momo.show.tasks.UploadLocalShowTask;
import im.momo.show.tasks.UploadSingleShowTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTaskReceiver extends BroadcastReceiver {

	public static final String ACTION_SINGLE = "im.momo.show.upload.action.single";
	public static final String ACTION_MULTI = "im.momo.show.upload.action.multi";
	public static final String EXTRA_SHOW = "im.momo.show.upload.extra.show";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if(ACTION_SINGLE.equals(action)) {
			String showStr = intent.getStringExtra(EXTRA_SHOW);
			try {
				// The extra is the JSON text written by sendTask; a parse failure is only logged
				// and that upload is dropped.
				Show show = new ShowParser().parse(new JSONObject(showStr));
				UploadSingleShowTask.job(context, show);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			UploadLocalShowTask.job(context);
		}
	}

	public static void doSync(Context context) {
		// No action is set, so onReceive takes its else branch and uploads every local show.
		Intent i = new Intent();
		i.setClass(context, UploadTaskReceiver.class);
		context.sendBroadcast(i);
	}
	
	public static void sendTask(Context context,Show show) {
		try {
			Intent i = new Intent();
			i.setClass(context, UploadTaskReceiver.class);
			i.setAction(ACTION_SINGLE);
			i.putExtra(EXTRA_SHOW, new ShowParser().toJSONObject(show).toString());
			context.sendBroadcast(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
