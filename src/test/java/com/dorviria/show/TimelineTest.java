package com.dorviria.show;

import static com.dorviria.show.BrowseFixtures.adapter;
import static com.dorviria.show.BrowseFixtures.makeShow;
import static com.dorviria.show.ShowTestRunner.network;
import static com.dorviria.show.BrowseFixtures.signIn;
import static com.dorviria.show.BrowseFixtures.uploadContacts;
import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.activity.UserTimeLineActivity;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.types.Show;

/** The timeline page of the main screen and one user's timeline. */
@RunWith(ShowTestRunner.class)
public class TimelineTest {

	@Before
	public void setUp() {
		ShowTestRunner.server();
		network(true);
		GlobalManager.setFirstLaunched(RuntimeEnvironment.getApplication());
	}

	@Test
	public void everyonesShowsPageByPageAndFriendsApart() throws Exception {
		signIn("13722220002", "Bea");
		makeShow("friend's", null);
		signIn("13722220003", "Cal");
		for (int i = 0; i < 31; i++) {
			makeShow("stranger's " + i, null);
		}
		signIn("13722220001", "Ann");
		uploadContacts("13722220002");
		makeShow("mine", null);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		final ListView list = timeline(main);
		waitFor("the first page", () -> adapter(list).getCount() == 30);
		assertEquals("mine", ((Show) adapter(list).getItem(0)).getLabel());

		// The end of the list asks for the next page, up to the last one.
		final List<Long> everyone = serverList("all");
		assertTrue(everyone.size() > 30);
		while (adapter(list).getCount() < everyone.size()) {
			final int shown = adapter(list).getCount();
			assertTrue(scrollToEnd(list));
			waitFor("the next page", () -> adapter(list).getCount() > shown);
		}
		assertEquals(everyone, ids(list));
		assertFalse(scrollToEnd(list));

		// The menu swaps to friends' shows: mine and my contact's, none of the stranger's.
		Shadows.shadowOf(main).clickMenuItem(R.id.menu_friend_time_line);
		final List<Long> friends = serverList("relation");
		assertEquals(2, friends.size());
		waitFor("friends' shows", () -> ids(list).equals(friends));

		Shadows.shadowOf(main).clickMenuItem(R.id.menu_friend_time_line);
		waitFor("everyone's shows again", () -> ids(list).size() == 30);
	}

	@Test
	public void giftDeleteAndOneUsersTimeline() throws Exception {
		signIn("13722220012", "Bob");
		long bobs = makeShow("bob's", null);
		makeShow("bob's older", null);
		long bobUid = GlobalManager.getUid();
		signIn("13722220011", "Amy");
		long amys = makeShow("amy's", null);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		final ListView list = timeline(main);
		waitFor("the timeline", () -> ids(list).contains(bobs) && ids(list).contains(amys));

		// A gift: the heart raises the count on screen and on the server.
		int pos = ids(list).indexOf(bobs);
		View row = adapter(list).getView(pos, null, list);
		row.findViewById(R.id.image_prise).performClick();
		assertEquals("1", ((TextView) adapter(list).getView(pos, null, list).findViewById(R.id.text_prise_count)).getText());
		waitFor("the gift on the server", () -> giftCount(bobs) == 1);

		// The owner's name opens that user's timeline, which lists his shows only.
		row.findViewById(R.id.text_name).performClick();
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(bobUid, next.getLongExtra(UserTimeLineActivity.EXTRA_UID, 0));
		// turned, the screen keeps one timeline
		UserTimeLineActivity user = Robolectric.buildActivity(UserTimeLineActivity.class, next).setup().visible()
				.recreate().get();
		assertEquals(1, user.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof UserTimeLineActivity.UserTimeLineFragment).count());
		final ListView userList = (ListView) user.findViewById(R.id.list_time_line);
		waitFor("bob's timeline", () -> adapter(userList).getCount() == 2);
		for (int i = 0; i < 2; i++) {
			assertEquals(bobUid, ((Show) adapter(userList).getItem(i)).getOwner().getId());
		}

		// A long press on my own show deletes it from the timeline, here and on the server.
		adapter(list).getView(ids(list).indexOf(amys), null, list).findViewById(R.id.image_photo).performLongClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the show gone from the list", () -> !ids(list).contains(amys));
		assertFalse(serverList("all").contains(amys));
	}

	@Test
	public void withNoNetworkTheTimelineComesFromHistory() throws Exception {
		signIn("13722220021", "Dan");
		final long dans = makeShow("dan's", null);
		final ListView online = timeline(Robolectric.buildActivity(MainActivity.class).setup().visible().get());
		waitFor("the timeline", () -> ids(online).contains(dans));

		network(false);
		final ListView offline = timeline(Robolectric.buildActivity(MainActivity.class).setup().visible().get());
		waitFor("the timeline from history", () -> ids(offline).equals(ids(online)));
	}

	private static ListView timeline(MainActivity main) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		BrowseFixtures.idle(main);
		return (ListView) main.findViewById(R.id.list_time_line);
	}

	/** Scrolls the list to its footer; true when that asked for another page. */
	private static boolean scrollToEnd(ListView list) {
		int total = list.getAdapter().getCount();
		ReflectionHelpers.callInstanceMethod(list, "onScroll",
				ReflectionHelpers.ClassParameter.from(android.widget.AbsListView.class, list),
				ReflectionHelpers.ClassParameter.from(int.class, total - 1),
				ReflectionHelpers.ClassParameter.from(int.class, 1),
				ReflectionHelpers.ClassParameter.from(int.class, total));
		return ReflectionHelpers.getField(list, "mLoadingNextPage");
	}

	private static List<Long> ids(ListView list) {
		ListAdapter a = adapter(list);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < a.getCount(); i++) {
			ids.add(((Show) a.getItem(i)).getId());
		}
		return ids;
	}

	/** The ids of a timeline scope as the server gives it to the signed-in user, newest first. */
	private static List<Long> serverList(String scope) throws Exception {
		HttpToolkit http = new HttpToolkit(RequestUrl.CALLSHOW_HISTORY + "?scope=" + scope + "&limit=100");
		assertEquals(HttpToolkit.SERVER_SUCCESS, http.DoGet());
		JSONArray shows = new JSONArray(http.GetResponse());
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < shows.length(); i++) {
			ids.add(shows.getJSONObject(i).getLong("id"));
		}
		return ids;
	}

	private static long giftCount(long showId) {
		for (JSONObject show : ShowTestRunner.server().shows()) {
			if (show.optLong("id") == showId) {
				return show.optJSONObject("gift").optLong("count");
			}
		}
		return -1;
	}
}
