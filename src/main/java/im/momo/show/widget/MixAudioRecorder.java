/*
 * An AudioRecorder whose constructors pass straight through and whose createWaveConverter is
 * overridden to do nothing.
 */
package im.momo.show.widget;

import android.content.Context;
import android.util.AttributeSet;

import bz.tsung.media.audio.AudioRecorder;

public class MixAudioRecorder extends AudioRecorder {

	public MixAudioRecorder(Context context) {
		super(context);
	}

	public MixAudioRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MixAudioRecorder(Context context,
			android.util.AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void createWaveConverter() {
	}
}
