/*
 * Runs the implicit-grant OAuth2 login for Tencent Weibo in a WebView, then binds the token it
 * obtains on the app's server. The OAuthV2 object comes from the launching intent and is used to
 * build the authorization URL. The WebViewClient checks each page start for an access token in the
 * URL. When it finds one, it parses the token into that object, stores the token, its expiry and
 * the start time in preferences, and calls bindWeibo. bindWeibo posts the token on a background
 * thread and reports back through mHandler. On success the handler returns the follow checkbox
 * state to the caller; on failure it clears the Tencent preferences and closes.
 */
package com.dorviria.show.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.util.Utils;
import com.dorviria.show.util.tencent.TencentAuthoSharePreference;
import com.dorviria.show.util.weibo.AuthoSharePreference;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentWeiboActivity extends BaseActivity {
	private static final String TAG = "TencentWeiboActivity";
	/**
	 * Message codes that bindWeibo's thread sends to mHandler.
	 */
	public static final int MSG_RQUEST_BIND_TENCENT_WEIBO_SUCCESS = 1;
	public static final int MSG_RQUEST_BIND_TENCENT_WEIBO_FAILED = 2;
	
	private LinearLayout mLayoutFollow = null;
	private CheckBox mCheckFollow = null;
	
	private OAuthV2 oAuth;
	
	/**
	 * Created along with the activity, so its cases run on the main thread, where they can read
	 * the checkbox and finish the activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RQUEST_BIND_TENCENT_WEIBO_SUCCESS:
				Intent intent = new Intent();
				intent.putExtra("follow", mCheckFollow.isChecked());
				TencentWeiboActivity.this.setResult(RESULT_OK, intent);
				TencentWeiboActivity.this.finish();
				break;
			case MSG_RQUEST_BIND_TENCENT_WEIBO_FAILED:
				// Clears the Tencent preferences, which onPageStarted filled before the bind, then
				// shows a fixed failure toast and closes without setting an OK result.
				TencentAuthoSharePreference.clearAll(getApplicationContext());
				Utils.displayToast("绑定腾讯微薄失败", Toast.LENGTH_SHORT);
				TencentWeiboActivity.this.finish();
				break;
			default:
				break;
			}
		};
	};
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tencent_weibo_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.bind_weibo));
		mLayoutFollow = (LinearLayout) findViewById(R.id.layout_follow);
		mCheckFollow = (CheckBox) findViewById(R.id.check_follow);
		// Tapping anywhere on the row toggles the checkbox.
		mLayoutFollow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean checked = mCheckFollow.isChecked();
				mCheckFollow.setChecked(!checked);
			}
		});
		Intent intent = getIntent();
		// The launching intent must carry a serializable OAuthV2 under the "oauth" extra; it is
		// reused later to hold the parsed token.
		oAuth = (OAuthV2) intent.getExtras().getSerializable("oauth");
		// 腾讯微薄认证Url地址
		String url = OAuthV2Client.generateImplicitGrantUrl(oAuth);
		
		WebView mWebView = (WebView) findViewById(R.id.webview_content);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(true);
		mWebView.requestFocus();
		mWebView.loadUrl(url);
		
		System.out.println(url.toString());
		Log.i(TAG, "WebView Starting....");
		
		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i(TAG, "WebView onPageStarted...");

				//Check whether token exits in url
				if (url.indexOf("access_token=") != -1) {
					int position = url.indexOf("access_token=");
					String codeString = url.substring(position);

					//Use the response data to set up declared OAuthV2 instance.
					OAuthV2Client.parseAccessTokenAndOpenId(codeString, oAuth);
					TencentAuthoSharePreference.putToken(TencentWeiboActivity.this, oAuth.getAccessToken());
					TencentAuthoSharePreference.putExpires(TencentWeiboActivity.this, oAuth.getExpiresIn());
					// The current time in epoch milliseconds is stored as a string, so the stored
					// expiry can be measured from the moment the token was received.
					TencentAuthoSharePreference.putExpiresStart(TencentWeiboActivity.this, System.currentTimeMillis()+"");
					
					// Sends "qq" as the site key, together with whether the user chose to follow.
					bindWeibo("qq", oAuth.getAccessToken(), oAuth.getExpiresIn(), mCheckFollow.isChecked());
					
					view.destroyDrawingCache();
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load instead of proceeding.
				handler.cancel();
			}
			
		});
		
	}
	
	/**
	 * Posts the token, expiry, site and follow flag as JSON from a new thread. A success code
	 * sends the SUCCESS message. Any other code, or a JSON error, sends FAILED, and when the body
	 * parses, its "error" field is attached in the message's bundle.
	 */
	private void bindWeibo(final String weiboType, final String assessToken, final String expiresIn, final boolean isFollow) {
		Thread thread = new Thread() {
			public void run() {
				HttpToolkit http = new HttpToolkit(RequestUrl.BIND_WEIBO_URL);
				try {
					JSONObject paramsJson = new JSONObject();
					paramsJson.put("access_token", assessToken);
					paramsJson.put("expires_in", expiresIn);
					paramsJson.put("site", weiboType);
					// The follow choice is sent as 1 or 0, not as a boolean.
					paramsJson.put("follow", isFollow ? 1 : 0);
					int code = http.DoPost(paramsJson);
					String response = http.GetResponse();
					Log.i(TAG, "code:" + code + " response:" + response);
					if (code == HttpToolkit.SERVER_SUCCESS) {
						mHandler.sendEmptyMessage(TencentWeiboActivity.MSG_RQUEST_BIND_TENCENT_WEIBO_SUCCESS);
					} else {
						try {
							String error = new JSONObject(response).optString("error");
							Message msg = new Message();
							msg.what = MSG_RQUEST_BIND_TENCENT_WEIBO_FAILED;
							Bundle bundle = new Bundle();
							bundle.putString("error", error);
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(TencentWeiboActivity.MSG_RQUEST_BIND_TENCENT_WEIBO_FAILED);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(TencentWeiboActivity.MSG_RQUEST_BIND_TENCENT_WEIBO_FAILED);
				}
			}
		};
		thread.start();
	}
}
