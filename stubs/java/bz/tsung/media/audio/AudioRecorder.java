package bz.tsung.media.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for bz.tsung.media.audio.AudioRecorder, which is not served by any registry. A
 * hold-to-record button: pressing it starts a recording through the {@link AudioUtil} it is given,
 * letting go ends it and reports the file to its {@link IAudioRecorderListener}; a press that is
 * cancelled, or that records nothing, reports a failure instead. The wave converter, made by
 * {@link #createWaveConverter()} when the button is built, hands the recorded file's encoded bytes
 * to {@link IAudioRecorderListener#onRecordConvertedBuffer(byte[])} before the completion is
 * reported; a subclass that overrides it to make none gets no buffer.
 */
public class AudioRecorder extends Button {
	private static final String TAG = "AudioRecorder";

	public interface IAudioRecorderListener {
		void onRecordConvertedBuffer(byte[] buffer);

		void onRecordFail();

		void onRecordComplete(String filePath, long size);
	}

	/** Reads a finished recording into one buffer for the listener. */
	private static class WaveConverter {
		byte[] convert(File file) throws IOException {
			byte[] data = new byte[(int) file.length()];
			InputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0) {
						throw new IOException("Unexpected end of " + file);
					}
					read += n;
				}
			} finally {
				in.close();
			}
			return data;
		}
	}

	private AudioUtil mAudioUtil;
	private IAudioRecorderListener mListener;
	private WaveConverter mWaveConverter;
	private boolean mRecording;

	public AudioRecorder(Context context) {
		super(context);
		createWaveConverter();
	}

	public AudioRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		createWaveConverter();
	}

	public AudioRecorder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createWaveConverter();
	}

	public void createWaveConverter() {
		mWaveConverter = new WaveConverter();
	}

	public void setAudioUtil(AudioUtil audioUtil) {
		mAudioUtil = audioUtil;
	}

	public void setAudioRecorderListener(IAudioRecorderListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if (!isEnabled() || mAudioUtil == null) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startRecord();
			break;
		case MotionEvent.ACTION_UP:
			stopRecord();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mRecording) {
				mRecording = false;
				mAudioUtil.cancelRecord();
				fail();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mRecording) {
			mRecording = false;
			mAudioUtil.cancelRecord();
		}
	}

	private void startRecord() {
		try {
			mAudioUtil.startRecord();
			mRecording = true;
		} catch (IOException e) {
			Log.e(TAG, "cannot start recording", e);
			fail();
		}
	}

	private void stopRecord() {
		if (!mRecording) {
			return;
		}
		mRecording = false;
		File file = mAudioUtil.stopRecord();
		if (file == null) {
			fail();
			return;
		}
		if (mListener != null) {
			if (mWaveConverter != null) {
				try {
					mListener.onRecordConvertedBuffer(mWaveConverter.convert(file));
				} catch (IOException e) {
					Log.e(TAG, "cannot read recording", e);
				}
			}
			mListener.onRecordComplete(file.getAbsolutePath(), file.length());
		}
	}

	private void fail() {
		if (mListener != null) {
			mListener.onRecordFail();
		}
	}
}
