/*
 * Records a clip of up to 6 seconds from the camera while the user holds a finger on the preview.
 * The result goes to temporary files beside the paths given in the intent extras. Each camera
 * frame is kept as the latest raw frame. After the first touch, a 100 ms timer hands that frame to
 * a looper thread, which feeds Session and writes one JPEG preview from the first frame it
 * encodes. Touch up pauses the Session recording and touch down resumes it. On the 60th tick the
 * encoder stops the recording and the clip plays back. The Next button renames the temp files to
 * their final paths, and any other exit deletes them.
 */
package com.dorviria.show.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.cache.Utils;
import com.dorviria.show.util.BitmapToolkit;

import im.momo.show.call.overlay.CallOverlayHalf;
import im.momo.show.utils.android.FocusListener;
import im.momo.show.video.Camera2;
import im.momo.show.video.Session;
import im.momo.show.widget.VideoPreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRecordActivity extends Activity implements View.OnClickListener, Camera2.ISink, View.OnTouchListener, SurfaceHolder.Callback, FocusListener.OnFocusListener {

	private static final String TAG = "VideoRecordActivity";
	
	public static final String EXTRAS_PATH = "extras.video.path";
	public static final String EXTRAS_PREVIEW = "extras.video.preview";
	public static final int RESULT_CAMERA_OPEN_FAIL = 101;
	public static final int RESULT_FILE_CREATE_FAIL = 102;

	/**
	 * Progress is counted in timer ticks, not camera frames, so the seek bar's max and both
	 * completion checks compare against this count.
	 */
	private static final int FRAME_TOTAL = 60; //60 * 100 ms = 6s
	private String mPath;
	/**
	 * Recording and preview output are written to these ".tmp" siblings first; mvOrDel later
	 * renames or deletes them.
	 */
	private String mPathTemp;
	private String mPreviewPath;
	private String mPreviewPathTemp;

	/**
	 * Volatile because the Timer thread reads it in DataTimerTask while touch and lifecycle
	 * callbacks on the UI thread change it.
	 */
	private volatile boolean isRecording = false;
	/**
	 * Set by the first touch down; the recording itself is opened later, on the next camera frame.
	 */
	private boolean isRecorded = false; 
	/**
	 * Guards Session.StartRecord so it runs at most once per activity.
	 */
	private boolean isRecordStart = false;
	/**
	 * True only after Next is pressed; it decides whether mvOrDel renames or deletes.
	 */
	private boolean isComplete = false;
	private boolean isCreated;
	private boolean isDestroyed; //a flag for surface
	
	private Camera2 mCamera;
	private VideoPreview mPreview;
	private ProgressBar mSeekBar;
	private View mBtnNext;
	private View mBtnNextInside;
    private View mBtnSwitch;
    private View mBtnClose;
    private View mMaskBottom;
    private View mMaskTop;
    private TextView mTextHint;
    private ViewGroup mRootView;
    private View mImageGuide;
	
	private EncodeThread mEncodeThread = new EncodeThread();
	/**
	 * Replaced on every accepted camera frame; the timer sends whatever frame is current, so the
	 * same frame is sent again if no new one arrived within 100 ms.
	 */
	private DataRaw mLatestRaw;
	/**
	 * Incremented only by DataTimerTask; reaching FRAME_TOTAL ends recording, and
	 * needEncode/isRecordComplete are exact complements of each other.
	 */
	private volatile int frameEncoded = 0;
	private Timer mTimer;
	private FocusListener mFocusListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mPath = getIntent().getStringExtra(EXTRAS_PATH);
		mPathTemp = mPath + ".tmp";
		mPreviewPath = getIntent().getStringExtra(EXTRAS_PREVIEW);
		mPreviewPathTemp = mPreviewPath + ".tmp";
		if(TextUtils.isEmpty(mPath)) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			mCamera = new Camera2(this);
			setContentView(R.layout.video_record_activity);
			mRootView = (ViewGroup) findViewById(R.id.layout_root);
			mRootView.setOnTouchListener(this);
			int width = CallOverlayHalf.getSmaller(this);
			int height = CallOverlayHalf.getLarger(this);
			// Height of each mask bar, e.g. a 720x1280 screen gives (1280-720)/2 = 280, leaving a
			// centred 720x720 window between the masks.
			int extra = (height - width) / 2;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, extra);
			// The bottom mask is placed by top margin when a hardware menu key exists and by bottom
			// gravity otherwise.
			if(Utils.hasHoneycomb() && hasPermanentMenuKey()) {
				params.gravity = Gravity.TOP;
				params.topMargin = width + extra;
			} else {
				params.gravity = Gravity.BOTTOM;
			}
			mMaskBottom = findViewById(R.id.mask_bottom);
			mMaskBottom.setLayoutParams(params);
			mMaskTop = findViewById(R.id.mask_top);
			params = new FrameLayout.LayoutParams(width, extra);
			mMaskTop.setLayoutParams(params);
			mPreview = (VideoPreview) findViewById(R.id.preview);
			setPreviewVideo();
			mPreview.setKeepScreenOn(true);
			
			SurfaceHolder sh = mPreview.getHolder();
			sh.addCallback(this);
			mPreview.setOnTouchListener(this);
			
			mSeekBar = (ProgressBar) findViewById(R.id.seekbar_slider);
			mSeekBar.setMax(FRAME_TOTAL);
			
			mBtnNext = findViewById(R.id.video_next);
			mBtnNextInside= findViewById(R.id.video_next_btn);
			mBtnSwitch= findViewById(R.id.video_switch);
			mBtnClose= findViewById(R.id.video_close);
			
			if(Camera2.isSwitchable()) {
				mBtnSwitch.setVisibility(View.VISIBLE);
			} else {
				mBtnSwitch.setVisibility(View.GONE);
			}
			mTextHint = (TextView) findViewById(R.id.video_processing);
			mImageGuide = findViewById(R.id.camera_guide);
			mBtnNext.setOnClickListener(this);
			mBtnNextInside.setOnClickListener(this);
			mBtnSwitch.setOnClickListener(this);
			mBtnClose.setOnClickListener(this);
			mMaskTop.setOnTouchListener(this);
			mMaskBottom.setOnTouchListener(this);
			// Started here so its Handler exists before recording begins; until run() creates
			// mHandler, callers see null and skip sending.
			mEncodeThread.start();
			
			mFocusListener = new FocusListener(this);
			mFocusListener.setOnFocusListener(this);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean hasPermanentMenuKey() {
		ViewConfiguration cfg = ViewConfiguration.get(this);
		return cfg.hasPermanentMenuKey();
	}
	
	private void setPreviewVideo() {
		if(needEncode()) {
			int width = CallOverlayHalf.getSmaller(this);
			// Sets a 3:4 box for the live preview, e.g. width 720 gives 720*4/3 = 960.
			int height = (int) Math.floor(width * 4 / 3);
			android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.gravity = Gravity.CENTER;
			mPreview.setLayoutParams(params);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// isCreated ensures the surface exists before reopening the camera; once recording is
		// complete, the camera stays closed for playback.
		if(isCreated && !isRecordComplete()) {
			mCamera.resume();
		}
		if(null != mFocusListener) {
			mFocusListener.resume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Lifting of the finger may never be delivered while paused, so recording stops here to
		// keep the timer from counting ticks.
		isRecording = false;
		if(!isRecordComplete()) {
			mCamera.pause();
		}
		if(null != mFocusListener) {
			mFocusListener.pause();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != mTimer) {
			mTimer.cancel();
		}
		// DO_STOP_FORCE ends the Session recording and quits the looper so the thread does not
		// outlive the activity.
		if(null != mEncodeThread.mHandler && mEncodeThread.isAlive()) {
			mEncodeThread.mHandler.obtainMessage(EncodeThread.DO_STOP_FORCE).sendToTarget();
		}
		if(null != mCamera) {
			mCamera.close();
		}
		// Any exit other than Next discards the temporary recording and preview.
		if(!isComplete) {
			mvOrDel();
		}
	}
	
	private void mvOrDel() {
		mvOrDel(mPath, mPathTemp);
		mvOrDel(mPreviewPath, mPreviewPathTemp);
	}
	
	/**
	 * With a null destination nothing is touched; otherwise the temp file is renamed when
	 * isComplete is set, or deleted if it exists.
	 */
	private void mvOrDel(String dest, String src) {
		if(null == dest) {
			return;
		}
		File file = new File(src);
		File file2 = new File(dest);
		if(isComplete){
			file.renameTo(file2);
		} else if(file.exists()){
			file.delete();
		}
	}

	class EncodeThread extends Thread {
		
		public static final int DO_ENCODE = 0;
		public static final int DO_PAUSE = 1;
		public static final int DO_RESUME = 2;
		public static final int DO_STOP = 3;
		public static final int DO_STOP_FORCE = 4;
		/**
		 * Created on the encoder thread inside run(), so it stays null for a short time after
		 * start().
		 */
		public Handler mHandler;
		private Looper mLooper;
		private boolean isStart = false;
		
		public EncodeThread() {
			setName(EncodeThread.class.getName());
		}
		
		@TargetApi(Build.VERSION_CODES.FROYO)
		private void saveImage(byte[] data, int format, int width, int height, int rotate) {
			String path = mPreviewPath;
			if(TextUtils.isEmpty(path)) {
				return;
			}
			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, width, height);
			YuvImage yuvimage = new YuvImage(data, format, width, height, null);
			yuvimage.compressToJpeg(rect, 100, outstr);
			Bitmap bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size());
			try {
				outstr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The unrotated bitmap is recycled right after rotation, so only the rotated copy is
			// held while writing.
			Bitmap rotated = BitmapToolkit.rotateBitmap(bmp, rotate);
			if(null != bmp) {
				bmp.recycle();
				bmp = null;
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(mPreviewPathTemp);
				rotated.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(null != rotated) {
					rotated.recycle();
					rotated = null;
				}
				if(null != fos) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		@SuppressLint("HandlerLeak")
		@Override
		public void run() {
			super.run();
			// Prepares a looper on this thread so the Handler below processes messages in order:
			// encode, pause, resume, stop.
			Looper.prepare();
			mLooper = Looper.myLooper();
			mHandler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					switch (msg.what) {
					case DO_ENCODE:
						DataRaw raw = (DataRaw) msg.obj;
						Session.SendVideo(raw.data, raw.width, raw.height, raw.format, raw.rotate);
						// isStart limits the preview image to the first encoded frame; YuvImage
						// needs Froyo, so older devices get no preview file.
						if(!isStart) {
							if(Utils.hasFroyo()) {
								saveImage(raw.data, raw.format, raw.width, raw.height, raw.rotate);
							}
							isStart = true;
						}
						break;
					case DO_PAUSE:
						Session.PauseRecord();
						break;
					case DO_RESUME:
						Session.ResumeRecord();
						break;
					case DO_STOP:
					case DO_STOP_FORCE:
						// StopRecord is called whenever StartRecord has opened a recording (the
						// timer is made right after it), even if no timer tick has sent a frame yet.
						if(null != mTimer) {
							Session.StopRecord();
						}
						// The view changes must run on the UI thread; playback is skipped when the
						// surface has already been destroyed.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCamera.close();
								mTextHint.setVisibility(View.GONE);
								mBtnNext.setVisibility(View.VISIBLE);
								if(!isDestroyed) {
									mPreview.play(mPathTemp);
								}
								mBtnSwitch.setVisibility(View.GONE);
							}
						});
						if(msg.what == DO_STOP_FORCE) {
							Log.e(TAG, "stopped force");
						}
						// Quitting ends Looper.loop(), so the thread finishes and later messages
						// are dropped; the timer's isAlive check then stops sending frames.
						mLooper.quit();
						break;
					}
				};
			};
			Looper.loop();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Either Next view returns both paths with RESULT_OK; isComplete must be set before
		// mvOrDel so the temp files are renamed rather than deleted.
		if(id == mBtnNext.getId() || id == mBtnNextInside.getId()) {
			Intent intent = new Intent();
			intent.putExtra(EXTRAS_PATH, mPath);
			intent.putExtra(EXTRAS_PREVIEW, mPreviewPath);
			setResult(RESULT_OK, intent);
			isComplete = true;
			mvOrDel();
			finish();
		} else if(id == mBtnSwitch.getId()) {
			mCamera.switchCamera();
		} else if(id == mBtnClose.getId()) {
			showAlertToDeleteIfNeeded();
		} else if(id == mImageGuide.getId()) {
			mImageGuide.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onFocus() {
		// Autofocus is requested only between takes, so the focus does not shift while a clip is
		// being captured.
		if(!isRecordComplete() && !isRecording) {
			autoFocus();
		}
	}
	
	protected void autoFocus() {
		if(null != mCamera) {
			mCamera.autoFocus();
		}
	}
	
	private boolean isRecordComplete() {
		return frameEncoded >= FRAME_TOTAL;
	}
	
	@Override
	public void onCameraOutput(byte[] data, int width, int height, int format) {
		// Only 480- or 240-high frames are accepted; any other size asks the camera to drop to a
		// smaller preview, and that frame is discarded.
		if(height != 480 && height != 240) {
			mCamera.forceSmall();
		} else if(null != data) {
			mLatestRaw = new DataRaw();
			mLatestRaw.data = data;
			mLatestRaw.width = width;
			mLatestRaw.height = height;
			mLatestRaw.format = format;
			mLatestRaw.rotate = mCamera.getRotateDegree();
			// The first frame after the first touch opens the recording with that frame's size, so
			// width and height come from real camera output.
			if(isRecorded && !isRecordStart) {
				isRecordStart = true;
				// If the output file cannot be created, the activity ends with
				// RESULT_FILE_CREATE_FAIL before any timer is made.
				if(!Session.StartRecord(mPathTemp, width, height)) {
					setResult(RESULT_FILE_CREATE_FAIL);
					finish();
					return;
				}
				// With period 100 ms, 60 recording ticks make 6 seconds of held touch, regardless
				// of the camera frame rate.
				mTimer = new Timer();
				mTimer.schedule(new DataTimerTask(), 0, 100);
			}
			// Mirrors the tick count on the seek bar, and stops recording once the count reaches
			// the limit.
			if(isRecording) {
				if(!isRecordComplete()) {
					int progress = frameEncoded;
					mSeekBar.setProgress(progress);
				} else {
					isRecording = false;
				}
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		int id = v.getId();
		// The preview and mask views consume the gesture so they also receive the UP event; the
		// root view returns false.
		if(id == mPreview.getId() || id == mMaskBottom.getId() || id == mMaskTop.getId()) {
			ret = true;
		}
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// After completion, touches are ignored so a finished clip cannot be extended.
			if(isRecordComplete()) {
				return false;
			} else if(!isRecorded) {
				isRecorded = true;
			} else {
				if(null != mEncodeThread.mHandler) {
					mEncodeThread.mHandler.obtainMessage(EncodeThread.DO_RESUME).sendToTarget();
				}
			}
			isRecording = true;
		} else if(MotionEvent.ACTION_OUTSIDE == event.getAction() ||
				MotionEvent.ACTION_UP == event.getAction()) {
			// Pauses only if a take has started and the limit is not reached; at the limit,
			// DO_STOP handles the end instead.
			if(isRecorded) {
				int progress = frameEncoded;
				mSeekBar.setProgress(progress);
				if(!isRecordComplete()) {
					if(null != mEncodeThread.mHandler) {
						mEncodeThread.mHandler.obtainMessage(EncodeThread.DO_PAUSE).sendToTarget();
					}
				}
			}
			isRecording = false;
		}
		return ret;
	}
	
	/**
	 * Runs on the UI thread after each tick; at the limit it closes the camera, shows the
	 * processing hint and asks the encoder to stop.
	 */
	public void onProgressChanged(int progress) {
		if(isRecordComplete()) {
			mCamera.close();
			mTextHint.setVisibility(View.VISIBLE);
			mTextHint.setText(getText(R.string.video_record_hint));
			mBtnSwitch.setVisibility(View.GONE);
			if(null != mEncodeThread.mHandler) {
				mEncodeThread.mHandler.obtainMessage(EncodeThread.DO_STOP).sendToTarget();
			}
		}
	}
	
	/**
	 * Each tick while touched and the encoder is alive counts one unit of progress, and queues the
	 * latest frame for encoding.
	 */
	class DataTimerTask extends TimerTask {
		@Override
		public void run() {
			if(isRecording) {
				if(null != mEncodeThread.mHandler && mEncodeThread.isAlive()) {
					if(!isRecordComplete()) {
						frameEncoded ++;
						mSeekBar.setProgress(frameEncoded);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onProgressChanged(frameEncoded);
							}
						});
						// Passes the DataRaw object by reference, so a later camera frame replaces
						// mLatestRaw without changing the frame already queued.
						mEncodeThread.mHandler.obtainMessage(EncodeThread.DO_ENCODE, mLatestRaw).sendToTarget();
					}
				}
			}
		}
	}
	
	class DataRaw {
		public byte[] data;
		public int width;
		public int height;
		public int format;
		public int rotate;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isDestroyed = false;
		isCreated = true;
		// After a finished recording, the surface plays the temp file instead of opening the
		// camera; camera open failure ends with RESULT_CAMERA_OPEN_FAIL.
		if(!needEncode() || mCamera.runDefault(mPreview)) {
			mPreview.play(mPathTemp);
		} else {
			setResult(RESULT_CAMERA_OPEN_FAIL);
			finish();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isDestroyed = true;
		mCamera.close();
		mPreview.stop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// While still recording, the preview is resized to the surface's reported size, centred.
		if(needEncode()) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.gravity = Gravity.CENTER;
			mPreview.setLayoutParams(params);
		}
	}
	
	private boolean needEncode() {
		return frameEncoded < FRAME_TOTAL;
	}
	
	/**
	 * Before completion, closing leaves without a prompt (onDestroy then deletes the temp files);
	 * after completion, the user must confirm discarding the clip.
	 */
	private void showAlertToDeleteIfNeeded() {
		if(needEncode()) {
			finish();
		} else {
			showAlertToDelete();
		}
	}
	
	private void showAlertToDelete() {
		com.dorviria.show.util.Utils.showMessageDialog(this, getString(R.string.video_record_return),
				getString(R.string.video_record_return_content), getString(R.string.ok),
				getString(R.string.cancel), new com.dorviria.show.util.Utils.OnDialogDismissListener() {
					@Override
					public void onOk() {
						VideoRecordActivity.this.finish();
					}
				}, null);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back asks for confirmation only once a clip exists; otherwise the default back handling
		// applies.
		if(keyCode == KeyEvent.KEYCODE_BACK && !needEncode()) {
			showAlertToDelete();
			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}
}
