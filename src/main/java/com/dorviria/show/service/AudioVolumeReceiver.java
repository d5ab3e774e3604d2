/*
 * Shows a volume slider on the call overlay whenever the system reports a volume change while that
 * overlay is up, and hides it three seconds after the last change. The overlay and the pending
 * hide timer live in static fields so that successive broadcasts share one slider and each cancels
 * the previous timer. Dragging the slider writes the new level back to the same audio stream.
 */
package com.dorviria.show.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.dorviria.show.R;

import im.momo.show.call.overlay.CallOverlay;

import java.util.Timer;
import java.util.TimerTask;

public class AudioVolumeReceiver extends BroadcastReceiver {

	private static final String TAG = "AudioVolumeReceiver";

	public final static String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

	public final static String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

	public final static String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";

	public final static String EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";

	/**
	 * Cached overlay. Null means the drag listener still has to be attached on the next change;
	 * the hide step sets it back to null.
	 */
	private static ViewGroup mVolumeOverlay = null;

	private static Timer mVolumeTimer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		final String intentAction = intent.getAction();
		if (VOLUME_CHANGED_ACTION.equals(intentAction)) {
			final int streamType = intent.getIntExtra(
					EXTRA_VOLUME_STREAM_TYPE, 0);
			final int streamValue = intent.getIntExtra(
					EXTRA_VOLUME_STREAM_VALUE, 0);
			final int preValue = intent.getIntExtra(
					EXTRA_PREV_VOLUME_STREAM_VALUE, 0);
			// Volume changes while CallOverlay.mOverlay is null, that is with no overlay showing,
			// are ignored.
			if (CallOverlay.mOverlay != null) {
				showVolume(context, streamType, streamValue, preValue);
			}
		}
	}

	private void showVolume(Context context, final int streamType,
			int streamValue, int preValue) {
		final AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(
				Context.AUDIO_SERVICE);
		int maxValue = am.getStreamMaxVolume(streamType);
		// Cancelling the earlier timer restarts the 3000 ms countdown, so repeated key presses
		// keep the slider visible.
		if (mVolumeTimer != null) {
			mVolumeTimer.cancel();
			mVolumeTimer = null;
		}
		boolean needToRegister = false;
		if (mVolumeOverlay == null) {
			needToRegister = true;
			mVolumeOverlay = CallOverlay.mOverlay;
		}
		if (mVolumeOverlay != null) {
			final ProgressBar seekBar = (ProgressBar) mVolumeOverlay
					.findViewById(R.id.seekbar_slider);
			if (seekBar != null) {
				seekBar.setMax(maxValue);
				seekBar.setProgress(streamValue);
				seekBar.setVisibility(View.VISIBLE);
				// The view with id seekbar_slider must be a SeekBar for this cast. The listener
				// changes the volume only for user drags that differ from the current level, so
				// the setProgress call above does not feed back into the stream.
				if (needToRegister) {
					SeekBar.OnSeekBarChangeListener mVolumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							int currentVolume = am.getStreamVolume(streamType);
							Log.i(TAG, "onProgress: " + progress + "curretn: "
									+ currentVolume + " fromUser: " + fromUser);
							if (fromUser && currentVolume != progress) {
								am.setStreamVolume(streamType, progress,
										AudioManager.FLAG_ALLOW_RINGER_MODES
												| AudioManager.FLAG_PLAY_SOUND);
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}
					};
					((SeekBar) seekBar).setOnSeekBarChangeListener(mVolumeSeekBarListener);
				}
				// The Handler is bound to the looper of the thread running onReceive, so the hide
				// step runs there rather than on the Timer's thread. That thread is stopped by
				// cancel once the one-shot task has run.
				final Handler handler = new Handler();
				final Timer volumeTimer = new Timer();
				mVolumeTimer = volumeTimer;
				// hide the volume slider after a short delay
				mVolumeTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								Log.i(TAG, "removing volume alert");
								if (mVolumeOverlay != null) {
									mVolumeOverlay = null;
								}
								seekBar.setVisibility(View.GONE);
							}
						});
						volumeTimer.cancel();
					}
				}, 3000);
			}
		}
	}

}
