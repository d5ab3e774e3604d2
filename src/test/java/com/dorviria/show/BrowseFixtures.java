package com.dorviria.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.oauth.OAuthHelper;
import com.dorviria.show.service.FileService;

/**
 * What the timeline, template and gallery tests share: users signed in on the stub server through
 * the app's own HTTP client, shows they make there, the phone's network, and bounded waiting.
 */
final class BrowseFixtures {

	private BrowseFixtures() {
	}

	/** Signs the mobile in on the stub server (SMS code and name) and makes it the app's user. */
	static long signIn(String mobile, String nickname) throws Exception {
		post(RequestUrl.APPLY_VERIFYCODE, new JSONObject().put("mobile", mobile)
				.put("consumer_key", OAuthHelper.getConsumerKey()));
		String code = ShowTestRunner.server().verifyCode(mobile);
		String answer = post(RequestUrl.CHECK_VERIFYCODE, new JSONObject().put("mobile", mobile)
				.put("verifycode", code).put("consumer_key", OAuthHelper.getConsumerKey()));
		GlobalManager.parseLoginInfo(answer, mobile);
		post(RequestUrl.UPDATE_NAME, new JSONObject().put("nickname", nickname));
		GlobalManager.setNickname(nickname);
		return GlobalManager.getUid();
	}

	/** The signed-in user makes a show (for himself, or for the contact's phone); returns its id. */
	static long makeShow(String label, String contactPhone) throws Exception {
		JSONObject body = new JSONObject().put("label", label)
				.put("image", new JSONObject().put("url", RequestUrl.SERVER + "/media/img1.jpg").put("mime", "image/jpeg"))
				.put("ring", new JSONObject().put("url", RequestUrl.SERVER + "/media/tone1.mp3").put("mime", "audio/mpeg"));
		if (contactPhone != null) {
			body.put("contact", new JSONObject().put("name", "contact").put("phone", new JSONArray().put(contactPhone)));
		}
		return new JSONObject(post(RequestUrl.SERVER + "/callshow/create", body)).getLong("id");
	}

	/** The signed-in user's contacts on the server: friends are those whose phones are among them. */
	static void uploadContacts(String... phones) throws Exception {
		JSONArray contacts = new JSONArray();
		for (String phone : phones) {
			contacts.put(new JSONObject().put("name", phone).put("mobiles", new JSONArray().put(phone)));
		}
		post(RequestUrl.SERVER + "/graph/upload", new JSONObject().put("contacts", contacts));
	}

	static String post(String url, JSONObject body) {
		HttpToolkit http = new HttpToolkit(url);
		int code = http.DoPost(body);
		assertEquals(url + ": " + http.GetResponse(), HttpToolkit.SERVER_SUCCESS, code);
		return http.GetResponse();
	}

	/** The phone on Wi-Fi (connected = true) or with no network at all. */
	static void network(boolean connected) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (connected) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
					true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		}
		Shadows.shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// counted in real sleeps: Robolectric's clock stands still
		for (int i = 0; i < 500; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, condition.call());
	}

	/** The adapter a ListView was given, under the header and footer wrapping. */
	static ListAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Hands the downloads the screens started to the running FileService, as the phone would. */
	static int runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		FileService service = ShowTestRunner.fileService();
		int n = 0;
		for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null;) {
			if (FileService.ACTION_DOWNLOAD_FILE.equals(i.getAction())) {
				service.onStartCommand(i, 0, ++n);
			}
		}
		return n;
	}

	static <T extends Activity> T idle(T activity) {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
