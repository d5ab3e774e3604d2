package com.dorviria.show.util.tencent;

/**
 * The app's registration with Tencent's open platform: the key (app id) ShareActivity gives the
 * Tencent SDK to sign users in with QQ and bind their Tencent Weibo.
 */
public class TencentWeiboManager {

	/**
	 * The app id Tencent's open platform issues; the registered value is not in the sources, so
	 * this placeholder must be replaced by it for a real sign-in.
	 */
	public static final String oauthConsumeKey = "TENCENT_APP_ID_PLACEHOLDER";

	/**
	 * The redirect address registered with the app id, where Tencent Weibo's sign-in page sends
	 * the token; a placeholder like the key.
	 */
	public static final String oauthRedirectUri = "https://TENCENT_REDIRECT_URI_PLACEHOLDER/";

	private TencentWeiboManager() {
	}
}
