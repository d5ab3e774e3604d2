/*
 * Shows a full-screen, lock-screen preview of a caller show: an image, GIF or video with a looping
 * ringtone and the caller's name, phone and label. Input comes either as one serialized template
 * or as separate extras. Media missing from the local cache is requested from FileService with
 * download intents. The activity also binds to that service so mFileDownloadListener hears when a
 * download finishes; it then matches the finished id against the MD5 of each stored URL, plays
 * that media and clears its waiting flag. Taps close the preview, like the show (a local count
 * update, a service refresh and GiveGiftTask), or apply it. onDestroy unregisters the listener,
 * unbinds the service and releases the player and caches.
 */
package com.dorviria.show.activity;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.GiveGiftTask;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.cache.ImageCache;
import com.dorviria.show.cache.ImageFetcher;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;
import com.umeng.analytics.MobclickAgent;

import im.momo.show.call.overlay.CallOverlayFull;
import im.momo.show.interfaces.parsers.json.template.TemplateParser;
import im.momo.show.interfaces.types.MediaImage;
import im.momo.show.interfaces.types.MediaRing;
import im.momo.show.interfaces.types.MediaVideo;
import im.momo.show.interfaces.types.template.Template;
import im.momo.show.utils.CSBKFilter;
import im.momo.show.utils.ShowUtil;
import im.momo.show.widget.GifSurfaceView;
import im.momo.show.widget.MarqueeTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click handler for every clickable view and as the GIF surface's draw listener,
 * which swaps the placeholder for the playing surface.
 */
public class PreviewActivity extends BaseActivity implements View.OnClickListener,
		GifSurfaceView.ShowPlayListener {
	private static final String TAG = "PreviewActivity";
	/**
	 * The same key is used for the incoming template and for the template JSON returned through
	 * setResult when the show is applied.
	 */
	public static final String EXTRA_TEMPLATE = "template";
	public static final String EXTRA_IMAGE_URL = "image_url";
	public static final String EXTRA_RINGTONE_URL = "ringtone_url";
	public static final String EXTRA_RINGTONE_PATH = "ringtone_path";
	public static final String EXTRA_RINGTONE_MIME = "ringtone_mime";
	public static final String EXTRA_RINGTONE_NAME = "ringtone_name";
	public static final String EXTRA_EVENT_ID = "event_id";
	public static final String EXTRA_LABEL = "label";
	public static final String EXTRA_SHOW_ID = "show_id";
	public static final String EXTRA_PHONE = "phone";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_PRISE_MINE = "prise_mine";
	public static final String EXTRA_PRISE_COUNT = "prise_count";
	public static final String EXTRA_VIDEO_URL = "video_url";
	public static final String EXTRA_VIDEO_MIME = "video_mime";
	public static final String EXTRA_FORCE_APPLY = "force_apply";
	public static final String EXTRA_SHOW = "show";

	/**
	 * Plays the chosen media: a local image file, a video path or the bundled default video.
	 */
	private GifSurfaceView mGifView;

	private ImageFetcher mImageFetcher;
	private Template mTemplate;

	/**
	 * Created with the activity, so posts go to the main looper; CallOverlayFull.setGaus receives
	 * it along with the image URL.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The URL fields default to empty rather than null, so the download listener can test them
	 * with TextUtils.isEmpty; onDestroy nulls the image and ringtone URLs so late callbacks match
	 * nothing.
	 */
	private String mRingtoneUrl = "";
	private String mRingtoneName = "";
	private String mImageUrl = "";
	private String mVideoUrl = "";
	private String mVideoMime = "";
	public ViewGroup mLayoutRoot = null;
	public MediaPlayer mMediaPlayer = null;
	public String mLabel = "";
	private long mEventId = 0;
	/**
	 * Each flag is set when its media had to be downloaded and is cleared by the download
	 * listener; the spinner comes off only when all three are false.
	 */
	private boolean mWaitingForShowImage = false;
	private boolean mWaitingForShowRingtone = false;
	private boolean mWaitingForShowVideo = false;
	/**
	 * Stays null when offline, because no spinner is added then; the listener checks for null
	 * before removing it.
	 */
	private ProgressBar mProgressBarWaiting = null;
	private Button mBtnPrise = null;
	private long mPriseMine = 0;
	private long mPriseCount = 0;
	private long mShowId = 0;
	/**
	 * Kept so that a new GiveGiftTask starts only when none exists or the previous one has
	 * finished.
	 */
	private GiveGiftTask mGiveGiftTask = null;

	/**
	 * Shared by the login and nickname screens, so onActivityResult must re-check both conditions.
	 */
	private final int REQUEST_CODE_LOGIN = 1;

	/**
	 * Defaults to true and is replaced by EXTRA_FORCE_APPLY when present; it feeds isApplying.
	 */
	private boolean isForceApply = true;
	/**
	 * True when there was no template extra but a show extra; mTemplate is then built from the
	 * Show, yet isTemplate still reports false.
	 */
	private boolean noTemplateButHaveShow = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO);
		getSupportActionBar().hide();

		Window win = getWindow();
		// Lets the preview appear over the lock screen, wake the display and keep it on while
		// playing.
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.preview_activity);

		// bind service
		Intent serviceIntent = new Intent(this, FileService.class);
		// Binding is the only way mFileDownloadListener gets registered, through
		// onServiceConnected, so downloads started below can report completion here.
		bindService(serviceIntent, mServiceConn, Service.BIND_AUTO_CREATE);

		String imageUrl = "";
		String phone = "";
		String name = "";
		String ringtoneUrl = "";
		String ringtoneName = "";
		String ringtonePath = "";
		String ringtoneMime = "";

		String videoUrl = "";

		// Template mode takes every URL, MIME type and name from the parsed template; a parse
		// failure ends the activity before any view is set up.
		if (getIntent().hasExtra(EXTRA_TEMPLATE)) {
			try {
				mTemplate = new TemplateParser().parse(new JSONObject(
						getIntent().getStringExtra(EXTRA_TEMPLATE)));
				imageUrl = mTemplate.getImage().getUrl();

				if (mTemplate.getVideo() != null) {
					videoUrl = mTemplate.getVideo().getUrl();
					mVideoMime = mTemplate.getVideo().getMime();
				}
				ringtoneUrl = mTemplate.getRing().getUrl();
				ringtoneMime = mTemplate.getRing().getMime();
				ringtoneName = mTemplate.getRing().getName();
				name = mTemplate.getCreator().getName();
				mLabel = mTemplate.getLabel();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "load template error: " + e.getMessage());
				assert (false);
				finish();
				return;
			}
		} else {
			// parse args
			if (getIntent().hasExtra(EXTRA_IMAGE_URL)) {
				imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
			}

			if (getIntent().hasExtra(EXTRA_VIDEO_URL)) {
				videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
			}
			if (getIntent().hasExtra(EXTRA_VIDEO_MIME)) {
				mVideoMime = getIntent().getStringExtra(EXTRA_VIDEO_MIME);
			}

			if (getIntent().hasExtra(EXTRA_RINGTONE_URL)) {
				ringtoneUrl = getIntent().getStringExtra(EXTRA_RINGTONE_URL);
			}
			if (getIntent().hasExtra(EXTRA_RINGTONE_MIME)) {
				ringtoneMime = getIntent().getStringExtra(EXTRA_RINGTONE_MIME);
			}
			if (getIntent().hasExtra(EXTRA_RINGTONE_PATH)) {
				ringtonePath = getIntent().getStringExtra(EXTRA_RINGTONE_PATH);
			}
			if (getIntent().hasExtra(EXTRA_EVENT_ID)) {
				mEventId = getIntent().getLongExtra(EXTRA_EVENT_ID, 0);
			}

			// A missing show id stays 0, which hides the like button and, with no template, the
			// editor button.
			mShowId = getIntent().getLongExtra(EXTRA_SHOW_ID, 0);
			mPriseMine = getIntent().getLongExtra(EXTRA_PRISE_MINE, 0);
			mPriseCount = getIntent().getLongExtra(EXTRA_PRISE_COUNT, 0);
			mLabel = getIntent().getStringExtra(EXTRA_LABEL);
			phone = getIntent().getStringExtra(EXTRA_PHONE);
			name = getIntent().getStringExtra(EXTRA_NAME);
			ringtoneName = getIntent().getStringExtra(EXTRA_RINGTONE_NAME);
		}

		mLayoutRoot = (ViewGroup) findViewById(R.id.layout_root);
		mLayoutRoot.setOnClickListener(this);

		Log.i(TAG, "onCreate load image");
		// image
		mGifView = (GifSurfaceView) findViewById(R.id.image_gif_surf);
		mGifView.setShowPlayListener(this);

		CallOverlayFull.setGaus(mLayoutRoot, imageUrl, mHandler);

		CallOverlayFull.setSizeToFit(mLayoutRoot);

		// A null active network name counts as offline; offline, no download intent is sent, but
		// the waiting flags are still set and a toast is shown.
		boolean hasNetWork = HttpToolkit.getActiveNetWorkName(this
				.getApplicationContext()) != null;

		// Must happen before loadPreview, which reads mVideoUrl for its placeholder and mImageUrl
		// for the thumbnail.
		mImageUrl = imageUrl;
		mVideoUrl = videoUrl;
		mRingtoneUrl = ringtoneUrl;
		mRingtoneName = ringtoneName;

		// load image
		loadPreview();
		// end load image

		String videoLocal = mVideoUrl;
		// "default_show.mp4" skips caching entirely and is played below with playDefaultVideo.
		if (!TextUtils.isEmpty(mVideoUrl)
				&& !mVideoUrl.equals("default_show.mp4")) {
			if (Utils.isLocalUrl(mVideoUrl)) {
				File localVideo = new File(mVideoUrl);
				if (localVideo.exists()) {
				} else {

				}
			} else {
				// net
				BitmapToolkit bt = new BitmapToolkit(
						BitmapToolkit.DIR_SHOW_VIDEO, mVideoUrl, "", "");
				if (bt.isExist()) {
					videoLocal = bt.getAbsolutePath();
				} else {
					if (hasNetWork) {
						// The "?filetype=mp4" suffix goes only on the request; the fid is the MD5
						// of the bare URL, which is exactly what the listener recomputes from
						// mVideoUrl.
						String downloadUrl = mVideoUrl + "?filetype=mp4";
						Log.i(TAG, "downloadUrl video: " + downloadUrl);

						String md5 = FileToolkit.calculateMd5(mVideoUrl);
						Intent intent = new Intent(this, FileService.class);

						intent.putExtra("url", downloadUrl);
						intent.putExtra("fid", md5);
						intent.putExtra("name", "");
						intent.putExtra("mime", mVideoMime);
						intent.putExtra("cacheDirectory",
								FileToolkit.DIR_SHOW_VIDEO);

						intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
						startService(intent);
					}

					mWaitingForShowVideo = true;
				}
			}
		}

		// Precedence: with neither video nor image, the default video; otherwise video wins over
		// image. A remote image is played now only if already cached; otherwise the listener plays
		// it after download.
		if (TextUtils.isEmpty(mVideoUrl) && TextUtils.isEmpty(imageUrl)) {
			mGifView.playDefaultVideo();
		} else {
			if (!TextUtils.isEmpty(mVideoUrl)) {
				if (mVideoUrl.equals("default_show.mp4")) {
					mGifView.playDefaultVideo();
				} else {
					mGifView.playVideo(videoLocal);
				}
			} else if (!TextUtils.isEmpty(imageUrl)) {
				// The lowercase copy is used only for the scheme test. The original mImageUrl is
				// kept for cache lookup and playback, because the cache key comes from the exact
				// URL. Only "http:" and "https:" count as remote, so any other scheme goes straight
				// to playFile.
				imageUrl = imageUrl.toLowerCase();
				if (imageUrl.startsWith("http:") || imageUrl.startsWith("https:")) {
					BitmapToolkit bt = new BitmapToolkit(
							BitmapToolkit.DIR_SHOW_IMAGE, mImageUrl, "", "");
					if (bt.isExist()) {
						mGifView.playFile(mImageUrl);
					}
				} else {
					mGifView.playFile(mImageUrl);
				}
			}
		}

		// Runs even when a video was chosen, so an uncached remote image is still downloaded.
		if (!TextUtils.isEmpty(imageUrl)) {

			imageUrl = imageUrl.toLowerCase();

			if (imageUrl.startsWith("http:") || imageUrl.startsWith("https:")) {
				BitmapToolkit bt = new BitmapToolkit(
						BitmapToolkit.DIR_SHOW_IMAGE, mImageUrl, "", "");
				if (bt.isExist()) {

				} else {
					if (hasNetWork) {
						Log.i(TAG, "downloadUrl image: " + mImageUrl);
						Intent intent = new Intent(this, FileService.class);

						intent.putExtra("url", mImageUrl);
						// The listener treats this download as the image only if the reported id
						// equals the MD5 of mImageUrl.
						intent.putExtra("fid", bt.getName());
						intent.putExtra("name", "");
						intent.putExtra("cacheDirectory",
								FileToolkit.DIR_SHOW_IMAGE);

						intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
						startService(intent);
					}

					mWaitingForShowImage = true;
				}
			}
		}

		mGifView.setOnClickListener(this);

		// ringtone
		Log.i(TAG, "onCreate load ringtone");

		// An explicit local ringtone path wins; otherwise the audio cache is checked by URL MD5
		// and ringtone name, and only a miss triggers a download.
		if (!TextUtils.isEmpty(ringtonePath)) {
			playRingtone(ringtonePath);
		} else if (!TextUtils.isEmpty(ringtoneUrl)) {
			FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);

			// The same MD5 is sent as the fid and recomputed by the listener from mRingtoneUrl,
			// which is how a finished ringtone is recognized.
			String md5 = FileToolkit.calculateMd5(ringtoneUrl);
			String filePath = ft.getPath(md5, ringtoneName);
			boolean isExist = ft.isExist(md5, ringtoneName);
			if (isExist) {
				playRingtone(filePath);
			} else {
				if (hasNetWork) {
					Log.i(TAG, "downloadUrl ringtone: " + ringtoneUrl);
					Intent intent = new Intent(this, FileService.class);
					intent.putExtra("url", ringtoneUrl);
					intent.putExtra("fid", md5);
					intent.putExtra("name", ringtoneName);
					intent.putExtra("mime", ringtoneMime);
					intent.putExtra("cacheDirectory",
							FileToolkit.DIR_SHOW_AUDIO);
					intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
					startService(intent);
				}

				mWaitingForShowRingtone = true;
			}
		}

		// The spinner is centered in the root frame only when online and at least one media item
		// is pending.
		if (mWaitingForShowImage || mWaitingForShowRingtone
				|| mWaitingForShowVideo) {
			if (!hasNetWork) { // show toast
				Utils.displayToast(R.string.unfound_net_work, Toast.LENGTH_SHORT);
			} else {
				// show waiting indicator
				mProgressBarWaiting = new ProgressBar(this, null,
						android.R.attr.progressBarStyle);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER);
				mLayoutRoot.addView(mProgressBarWaiting, params);
			}
		}

		Log.i(TAG, "onCreate load ringtone end");

		TextView largestTextview = (TextView) findViewById(R.id.text_largest);
		TextView smallerTextview = (TextView) findViewById(R.id.text_smaller);

		MarqueeTextView labelTextview = (MarqueeTextView) findViewById(R.id.text_label);

		// With a name, the name takes the large line and the phone the small one; without a name,
		// the phone moves to the large line.
		if (TextUtils.isEmpty(name)) {
			if (!TextUtils.isEmpty(phone)) {
				largestTextview.setText(phone);
			}
		} else {
			largestTextview.setText(name);

			if (!TextUtils.isEmpty(phone)) {
				smallerTextview.setText(phone);
			}
		}

		if (!TextUtils.isEmpty(mLabel)) {
			labelTextview.setText(mLabel);
		}

		// The info area is clickable only when CSBKFilter is available.
		if (CSBKFilter.available()) {
			View infoBgView = findViewById(R.id.info_bg);
			infoBgView.setOnClickListener(this);
		}
		mBtnPrise = (Button) findViewById(R.id.btn_prise);

		Button btnEditorChoice = ((Button) findViewById(R.id.btn_editor_choice));

		// The like button shows only for a positive show id; a count of 0 or less shows blank
		// text, and a user who already liked it gets a disabled button with no listener.
		if (mShowId > 0) {
			mBtnPrise.setVisibility(View.VISIBLE);
			mBtnPrise.setText("" + mPriseCount);

			if (mPriseCount > 0) {
				mBtnPrise.setText("" + mPriseCount);
			} else {
				mBtnPrise.setText("");
			}

			if (mPriseMine > 0) {
				mBtnPrise.setEnabled(false);
				mBtnPrise.setOnClickListener(null);
			} else {
				mBtnPrise.setEnabled(true);
				mBtnPrise.setOnClickListener(this);
			}
		} else {
			mBtnPrise.setVisibility(View.GONE);
		}

		isForceApply = getIntent().getBooleanExtra(EXTRA_FORCE_APPLY,
				isForceApply);

		// With neither a show id nor a template the editor button is hidden; otherwise
		// noTemplateButHaveShow must be set before isApplying, which depends on it through
		// isTemplate.
		if (mShowId <= 0 && mTemplate == null) {
			btnEditorChoice.setVisibility(View.GONE);
		} else {
			noTemplateButHaveShow = (mTemplate == null && getIntent()
					.hasExtra(EXTRA_SHOW));
			if (isApplying()) {
				btnEditorChoice.setBackgroundResource(R.drawable.use_selector);
			}
			btnEditorChoice.setVisibility(View.VISIBLE);
			btnEditorChoice.setOnClickListener(this);

			// Builds a Template from the Show so the edit screen gets the same shape as template
			// mode; a video is attached only when the show has a video URL.
			if (noTemplateButHaveShow) {
				try {
					Show show = new ShowParser().parse(new JSONObject(
							getIntent().getStringExtra(EXTRA_SHOW)));
					MediaImage image = (MediaImage) new MediaImage().setUrl(
							show.getImageUrl()).setMime(show.getImageMime());

					mTemplate = new Template()
							.setImage(image)
							.setLabel(show.getLabel())
							.setRefID(show.getId())
							.setRing(
									(MediaRing) new MediaRing()
											.setDuration(show
													.getRingtoneDuration())
											.setName(show.getRingtoneTitle())
											.setMime(show.getRingtoneMime())
											.setUrl(show.getRingtoneUrl()));

					if (!TextUtils.isEmpty(show.getVideoUrl())) {
						MediaVideo video = (MediaVideo) new MediaVideo()
								.setDuration(show.getVideoDuration())
								.setSnapshot(
										new MediaVideo.Snapshot()
												.setUrl(show
														.getVideoSnapshotUrl())
												.setMime(show
														.getVideoSnapshotMime()))
								.setMime(show.getVideoMime()).setUrl(
										show.getVideoUrl());

						mTemplate.setVideo(video);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets up the image fetcher once, guarded by null; the placeholder is the video drawable when
	 * a video URL exists, and the thumbnail loads into image_preview until the surface draws.
	 */
	private void loadPreview() {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "show_thumb_130");
		if (mImageFetcher == null) {
			Log.i(TAG, "init imageFetcher");
			// A quarter of the app memory is given to the in-memory cache.
			cacheParams.setMemCacheSizePercent(0.25f);

			mImageFetcher = new ImageFetcher(this, 320);
			mImageFetcher
					.setLoadingImage(TextUtils.isEmpty(mVideoUrl) ? R.drawable.empty_photo
							: R.drawable.empty_video);
			mImageFetcher.addImageCache(getSupportFragmentManager(),
					cacheParams);
			mImageFetcher.setImageFadeIn(false);
			mImageFetcher.loadImage(mImageUrl,
					(ImageView) findViewById(R.id.image_preview));
		} else {
			Log.i(TAG, "has init imageFetcher");
		}

	}

	/**
	 * Decides whether the editor button applies this show (result or edit screen) or sets it as
	 * editor choice: true for parsed templates, forced apply, or when CSBKFilter is unavailable.
	 */
	private boolean isApplying() {

		return isTemplate() || isForceApply
				|| !CSBKFilter.available();
	}

	/**
	 * False for a template built from a Show, so info_bg clicks and applying treat that case like
	 * a plain show.
	 */
	private boolean isTemplate() {
		return mTemplate != null && !noTemplateButHaveShow;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the analytics session together with the ringtone.
		MobclickAgent.onPause(this);

		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		// Restarts the ringtone after returning; it does nothing once stopPlayRingtone has nulled
		// the player.
		if (mMediaPlayer != null) {
			if (!mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
			}
		}
	}

	/**
	 * Plays a file synchronously: reset, music stream, source from the file descriptor, prepare,
	 * start, with the completion listener restarting playback to loop. Errors are only logged, so
	 * a bad file just leaves the preview silent.
	 */
	@SuppressWarnings("deprecation")
	private void playRingtone(final String filePath) {
		Log.i(TAG, "filePath:" + filePath);
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.reset();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			File file = new File(filePath);
			FileInputStream in = new FileInputStream(file.getAbsoluteFile());
			try {
				// Passing offset 0 and the file length plays the whole file; the stream can be
				// closed once setDataSource returns, since MediaPlayer keeps its own descriptor.
				mMediaPlayer.setDataSource(in.getFD(), 0, file.length());
			} finally {
				in.close();
			}
			mMediaPlayer.prepare();

			mMediaPlayer.start();

			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							try {
								mMediaPlayer.start();
							} catch (Exception e) {
								Log.e(TAG, "loop play music error:"
										+ e.getMessage());
								e.printStackTrace();
							}
						}
					});

		} catch (IOException e) {
			Log.e(TAG, "play music error:" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops only a playing player, then resets, releases and nulls it. If any step throws, the
	 * exception is swallowed and the field keeps its old value.
	 */
	private void stopPlayRingtone() {
		if (mMediaPlayer != null) {
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}

				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the background or the playing surface closes the preview.
		case R.id.layout_root:
		case R.id.image_gif_surf:
			finish();
			break;
		case R.id.info_bg:
			// A parsed template is removed by its id; any other show opens the options for
			// mShowId.
			if (isTemplate()) {
				CSBKFilter
						.removeTemplate(this, mTemplate.getId());
			} else {
				CSBKFilter.chooseCsbkOptions(this, mShowId);
			}
			break;
		case R.id.btn_prise:
			// Liking needs a show, no previous like and an enabled button; then login, nickname
			// and network are checked in that order before giveGift.
			if (mShowId > 0 && mPriseMine < 1) {
				if (mBtnPrise.isEnabled()) {
					StatisticsUtils.logEvent(Utils.getContext(), "preview_prise");
					if (GlobalManager.hasLogined()) {
						if (GlobalManager.hasNickname()) {
							if (HttpToolkit.getActiveNetWorkName(PreviewActivity.this) == null) {
								Utils.displayToast(R.string.unfound_net_work,
										Toast.LENGTH_SHORT);
							} else {
								giveGift();
							}
						} else {
							// Both this and the login screen return through REQUEST_CODE_LOGIN, so
							// the like resumes in onActivityResult.
							Intent intent = new Intent(PreviewActivity.this,
									NameActivity.class);
							startActivityForResult(intent, REQUEST_CODE_LOGIN);
						}

					} else {
						Intent intent = new Intent(this, LoginActivity.class);
						startActivityForResult(intent, REQUEST_CODE_LOGIN);
					}
				}
			}
			break;
		case R.id.btn_editor_choice:
			if (isApplying()) {
				if (noTemplateButHaveShow) {
					ShowUtil.startEditMyShowActivity(this, mTemplate);
				} else {
					try {
						// Applying returns the template re-serialized under EXTRA_TEMPLATE and
						// closes; if serialization fails the activity stays open.
						setResult(
								RESULT_OK,
								new Intent().putExtra(
										EXTRA_TEMPLATE,
										new TemplateParser().toJSONObject(
												mTemplate).toString()));
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				// When not applying, the show is marked as editor choice by id instead.
				CSBKFilter.setEditorChoice(this, mShowId);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the count before any server reply: for example 4 becomes 5 and mine becomes 1. A
	 * negative count such as -3 becomes -2 and is clamped to 1. The new totals go to FileService,
	 * and then GiveGiftTask reports the like.
	 */
	private void giveGift() {
		mPriseMine = 1;
		mPriseCount++;
		if (mPriseCount < 1) {
			mPriseCount = 1;

		}
		mBtnPrise.setText("" + mPriseCount);
		mBtnPrise.setVisibility(View.VISIBLE);
		mBtnPrise.setEnabled(false);
		mBtnPrise.setOnClickListener(null);
		Intent intent = new Intent(PreviewActivity.this, FileService.class);
		intent.setAction("com.dorviria.show.ACTION_REFRESH_SHOW_GIFT");
		intent.putExtra("show_id", mShowId);
		intent.putExtra("gift_total", mPriseCount);
		intent.putExtra("gift_mine", mPriseMine);
		startService(intent);
		// A task still running suppresses a second one; the local count has already changed by
		// then.
		if (mGiveGiftTask == null || mGiveGiftTask.getStatus() == AsyncTask.Status.FINISHED) {
			mGiveGiftTask = new GiveGiftTask(mEventId, mShowId, mPriseCount,
					mPriseMine);
			mGiveGiftTask.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return counts, and the like goes ahead only if the user is now logged
		// in and has a nickname.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_LOGIN:
				if (GlobalManager.hasLogined()) {
					if (GlobalManager.hasNickname()) {
						giveGift();
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		stopPlayRingtone();

		try {
			// unbindService does not invoke onServiceDisconnected, so it is called by hand to
			// remove the download listener first; failures, such as an unbound service, are
			// swallowed.
			mServiceConn.onServiceDisconnected(null);
			unbindService(mServiceConn);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// With these nulled, a late progress callback computes no image or ringtone MD5 and so
		// starts no playback.
		mImageUrl = null;
		mRingtoneUrl = null;

		CallOverlayFull.recycleIfPossible(mLayoutRoot);
		if (mImageFetcher != null) {
			// The cache is flushed, then cleared, then closed, and the fetcher dropped so
			// loadPreview would rebuild it.
			mImageFetcher.flushCache();
			mImageFetcher.clearCache();
			mImageFetcher.closeCache();
			mImageFetcher = null;
		}
	}

	/**
	 * Called by the surface when it draws; hides the static thumbnail and shows the surface in its
	 * place.
	 */
	@Override
	public void onShowDraw() {
		Log.i(TAG, "onShowDraw()");
		findViewById(R.id.image_preview).setVisibility(View.GONE);
		findViewById(R.id.image_gif_surf).setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps the bound service so the same listener can later be removed from it.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		FileService fileService = null;

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("file_download", "Service Disconnected");
			if (fileService != null) {
				fileService.removeDownloadProgressUpdateListener(mFileDownloadListener);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("file_download", "Service Connected");

			FileService.LocalBinder b = (FileService.LocalBinder) service;
			fileService = b.getService();
			fileService.addDownloadProgressUpdateListener(mFileDownloadListener);
		}
	};

	/**
	 * Acts only on progress 100. The id is compared in turn against the MD5 of the image, ringtone
	 * and video URLs; the first match clears its flag and plays the file only if it really exists
	 * in the cache.
	 */
	FileService.IDownloadProgressUpdateListener mFileDownloadListener = new FileService.IDownloadProgressUpdateListener() {

		@Override
		public void onProgressUpdate(String fid, int progress) {
			Log.i("file_download", "fid:" + fid + " progress:" + progress);
			if (progress == 100) {
				String image_md5 = "";
				if (!TextUtils.isEmpty(mImageUrl)) {
					image_md5 = FileToolkit.calculateMd5(mImageUrl);
				}
				String ringtone_md5 = "";
				if (!TextUtils.isEmpty(mRingtoneUrl)) {
					ringtone_md5 = FileToolkit.calculateMd5(mRingtoneUrl);
				}

				String video_md5_mp4 = "";
				if (!TextUtils.isEmpty(mVideoUrl)) {
					video_md5_mp4 = FileToolkit.calculateMd5(mVideoUrl);
				}

				if (!TextUtils.isEmpty(fid)) {
					if (!TextUtils.isEmpty(image_md5) && fid.equals(image_md5)) {
						mWaitingForShowImage = false;
						BitmapToolkit bt = new BitmapToolkit(
								BitmapToolkit.DIR_SHOW_IMAGE, mImageUrl, "", "");
						if (bt.isExist()) {
							CallOverlayFull.setGaus(mLayoutRoot, mImageUrl,
									mHandler);
							mGifView.playFile(mImageUrl);
						}
					} else if (!TextUtils.isEmpty(ringtone_md5)
							&& fid.equals(ringtone_md5)) {
						mWaitingForShowRingtone = false;
						FileToolkit ft = new FileToolkit(
								FileToolkit.DIR_SHOW_AUDIO);
						boolean isExist = ft.isExist(ringtone_md5, mRingtoneName);
						if(isExist){
							String filePath = ft.getPath(ringtone_md5, mRingtoneName);
							playRingtone(filePath);
						}
					} else if (!TextUtils.isEmpty(video_md5_mp4)
							&& fid.equals(video_md5_mp4)) {
						mWaitingForShowVideo = false;
						BitmapToolkit bt = new BitmapToolkit(
								BitmapToolkit.DIR_SHOW_VIDEO, mVideoUrl, "", "");
						if (bt.isExist()) {
							String videoLocal = bt.getAbsolutePath();
							mGifView.playVideo(videoLocal);
						}
					}
				}

				// Once nothing is pending, the spinner is removed, whether or not each file was
				// found.
				if (!mWaitingForShowImage && !mWaitingForShowRingtone
						&& !mWaitingForShowVideo && mProgressBarWaiting != null) {
					mLayoutRoot.removeView(mProgressBarWaiting);
				}
			}
		}
	};
}
