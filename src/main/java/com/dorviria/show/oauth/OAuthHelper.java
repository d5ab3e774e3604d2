package com.dorviria.show.oauth;

import com.dorviria.show.buss.GlobalManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * The app's OAuth 1.0 client identity on the show server. Sign-in (the verify-code calls) sends
 * the consumer key; once signed in, every request carries an OAuth "Authorization" header with
 * the stored token, signed with the PLAINTEXT method (consumer secret and token secret).
 */
public class OAuthHelper {

	private static final String CONSUMER_KEY = "CONSUMER_KEY_PLACEHOLDER";

	private static final String CONSUMER_SECRET = "CONSUMER_SECRET_PLACEHOLDER";

	public static String getConsumerKey() {
		return CONSUMER_KEY;
	}

	/**
	 * The value of the "Authorization" header for the signed-in user, or null when signed out.
	 */
	public static String getAuthorizationHeader() {
		if (!GlobalManager.hasLogined()) {
			return null;
		}
		String signature = encode(CONSUMER_SECRET) + "&" + encode(GlobalManager.getOauthTokenSecret());
		StringBuilder sb = new StringBuilder("OAuth ");
		sb.append("oauth_consumer_key=\"").append(encode(CONSUMER_KEY)).append("\", ");
		sb.append("oauth_token=\"").append(encode(GlobalManager.getOauthToken())).append("\", ");
		sb.append("oauth_signature_method=\"PLAINTEXT\", ");
		sb.append("oauth_signature=\"").append(encode(signature)).append("\", ");
		sb.append("oauth_timestamp=\"").append(System.currentTimeMillis() / 1000).append("\", ");
		sb.append("oauth_nonce=\"").append(UUID.randomUUID().toString().replace("-", "")).append("\", ");
		sb.append("oauth_version=\"1.0\"");
		return sb.toString();
	}

	/**
	 * RFC 3986 percent-encoding, as OAuth requires.
	 */
	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
