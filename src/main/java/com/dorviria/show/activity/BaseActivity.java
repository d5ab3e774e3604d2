package com.dorviria.show.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;

import im.momo.show.enums.RequestCode;

/**
 * Base of the app's action-bar screens. It reports each screen's session to Umeng, as the
 * activities that do not extend it do themselves in onResume and onPause, and it tells tasks and
 * listeners that outlive the screen whether it is gone.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Written on the main thread and read from background callbacks too.
	 */
	private volatile boolean mActivityDestroyed = false;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		mActivityDestroyed = true;
		super.onDestroy();
	}

	/**
	 * True once onDestroy has started; Activity.isDestroyed needs API 17.
	 */
	public boolean isActivityDestroyed() {
		return mActivityDestroyed;
	}

	/**
	 * Starts a screen for its result under the request code's ordinal, which onActivityResult
	 * compares.
	 */
	public void startActivityForResult(Intent intent, RequestCode requestCode) {
		startActivityForResult(intent, requestCode.ordinal());
	}
}
