package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static com.dorviria.show.ShowSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.dorviria.show.activity.ContactShowActivity;
import com.dorviria.show.activity.EditMyShowActivity;
import com.dorviria.show.activity.EditShowActivity;
import com.dorviria.show.activity.LoginActivity;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.types.Show;

import im.momo.show.widget.PullToRefreshViewPager.PullToRefreshViewPager;

import stubserver.StubServer;

/** A contact's show history (ContactShowActivity): a saved show is published, edited and deleted. */
@RunWith(ShowTestRunner.class)
public class ContactShowTest {

	@Test
	public void historyPublishesEditsAndDeletesAShow() throws Exception {
		final StubServer server = ShowTestRunner.server();
		sdCard();
		BrowseFixtures.signIn("13900000002", "Me2");
		// saved while offline: on the phone, not yet published
		ShowTestRunner.network(false);
		makeContactShow(server, "Bob", "13800000002", "Hi Bob");
		Show local = ShowManager.GetInstance().getShow("13800000002");
		assertEquals(1, local.getStatus());
		assertNull(serverShow(server, "Hi Bob"));

		ShowTestRunner.network(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactShowActivity.class);
		intent.putExtra("show", new ShowParser().toJSONObject(local).toString());
		intent.putExtra("contact_name", "Bob");
		intent.putExtra("contact_phone_list", new JSONArray().put("13800000002").toString());
		final ContactShowActivity history = start(ContactShowActivity.class, intent);
		final TextView publish = (TextView) history.findViewById(R.id.text_prise_count);
		assertEquals(history.getString(R.string.publish_title), publish.getText().toString());

		// signed out: publishing goes through sign-in and then on
		GlobalManager.logout(RuntimeEnvironment.getApplication());
		publish.performClick();
		Intent login = shadowOf(history).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		BrowseFixtures.signIn("13900000002", "Me2");
		shadowOf(history).receiveResult(login, Activity.RESULT_OK, null);
		waitFor("published", () -> serverShow(server, "Hi Bob") != null && firstPage(history).getId() > 0);
		assertEquals(firstPage(history).getId(), ShowManager.GetInstance().getShow("13800000002").getId());
		final long published = serverShow(server, "Hi Bob").getLong("id");

		// edit: the edited show is saved and uploaded as the contact's newest show
		history.findViewById(R.id.image_show_option).performClick();
		chooseItem(0);
		EditShowActivity edit = startNext(history, EditShowActivity.class);
		label(edit, "Bob again");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		saveWithoutShare(edit);
		returnResult(edit, history);
		waitFor("edit uploaded", () -> serverShow(server, "Bob again") != null
				&& "Bob again".equals(ShowManager.GetInstance().getShow("13800000002").getLabel())
				&& ShowManager.GetInstance().getShow("13800000002").getId() > 0);
		assertEquals("13800000002", serverShow(server, "Bob again").getJSONObject("owner").getString("phone"));

		// delete the newest, opened again from the contact: gone from the server, and the phone
		// falls back to the one before
		intent.putExtra("show", new ShowParser().toJSONObject(ShowManager.GetInstance().getShow("13800000002")).toString());
		final ContactShowActivity again = start(ContactShowActivity.class, intent);
		again.findViewById(R.id.image_show_option).performClick();
		chooseItem(1);
		dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("deleted", () -> serverShow(server, "Bob again") == null
				&& ShowManager.GetInstance().getShow("13800000002").getId() == published);
		assertNotNull(serverShow(server, "Hi Bob"));
	}

	@Test
	public void myHistoryEditsAndDeletesMyShow() throws Exception {
		final StubServer server = ShowTestRunner.server();
		sdCard();
		BrowseFixtures.signIn("13900000007", "Ivy");
		EditMyShowActivity make = start(EditMyShowActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditMyShowActivity.class));
		pickCropPreview(make, picture("me.jpg", 500, 500));
		onlineRingtone(server, make);
		label(make, "Ivy one");
		shadowOf(make).clickMenuItem(R.id.menu_save);
		saveWithoutShare(make);
		waitFor("uploaded", () -> serverShow(server, "Ivy one") != null
				&& ShowManager.GetInstance().getMyShow().getId() > 0);
		final long first = ShowManager.GetInstance().getMyShow().getId();
		final JSONObject ring = serverShow(server, "Ivy one").getJSONObject("ring");

		// opened as the my-show page opens it
		Show mine = ShowManager.GetInstance().getMyShow();
		mine.setMine(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactShowActivity.class)
				.putExtra("is_my_show", true).putExtra("show", new ShowParser().toJSONObject(mine).toString());
		final ContactShowActivity history = start(ContactShowActivity.class, intent);
		history.findViewById(R.id.image_show_option).performClick();
		chooseItem(0);
		EditMyShowActivity edit = startNext(history, EditMyShowActivity.class);
		label(edit, "Ivy two");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		saveWithoutShare(edit);
		returnResult(edit, history);
		waitFor("edit uploaded", () -> serverShow(server, "Ivy two") != null
				&& ShowManager.GetInstance().getMyShow().getId() > 0);
		assertEquals("Ivy two", ShowManager.GetInstance().getMyShow().getLabel());
		assertEquals("13900000007", serverShow(server, "Ivy two").getJSONObject("owner").getString("phone"));
		// the ringtone, kept through the edit, keeps its own type and refid, on the phone and the server
		assertEquals("audio/mpeg", ShowManager.GetInstance().getMyShow().getRingtoneMime());
		JSONObject kept = serverShow(server, "Ivy two").getJSONObject("ring");
		assertEquals(ring.getString("mime"), kept.getString("mime"));
		assertEquals(ring.getLong("refid"), kept.getLong("refid"));

		// deleting the newest brings the one before back as my show
		intent.putExtra("show", new ShowParser().toJSONObject(ShowManager.GetInstance().getMyShow()).toString());
		final ContactShowActivity again = start(ContactShowActivity.class, intent);
		waitFor("my history", () -> firstPage(again).getId() > 0);
		again.findViewById(R.id.image_show_option).performClick();
		chooseItem(1);
		dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("deleted", () -> serverShow(server, "Ivy two") == null
				&& ShowManager.GetInstance().getMyShow() != null
				&& ShowManager.GetInstance().getMyShow().getId() == first);
	}

	private static Show firstPage(ContactShowActivity history) {
		ViewPager pager = ((PullToRefreshViewPager) history.findViewById(R.id.pager)).getRefreshableView();
		return ((ContactShowActivity.HomePagerAdapter) pager.getAdapter()).getItemData(0);
	}
}
