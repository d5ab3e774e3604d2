package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static com.dorviria.show.ShowSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.dorviria.show.activity.EditShowActivity;
import com.dorviria.show.activity.VideoRecordActivity;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.types.Show;

import stubserver.StubServer;

/** A contact's show: made in EditShowActivity, saved on the phone and uploaded. */
@RunWith(ShowTestRunner.class)
public class EditShowTest {

	@Test
	public void contactShowFromPictureIsSavedAndUploaded() throws Exception {
		final StubServer server = ShowTestRunner.server();
		sdCard();
		BrowseFixtures.signIn("13900000001", "Me");

		makeContactShow(server, "Alice", "13800000001", "Hi Alice");

		Show saved = ShowManager.GetInstance().getShow("13800000001");
		assertEquals("Hi Alice", saved.getLabel());
		assertEquals(server.baseUrl() + "/media/tone1.mp3", saved.getRingtoneUrl());
		waitFor("uploaded", () -> serverShow(server, "Hi Alice") != null);
		JSONObject up = serverShow(server, "Hi Alice");
		assertEquals("13800000001", up.getJSONObject("owner").getString("phone"));
		assertEquals("Alice N", up.getJSONObject("owner").getString("name"));
		assertEquals("Scale Up", up.getJSONObject("ring").getString("name"));
		// the cropped picture reached the server, and the phone's copy now points at it
		final String image = up.getJSONObject("image").getString("url");
		assertNotNull(server.file(image));
		waitFor("phone updated", () -> image.equals(ShowManager.GetInstance().getShow("13800000001").getImageUrl()));
		assertEquals(up.getLong("id"), ShowManager.GetInstance().getShow("13800000001").getId());
	}

	@Test
	public void recordedVideoShowCarriesTheVideoNotItsPreview() throws Exception {
		final StubServer server = ShowTestRunner.server();
		sdCard();
		BrowseFixtures.signIn("13900000005", "Eve");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditShowActivity.class);
		intent.putExtra("contact_name", "Frank");
		intent.putExtra("contact_phone_list", new JSONArray().put("13800000005").toString());
		EditShowActivity edit = start(EditShowActivity.class, intent);
		// a picture first, then a recorded video in its place
		pickCropPreview(edit, picture("photo.jpg", 600, 800));
		edit.findViewById(R.id.image_show).performClick();
		chooseItem(0);
		Intent record = shadowOf(edit).getNextStartedActivity();
		assertEquals(VideoRecordActivity.class.getName(), record.getComponent().getClassName());
		File video = new File(record.getStringExtra("extras.video.path"));
		Files.write(video.toPath(), "a recorded clip".getBytes("UTF-8"));
		assertTrue(picture("frame.jpg", 320, 240).renameTo(new File(record.getStringExtra("extras.video.preview"))));
		shadowOf(edit).receiveResult(record, Activity.RESULT_OK, record);
		onlineRingtone(server, edit);
		label(edit, "Frank video");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		typeAndOk("Frankie");
		saveWithoutShare(edit);

		waitFor("uploaded", () -> serverShow(server, "Frank video") != null);
		JSONObject video0 = serverShow(server, "Frank video").getJSONObject("video");
		assertArrayEquals("a recorded clip".getBytes("UTF-8"), server.file(video0.getString("url")));
		assertEquals("video/mp4", video0.getString("mime"));
		assertNotNull(ShowManager.GetInstance().getShow("13800000005").getVideoUrl());
	}
}
