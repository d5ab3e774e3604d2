package com.dorviria.show.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.util.DateFormater;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.FlurryActions;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;
import com.ringdroid.soundfile.CheapSoundFile;

import java.io.File;
import java.util.UUID;

/**
 * Clips a song into a ringtone. The caller passes the song as "ringtone_path" and "ringtone_name"
 * ("is_baidu_music" when it is a download kept in the temp folder). The user picks a start and an
 * end of at most 40 seconds apart, can listen to the selection, and saves it: the clip is written
 * to the temp folder with CheapSoundFile and returned with RESULT_OK as "ringtone_path",
 * "ringtone_name" and "ringtone_duration" (in seconds).
 */
public class RingtoneEditActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "RingtoneEditActivity";

	public static final String EXTRA_RINGTONE_PATH = "ringtone_path";
	public static final String EXTRA_RINGTONE_NAME = "ringtone_name";
	public static final String EXTRA_IS_BAIDU_MUSIC = "is_baidu_music";
	public static final String EXTRA_RINGTONE_DURATION = "ringtone_duration";

	/** Longest clip, in seconds. */
	private static final int MAX_CLIP_SECONDS = 40;

	private static final int MSG_SAVE_SUCCESS = 1;
	private static final int MSG_SAVE_FAILED = 2;
	private static final int MSG_PLAY_PROGRESS = 3;

	private String mFilePath = "";
	private String mRingtoneName = "";
	private boolean mIsBaiduMusic = false;
	/** Length of the song in seconds. */
	private int mDuration = 0;
	private int mStart = 0;
	private int mEnd = 0;

	private TextView mTextStart = null;
	private TextView mTextEnd = null;
	private TextView mTextClipDuration = null;
	private SeekBar mSeekStart = null;
	private SeekBar mSeekEnd = null;
	private Button mBtnPlay = null;

	private MediaPlayer mPlayer = null;
	private ProgressDialog mProgressDlg = null;
	private boolean mSaving = false;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAY_PROGRESS:
				if (mPlayer != null) {
					try {
						if (!mPlayer.isPlaying() || mPlayer.getCurrentPosition() >= mEnd * 1000) {
							stopPlay();
						} else {
							sendEmptyMessageDelayed(MSG_PLAY_PROGRESS, 200);
						}
					} catch (IllegalStateException e) {
						stopPlay();
					}
				}
				break;
			case MSG_SAVE_SUCCESS: {
				dismissProgress();
				mSaving = false;
				String outPath = msg.getData().getString(EXTRA_RINGTONE_PATH);
				int seconds = msg.getData().getInt(EXTRA_RINGTONE_DURATION);
				Intent data = new Intent();
				data.putExtra(EXTRA_RINGTONE_PATH, outPath);
				data.putExtra(EXTRA_RINGTONE_NAME, mRingtoneName);
				data.putExtra(EXTRA_RINGTONE_DURATION, seconds);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
				break;
			case MSG_SAVE_FAILED: {
				dismissProgress();
				mSaving = false;
				String error = msg.getData().getString("error");
				if (TextUtils.isEmpty(error)) {
					error = getString(R.string.edit_ringtone_error);
				}
				Utils.displayToast(error, Toast.LENGTH_SHORT);
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ringtone_edit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.ringtone_edit_title));
		StatisticsUtils.logEvent(Utils.getContext(), FlurryActions.RINGTONE_EDIT);

		Intent intent = getIntent();
		mFilePath = intent.getStringExtra(EXTRA_RINGTONE_PATH);
		mRingtoneName = intent.getStringExtra(EXTRA_RINGTONE_NAME);
		mIsBaiduMusic = intent.getBooleanExtra(EXTRA_IS_BAIDU_MUSIC, false);

		if (TextUtils.isEmpty(mFilePath) || !new File(mFilePath).isFile()) {
			Utils.displayToast(R.string.ringtone_file_no_exist_tip, Toast.LENGTH_SHORT);
			finish();
			return;
		}
		if (TextUtils.isEmpty(mRingtoneName)) {
			mRingtoneName = new File(mFilePath).getName();
		}

		int durationMillis = 0;
		try {
			durationMillis = RingtoneToolkit.getAudioDuration(mFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDuration = durationMillis / 1000;
		if (mDuration < 1) {
			Utils.displayToast(R.string.audio_exceptional, Toast.LENGTH_SHORT);
			finish();
			return;
		}
		mStart = 0;
		mEnd = Math.min(mDuration, MAX_CLIP_SECONDS);

		((TextView) findViewById(R.id.text_ringtone_name)).setText(mRingtoneName);
		((TextView) findViewById(R.id.text_total_duration)).setText(
				DateFormater.milliSecondsToDefaultTimer(mDuration * 1000L));
		mTextStart = (TextView) findViewById(R.id.text_start_time);
		mTextEnd = (TextView) findViewById(R.id.text_end_time);
		mTextClipDuration = (TextView) findViewById(R.id.text_clip_duration);
		mSeekStart = (SeekBar) findViewById(R.id.seekbar_start);
		mSeekEnd = (SeekBar) findViewById(R.id.seekbar_end);
		mBtnPlay = (Button) findViewById(R.id.btn_play);

		mSeekStart.setMax(mDuration);
		mSeekEnd.setMax(mDuration);
		mSeekStart.setProgress(mStart);
		mSeekEnd.setProgress(mEnd);
		mSeekStart.setOnSeekBarChangeListener(mSeekListener);
		mSeekEnd.setOnSeekBarChangeListener(mSeekListener);
		mBtnPlay.setOnClickListener(this);
		updateTimes();
	}

	/**
	 * Keeps start before end and the clip no longer than MAX_CLIP_SECONDS: moving one end drags
	 * the other along when needed.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!fromUser) {
				return;
			}
			int length = mEnd - mStart;
			if (seekBar == mSeekStart) {
				mStart = Math.min(progress, mDuration - 1);
				if (mEnd <= mStart) {
					// passed the end: the selection moves along with its length
					mEnd = Math.max(mStart + 1, Math.min(mDuration, mStart + length));
				} else if (mEnd - mStart > MAX_CLIP_SECONDS) {
					mEnd = mStart + MAX_CLIP_SECONDS;
				}
			} else {
				mEnd = Math.max(progress, 1);
				if (mStart >= mEnd) {
					mStart = Math.min(mEnd - 1, Math.max(0, mEnd - length));
				} else if (mEnd - mStart > MAX_CLIP_SECONDS) {
					mStart = mEnd - MAX_CLIP_SECONDS;
				}
			}
			mSeekStart.setProgress(mStart);
			mSeekEnd.setProgress(mEnd);
			updateTimes();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			stopPlay();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private void updateTimes() {
		mTextStart.setText(DateFormater.milliSecondsToDefaultTimer(mStart * 1000L));
		mTextEnd.setText(DateFormater.milliSecondsToDefaultTimer(mEnd * 1000L));
		mTextClipDuration.setText(getString(R.string.ringtone_edit_clip_duration, mEnd - mStart));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_play) {
			if (mPlayer != null) {
				stopPlay();
			} else {
				startPlay();
			}
		}
	}

	/** Plays the selection from its start; the handler stops it at its end. */
	private void startPlay() {
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(mFilePath);
			mPlayer.prepare();
			mPlayer.seekTo(mStart * 1000);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlay();
				}
			});
			mPlayer.start();
			mBtnPlay.setText(R.string.stop);
			mHandler.sendEmptyMessageDelayed(MSG_PLAY_PROGRESS, 200);
		} catch (Exception e) {
			Log.e(TAG, "play error: " + e);
			stopPlay();
			Utils.displayToast(R.string.audio_exceptional, Toast.LENGTH_SHORT);
		}
	}

	private void stopPlay() {
		mHandler.removeMessages(MSG_PLAY_PROGRESS);
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mPlayer.release();
			mPlayer = null;
		}
		if (mBtnPlay != null) {
			mBtnPlay.setText(R.string.ringtone_edit_play);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_my_show_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_save:
			saveRingtone();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void saveRingtone() {
		if (mSaving) {
			return;
		}
		stopPlay();
		if (!FileToolkit.available()) {
			Utils.displayToast(getString(R.string.sd_card_not_found), Toast.LENGTH_SHORT);
			return;
		}
		if (FileToolkit.isFullStorage()) {
			Utils.displayToast(getString(R.string.storage_full), Toast.LENGTH_SHORT);
			return;
		}
		StatisticsUtils.logEvent(Utils.getContext(), FlurryActions.RINGTONE_EDIT_SAVE);
		mSaving = true;
		mProgressDlg = ProgressDialog.show(this, null, getString(R.string.ringtone_edit_saving));
		mProgressDlg.setCancelable(false);
		final int start = mStart;
		final int end = mEnd;
		new Thread() {
			@Override
			public void run() {
				clip(start, end);
			}
		}.start();
	}

	/**
	 * Writes the frames from start to end seconds to a new file in the temp folder, keeping the
	 * song's extension, and checks that it plays. Runs off the UI thread.
	 */
	private void clip(int start, int end) {
		String error = "";
		try {
			File source = new File(mFilePath);
			CheapSoundFile soundFile = CheapSoundFile.create(source.getAbsolutePath(),
					new CheapSoundFile.ProgressListener() {
						public boolean reportProgress(double frac) {
							return true;
						}
					});
			if (soundFile == null) {
				String[] components = source.getName().toLowerCase().split("\\.");
				if (components.length < 2) {
					error = getString(R.string.no_extension_error);
				} else {
					error = getString(R.string.bad_extension_error) + " "
							+ components[components.length - 1];
				}
			} else {
				String suffix = "";
				int dot = source.getName().lastIndexOf('.');
				if (dot > -1) {
					suffix = source.getName().substring(dot);
				}
				FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
				String outPath = ft.getPath(FileToolkit.calculateMd5(UUID.randomUUID().toString()), suffix);
				File outFile = new File(outPath);
				if (outFile.exists()) {
					outFile.delete();
				}
				double framesPerSecond = (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
				int startFrame = (int) (start * framesPerSecond + 0.5);
				int endFrame = (int) (end * framesPerSecond + 0.5);
				soundFile.WriteFile(outFile, startFrame, endFrame - startFrame);

				int seconds = 0;
				try {
					seconds = RingtoneToolkit.getAudioDuration(outPath) / 1000;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (outFile.isFile() && outFile.length() > 0) {
					if (seconds < 1) {
						seconds = end - start;
					}
					// A download from the music search is only a temp copy, not needed once clipped.
					if (mIsBaiduMusic && mFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
						source.delete();
					}
					Message msg = mHandler.obtainMessage(MSG_SAVE_SUCCESS);
					msg.getData().putString(EXTRA_RINGTONE_PATH, outPath);
					msg.getData().putInt(EXTRA_RINGTONE_DURATION, seconds);
					mHandler.sendMessage(msg);
					return;
				}
				outFile.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "clip error: " + e);
			error = getString(R.string.read_error);
		}
		Message msg = mHandler.obtainMessage(MSG_SAVE_FAILED);
		msg.getData().putString("error", error);
		mHandler.sendMessage(msg);
	}

	private void dismissProgress() {
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}
		mProgressDlg = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPlay();
	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
