package com.dorviria.show.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorviria.show.R;

/**
 * Shows the page at EXTARS_WEBVIEW_URL under the title EXTARS_TITLE. Links open in the same view,
 * and Back goes back through them before it leaves.
 */
public class HelpActivity extends BaseActivity {

	public static final String EXTARS_TITLE = "title";
	public static final String EXTARS_WEBVIEW_URL = "webview_url";

	private WebView mWebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String title = getIntent().getStringExtra(EXTARS_TITLE);
		if (!TextUtils.isEmpty(title)) {
			getSupportActionBar().setTitle(title);
		}

		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra(EXTARS_WEBVIEW_URL);
		if (!TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
