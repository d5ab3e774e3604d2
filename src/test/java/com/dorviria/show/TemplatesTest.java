package com.dorviria.show;

import static com.dorviria.show.BrowseFixtures.makeShow;
import static com.dorviria.show.ShowTestRunner.network;
import static com.dorviria.show.BrowseFixtures.post;
import static com.dorviria.show.BrowseFixtures.runStartedServices;
import static com.dorviria.show.BrowseFixtures.signIn;
import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.dorviria.show.activity.EditMyShowActivity;
import com.dorviria.show.activity.PreviewActivity;
import com.dorviria.show.activity.TemplateListActivity;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.FileToolkit;

import im.momo.show.interfaces.types.template.Template;
import im.momo.show.widget.PullToRefreshGridView.CustomGridView;

/** Templates: listed and paged from the server, one previewed with its media and used as my show. */
@RunWith(ShowTestRunner.class)
public class TemplatesTest {

	@Test
	public void templatesPagedThenOnePreviewedWithItsMediaAndUsed() throws Exception {
		ShowTestRunner.server();
		network(true);
		signIn("13744440001", "Gus");
		long show = makeShow("a template to be", null);
		while (serverTemplates().size() <= 20) {
			post(RequestUrl.SERVER + "/template/add", new JSONObject().put("id", show));
		}
		final List<Long> all = serverTemplates();

		// The editor of my show opens the templates from its picture chooser.
		ShowSteps.sdCard();
		EditMyShowActivity edit = ShowSteps.start(EditMyShowActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditMyShowActivity.class));
		edit.findViewById(R.id.image_show).performClick();
		ShowSteps.chooseItem(3);
		TemplateListActivity list = ShowSteps.startNext(edit, TemplateListActivity.class);
		final CustomGridView grid = (CustomGridView) list.findViewById(R.id.grid_list);
		waitFor("the first page", () -> grid.getAdapter().getCount() == 20);
		grid.onScroll(grid, 16, 4, 20);
		waitFor("the next page", () -> ids(grid).equals(all));
		// Past the last page the empty answer leaves the list as it is.
		grid.onScroll(grid, all.size() - 1, 1, all.size());
		waitFor("the page past the last", () -> !(Boolean) ReflectionHelpers.getField(grid, "isLoadingNextPage"));
		assertEquals(all, ids(grid));

		// The data.json template "Sunset" with its picture and ringtone, not downloaded yet.
		int sunset = all.indexOf(1L);
		grid.performItemClick(null, sunset, 1L);
		ShadowActivity.IntentForResult forPreview = Shadows.shadowOf(list).getNextStartedActivityForResult();
		final Template template = (Template) grid.getAdapter().getItem(sunset);
		// the phone's player plays the ringtone once it is downloaded
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, forPreview.intent).setup().visible().get();
		assertEquals(2, runStartedServices());
		waitFor("the media downloaded", () -> downloaded(template));

		// Previewed again, the media is at hand and nothing is downloaded.
		Robolectric.buildActivity(PreviewActivity.class, forPreview.intent).setup().get();
		assertEquals(0, runStartedServices());

		// Used: the template goes back through the list to the show being made, which is saved.
		preview.findViewById(R.id.btn_editor_choice).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(preview).getResultCode());
		Intent used = Shadows.shadowOf(preview).getResultIntent();
		Shadows.shadowOf(list).receiveResult(forPreview.intent, Activity.RESULT_OK, used);
		assertTrue(list.isFinishing());
		ShowSteps.returnResult(list, edit);
		Shadows.shadowOf(edit).clickMenuItem(R.id.menu_save);
		ShowSteps.saveWithoutShare(edit);
		Show mine = ShowManager.GetInstance().getMyShow();
		assertEquals("Sunset", mine.getLabel());
		assertEquals(template.getImage().getUrl(), mine.getImageUrl());
		assertEquals(template.getRing().getUrl(), mine.getRingtoneUrl());
	}

	private static boolean downloaded(Template t) {
		return new FileToolkit(FileToolkit.DIR_SHOW_IMAGE).isExist(FileToolkit.calculateMd5(t.getImage().getUrl()), "")
				&& new FileToolkit(FileToolkit.DIR_SHOW_AUDIO).isExist(FileToolkit.calculateMd5(t.getRing().getUrl()),
						t.getRing().getName());
	}

	private static List<Long> ids(GridView grid) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((Template) grid.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	static List<Long> serverTemplates() throws Exception {
		HttpToolkit http = new HttpToolkit(RequestUrl.SERVER + "/template/search?pos=0&size=100");
		assertEquals(HttpToolkit.SERVER_SUCCESS, http.DoGet());
		JSONArray templates = new JSONArray(http.GetResponse());
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < templates.length(); i++) {
			ids.add(templates.getJSONObject(i).getLong("id"));
		}
		return ids;
	}
}
