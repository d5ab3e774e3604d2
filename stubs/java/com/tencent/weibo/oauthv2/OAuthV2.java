package com.tencent.weibo.oauthv2;

import java.io.Serializable;

/**
 * Stand-in for com.tencent.weibo.oauthv2.OAuthV2, which is not served by any registry; the Tencent
 * Weibo SDK is only shipped by its maker. It holds one OAuth 2.0 implicit-grant sign-in: the app's
 * client id and redirect address going out, and the token and its lifetime coming back. It is
 * passed to TencentWeiboActivity as a Serializable extra.
 */
public class OAuthV2 implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String clientId;
	private final String redirectUri;
	private String accessToken = "";
	private String expiresIn = "";

	public OAuthV2(String clientId, String redirectUri) {
		this.clientId = clientId;
		this.redirectUri = redirectUri;
	}

	public String getClientId() {
		return clientId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/** Seconds the token stays valid, as the redirect gave it. */
	public String getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}
}
