/*
 * Hosts a web page of ringtone topics in a WebView and turns actions from that page into native
 * screens and downloads. initView builds the view and loadurl loads it. Page progress and
 * navigation starts are posted to mHandler, which drives the progress bar. Page script calls
 * search and topic through the JavaScript bridge, and these launch activities whose results come
 * back to onActivityResult. That method chains the selection, trimming and show-editing screens by
 * request code, using the ringtone fields shared across those steps, and finally asks the hosting
 * MainActivity to switch fragments.
 */
package com.dorviria.show.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.DownloadRingtoneTask;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceFragment extends Fragment implements View.OnClickListener {
	private String TAG = "ResourceActivity";

	/**
	 * Request codes passed to startActivityForResult. onActivityResult dispatches on them, so each
	 * value must stay distinct.
	 */
	private static final int REQUST_CODE_SEARCH_MUSIC_FROM_BAIDU = 1;
	private static final int REQUEST_CODE_SELECT_RINGTONE = 2;
	private static final int REQUEST_CODE_EDIT_SYSTEM_RIGNTONE = 3;
	private static final int REQUST_CODE_EDIT_MY_SHOW = 4;

	/**
	 * Message codes for mHandler: START shows the progress bar reset to zero, and PROGRESS carries
	 * a percentage under the bundle key progress.
	 */
	private static final int MSG_CODE_START_LOADING = 1;
	private static final int MSG_CODE_LOADING_PROGRESS = 2;

	/**
	 * Kept from onCreateOptionsMenu so setRefreshActionButtonState can find the refresh item. It
	 * stays null until the menu is created.
	 */
	private Menu mOptionsMenu;
	private TextView mTextNoNetWork = null;
	private LinearLayout resourceLayout = null;
	private LinearLayout mLayoutContainer = null;
	private ProgressBar mProgressBar = null;
	private WebView mWebView = null;
	private DownloadRingtoneTask mDownloadRingtoneTask = null;
	private Context mContext = null;
	/**
	 * Details of the ringtone being prepared. They are set from a topic selection or a trim
	 * result, and read when the JSON for the show editor is built.
	 */
	private String mRingtoneUrl = "";
	/**
	 * Path of the last trimmed file. If it lies under the temp directory, that file is deleted
	 * before a new trim result replaces it.
	 */
	private String mRingtoneFilePath = "";
	private String mRingtoneName = "";
	private String mRingtoneMime = "";
	private long mRingtoneDuration = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity is cached as the context for intents, toasts, services and network
		// checks.
		mContext = this.getActivity();
		// Without this, onCreateOptionsMenu is not called and the refresh item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		// Inflated without a parent; the returned layout becomes the fragment's root.
		resourceLayout = (LinearLayout) inflater.inflate(R.layout.resource_fragment, null);
		mTextNoNetWork = (TextView) resourceLayout.findViewById(R.id.text_no_network_tip);
		mProgressBar = (ProgressBar) resourceLayout.findViewById(R.id.progress_bar);
		// A null active network name is treated as offline. Only the tip is shown and no WebView
		// is created, so a later refresh has to build it.
		if (HttpToolkit.getActiveNetWorkName(mContext) == null) {
			mTextNoNetWork.setVisibility(View.VISIBLE);
		} else {
			// The first creation builds and loads a new WebView. Later recreations reuse the
			// existing one, so the page and its history survive.
			if (mWebView == null || mLayoutContainer == null) {
				initView();

				resourceLayout.removeAllViews();
				resourceLayout.addView(mWebView,
						new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				String url = "http://show.example/topic";
				loadurl(mWebView, url);
			} else {
				try {
					// The reused WebView is still attached to the previous layout. It is detached
					// first, because a view that already has a parent cannot be added again.
					mLayoutContainer.removeAllViews();
					resourceLayout.removeAllViews();
					resourceLayout.addView(mWebView,
							new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				} catch (IllegalStateException e) {
					// addView threw because the view still had a parent, so a fresh WebView is
					// built and the topic page is loaded again.
					initView();

					resourceLayout.removeAllViews();
					resourceLayout.addView(mWebView,
							new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					String url = "http://show.example/topic";
					loadurl(mWebView, url);
				}
			}
		}
		// Looked up after the swap. The next onCreateView clears this container to detach the
		// reused WebView.
		mLayoutContainer = (LinearLayout) resourceLayout.findViewById(R.id.layout_container);
		return resourceLayout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_fragment, menu);

		mOptionsMenu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Offline shows a toast. If a WebView exists, its current page reloads; if the view
			// started offline and has none, the WebView is created and the topic page loaded now.
			if (HttpToolkit.getActiveNetWorkName(mContext) == null) {
				Utils.displayToast(R.string.unfound_net_work, Toast.LENGTH_SHORT);
			} else {
				if (mWebView != null) {
					mWebView.reload();
				} else {
					initView();
					resourceLayout.removeAllViews();
					resourceLayout.addView(mWebView,
							new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					String url = "http://show.example/topic";
					loadurl(mWebView, url);
				}
			}
			break;
		}
		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initView() {
		// Built from the activity rather than the inflater's parent, so it can be moved between
		// layouts across onCreateView calls.
		mWebView = new WebView(getActivity());
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setBuiltInZoomControls(true);
		// The bridge is named momoshow in page script. It is added only on API 17 and above, where
		// only annotated methods are reachable from script.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.addJavascriptInterface(this, "momoshow");
		}
		// Cache-only until the first load; loadurl switches to cache-else-network just before each
		// load.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the url itself. Only the last
				// branch defers to the default decision.
				boolean isHandled = true;
				Log.i(TAG, "url:" + url);
				// While offline, every link is swallowed with a toast.
				if (HttpToolkit.getActiveNetWorkName(mContext) == null) {
					Utils.displayToast(R.string.unfound_net_work, Toast.LENGTH_SHORT);
				} else if (!TextUtils.isEmpty(url)
						&& url.startsWith("http://zhangmenshiting3.baidu.com/data2/music")
						&& url.contains(".mp3")) {
					// At most one download runs at a time. A task is created when none exists, a
					// pending one is started, a running one makes the click do nothing, and a
					// finished one is replaced, since an AsyncTask can execute only once.
					if (mDownloadRingtoneTask == null) {
						mDownloadRingtoneTask = new DownloadRingtoneTask(mContext, url,
								mDownloadLister);
						mDownloadRingtoneTask.execute();
					} else if (mDownloadRingtoneTask.getStatus() == AsyncTask.Status.PENDING) {
						mDownloadRingtoneTask.execute();
					} else if (mDownloadRingtoneTask.getStatus() == AsyncTask.Status.RUNNING) {
						// a download is already running
					} else {
						mDownloadRingtoneTask = new DownloadRingtoneTask(mContext, url,
								mDownloadLister);
						mDownloadRingtoneTask.execute();
					}
				} else if (!TextUtils.isEmpty(url)
						&& url.startsWith("http://music.baidu.com/data/music/file")
						&& url.contains(".mp3")) {
					// Baidu music file links are neither loaded nor downloaded
				} else {
					// Any other link resets and shows the progress bar, then takes the default
					// handling.
					mHandler.sendEmptyMessage(MSG_CODE_START_LOADING);
					isHandled = super.shouldOverrideUrlLoading(view, url);
				}
				return isHandled;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Focus is requested on every progress update so the page can receive key and text
				// input.
				view.requestFocus();
				Log.i(TAG, "web progress " + newProgress);
				super.onProgressChanged(view, newProgress);
				// Progress is posted through mHandler, so the progress bar is only touched by the
				// handler.
				Bundle data = new Bundle();
				data.putInt("progress", newProgress);
				Message msg = new Message();
				msg.what = MSG_CODE_LOADING_PROGRESS;
				msg.setData(data);
				mHandler.sendMessage(msg);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.i(TAG, "consoleMessage:" + consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}
		});

	}

	/**
	 * Not a Fragment callback, so the hosting activity must forward key events here. Returns true
	 * only when back moved within the WebView history, leaving other keys and a history-less back
	 * to the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		if (mWebView != null && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			isHandled = true;
		}
		return isHandled;
	}

	public void loadurl(final WebView view, final String url) {
		// Posted to the view's message queue, so the load runs after work already queued for the
		// view.
		view.post(new Runnable() {
			public void run() {
				mHandler.sendEmptyMessage(MSG_CODE_START_LOADING);
				try {
					// Loads may use cached copies and fall back to the network when nothing is
					// cached.
					view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
					view.loadUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Called from page script on a WebView thread rather than the main thread. Empty keywords show
	 * a toast; otherwise the search activity opens and its JSON result returns under the search
	 * request code.
	 */
	@JavascriptInterface
	public void search(String keywords) {
		if (TextUtils.isEmpty(keywords)) {
			Utils.displayToast("请输入搜索关键字", Toast.LENGTH_SHORT);
		} else {
			Intent intent = new Intent(mContext, BaiduMusicSearchActivity.class);
			intent.putExtra(BaiduMusicSearchActivity.EXTARS_KEYWORDS, keywords);
			startActivityForResult(intent, REQUST_CODE_SEARCH_MUSIC_FROM_BAIDU);
		}
	}

	@JavascriptInterface
	public void topic(String topicTitle, String topicId) {
		Log.i(TAG, "topic title:" + topicTitle + " topic id:" + topicId);
		// id stays 0 when topicId is null or not numeric. For example, " 42 " trims to 42, but
		// "abc" leaves 0. The topic screen opens only for a non-empty title and a positive id.
		long id = 0;
		try {
			id = Long.valueOf(topicId.trim());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Utils.isEmpty(topicTitle) || id <= 0) {

		} else {
			Intent intent = new Intent(mContext, TopicRingtoneActivity.class);
			intent.putExtra("topic_title", topicTitle);
			intent.putExtra("topic_id", id);
			startActivityForResult(intent, REQUEST_CODE_SELECT_RINGTONE);
		}
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view while refreshing and restores
	 * it otherwise. It does nothing before the menu exists.
	 */
	private void setRefreshActionButtonState(boolean refreshing) {
		if (mOptionsMenu != null) {
			final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
			if (refreshItem != null) {
				if (refreshing) {
					refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	/**
	 * Bound to the thread that constructs the fragment. All progress bar changes go through this
	 * handler.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_CODE_START_LOADING:
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(0);
				break;
			case MSG_CODE_LOADING_PROGRESS:
				if (msg.getData() != null) {
					mProgressBar.setVisibility(View.VISIBLE);
					int progress = msg.getData().getInt("progress", 0);
					Log.i(TAG, "progress " + progress);
					// Clamped to 0..100. For example, 120 becomes 100 and hides the bar, and -5
					// becomes 0.
					if (progress < 0) {
						progress = 0;
					} else if (progress > 100) {
						progress = 100;
					}
					mProgressBar.setProgress(progress);
					if (progress == 100) {
						Log.i(TAG, "progress " + progress);
						mProgressBar.setVisibility(View.GONE);
					}
				} else {
					Log.i(TAG, "progress error ");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// An unfinished download is cancelled, with interruption allowed, when the fragment is
		// destroyed.
		if (mDownloadRingtoneTask != null) {
			mDownloadRingtoneTask.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, including a cancelled screen, are ignored for every
		// request code.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_RINGTONE) {
				if (data.hasExtra("ringtone")) {
					RingtoneInfo ringtoneInfo = null;
					String ringtoneJsonString = data.getStringExtra("ringtone");
					try {
						// A parse failure leaves ringtoneInfo null, which the next check reports
						// as a failed selection.
						ringtoneInfo = new RingtoneInfoParser().parse(new JSONObject(
								ringtoneJsonString));
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (ringtoneInfo == null || TextUtils.isEmpty(ringtoneInfo.getUrl())) {
						Utils.displayToast(R.string.select_ringtone_failed, Toast.LENGTH_SHORT);
					} else {
						mRingtoneUrl = ringtoneInfo.getUrl();
						mRingtoneName = ringtoneInfo.getName();
						mRingtoneDuration = ringtoneInfo.getDuration();
						mRingtoneMime = ringtoneInfo.getMime();
						FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
						// The cache id is the MD5 of the url, so the same url always maps to the
						// same cached file. The download service starts only when that file is
						// missing, and the show editor opens either way with the original JSON.
						String fid = FileToolkit.calculateMd5(mRingtoneUrl);
						if (!ft.isExist(fid, mRingtoneName)) {
							Intent intent = new Intent(mContext, FileService.class);
							intent.putExtra("url", mRingtoneUrl);
							intent.putExtra("fid", fid);
							intent.putExtra("name", mRingtoneName);
							intent.putExtra("mime", mRingtoneMime);
							intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
							intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
							mContext.startService(intent);
						}
						Intent intent = new Intent(mContext,EditMyShowActivity.class);
						intent.putExtra("show_ringtone", ringtoneJsonString);
						startActivityForResult(intent, REQUST_CODE_EDIT_MY_SHOW);
					}
				}
			}else if(requestCode == REQUST_CODE_SEARCH_MUSIC_FROM_BAIDU){
				RingtoneInfo ringtoneInfo = null;
				String ringtoneInfoString = data.getStringExtra(BaiduMusicSearchActivity.EXTRA_BAIDU_MUSIC);
				try {
					// Parse failures leave ringtoneInfo null and end in the failure toast.
					ringtoneInfo = new RingtoneInfoParser().parse(new JSONObject(ringtoneInfoString));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (ringtoneInfo == null || TextUtils.isEmpty(ringtoneInfo.getUrl())) {
					Utils.displayToast(R.string.download_baidu_music_failed, Toast.LENGTH_SHORT);
				} else {
					// For search results the url field holds a local file path, which is checked
					// with exists before use.
					String filePath = ringtoneInfo.getUrl();
					String fileName = ringtoneInfo.getName();
					Log.i(TAG,"ringtone filePath:" + filePath);
					Log.i(TAG,"ringtone fileName:" + fileName);
					File file = new File(filePath);
					if (!file.exists()) {
						Utils.displayToast(R.string.download_baidu_music_failed, Toast.LENGTH_SHORT);
					} else {
						// Stays -1 if reading the duration fails. Any value below 1 marks the
						// audio as unusable and deletes the file.
						int duration = -1;
						if (!TextUtils.isEmpty(filePath)) {
							try {
								duration = RingtoneToolkit.getAudioDuration(filePath);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (duration < 1) {
							Utils.displayToast(R.string.audio_exceptional, Toast.LENGTH_SHORT);
							file.delete();
						} else {
							// Integer division, for example 215400 becomes 215. The result is only
							// logged and is not passed to the trim screen.
							duration = duration / 1000;
							Log.i(TAG,"ringtone duration:" + duration);
							Intent intent = new Intent(getActivity(),
									RingtoneEditActivity.class);
							intent.putExtra("ringtone_path", filePath);
							intent.putExtra("ringtone_name", fileName);
							intent.putExtra("is_baidu_music", true);
							startActivityForResult(intent, REQUEST_CODE_EDIT_SYSTEM_RIGNTONE);
						}
					}
				}
			} else if (requestCode == REQUEST_CODE_EDIT_SYSTEM_RIGNTONE) {
				// Trim result. The duration is read as an int extra, defaulting to 0, and widened
				// to long.
				String filePath = data.getStringExtra("ringtone_path");
				String fileName = data.getStringExtra("ringtone_name");
				long duration = data.getIntExtra("ringtone_duration", 0);
				
				boolean isSuccess = false;
				if (TextUtils.isEmpty(filePath)) {

				} else {
					File file = new File(filePath);
					if (!file.exists() || !file.isFile()) {

					} else {
						// The previous trimmed file is deleted only when it lies under the temp
						// directory, so files elsewhere are kept.
						if (!TextUtils.isEmpty(mRingtoneFilePath)) {
							if (mRingtoneFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
								File oldFile = new File(mRingtoneFilePath);
								if (oldFile.exists()) {
									try {
										oldFile.delete();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}

						mRingtoneFilePath = filePath;
						mRingtoneName = fileName;
						mRingtoneDuration = duration;
						// The mime type is derived from the new path, not taken from the result
						// intent.
						mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
						isSuccess = true;
					}
				}
				if (!isSuccess) {
					Utils.displayToast(R.string.select_ringtone_to_clip_failed, Toast.LENGTH_SHORT);
				} else {
					// The ringtone JSON is rebuilt from the fields, with the local path in the url
					// slot. It is handed to the show editor the same way as a topic selection.
					RingtoneInfo ringtone = new RingtoneInfo();
					ringtone.setUrl(mRingtoneFilePath);
					ringtone.setName(mRingtoneName);
					ringtone.setMime(mRingtoneMime);
					ringtone.setDuration(mRingtoneDuration);
					String ringtoneJsonString = "";
					try {
						// If serialization fails, the string stays empty and the next check shows
						// the failure toast.
						ringtoneJsonString = new RingtoneInfoParser().toJSONObject(ringtone)
								.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (TextUtils.isEmpty(ringtoneJsonString)) {
						Utils.displayToast(R.string.select_ringtone_to_clip_failed,
								Toast.LENGTH_SHORT);
					} else {
						Intent intent = new Intent(mContext, EditMyShowActivity.class);
						intent.putExtra("show_ringtone", ringtoneJsonString);
						startActivityForResult(intent, REQUST_CODE_EDIT_MY_SHOW);
					}
				}
			} else if (requestCode == REQUST_CODE_EDIT_MY_SHOW) {
				// The cast throws ClassCastException if the host is not MainActivity. Any
				// exception here is caught and only printed.
				try {
					((MainActivity)getActivity()).switchMyShowFragment();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private DownloadRingtoneTask.DownloadResultListener mDownloadLister = new DownloadRingtoneTask.DownloadResultListener() {

		@Override
		public void onResult(boolean success, RingtoneInfo ringtoneInfo,
				String errorMessage) {
		}
	};

}
