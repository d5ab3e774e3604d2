package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static com.dorviria.show.ShowSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.dorviria.show.activity.ContactShowActivity;
import com.dorviria.show.activity.EditMyShowActivity;
import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.activity.PreviewActivity;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.types.Show;

import stubserver.StubServer;

/** My own show, from the main screen's my-show page: made, saved, uploaded, previewed, in my history. */
@RunWith(ShowTestRunner.class)
public class MyShowTest {

	@Test
	public void myShowFromMyShowPageIsSavedUploadedAndInHistory() throws Exception {
		final StubServer server = ShowTestRunner.server();
		sdCard();
		BrowseFixtures.signIn("13900000004", "Dave");
		GlobalManager.setFirstLaunched(RuntimeEnvironment.getApplication());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity main = (MainActivity) start(MainActivity.class, launch);
		main.switchMyShowFragment();
		waitFor("my show page", () -> main.findViewById(R.id.btn_edit_my_show) != null);

		main.findViewById(R.id.btn_edit_my_show).performClick();
		EditMyShowActivity edit = startNext(main, EditMyShowActivity.class);
		pickCropPreview(edit, picture("photo.jpg", 600, 800));
		takeCropPreview(edit, 480, 640); // the camera, once the app's picture folder exists
		onlineRingtone(server, edit);
		label(edit, "Dave here");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		saveWithoutShare(edit);

		Show mine = ShowManager.GetInstance().getMyShow();
		assertEquals("Dave here", mine.getLabel());
		waitFor("uploaded", () -> serverShow(server, "Dave here") != null
				&& ShowManager.GetInstance().getMyShow().getId() > 0);
		JSONObject up = serverShow(server, "Dave here");
		assertEquals("13900000004", up.getJSONObject("owner").getString("phone"));
		assertEquals(up.getJSONObject("owner").getLong("id"), up.getJSONObject("creator").getLong("id"));

		// the page shows it: preview and history
		main.findViewById(R.id.image_btn_review).performClick();
		PreviewActivity preview = startNext(main, PreviewActivity.class);
		assertEquals("Dave here", ((android.widget.TextView) preview.findViewById(R.id.text_label)).getText().toString());
		assertEquals("Dave", ((android.widget.TextView) preview.findViewById(R.id.text_largest)).getText().toString());
		preview.finish();
		main.findViewById(R.id.text_history).performClick();
		ContactShowActivity history = startNext(main, ContactShowActivity.class);
		waitFor("history", () -> history.findViewById(R.id.text_pager) != null
				&& "1/1".equals(((android.widget.TextView) history.findViewById(R.id.text_pager)).getText().toString()));
		assertEquals("我的秀", history.getSupportActionBar().getTitle());
	}
}
