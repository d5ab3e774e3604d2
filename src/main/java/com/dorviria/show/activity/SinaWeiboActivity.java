package com.dorviria.show.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.BindWeiboTask;
import com.dorviria.show.util.Utils;
import com.dorviria.show.util.weibo.AuthoSharePreference;

/**
 * Runs the Sina Weibo implicit-grant login (OAuth 2.0, response_type=token) in a WebView, binds
 * the token on the server with BindWeiboTask, and keeps it in AuthoSharePreference. The caller
 * gets RESULT_OK with the "follow" choice only after the bind succeeds.
 */
public class SinaWeiboActivity extends BaseActivity {
	private static final String TAG = "SinaWeiboActivity";

	/** Site name of Sina Weibo on the app's server. */
	private static final String SITE_SINA = "weibo";
	/**
	 * The app key Sina's open platform issues; the registered value is not in the sources, so this
	 * placeholder must be replaced by it for a real sign-in.
	 */
	private static final String SINA_APP_KEY = "SINA_APP_KEY_PLACEHOLDER";
	/** Sina's own landing page for apps without a web site of their own. */
	private static final String SINA_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	private static final String SINA_AUTHORIZE_URL = "https://api.weibo.com/oauth2/authorize";

	private LinearLayout mLayoutFollow = null;
	private CheckBox mCheckFollow = null;
	private WebView mWebView = null;
	private BindWeiboTask mBindWeiboTask = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sina_weibo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.bind_weibo));
		mLayoutFollow = (LinearLayout) findViewById(R.id.layout_follow);
		mCheckFollow = (CheckBox) findViewById(R.id.check_follow);
		mLayoutFollow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCheckFollow.setChecked(!mCheckFollow.isChecked());
			}
		});

		String url = Uri.parse(SINA_AUTHORIZE_URL).buildUpon()
				.appendQueryParameter("client_id", SINA_APP_KEY)
				.appendQueryParameter("redirect_uri", SINA_REDIRECT_URL)
				.appendQueryParameter("response_type", "token")
				.appendQueryParameter("display", "mobile")
				.build().toString();

		mWebView = (WebView) findViewById(R.id.webview_content);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(true);
		mWebView.requestFocus();
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Sina sends the browser to the redirect address with the grant, or the error,
				// in the fragment: ...default.html#access_token=...&expires_in=...&uid=...
				if (url != null && url.startsWith(SINA_REDIRECT_URL)) {
					view.stopLoading();
					handleRedirect(url);
					return;
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		});
		Log.i(TAG, "authorize: " + url);
		mWebView.loadUrl(url);
	}

	private void handleRedirect(String url) {
		if (mBindWeiboTask != null) {
			return;
		}
		Uri values = Uri.parse(SINA_REDIRECT_URL + "?" + paramsOf(url));
		String token = values.getQueryParameter("access_token");
		long expiresIn = 0;
		try {
			expiresIn = Long.parseLong(values.getQueryParameter("expires_in"));
		} catch (Exception e) {
			Log.w(TAG, "no expires_in: " + e);
		}
		if (TextUtils.isEmpty(token) || expiresIn < 1) {
			Log.w(TAG, "authorize failed: " + values.getQueryParameter("error"));
			Utils.displayToast(getString(R.string.bind_sina_weibo_failed), Toast.LENGTH_SHORT);
			finish();
			return;
		}
		mBindWeiboTask = new BindWeiboTask(this, SITE_SINA, token, expiresIn,
				mCheckFollow.isChecked(), mBindWeiboResultListener);
		mBindWeiboTask.execute();
	}

	/** The parameters after '#' (or, failing that, after '?') of the redirect address. */
	private static String paramsOf(String url) {
		int hash = url.indexOf('#');
		if (hash >= 0) {
			return url.substring(hash + 1);
		}
		int query = url.indexOf('?');
		return query >= 0 ? url.substring(query + 1) : "";
	}

	private BindWeiboTask.BindWeiboResultListener mBindWeiboResultListener = new BindWeiboTask.BindWeiboResultListener() {
		@Override
		public void onResult(boolean result, String error, String accessToken, long expiresIn) {
			if (result) {
				AuthoSharePreference.putToken(getApplicationContext(), accessToken);
				AuthoSharePreference.putExpires(getApplicationContext(), expiresIn + "");
				AuthoSharePreference.putExpiresStart(getApplicationContext(), System.currentTimeMillis() + "");
				Intent intent = new Intent();
				intent.putExtra("follow", mCheckFollow.isChecked());
				setResult(RESULT_OK, intent);
			} else {
				// No half-bound token is kept.
				AuthoSharePreference.clearAll(getApplicationContext());
				if (TextUtils.isEmpty(error)) {
					error = getString(R.string.bind_sina_weibo_failed);
				}
				Utils.displayToast(error, Toast.LENGTH_SHORT);
			}
			finish();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}
}
