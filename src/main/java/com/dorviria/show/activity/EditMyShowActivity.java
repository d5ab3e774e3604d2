/*
 * Edits the user's own show: onCreate reads the intent action, an original show id, optional video
 * paths and an optional ringtone JSON, then fills the label, image and ringtone fields inherited
 * from EditShowDataProcessActivity. The overridden hooks supply titles, statistics event names, a
 * default system ringtone and a default video for the shared save flow. Pressing save runs
 * checkShowInfoValid, then either opens the nickname screen or asks for share options. Both save
 * entry points run through a single SaveShowToLocalTask field, and a task that ends with an empty
 * result broadcasts that the user's show changed.
 */
package com.dorviria.show.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.VideoInfo;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.enums.IntentAction;
import im.momo.show.enums.RequestCode;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.types.MediaRing;
import im.momo.show.interfaces.types.post.ShowShare;
import im.momo.show.utils.ShowUtil;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMyShowActivity extends EditShowDataProcessActivity {

	private static final String TAG = EditMyShowActivity.class.getName();
	public static final String ACTION_EDIT = "im.momo.show.edit";
	public static final String ACTION_CREATE = "im.momo.show.create";
	public static final String EXTRA_SHOW_RINGTONE = "show_ringtone";
	public static final String EXTRA_SHOW_ID = "show_id";
	/**
	 * Any non-empty intent action replaces this default; onShowCreate keeps the old row id only
	 * while it equals ACTION_EDIT.
	 */
	private String mAction = ACTION_EDIT;
	/**
	 * Read from EXTRA_SHOW_ID with 0 as default; a positive value alone lets the save menu proceed
	 * even when nothing was edited.
	 */
	private long mOriginalShowId = 0; // 用于判断是编辑出来的新节目

	/**
	 * Holds the current save task so saveMyShowToLocal can tell a pending, running or finished
	 * save apart.
	 */
	private SaveShowToLocalTask mSaveShowToLocalTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!TextUtils.isEmpty(getIntent().getAction())) {
			mAction = getIntent().getAction();
		}
		mOriginalShowId = getIntent().getLongExtra(EXTRA_SHOW_ID, 0);
		// super.onCreate may already have set mShow; only when it is still null does the stored
		// "my show" from ShowManager take its place.
		if (mShow == null) {
			mShow = getShowWhenEmpty();
		}

		// 判断是否为自定义节目
		if (getIntent().hasExtra("show_video_path") && getIntent().hasExtra("show_video_preview")) {
			mVideoPath = getIntent().getStringExtra("show_video_path");
			mVideoPreview = getIntent().getStringExtra("show_video_preview");
			// Both extras must exist and be non-empty; otherwise the activity finishes, and the
			// return keeps initRingtone from running on a closing screen.
			if (TextUtils.isEmpty(mVideoPath) || TextUtils.isEmpty(mVideoPreview)) {
				Utils.displayToast(R.string.video_info_error, Toast.LENGTH_SHORT);
				finish();
				return;
			} else {
				// Marks the show as changed so the save menu accepts it without further edits.
				mChanged = true;
				initVideoShow(true, false);
			}
		} else {
			// 初始化节目
			initShow();
		}

		// 如果使用模板，则添加铃声
		if (hasTemplate()) {
			// With a template, only the template ring name is shown and any EXTRA_SHOW_RINGTONE in
			// the intent is ignored.
			mTextEditRingtone.setText(mApplyingTemplate.getRing().getName());
		} else
			initRingtone();
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.edit_my_show);
	}

	@Override
	protected String getImageUrl() {
		return mApplyingTemplate != null ? mApplyingTemplate.getImage().getUrl() : mShow == null || TextUtils.isEmpty(mShow.getImageUrl()) ? "" : mShow.getImageUrl();
	}

	@Override
	protected String getBackAction() {
		return "edit_my_show_back";
	}

	@Override
	protected String getSaveAction() {
		return "local_set_myself_show";
	}

	@Override
	protected String getLabelEditHint() {
		return getString(R.string.edit_my_show_label_tip);
	}

	@Override
	protected String getRingtoneEditHint() {
		return getString(R.string.ringtone_set_none);
	}

	@Override
	protected Show getShowWhenEmpty() {
		return ShowManager.GetInstance().getMyShow();
	}

	/**
	 * Acts only when EXTRA_SHOW_RINGTONE is present; a JSON error is printed and leaves ringtone
	 * null, which ends in the error toast below.
	 */
	private void initRingtone() {

		if (getIntent().hasExtra(EXTRA_SHOW_RINGTONE)) {
			String ringtoneJsonString = getIntent().getStringExtra(EXTRA_SHOW_RINGTONE);
			RingtoneInfo ringtone = null;
			if (!TextUtils.isEmpty(ringtoneJsonString)) {
				try {
					JSONObject ringtoneJson = new JSONObject(ringtoneJsonString);

					RingtoneInfoParser parser = new RingtoneInfoParser();
					ringtone = parser.parse(ringtoneJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (ringtone != null && !TextUtils.isEmpty(ringtone.getUrl())) {

				mChanged = true;
				// A remote URL keeps its metadata and ref id, and a download service starts only
				// when no cached file keyed by the URL's MD5 and the ring name is found in
				// DIR_SHOW_AUDIO. A local path goes to mRingtoneFilePath, with the URL emptied and
				// ref id 0, so later checks treat it as the user's own file.
				if (!ShowUtil.isLocalFile(ringtone.getUrl())) {
					mRingtoneUrl = ringtone.getUrl();
					mRingtoneName = ringtone.getName();
					mRingtoneDuration = ringtone.getDuration();
					mRingtoneMime = ringtone.getMime();
					mRingtoneRefid = ringtone.getId();
					mTextEditRingtone.setText(ringtone.getName());

					FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
					String filename = FileToolkit.calculateMd5(mRingtoneUrl);
					boolean isExist = ft.isExist(filename, mRingtoneName);
					if (!isExist) {
						// 启动service到后台下载铃声
						ShowUtil.startServiceToDownloadRing((MediaRing) new MediaRing().setName(mRingtoneName).setUrl(mRingtoneUrl).setMime(mRingtoneMime),
								getApplicationContext());
					}
				} else {
					mRingtoneFilePath = ringtone.getUrl();
					mRingtoneUrl = "";
					mRingtoneName = ringtone.getName();
					mRingtoneDuration = ringtone.getDuration();
					mRingtoneMime = ringtone.getMime();
					mRingtoneRefid = 0;
					mTextEditRingtone.setText(mRingtoneName);
				}
			} else {
				Utils.displayToast("设置铃声出错", Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	protected void initShow() {
		// Precedence is template first, then the existing show, then system defaults (label hint,
		// default image, default ringtone title).
		if (mApplyingTemplate != null) {
			initShowWithImage(mApplyingTemplate.getImage().getUrl());
			mTextEditRingtone.setText(mApplyingTemplate.getRing().getName());
			initLabel(mApplyingTemplate.getLabel());
		} else if (mShow != null) {
			initShowWithImage(mShow.getImageUrl());
			mTextEditRingtone.setText(mShow.getRingtoneTitle());
			initLabel(mShow.getLabel());
		} else {
			mShowLabel = getLabelEditHint();
			mTextLabel.setText(mShowLabel);

			// A failure to load the default image is only printed; the preview is still made
			// visible.
			try {
				Bitmap bitmap = ShowUtil.getDefaultShowImage(EditMyShowActivity.this);
				setImageBmp(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mImagePreview.setVisibility(View.VISIBLE);

			// This duration is local and only logged; getDefaultRing computes the value that is
			// actually saved.
			long duration = 0;
			Ringtone ringTone = RingtoneToolkit.getDefaultRingtone(getApplicationContext());
			if (ringTone != null) {
				String title = ringTone.getTitle(getApplicationContext());
				mTextEditRingtone.setText(title);

				Uri uri = RingtoneToolkit.getDefaultRingtoneUri(getApplicationContext());
				String filePath = RingtoneToolkit.getAudioFilePath(getApplicationContext(), uri);
				Log.i(TAG, "ringtone uri:" + uri);
				Log.i(TAG, "ringtone filePath:" + filePath);
				if (null != filePath) {
					try {
						duration = RingtoneToolkit.getAudioDuration(filePath);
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
				Log.i(TAG, "ringtone duration:" + duration);
			} else {
				mTextEditRingtone.setText(getRingtoneEditHint());
			}

		}
	}

	/**
	 * checkShowInfoValid uses this when there is no show to decide whether a missing ringtone is
	 * acceptable.
	 */
	@Override
	protected boolean hasDefaultRingtone() {
		Ringtone ringTone = RingtoneToolkit.getDefaultRingtone(getApplicationContext());
		if (ringTone != null) {
			return true;
		}
		return false;
	}

	@Override
	protected String getShowSavedSuccessHint() {
		return getString(R.string.save_my_show_success);
	}

	/**
	 * Builds a MediaRing from the system default ringtone. With no default ringtone, it returns
	 * empty name, URL and mime with duration 0. If a path resolves but the file is missing, it
	 * throws ShowException. If no path resolves, the title is dropped. The ref id is always 0.
	 */
	@Override
	protected MediaRing getDefaultRing() throws ShowException {
		// 获取默认铃声
		String ringName = "";
		String ringUrl = "";
		String ringMime = "";
		long ringDuration = 0;
		long ringRefId = 0;
		Ringtone ringTone = RingtoneToolkit.getDefaultRingtone(getApplicationContext());
		if (ringTone != null) {
			String title = ringTone.getTitle(getApplicationContext());
			if (!TextUtils.isEmpty(title)) {
				ringName = title;
			}

			Uri uri = RingtoneToolkit.getDefaultRingtoneUri(getApplicationContext());
			String filePath = RingtoneToolkit.getAudioFilePath(getApplicationContext(), uri);
			Log.i(TAG, "ringtone uri:" + uri);
			Log.i(TAG, "ringtone filePath:" + filePath);
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				if (file.exists() && file.isFile()) {
					ringUrl = filePath;
					try {
						// Integer division by 1000, so 30500 becomes 30; a failure is printed and
						// leaves the duration at 0.
						ringDuration = RingtoneToolkit.getAudioDuration(filePath) / 1000;
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 默认铃声文件，拷贝到本地目录
					String toFilePath = FileToolkit.DIR_SHOW_AUDIO + UUID.randomUUID().toString();
					boolean result = FileToolkit.copyFile(filePath, toFilePath);
					if (result) {
						ringUrl = toFilePath;
					}

					ringMime = FileToolkit.getMimeType(ringUrl);
				} else {
					final String error = Utils.getContext().getString(R.string.ringtone_file_no_exist_to_save_tip);
					throw new ShowException(error);
				}

			} else {
				// 没有铃声文件时不使用标题
				ringName = "";
			}
		}

		return (MediaRing) (new MediaRing()).setName(ringName).setDuration(ringDuration).setMime(ringMime).setRefid(ringRefId).setUrl(ringUrl);
	}

	@Override
	protected VideoInfo getDefaultMedia() throws ShowException {
		// Always returns the same bundled file name and never throws.
		VideoInfo videoInfo = new VideoInfo();
		videoInfo.setUrl("default_show.mp4");
		return videoInfo;
	}

	/**
	 * Returns the current show's history count, or 0 without a show. For a show whose status is
	 * not 1 and whose id is positive, the current show config is replaced when logged in, and any
	 * exception is printed so the count is still returned.
	 */
	@Override
	protected int beforeShowCreate() {
		int historyCount = 0;
		if (mShow != null) {
			historyCount = mShow.getHistoryCount();
			if (mShow.getStatus() != 1 && mShow.getId() > 0) {
				try {
					if (GlobalManager.hasLogined()) {
						ShowUtil.replaceCurrentShowConfig(mShow, this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return historyCount;
	}

	@Override
	protected void onShowCreate(String nickname) {

		// Both ids are read before mShow is replaced with a fresh Show flagged as mine.
		long id = (mShow == null) ? 0 : mShow.getRowid();
		long sid = (mShow == null) ? 0 : mShow.getId();
		mShow = new Show();

		if (id > 0 && mAction.equals(ACTION_EDIT)) {
			// 在编辑页面修改，绑定唯一id
			mShow.setRowid(id);
		}
		if (sid > 0 && mAction.equals(ACTION_EDIT)) {
		}
		mShow.setMine(true);
	}

	@Override
	protected void saveBlur(String filepath) {
		FileToolkit.SaveBlurImage(filepath, Utils.getContext());
	}

	/**
	 * A non-empty temp path is set as the system default directly. Otherwise the cached file found
	 * by the URL's MD5 and the ring name is used, and if it is absent, a download service started
	 * with the default flag handles it.
	 */
	@Override
	protected void saveRing(MediaRing ring, String ringTempLocalPath) {
		String ringUrl = ring.getUrl();
		String ringName = ring.getName();
		String ringMime = ring.getMime();

		if (!TextUtils.isEmpty(ringTempLocalPath)) {
			RingtoneToolkit.setSystemDefaultRingtone(getApplicationContext(), ringTempLocalPath, ringMime, ringName);
		} else {
			// 判断铃声文件是否存在
			String filename = FileToolkit.calculateMd5(ringUrl);
			FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
			boolean isExist = ft.isExist(filename, ringName);
			if (isExist) {
				String ringFilePath = ft.getPath(filename, ringName);
				RingtoneToolkit.setSystemDefaultRingtone(getApplicationContext(), ringFilePath, ringMime, ringName);
			} else {
				ShowUtil.startServiceToDownloadRingWithDefault((MediaRing) new MediaRing().setName(ringName).setUrl(ringUrl).setMime(ringMime),
						getApplicationContext());
			}
		}
	}

	@Override
	protected boolean canShake() {
		return false;
	}

	@Override
	protected void saveShowWithShare(ShowShare share) {
		Log.i(TAG, "share request result hit is timeine: " + (share == null ? "" : share.isTimeline()));
		saveMyShowToLocal(share);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_save: {
			// After validation, saving needs at least one of: a positive original id, a show with
			// status 1, a change, or a template; otherwise a tip toast is shown. A logged-in user
			// without a nickname first goes to NameActivity for a result, while a logged-out user
			// goes straight to share options.
			if (checkShowInfoValid()) {
				if (mOriginalShowId > 0 || (mShow != null && mShow.getStatus() == 1) || mChanged || mApplyingTemplate != null) {

					// 发送日志信息
					StatisticsUtils.logEvent(Utils.getContext(), "edit_my_show_save");

					// 是否已登陆
					if (GlobalManager.hasLogined()) {
						// 没有昵称，跳转到昵称输入界面
						if (!GlobalManager.hasNickname()) {
							Intent i = new Intent(EditMyShowActivity.this, NameActivity.class);
							startActivityForResult(i, RequestCode.REQUEST_LOGIN);
						} else {
							requestShareOptions();
						}
					} else {
						requestShareOptions();
					}
				} else {
					Utils.displayToast(R.string.edit_show_to_publish_tip, Toast.LENGTH_SHORT);
				}
			}
			break;
		}
		default: {
			result = super.onOptionsItemSelected(item);
			break;
		}
		}

		return result;
	}

	/**
	 * A template skips every check. Without a show, the ringtone source is mRingtoneUrl, then
	 * mRingtoneFilePath, then the system default. With a show, there must be an image or video
	 * (picked file first, else the show's) and a ringtone (URL, then file path, then the show's
	 * ringtone URL).
	 */
	private boolean checkShowInfoValid() {
		boolean result = true;

		if (mApplyingTemplate == null) {
			String bgPath = "";
			if (mShow == null) {
				// 检测默认铃声是否可用
				boolean hasDefaultRingtone = hasDefaultRingtone();
				if (TextUtils.isEmpty(mRingtoneUrl)) {
					if (TextUtils.isEmpty(mRingtoneFilePath)) {
						if (!hasDefaultRingtone) {
							Utils.displayToast(R.string.set_ringtone_tip, Toast.LENGTH_SHORT);
							return false;
						}
					} else {
						bgPath = mRingtoneFilePath;

					}
				} else {
					bgPath = mRingtoneUrl;
				}
				if (!hasDefaultRingtone && TextUtils.isEmpty(bgPath)) {
					Utils.displayToast(R.string.set_ringtone_tip, Toast.LENGTH_SHORT);
					result = false;
					return result;
				}
			} else {
				// 检测图片
				String imagePath = "";
				if (TextUtils.isEmpty(mImageFilePath)) {
					imagePath = mShow.getImageUrl();
				} else {
					imagePath = mImageFilePath;
				}

				String videoPath = "";
				if (TextUtils.isEmpty(mVideoPath)) {
					videoPath = mShow.getVideoUrl();
				} else {
					videoPath = mVideoPath;
				}

				if (TextUtils.isEmpty(videoPath) && TextUtils.isEmpty(imagePath)) {
					Utils.displayToast(R.string.set_image_tip, Toast.LENGTH_SHORT);
					result = false;
					return result;
				} else {

					// 检测铃声
					if (TextUtils.isEmpty(mRingtoneUrl)) {
						if (TextUtils.isEmpty(mRingtoneFilePath)) {
							bgPath = mShow.getRingtoneUrl();
						} else {
							bgPath = mRingtoneFilePath;
						}
					} else {
						bgPath = mRingtoneUrl;
					}
					if (TextUtils.isEmpty(bgPath)) {
						Utils.displayToast(R.string.set_ringtone_tip, Toast.LENGTH_SHORT);
						result = false;
						return result;
					}
				}

			}
		}

		return result;
	}

	@Override
	protected void saveShowWithoutShare() {
		saveMyShowToLocal(null);
	}

	/**
	 * No task or a finished task gets a new task, because an AsyncTask executes only once. A
	 * pending task is executed with the share it was built with. A running task makes this call do
	 * nothing, so repeated taps start no second save.
	 */
	private void saveMyShowToLocal(ShowShare share) {
		if (mSaveShowToLocalTask == null) {
			mSaveShowToLocalTask = new SaveShowToLocalTask(share);
			mSaveShowToLocalTask.execute();
		} else if (mSaveShowToLocalTask.getStatus() == AsyncTask.Status.PENDING) {
			mSaveShowToLocalTask.execute();
		} else if (mSaveShowToLocalTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSaveShowToLocalTask = new SaveShowToLocalTask(share);
			mSaveShowToLocalTask.execute();
		}
	}

	/**
	 * Saves without a nickname and broadcasts the my-show-changed event only when the result
	 * string is null or empty.
	 */
	private class SaveShowToLocalTask extends SaveShowBaseTask {

		public SaveShowToLocalTask(ShowShare share) {
			super(share);
		}

		@Override
		protected String getNickname() {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (TextUtils.isEmpty(result)) {
				IntentAction.sendMyShowChangedBroadCast(EditMyShowActivity.this);
			}
		}

	}

}
