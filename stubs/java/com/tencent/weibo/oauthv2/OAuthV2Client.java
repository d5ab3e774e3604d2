package com.tencent.weibo.oauthv2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Stand-in for com.tencent.weibo.oauthv2.OAuthV2Client, which is not served by any registry; the
 * Tencent Weibo SDK is only shipped by its maker. It builds the OAuth 2.0 implicit-grant
 * authorize address for an {@link OAuthV2} and reads the token fields back out of the address the
 * sign-in page redirects to.
 */
public class OAuthV2Client {
	private static final String AUTHORIZE_URL = "https://open.t.qq.com/cgi-bin/oauth2/authorize";

	private OAuthV2Client() {
	}

	/**
	 * The authorize address asking for a token (response_type=token) to be sent to the redirect
	 * address.
	 */
	public static String generateImplicitGrantUrl(OAuthV2 oAuth) {
		return AUTHORIZE_URL + "?client_id=" + encode(oAuth.getClientId())
				+ "&response_type=token&redirect_uri=" + encode(oAuth.getRedirectUri());
	}

	/**
	 * Reads access_token and expires_in from a redirect address, its fragment or query, or from
	 * the bare "name=value&..." part, into oAuth. Returns whether a non-empty
	 * access_token was found; fields that are absent are left unchanged.
	 */
	public static boolean parseAccessTokenAndOpenId(String response, OAuthV2 oAuth) {
		if (response == null) {
			return false;
		}
		String params = response;
		int hash = params.indexOf('#');
		if (hash >= 0) {
			params = params.substring(hash + 1);
		} else {
			int query = params.indexOf('?');
			if (query >= 0) {
				params = params.substring(query + 1);
			}
		}
		boolean found = false;
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String name = pair.substring(0, eq);
			String value = decode(pair.substring(eq + 1));
			if ("access_token".equals(name)) {
				oAuth.setAccessToken(value);
				found = value.length() > 0;
			} else if ("expires_in".equals(name)) {
				oAuth.setExpiresIn(value);
			}
		}
		return found;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
