/*
 * Loads a web search page for the keywords passed in the starting intent and watches each
 * navigation the page makes. When a link points at an mp3 on certain hosts, the code downloads the
 * file instead of letting the WebView open it. The download runs in an AsyncTask with a horizontal
 * progress dialog, fed by a Handler. On success, the saved path and name go back to the caller as
 * a JSON extra and the activity finishes. A separate spinner dialog is shown by handler message 0
 * when a page load starts and hidden by message 1 when progress reaches 100.
 */
package com.dorviria.show.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.util.UUID;

import org.json.JSONException;

public class BaiduMusicSearchActivity extends Activity implements View.OnClickListener {

	/**
	 * Key for the JSON string put into the result intent when a download succeeds.
	 */
	public static String EXTRA_BAIDU_MUSIC = "baidu_music";
	/**
	 * Key of the starting-intent extra holding the search keywords appended to the search URL.
	 */
	public static String EXTARS_KEYWORDS = "keywords";
	private String TAG = "BaiduMusicSearchActivity";
	private WebView mWebView = null;
	private LinearLayout mLayoutBack = null;
	private ProgressDialog mProgressDialog = null;
	private String mKeywords = "";
	/**
	 * Holds at most one download task at a time; it is executed again only while still pending,
	 * replaced once finished, and cancelled in onDestroy.
	 */
	private DownloadRingtoneTask mDownloadRingtoneTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.baidu_search_activity);
		
		Intent intent = this.getIntent();
		mKeywords = intent.getStringExtra(EXTARS_KEYWORDS);
		
		mLayoutBack = (LinearLayout) this.findViewById(R.id.layout_back);
		mLayoutBack.setOnClickListener(this);
		// init must run before loadurl because it assigns mWebView, which loadurl posts to.
		init();
		String url = "http://music-search.example/baidumusic/" + mKeywords ;
		Log.i(TAG,"url : "+url);
		loadurl(mWebView, url);		
	}
	
	 @Override  
	 protected void onPause() {  
	     super.onPause();  
	     MobclickAgent.onPause(this);  
	 }  

	 @Override  
	 protected void onResume() {  
	     super.onResume();   
	     MobclickAgent.onResume(this);  
	 }  

	@SuppressLint("SetJavaScriptEnabled") 
	public void init() {
		mWebView = (WebView) this.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "url:" + url);
				if (!TextUtils.isEmpty(url)
						&& (url.startsWith("http://zhangmenshiting3.baidu.com/data2/music")
								||url.startsWith("http://file.qianqian.com") || url.endsWith(".mp3"))
						&& url.contains(".mp3")) {
					// Storage is checked first; a missing or full card only shows a toast and
					// starts no download.
					boolean isAvailable = FileToolkit.available();
					boolean isFull = FileToolkit.isFullStorage();
					if (!isAvailable) {
						Utils.displayToast(
								getString(R.string.sd_card_not_found),
								Toast.LENGTH_SHORT);
					} else if (isFull) {
						Utils.displayToast(getString(R.string.storage_full),
								Toast.LENGTH_SHORT);
					} else if (null == mDownloadRingtoneTask) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						mDownloadRingtoneTask = new DownloadRingtoneTask(
								BaiduMusicSearchActivity.this, url);
						mDownloadRingtoneTask.execute();
					} else {
						// An AsyncTask can be executed only once, so a pending task is run, a
						// finished or cancelled one is replaced by a new task, and a running one
						// makes this tap do nothing.
						if (mDownloadRingtoneTask.getStatus() == AsyncTask.Status.PENDING) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							mDownloadRingtoneTask.execute();
						} else if (mDownloadRingtoneTask.getStatus() != AsyncTask.Status.RUNNING) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							mDownloadRingtoneTask = new DownloadRingtoneTask(
									BaiduMusicSearchActivity.this, url);
							mDownloadRingtoneTask.execute();
						}
					}
				} else {
					// For ordinary links, the music.baidu.com file link skips the spinner and any
					// other URL shows it; the default client result then lets the WebView load the
					// page itself.
					if (!TextUtils.isEmpty(url)
							&& url.startsWith("http://music.baidu.com/data/music/file")
							&& url.contains(".mp3")) {
						
					} else {
						handler.sendEmptyMessage(0);
					}
					return super.shouldOverrideUrlLoading(view, url);
				}				
				// Returning true stops the WebView from navigating to the mp3 link the task is
				// downloading.
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.i(TAG, "web progress " + newProgress);
				super.onProgressChanged(view, newProgress);
				// At full progress message 1 hides the spinner that message 0 showed when loading
				// began.
				if (newProgress == 100) {
					handler.sendEmptyMessage(1);
				}
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.i(TAG, "consoleMessage:" + consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}

			// Legacy console overload that only forwards to the base class.
			@SuppressWarnings("deprecation")
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				super.onConsoleMessage(message, lineNumber, sourceID);
			}
		});
		mProgressDialog = new ProgressDialog(BaiduMusicSearchActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("请稍候...");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOnclick = false;
		// Back first walks the WebView history; only when there is none does the activity handle
		// the key itself.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			isOnclick = true;// webview返回
		} else {
			isOnclick = super.onKeyDown(keyCode, event);
		}
		return isOnclick;
	}
	

	public void loadurl(final WebView view, final String url) {
		// The load is posted to the view's queue and the spinner is requested just before it
		// starts.
		view.post(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(0);
				try {
					view.loadUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// cancel(true) may interrupt the background download, and onPostExecute does not run for a
		// cancelled task, so its progress dialog is dismissed here.
		if (mDownloadRingtoneTask != null) {
			mDownloadRingtoneTask.cancel(true);
			if (mDownloadRingtoneTask.mDownloadingDlg != null) {
				mDownloadRingtoneTask.mDownloadingDlg.dismiss();
			}
		}
		if (mWebView != null) {
			// The WebView is cleared, destroyed and nulled so it is not used after the activity
			// ends.
			mWebView.clearCache(true);
			mWebView.destroy();
			mWebView = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_back:
				this.finish();
			break;
		}
	}

	/**
	 * Runs on the main thread: what 0 shows the spinner if it is not already visible, and what 1
	 * dismisses it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				if (mProgressDialog != null && !mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
				break;
			case 1:
				mProgressDialog.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * onPreExecute shows the dialog, doInBackground saves the file and builds the result, and
	 * onPostExecute either returns it to the caller or shows an error toast.
	 */
	private class DownloadRingtoneTask extends AsyncTask<Void, Void, RingtoneInfo>{
		private Context mContext = null;
		private String mUrl = "";
		/**
		 * No shown code sets this; when it is empty at the end, onPostExecute falls back to the
		 * generic download-failed string.
		 */
		private String mError = "";
		private ProgressDialog mDownloadingDlg = null;
		private final int MSG_PROGRESS_UPDATE = 1;
		public DownloadRingtoneTask(Context context, String url) {
			mContext = context;
			mUrl = url;
		}

		@Override
		protected RingtoneInfo doInBackground(Void... params) {
			mError = "";
			FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
			//the name for save
			String fid = FileToolkit.calculateMd5(mUrl);
			String dname = "";
			String coverDefaultFileName="";
			// For the zhangmenshiting host, the name is taken from the decoded URL between the
			// last "/" and the last ".mp3". For example, ".../1234/My%20Song.mp3?x" decodes to
			// ".../1234/My Song.mp3?x" and gives "My Song". Other hosts take the file name from
			// the URL with ".mp3" removed.
			if(!mUrl.startsWith("http://zhangmenshiting3.baidu.com/data2/music")){
				coverDefaultFileName = ft.getFileName(mUrl);
				if(!TextUtils.isEmpty(coverDefaultFileName)){
					dname = coverDefaultFileName.replace(".mp3", "");
				}
			}else{
			    try {
					String realUrl = URLDecoder.decode(mUrl);
					int len = realUrl.lastIndexOf(".mp3");
				    String urlRealPre =realUrl.substring(0,len);
				    int splitIndex = urlRealPre.lastIndexOf("/")+1;
			    	dname = urlRealPre.substring(splitIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
				//坑爹地址搞不定用uuid
				if(!TextUtils.isEmpty(dname)){
					coverDefaultFileName = dname+".mp3";
				}
			}
			// When neither rule yields a name, a random UUID is used as both the name and the file
			// stem.
			if(TextUtils.isEmpty(coverDefaultFileName)){
				dname = ""+UUID.randomUUID();
				coverDefaultFileName = dname+".mp3";
			}
			Log.i(TAG, "filename:"+coverDefaultFileName);
			String path  = ft.getPath(fid, coverDefaultFileName);
			// The handler and message code let downloadFile report percentage progress back to the
			// dialog.
			boolean result = ft.downloadFile(mUrl,  path,mHandler,MSG_PROGRESS_UPDATE);
			Log.d(TAG, "download apk result:" + result + " path:" + path);
			RingtoneInfo ringtoneInfo = null;
			if(result){
				ringtoneInfo = new RingtoneInfo();
				ringtoneInfo.setUrl(path);
				// The name stored is dname without the ".mp3" extension, while the URL is the
				// local path.
				ringtoneInfo.setName(dname);
			}
			return ringtoneInfo;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDownloadingDlg = new ProgressDialog(mContext);
			mDownloadingDlg.setMessage(getString(R.string.download_music_waiting));
			mDownloadingDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The dialog cannot be cancelled, so only completion or onDestroy removes it.
			mDownloadingDlg.setCancelable(false);
			mDownloadingDlg.setMax(100);
			mDownloadingDlg.setProgress(0);
			mDownloadingDlg.show();
		}
		
		@Override
		protected void onPostExecute(RingtoneInfo ringtoneInfo) {
			if (mDownloadingDlg != null) {
				mDownloadingDlg.dismiss();
				mDownloadingDlg = null;
			}
			if (null != ringtoneInfo) {
				String musicString = "";
				try {
					// If serialization fails, an empty string is still returned with RESULT_OK.
					musicString = new RingtoneInfoParser().toJSONObject(
							ringtoneInfo).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent data = new Intent();
				data.putExtra(EXTRA_BAIDU_MUSIC, musicString);
				BaiduMusicSearchActivity.this.setResult(Activity.RESULT_OK,
						data);
				BaiduMusicSearchActivity.this.finish();
			} else {
				if (TextUtils.isEmpty(mError)) {
					mError = mContext
							.getString(R.string.download_file_failed);
				}
				Utils.displayToast(mError, Toast.LENGTH_SHORT);
			}
		}
		/**
		 * Created when the task is constructed from the WebView callback, so handleMessage runs on
		 * the main thread. It reads the "progress" int from the message bundle and updates the
		 * dialog only while it has not yet been dismissed.
		 */
		private Handler mHandler = new Handler() {			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_PROGRESS_UPDATE:
					if (msg.getData() != null
							&& msg.getData().containsKey("progress")) {
						int progress = msg.getData().getInt("progress");
						Log.i(TAG, "progress:" + progress);
						if (mDownloadingDlg != null) {
							mDownloadingDlg.setProgress(progress);
						}
					}
					break;
				}
			}

		};
	}
}
