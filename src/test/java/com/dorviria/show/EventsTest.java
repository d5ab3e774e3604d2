package com.dorviria.show;

import static com.dorviria.show.BrowseFixtures.adapter;
import static com.dorviria.show.BrowseFixtures.makeShow;
import static com.dorviria.show.ShowTestRunner.network;
import static com.dorviria.show.BrowseFixtures.signIn;
import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.dorviria.show.activity.ContactShowActivity;
import com.dorviria.show.activity.EventListActivity;
import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.types.Event;

/** The user's events, opened from the main screen's menu. */
@RunWith(ShowTestRunner.class)
public class EventsTest {

	@Test
	public void eventsFromServerThenFromHistoryOfflineAndAnEventOpensItsShow() throws Exception {
		ShowTestRunner.server();
		network(true);
		GlobalManager.setFirstLaunched(RuntimeEnvironment.getApplication());
		signIn("13733330001", "Eve");
		signIn("13733330002", "Fay");
		long show = makeShow("for eve", "13733330001");
		signIn("13733330001", "Eve");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		Shadows.shadowOf(main).clickMenuItem(R.id.menu_events);
		Intent open = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), open.getComponent().getClassName());

		EventListActivity events = Robolectric.buildActivity(EventListActivity.class, open).setup().visible().get();
		final ListView list = (ListView) events.findViewById(R.id.list_event);
		waitFor("the server's events", () -> adapter(list).getCount() == 2);
		List<String> titles = titles(list);
		assertEquals("Fay made a call show for you", titles.get(0));

		// The event with a show opens it.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent shown = Shadows.shadowOf(events).getNextStartedActivity();
		assertEquals(ContactShowActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(show, new JSONObject(shown.getStringExtra("show")).getLong("id"));

		// With no network the same events come from history.
		network(false);
		EventListActivity offline = Robolectric.buildActivity(EventListActivity.class).setup().visible().get();
		final ListView offlineList = (ListView) offline.findViewById(R.id.list_event);
		waitFor("the events from history", () -> adapter(offlineList).getCount() == 2);
		assertEquals(titles, titles(offlineList));
		assertTrue(((Event) adapter(offlineList).getItem(0)).getDetail().contains("for eve"));
	}

	private static List<String> titles(ListView list) {
		ListAdapter a = adapter(list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			titles.add(((Event) a.getItem(i)).getTitle());
		}
		return titles;
	}
}
