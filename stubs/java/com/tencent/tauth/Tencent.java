package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for com.tencent.tauth.Tencent, the QQ sign-in entry point, which is not served by any
 * registry; the QQ connect SDK is only shipped by its maker. QQ sign-in cannot be done without it,
 * so this one never signs in: login reports an error to its listener at once, which the share
 * screen answers by opening its Tencent Weibo sign-in page (TencentWeiboActivity), and no
 * activity result is ever handled.
 */
public class Tencent {
	private static final String TAG = "Tencent";

	/** Code reported when sign-in is asked for; the SDK is not in this build. */
	public static final int ERROR_NOT_AVAILABLE = -1;

	private final String mAppId;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		Log.w(TAG, "QQ sign-in not available, app " + mAppId + ", scope " + scope);
		if (listener != null) {
			listener.onError(new UiError(ERROR_NOT_AVAILABLE, "QQ sign-in is not available",
					"the QQ connect SDK is not part of this build"));
		}
	}

	/**
	 * No request of this stand-in goes through another activity, so no result is its own.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
