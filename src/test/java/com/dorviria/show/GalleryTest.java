package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.network;
import static com.dorviria.show.BrowseFixtures.runStartedServices;
import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import com.dorviria.show.activity.GalleryListActivity;
import com.dorviria.show.activity.GalleryListFragment;
import com.dorviria.show.activity.GalleryShowActivity;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.types.GalleryInfo;
import com.dorviria.show.types.Tag;

/** The gallery: image tags, a tag's images, one opened, downloaded and picked. */
@RunWith(ShowTestRunner.class)
public class GalleryTest {

	@Test
	public void tagsThenATagsImagesThenOneDownloadedAndPicked() throws Exception {
		ShowTestRunner.server();
		network(true);
		Activity tags = Robolectric.buildActivity(GalleryListActivity.class).setup().visible().get();
		final ListView tagList = (ListView) tags.findViewById(R.id.list_tag);
		waitFor("the tags", () -> tagList.getAdapter().getCount() == 2);
		Tag tag = (Tag) tagList.getAdapter().getItem(0);
		assertEquals("风景", tag.getName());
		assertEquals(2, tag.getNumber());

		// A tag opens its images: the two of that tag, in one page that is the last (no footer cells).
		tagList.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult forTag = Shadows.shadowOf(tags).getNextStartedActivityForResult();
		assertEquals("风景", forTag.intent.getStringExtra(GalleryListFragment.EXTRA_TAG));
		Activity images = Robolectric.buildActivity(GalleryListActivity.class, forTag.intent).setup().visible().get();
		final GridView grid = (GridView) images.findViewById(R.id.gallery_list);
		waitFor("the tag's images", () -> grid.getAdapter().getCount() == 2);
		GalleryInfo first = (GalleryInfo) grid.getAdapter().getItem(0);
		assertEquals(RequestUrl.SERVER + "/media/img2.jpg", first.getUrl());

		// Opened, the image is downloaded first, then it can be used.
		grid.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult forImage = Shadows.shadowOf(images).getNextStartedActivityForResult();
		final GalleryShowActivity show = Robolectric.buildActivity(GalleryShowActivity.class, forImage.intent)
				.setup().visible().get();
		final View downloading = show.findViewById(R.id.layout_downloading);
		assertEquals(View.VISIBLE, downloading.getVisibility());
		Shadows.shadowOf(show).clickMenuItem(R.id.menu_use);
		assertFalse(show.isFinishing());
		assertEquals(1, runStartedServices());
		waitFor("the download", () -> downloading.getVisibility() == View.GONE);
		Shadows.shadowOf(show).clickMenuItem(R.id.menu_use);
		assertTrue(show.isFinishing());
		Intent picked = Shadows.shadowOf(show).getResultIntent();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(show).getResultCode());
		assertEquals(first.getUrl(), new JSONObject(picked.getStringExtra(GalleryShowActivity.EXTRA_GALLERY)).getString("url"));

		// The pick goes back through the tag's images and the tags to the gallery's caller.
		Shadows.shadowOf(images).receiveResult(forImage.intent, Activity.RESULT_OK, picked);
		assertTrue(images.isFinishing());
		Shadows.shadowOf(tags).receiveResult(forTag.intent, Activity.RESULT_OK, Shadows.shadowOf(images).getResultIntent());
		assertTrue(tags.isFinishing());
		assertEquals(picked, Shadows.shadowOf(tags).getResultIntent());

		// Opened again, the image already downloaded shows at once.
		GalleryShowActivity again = Robolectric.buildActivity(GalleryShowActivity.class, forImage.intent).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.layout_downloading).getVisibility());
		assertEquals(0, runStartedServices());
	}
}
