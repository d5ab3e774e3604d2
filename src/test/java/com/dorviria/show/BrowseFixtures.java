package com.dorviria.show;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.oauth.OAuthHelper;
import com.dorviria.show.service.FileService;

/**
 * What the browsing and show tests share: users signed in on the stub server through the app's own
 * HTTP client, and shows they make there.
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
