package com.dorviria.show;

import static com.dorviria.show.BrowseFixtures.adapter;
import static com.dorviria.show.BrowseFixtures.makeShow;
import static com.dorviria.show.ShowTestRunner.network;
import static com.dorviria.show.BrowseFixtures.signIn;
import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.activity.PreviewActivity;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.types.Show;

import im.momo.show.utils.CSBKFilter;

/** The management options, offered on a phone whose IMSI is on CSBKFilter's list only. */
@RunWith(ShowTestRunner.class)
public class ManagementTest {

	@Test
	public void aListedPhoneManagesShowsAndTemplates() throws Exception {
		start("460000000000001");
		signIn("13755550001", "Hal");
		final long show = makeShow("managed", null);
		Activity preview = previewFromTimeline(show);

		// Friends only: the show leaves everyone's timeline; the editor's choice brings it back.
		manage(preview, 3);
		waitFor("friends only", () -> !everyone().contains(show));
		manage(preview, 0);
		waitFor("the editor's choice", () -> everyone().contains(show));
		manage(preview, 1);
		waitFor("no more the editor's choice", () -> !everyone().contains(show));

		// Made a template, which its own preview then removes.
		manage(preview, 2);
		waitFor("the template", () -> template(show) != null);
		Intent ofTemplate = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
				.putExtra(PreviewActivity.EXTRA_TEMPLATE, template(show).toString());
		manage(Robolectric.buildActivity(PreviewActivity.class, ofTemplate).setup().visible().get(), 0);
		waitFor("the template removed", () -> template(show) == null);
	}

	@Test
	public void anotherPhoneIsNotOffered() throws Exception {
		start("460000000000009");
		signIn("13755550002", "Ian");
		long show = makeShow("not managed", null);
		Activity preview = previewFromTimeline(show);
		ShadowAlertDialog.reset();
		preview.findViewById(R.id.info_bg).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(CSBKFilter.available());
	}

	/** The app's start on a phone with this IMSI: CSBKFilter checks it as MyApplication does. */
	private static void start(String imsi) {
		ShowTestRunner.server();
		network(true);
		Context app = RuntimeEnvironment.getApplication();
		GlobalManager.setFirstLaunched(app);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
		ReflectionHelpers.setStaticField(CSBKFilter.class, "enabled", false);
		CSBKFilter.checkAvailable(app);
	}

	/** The timeline's play button on the show opens its preview. */
	private static Activity previewFromTimeline(long showId) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		final ListView list = (ListView) main.findViewById(R.id.list_time_line);
		waitFor("the timeline", () -> adapter(list).getCount() > 0 && ((Show) adapter(list).getItem(0)).getId() == showId);
		adapter(list).getView(0, null, list).findViewById(R.id.btn_play).performClick();
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PreviewActivity.class, intent).setup().visible().get();
	}

	/** Taps the preview's info and picks the management option. */
	private static void manage(Activity preview, int option) {
		preview.findViewById(R.id.info_bg).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(options.isShowing());
		Shadows.shadowOf(options).clickOnItem(option);
	}

	private static List<Long> everyone() throws Exception {
		HttpToolkit http = new HttpToolkit(RequestUrl.CALLSHOW_HISTORY + "?scope=all&limit=100");
		assertEquals(HttpToolkit.SERVER_SUCCESS, http.DoGet());
		JSONArray shows = new JSONArray(http.GetResponse());
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < shows.length(); i++) {
			ids.add(shows.getJSONObject(i).getLong("id"));
		}
		return ids;
	}

	private static JSONObject template(long refid) throws Exception {
		HttpToolkit http = new HttpToolkit(RequestUrl.SERVER + "/template/search?pos=0&size=100");
		assertEquals(HttpToolkit.SERVER_SUCCESS, http.DoGet());
		JSONArray templates = new JSONArray(http.GetResponse());
		for (int i = 0; i < templates.length(); i++) {
			if (templates.getJSONObject(i).getLong("refid") == refid) {
				return templates.getJSONObject(i);
			}
		}
		return null;
	}
}
