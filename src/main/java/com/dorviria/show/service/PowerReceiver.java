/*
 * Tracks charger state from power broadcasts in a static flag, then starts background show work.
 * With both Wi-Fi and power it fetches contacts' latest shows and uploads local shows; with power
 * alone it still deletes the show cache. Each task is started, left running or replaced according
 * to its AsyncTask status.
 */
package com.dorviria.show.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.dorviria.show.buss.DeleteShowCacheTask;
import com.dorviria.show.buss.GetContactsLatestShowTask;

import im.momo.show.tasks.UploadLocalShowTask;
import im.momo.show.utils.android.DeviceUtil;

public class PowerReceiver extends BroadcastReceiver {

	private static final String TAG = "PowerReceiver";
	/**
	 * Static, so the last known charger state outlives this receiver instance; false until a
	 * connected broadcast arrives.
	 */
	public static boolean isPowerConnected = false;
	
	private GetContactsLatestShowTask mGetContactsLatestShowTask = null;
	private DeleteShowCacheTask mDeleteShowCacheTask = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent gives an empty action that matches neither power action, so the flag keeps
		// its value but the sync check still runs.
		String action = intent == null ? "" : intent.getAction();
		Log.i(TAG, "onReceiver " + action);
		if(Intent.ACTION_POWER_CONNECTED.equals(action)) {
			
			isPowerConnected = true;
		} else if(Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			isPowerConnected = false;
		}
		syncShow(context);
	}
	
	private void syncShow(Context context) {
		boolean isWifiConnected = DeviceUtil.isWifiConnected(context);
		if(isWifiConnected && isPowerConnected) {
			if(mGetContactsLatestShowTask == null) {
				mGetContactsLatestShowTask = new GetContactsLatestShowTask(context);
				mGetContactsLatestShowTask.execute();
			} else {
				// An AsyncTask runs only once: PENDING is started, RUNNING is left alone, and
				// FINISHED gets a new instance.
				if(mGetContactsLatestShowTask.getStatus() == AsyncTask.Status.PENDING) {
					mGetContactsLatestShowTask.execute();
				} else if(mGetContactsLatestShowTask.getStatus() == AsyncTask.Status.RUNNING){
					// still running, nothing to do
				} else {
					mGetContactsLatestShowTask = new GetContactsLatestShowTask(context);
					mGetContactsLatestShowTask.execute();
				}
			}
		UploadLocalShowTask.job(context);
		}
		if(isPowerConnected) {
			if(mDeleteShowCacheTask == null) {
				mDeleteShowCacheTask = new DeleteShowCacheTask(context);
				mDeleteShowCacheTask.execute();
			} else {
				if(mDeleteShowCacheTask.getStatus() == AsyncTask.Status.PENDING) {
					mDeleteShowCacheTask.execute();
				} else if(mDeleteShowCacheTask.getStatus() == AsyncTask.Status.RUNNING){
					// still running, nothing to do
				} else {
					mDeleteShowCacheTask = new DeleteShowCacheTask(context);
					mDeleteShowCacheTask.execute();
				}
			}
		}
	}
}
