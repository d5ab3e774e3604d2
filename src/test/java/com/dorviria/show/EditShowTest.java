package com.dorviria.show;

import static com.dorviria.show.ShowSteps.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.types.Show;

import stubserver.StubServer;

/** A contact's show: made in EditShowActivity, saved on the phone and uploaded. */
@RunWith(ShowTestRunner.class)
public class EditShowTest {

	@Test
	public void contactShowFromPictureIsSavedAndUploaded() throws Exception {
		final StubServer server = ShowTestRunner.server();
		network(true);
		sdCard();
		signIn(server, "13900000001", "Me");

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
}
