package com.dorviria.show.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dorviria.show.oauth.OAuthHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

/**
 * One request to the show server: build it with the full address, send it with DoGet, DoPost
 * (a JSON body) or DoPostByteArray (raw bytes), then read the HTTP status the call returned and
 * the body from GetResponse. A request that does not reach the server returns -1 and leaves an
 * empty response. Signed-in requests carry the user's OAuth header.
 */
public class HttpToolkit {
	private static final String TAG = "HttpToolkit";

	public static final int SERVER_SUCCESS = 200;

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;

	private final String mUrl;
	private String mResponse = "";

	public HttpToolkit(String url) {
		mUrl = url;
	}

	public int DoGet() {
		return execute("GET", null, null);
	}

	public int DoPost(JSONObject param) {
		byte[] body = param.toString().getBytes(UTF_8);
		return execute("POST", body, "application/json; charset=UTF-8");
	}

	public int DoPostByteArray(ByteArrayEntity entity) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			entity.writeTo(out);
		} catch (IOException e) {
			Log.e(TAG, "read entity failed", e);
			mResponse = "";
			return -1;
		}
		Header type = entity.getContentType();
		return execute("POST", out.toByteArray(), type != null ? type.getValue() : "application/octet-stream");
	}

	public String GetResponse() {
		return mResponse;
	}

	private int execute(String method, byte[] body, String contentType) {
		mResponse = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(escape(mUrl)).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestProperty("Accept", "application/json");
			String authorization = OAuthHelper.getAuthorizationHeader();
			if (authorization != null) {
				conn.setRequestProperty("Authorization", authorization);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// Not streamed: a streamed request's 401 answer can't be read (HttpRetryException), and
				// the server's 401 messages ("wrong verify code") are shown to the user.
				OutputStream os = conn.getOutputStream();
				try {
					os.write(body);
				} finally {
					os.close();
				}
			}
			int code = conn.getResponseCode();
			InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (is != null) {
				mResponse = readAll(is);
			}
			return code;
		} catch (IOException e) {
			Log.e(TAG, method + " " + mUrl + " failed: " + e);
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), UTF_8);
		} finally {
			is.close();
		}
	}

	/**
	 * Callers put names, tags and keywords into the query as they are; characters that may not
	 * stand in a URL (spaces, non-ASCII) are percent-encoded as UTF-8 here. '%' is left alone.
	 */
	private static String escape(String url) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append(c);
			} else {
				int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
				byte[] bytes = url.substring(i, end).getBytes(UTF_8);
				for (byte b : bytes) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
				i = end - 1;
			}
		}
		return sb.toString();
	}

	/**
	 * The type name ("WIFI", "MOBILE", ...) of the connected network, or null when offline.
	 */
	public static String getActiveNetWorkName(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || !info.isConnected()) {
			return null;
		}
		return info.getTypeName();
	}

	/**
	 * True when the connected network is Wi-Fi.
	 */
	public static boolean isWifiEnable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
