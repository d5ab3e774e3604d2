package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static com.dorviria.show.ShowSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import android.app.AlertDialog;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.dorviria.show.activity.ContactShowActivity;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.parser.json.ShowParser;

import im.momo.show.utils.android.TaskManager;

import stubserver.StubServer;

/** Uploads: a saved show waits for sign-in and Wi-Fi, unless publishing it is forced. */
@RunWith(ShowTestRunner.class)
public class UploadShowTest {

	@Test
	public void uploadWaitsForSignInAndWifiUnlessPublishingIsForced() throws Exception {
		final StubServer server = ShowTestRunner.server();
		sdCard();
		// not signed in: saved on the phone only
		makeContactShow(server, "Gina", "13800000006", "Hi Gina");
		assertEquals(1, ShowManager.GetInstance().getShow("13800000006").getStatus());
		assertFalse(TaskManager.hasTask("im.momo.show.tasks.UploadSingleShowTask"
				+ ShowManager.GetInstance().getShow("13800000006").getRowid()));

		// signed in on a mobile network: the pending uploads wait for Wi-Fi
		BrowseFixtures.signIn("13900000006", "Hal");
		mobileNetwork();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("pending uploads looked at", () -> !TaskManager.hasTask(TaskManager.KEY_UPLOAD_LOCAL_SHOW));
		assertNull(serverShow(server, "Hi Gina"));

		// publishing it from the history asks first, and publishing anyway uploads it now
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactShowActivity.class);
		intent.putExtra("show", new ShowParser().toJSONObject(ShowManager.GetInstance().getShow("13800000006")).toString());
		intent.putExtra("contact_name", "Gina");
		intent.putExtra("contact_phone_list", new JSONArray().put("13800000006").toString());
		ContactShowActivity history = start(ContactShowActivity.class, intent);
		history.findViewById(R.id.text_prise_count).performClick();
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("uploaded", () -> serverShow(server, "Hi Gina") != null
				&& ShowManager.GetInstance().getShow("13800000006").getId() > 0);
	}
}
