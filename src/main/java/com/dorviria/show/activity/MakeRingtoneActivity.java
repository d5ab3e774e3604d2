/*
 * Lets the user preview and record against a ringtone passed in as JSON under EXTRA_RINGTONE, then
 * hands the same intent back with RESULT_OK on save. onCreate parses the ringtone and looks for a
 * cached copy keyed by the MD5 of its URL and its name. If none is found it asks FileService to
 * download one, and the bound service connection lets mFileDownloadListener enable the controls
 * once that file arrives. Playback builds a new MediaPlayer from the cached path, and
 * HandlerInvocation reposts itself on timerHandler to refresh the seek bar and time text until
 * playback is stopped or the activity is destroyed.
 */
package com.dorviria.show.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import bz.tsung.media.audio.AudioRecorder;
import bz.tsung.media.audio.AudioUtil;

import com.dorviria.show.R;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.util.DateFormater;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 制作铃声的组件
 *
 */
public class MakeRingtoneActivity extends BaseActivity implements View.OnClickListener,
AudioRecorder.IAudioRecorderListener {

	/** log标签 */
	private static final String TAG = "MakeRingtoneActivity";
	/** 传递铃声信息(JSON)的Intent键 */
	public static final String EXTRA_RINGTONE = "ringtone";
	/** 传递过来的Intent */
	public Intent mRingtoneIntent = null;
	/** 铃声信息对象 */
	public RingtoneInfo mRingtoneInfo = null;
	/** 铃声播放器 */
	public MediaPlayer mMediaPlayer = null;

	/** 铃声名称控件 */
	private TextView mTextRingtoneName = null;
	/** 铃声下载组件布局 */
	private LinearLayout mLayoutDownloading = null;
	/** 进度条组件 */
	private SeekBar mSeekBar = null;
	/** 播放时长组件 */
	private TextView mTextTimeProgress = null;
	/** 总时长组件 */
	private TextView mTextDuration = null;
	/** 录音组件 */
	private AudioRecorder mBtnRecord = null;
	/** 回放录音组件 */
	private Button mBtnPlayBack = null;
	/** 保存录音组件 */
	private Button mBtnSave = null;
	/** 铃声的总时长*/
	private int mTotalDuration = 0;
	/** 时间轴任务服务对象标识 */
	private HandlerInvocation handlerInvocation = new HandlerInvocation();
	/** 进度刷新倒计时服务 */
	private Handler timerHandler = new Handler();
	/** 进度条刷新时长 */
	private final int updateInterval = 500;
	/** 录音工具类 */
	private AudioUtil mAudioUtil;
	/**
	 *  创建活动
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.make_ringtone));
		setContentView(R.layout.make_ringtone_activity);
		mRingtoneIntent = getIntent();
		// If the extra is missing or its JSON fails to parse, mRingtoneInfo stays null and the
		// else branch below shows a toast and finishes, so later methods can rely on a ringtone
		// with a non-empty URL.
		if(getIntent().hasExtra(EXTRA_RINGTONE)){
			//json信息
			String payload = getIntent().getStringExtra(EXTRA_RINGTONE);

			try {
				JSONObject object = new JSONObject(payload);
				
				// 解析
				mRingtoneInfo = new RingtoneInfoParser().parse(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(mRingtoneInfo != null && !TextUtils.isEmpty(mRingtoneInfo.getUrl())) { //铃声信息有效
			//铃声名称
			mTextRingtoneName = (TextView)findViewById(R.id.text_name);
			mTextRingtoneName.setText(mRingtoneInfo.getName());
			//下载中布局
			mLayoutDownloading = (LinearLayout)findViewById(R.id.layout_downloading);
			// 进度条
			mSeekBar = (SeekBar)findViewById(R.id.seekbar_slider);
			// Seeking, recording and playback stay disabled until the audio file exists locally,
			// because both the duration and playback need its cached path; they are enabled
			// further down for a cached file, or by mFileDownloadListener once the download
			// reports 100.
			mSeekBar.setEnabled(false);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    @Override
			    public void onStopTrackingTouch(SeekBar seekBar) {
			    }

			    @Override
			    public void onStartTrackingTouch(SeekBar seekBar) {
			    }

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					Log.i(TAG, "progress:"+progress+" fromUser:"+fromUser);
					if(fromUser) { //用户拖动
						// 修改当前播放进度
						int duration = progress*mTotalDuration/100;
						if(duration > mTotalDuration) {
							duration = mTotalDuration;
						}
						modifyRingtonePlayProgress(duration);
					}
				}
			});

			// 播放进度
			mTextTimeProgress = (TextView)findViewById(R.id.text_time_progress);
			mTextTimeProgress.setText("00:00");
			// 总时长
			mTextDuration = (TextView)findViewById(R.id.text_duration);
            mAudioUtil = new AudioUtil(this);
			mBtnRecord = (AudioRecorder)findViewById(R.id.btn_record);
			mBtnRecord.setEnabled(false);
            mBtnRecord.setAudioUtil(mAudioUtil);
			mBtnRecord.setAudioRecorderListener(this);
			mBtnPlayBack = (Button)findViewById(R.id.btn_playback);
			mBtnPlayBack.setEnabled(false);
			mBtnPlayBack.setOnClickListener(this);
			mBtnSave = (Button)findViewById(R.id.btn_save);
			mBtnSave.setEnabled(true);
			mBtnSave.setOnClickListener(this);

			// 绑定音频下载服务
			Intent bindService = new Intent(this, FileService.class);
			// Through this binding mServiceConn registers mFileDownloadListener with the service,
			// which is how the screen learns that the download started below has finished;
			// onDestroy removes the listener and unbinds.
			bindService(bindService, mServiceConn, BIND_AUTO_CREATE);
			
			// The cache key is the MD5 of the URL plus the ringtone name; the playback button
			// rebuilds the same key, and the download listener compares it with the fid the
			// service reports.
			String fid = FileToolkit.calculateMd5(mRingtoneInfo.getUrl());
			FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
			boolean isExist = ft.isExist(fid, mRingtoneInfo.getName());
			if(isExist) { // 本地已有下载缓存
				// 隐藏下载布局
				mLayoutDownloading.setVisibility(View.GONE);
				// 可播放
				String path = ft.getPath(fid, mRingtoneInfo.getName());
				// 加载铃声
				initRingtoneProgress(path);
			    mSeekBar.setEnabled(true);
                mBtnRecord.setEnabled(true);
				mBtnPlayBack.setEnabled(true);
			} else {
				// 显示下载布局
				mLayoutDownloading.setVisibility(View.VISIBLE);
				// 本地铃声不存在，需要下载
				Intent service = new Intent(this, FileService.class);
				service.putExtra("url", mRingtoneInfo.getUrl());
				service.putExtra("fid", fid);
				service.putExtra("name", mRingtoneInfo.getName());
				service.putExtra("mime", mRingtoneInfo.getMime());
				service.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
				service.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
				// The service gets the same fid, name and directory that isExist and getPath later
				// use, so the downloaded file is found under the key this activity computes.
				startService(service);
			}
		}else {
			Utils.displayToast("解析铃声信息出错啦", Toast.LENGTH_SHORT);
			// 关闭界面
			finish();
		}
	}

	/**
	 * 当activity可见时调用
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * 选项菜单处理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			status = true;
			break;
		default:
			status = super.onOptionsItemSelected(item);
			break;
		}
		return status;
	}

	/**
	 * 初始铃声的进度，总时长，当前播放进度，更新铃声信息
	 */
	private void initRingtoneProgress(String path) {
		try {
			// If reading the duration throws, mTotalDuration keeps its earlier value (0 at first),
			// and both the seek handler and displayProgress scale by it.
			mTotalDuration = RingtoneToolkit.getAudioDuration(path);
			mTextDuration.setText(DateFormater.milliSecondsToDefaultTimer(mTotalDuration));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 修改铃声播放进度
	 * 
	 * @param progress 播放位置(毫秒)
	 */
	private void modifyRingtonePlayProgress(int progress) {
		// Does nothing before the first playback press, because mMediaPlayer is only created in
		// playRingtone.
		if(mMediaPlayer != null) {
			try {
				mMediaPlayer.seekTo(progress);

				if(mMediaPlayer.isPlaying()) {
					mMediaPlayer.start();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * 显示铃声进度
	 */
	private void displayProgress() {
		if(mMediaPlayer != null) {
			try {
				//铃声进度
				int currentPosition = mMediaPlayer.getCurrentPosition();
				mTextTimeProgress.setText(DateFormater.milliSecondsToDefaultTimer(currentPosition));
				// Converts the position to a percentage, e.g. 15000 ms of 30000 ms gives 50;
				// positions at or past the end are pinned to 100. If mTotalDuration is 0 the
				// division throws, the general catch swallows it, and the bar keeps its old value
				// while the time text has already changed.
				int progress = (currentPosition*100)/mTotalDuration;
				if(currentPosition >= mTotalDuration) {
					progress = 100;
				}
				mSeekBar.setProgress(progress);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 播放铃声
	 */
	private void playRingtone(String path) {
		Log.i(TAG, "filePath:"+path);
		try {
			// A new player is created on every playback press and the previous one is
			// released first. Only the most recent player is reachable through mMediaPlayer.
			if(mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.reset();
			File file = new File(path);
			FileInputStream is = new FileInputStream(file.getAbsoluteFile());
			try {
				mMediaPlayer.setDataSource(is.getFD(), 0, file.length());
			} finally {
				is.close();
			}

			// prepare blocks until the source is ready, so start can follow directly; the refresh
			// task is posted only after playback begins and keeps running until mediaPlayerStop or
			// onDestroy removes it.
			mMediaPlayer.prepare();
			mMediaPlayer.start();

			// 启动进度刷新
			timerHandler.postDelayed(handlerInvocation, updateInterval);

			// 播放完毕后循环播放
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					try {
						// Restarting in the completion callback makes the ringtone loop until the
						// user presses stop.
						mMediaPlayer.start();
					} catch(Exception e) {
						Log.e(TAG, "loop play music error:"+e.getMessage());
						e.printStackTrace();
					}
				}
			});      			
		} catch (IOException e) {
			Log.e(TAG, "play music error:"+e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 组件事件处理
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {

		case R.id.btn_playback: { // 回放
            // The button label doubles as the play state: while it shows the stop string, a press
            // stops playback and restores the label; otherwise it rebuilds the cached path from
            // the MD5 key and starts a fresh player.
            if(mBtnPlayBack.getText().equals(getString(R.string.stop))){
                mBtnPlayBack.setText(getString(R.string.play_back));
                mediaPlayerStop();
            } else {
                mBtnPlayBack.setText(getString(R.string.stop));
                String fid = FileToolkit.calculateMd5(mRingtoneInfo.getUrl());
                FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
                String path = ft.getPath(fid, mRingtoneInfo.getName());
                playRingtone(path);
            }
			break;
		}

		case R.id.btn_save: { //保存
			saveRingtone();
			break;
		}
		}
	}

	/**
	 * 设置返回结果，并关闭该会话
	 */
	private void saveRingtone() {
		// 设置返回码
		setResult(RESULT_OK, mRingtoneIntent);

		// 关闭该会话
		finish();
	}

	/**
	 * 铃声暂停
	 */
	private void mediaPlayerPause() {
		if(mMediaPlayer != null) {
			try {
				mMediaPlayer.pause();
				//停止进度
				timerHandler.removeCallbacks(handlerInvocation);
				// 显示进度
				displayProgress();

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 铃声播放
	 */
	private void mediaPlayerPlay() {
		if(mMediaPlayer != null) {
			try {
				// 跳转播放偏移
				mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition());
				mMediaPlayer.start();
				// 启动进度刷新
				timerHandler.postDelayed(handlerInvocation, updateInterval);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 停止回放
	 */
	private void mediaPlayerStop() {
		if(mMediaPlayer != null) {
			try {
				// A stopped player must be prepared again before it can restart, which is why the
				// next playback press builds a new player in playRingtone instead of reusing this
				// one.
				mMediaPlayer.stop();
				// 停止进度刷新
				timerHandler.removeCallbacks(handlerInvocation);

				//显示进度条到起始位置
				mSeekBar.setProgress(0);
				mTextTimeProgress.setText("00:00");
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	// 时间轴任务
	private class HandlerInvocation implements Runnable {

		/**
		 * 时间轴计时
		 */
		@Override
		public void run() {
			// Reposts itself every updateInterval (500 ms) on timerHandler, so the display
			// refreshes twice a second until removeCallbacks is called.
			displayProgress();

			// 下次循环
			timerHandler.postDelayed(handlerInvocation, updateInterval);
		}
	}

	/**
	 * 
	 * 活动销毁时调用
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mMediaPlayer != null) {
			try {
				// The refresh task is removed before release so it can no longer query a released
				// player.
				timerHandler.removeCallbacks(handlerInvocation);
				mMediaPlayer.stop();
				mMediaPlayer.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 解绑下载服务
		try {
			// unbindService does not call onServiceDisconnected itself, so it is called by hand
			// first to remove mFileDownloadListener from the service.
			mServiceConn.onServiceDisconnected(null);
			unbindService(mServiceConn);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	FileService.IDownloadProgressUpdateListener mFileDownloadListener = new FileService.IDownloadProgressUpdateListener() {

		@Override
		public void onProgressUpdate(String fid, int nProgress) {
			Log.i("file_download", "fid:"+fid+" progress:"+nProgress);

			// 更新下载进度条
			if(nProgress == 100) { //下载完成
				String md5Url = FileToolkit.calculateMd5(mRingtoneInfo.getUrl());
				if(!TextUtils.isEmpty(md5Url) && !TextUtils.isEmpty(fid)) {
					if(md5Url.equals(fid)) { //下载完毕
						// 隐藏Loading
						mLayoutDownloading.setVisibility(View.GONE);

						// 显示铃声(下载完毕)
						FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
						boolean isExist = ft.isExist(md5Url, mRingtoneInfo.getName());
						if(isExist) { // 本地已有下载缓存
							String path = ft.getPath(md5Url, mRingtoneInfo.getName());
							// 加载铃声
							initRingtoneProgress(path);

							mSeekBar.setEnabled(true);
                            mBtnRecord.setEnabled(true);
							mBtnPlayBack.setEnabled(true);
						}
					}
				}
			}
		}
	};

	/** 服务连接器 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		// Set in onServiceConnected; if the binding never connected it stays null and the manual
		// disconnect in onDestroy removes nothing.
		FileService downloadService = null;

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if(downloadService != null) {
				downloadService.removeDownloadProgressUpdateListener(mFileDownloadListener);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("file_download", "Service Connected");

			FileService.LocalBinder localBinder = (FileService.LocalBinder)service;
			downloadService = localBinder.getService();

			// 设置下载监听器
			downloadService.addDownloadProgressUpdateListener(mFileDownloadListener);
		}
	};

    @Override
    public void onRecordConvertedBuffer(byte[] buffer) {
    }

    @Override
    public void onRecordFail() {
    }

    @Override
    public void onRecordComplete(String filePath, long size) {
        // The finished recording is only logged; its path is not kept or used by this activity.
        Log.i(TAG, "onRecordComplete: "+filePath);
        File file = new File(filePath);
        if(file.exists()) {
            Log.i(TAG, "file exists: "+size);
        }
    }

}
