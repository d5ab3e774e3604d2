package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.network;
import static com.dorviria.show.BrowseFixtures.runStartedServices;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import com.dorviria.show.activity.BaiduMusicSearchActivity;
import com.dorviria.show.activity.EditMyShowActivity;
import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.activity.ResourceFragment;
import com.dorviria.show.activity.TopicRingtoneActivity;
import com.dorviria.show.adapter.RingtoneListAdapter;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.types.RingtoneInfo;

/** The main screen's resources page: its web page's entries, and back to my show. */
@RunWith(ShowTestRunner.class)
public class ResourcesTest {

	@Test
	public void thePagesEntriesOpenAndARingtoneMakesMyShow() throws Exception {
		ShowTestRunner.server();
		network(true);
		GlobalManager.setFirstLaunched(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(3);
		BrowseFixtures.idle(main);
		ResourceFragment page = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			page = f instanceof ResourceFragment ? (ResourceFragment) f : page;
		}

		// The page's calls (its JavaScript interface): a music search and a topic.
		page.search("love");
		Intent search = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(BaiduMusicSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("love", search.getStringExtra(BaiduMusicSearchActivity.EXTARS_KEYWORDS));
		page.topic("Doorbells", "1");
		ShadowActivity.IntentForResult topic = Shadows.shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TopicRingtoneActivity.class.getName(), topic.intent.getComponent().getClassName());
		assertEquals(1L, topic.intent.getLongExtra("topic_id", 0));

		// The topic's ringtones; one picked there is downloaded and opens my show's editor with it.
		TopicRingtoneActivity topicList = Robolectric.buildActivity(TopicRingtoneActivity.class, topic.intent).setup().get();
		ListView list = (ListView) topicList.findViewById(R.id.list_ringtone);
		RingtoneListAdapter ringtones = (RingtoneListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		ShowTestRunner.waitFor(() -> ringtones.getCount() == 2);
		assertEquals("Doorbells", topicList.getSupportActionBar().getTitle().toString());
		ringtones.getView(1, null, list).findViewById(R.id.btn_setting).performClick();
		RingtoneInfo ring = (RingtoneInfo) ringtones.getItem(1);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Shadows.shadowOf(main).receiveResult(topic.intent, Shadows.shadowOf(topicList).getResultCode(),
				Shadows.shadowOf(topicList).getResultIntent());
		assertEquals(1, runStartedServices());
		ShadowActivity.IntentForResult edit = Shadows.shadowOf(main).getNextStartedActivityForResult();
		assertEquals(EditMyShowActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(ring.getUrl(), new JSONObject(edit.intent.getStringExtra("show_ringtone")).getString("url"));

		// My show saved: the main screen switches to it.
		Shadows.shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
		assertEquals(1, pager.getCurrentItem());
	}
}
