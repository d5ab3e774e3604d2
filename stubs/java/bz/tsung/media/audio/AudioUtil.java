package bz.tsung.media.audio;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for bz.tsung.media.audio.AudioUtil, which is not served by any registry. It records
 * the microphone through android.media.MediaRecorder into an AMR narrow-band file (".amr") in the
 * app's cache folder, one recording at a time, for {@link AudioRecorder}. Needs the RECORD_AUDIO
 * permission.
 */
public class AudioUtil {
	private final Context mContext;
	private MediaRecorder mRecorder;
	private File mFile;

	public AudioUtil(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Starts a new recording, ending any that is still running, and returns its file.
	 */
	File startRecord() throws IOException {
		cancelRecord();
		File dir = mContext.getExternalCacheDir();
		if (dir == null) {
			dir = mContext.getCacheDir();
		}
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		File file = new File(dir, "record_" + System.currentTimeMillis() + ".amr");
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			recorder.release();
			file.delete();
			throw e;
		} catch (RuntimeException e) {
			recorder.release();
			file.delete();
			throw new IOException("Cannot start recording", e);
		}
		mRecorder = recorder;
		mFile = file;
		return file;
	}

	/**
	 * Ends the recording and returns its file, or null when nothing was recorded (none running,
	 * or stopped before any sound was written; that file is deleted).
	 */
	File stopRecord() {
		MediaRecorder recorder = mRecorder;
		File file = mFile;
		mRecorder = null;
		mFile = null;
		if (recorder == null) {
			return null;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			file.delete();
			file = null;
		} finally {
			recorder.release();
		}
		return file;
	}

	/** Ends a running recording, if any, and deletes its file. */
	void cancelRecord() {
		File file = stopRecord();
		if (file != null) {
			file.delete();
		}
	}
}
