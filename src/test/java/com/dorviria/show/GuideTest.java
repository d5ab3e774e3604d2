package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.dorviria.show.activity.GuideActivity;
import com.dorviria.show.activity.GuideCropImageActivity;
import com.dorviria.show.activity.GuideSelectImageActivity;
import com.dorviria.show.activity.GuideSelectRingtoneActivity;
import com.dorviria.show.activity.GuideSettingActivity;
import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.activity.RingtoneSearchActivity;
import com.dorviria.show.activity.ShareActivity;
import com.dorviria.show.activity.VideoRecordActivity;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Show;

import im.momo.show.widget.CropView;

import stubserver.StubServer;

/** The first-run guide: a picture (cropped), a GIF or a video, a ringtone, saved as my show, then the main screen. */
@RunWith(ShowTestRunner.class)
public class GuideTest {

	private static int users;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = ShowTestRunner.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AccountTest.signIn("1380000002" + (++users), "Carol");
	}

	@Test
	public void pictureCroppedThenRingtoneIsSavedAsMyShowAndMainScreenOpens() throws Exception {
		Activity select = selectImage();
		File picture = media("img1.jpg");
		Intent crop = pick(select, picture, GuideCropImageActivity.class);
		final Activity cropper = Robolectric.buildActivity(GuideCropImageActivity.class, crop).setup().visible().get();
		waitFor(() -> cropper.findViewById(R.id.layout_root).getVisibility() == View.VISIBLE);
		// The frame's corner drags it smaller.
		CropView frame = (CropView) ((ViewGroup) cropper.findViewById(R.id.layout_container)).getChildAt(0);
		float width = frame.getWidthRatio();
		float x = frame.getXRatio() * frame.getLayoutParams().width, y = frame.getYRatio() * frame.getLayoutParams().height;
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 100, y + 100, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 100, y + 100, 0));
		assertTrue(frame.getWidthRatio() < width);
		cropper.findViewById(R.id.btn_crop).performClick();
		waitFor(() -> cropper.isFinishing());
		shadowOf(select).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

		Intent ringtone = next(select, GuideSelectRingtoneActivity.class);
		assertTrue(select.isFinishing());
		Activity ring = Robolectric.buildActivity(GuideSelectRingtoneActivity.class, ringtone).setup().get();
		ring.findViewById(R.id.btn_network_ringtone).performClick();
		chooseRingtone(ring);

		Show show = finish(next(ring, GuideSettingActivity.class));
		assertTrue(show.getImageUrl().startsWith(server.baseUrl() + "/files/"));
		assertEquals("", show.getVideoUrl());
	}

	@Test
	public void gifGoesUncroppedAndVideoGoesStraightToSettings() throws Exception {
		// A GIF is not cropped and has no ringtone step of its own.
		Activity select = selectImage();
		Intent setting = pick(select, media("anim.gif"), GuideSettingActivity.class);
		assertEquals("image/gif", setting.getStringExtra(GuideSettingActivity.EXTRA_IMAGE_MIME));
		assertTrue(select.isFinishing());

		// A video recorded from the same screen goes to the settings, where the ringtone is chosen.
		select = selectImage();
		select.findViewById(R.id.btn_camera).performClick();
		Intent record = next(select, VideoRecordActivity.class);
		File video = new File(record.getStringExtra("extras.video.path"));
		File preview = new File(record.getStringExtra("extras.video.preview"));
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
		Files.copy(media("img1.jpg").toPath(), preview.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(select).receiveResult(record, Activity.RESULT_OK, record);
		setting = next(select, GuideSettingActivity.class);
		assertEquals(video.getPath(), setting.getStringExtra(GuideSettingActivity.EXTRA_VIDEO_PATH));

		Activity settings = Robolectric.buildActivity(GuideSettingActivity.class, setting).setup().get();
		settings.findViewById(R.id.layout_ringtone).performClick();
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(1);
		chooseRingtone(settings);
		Show show = finish(settings);
		assertTrue(show.getVideoUrl().startsWith(server.baseUrl() + "/files/"));
	}

	/** GuideActivity's button opens the picture or video choice, and the guide's first screen goes away. */
	private Activity selectImage() {
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.btn_select_image).performClick();
		assertTrue(guide.isFinishing());
		return Robolectric.buildActivity(GuideSelectImageActivity.class, next(guide, GuideSelectImageActivity.class))
				.setup().get();
	}

	/** The album hands back the file; returns the screen the choice leads to. */
	private Intent pick(Activity select, File file, Class<? extends Activity> expected) {
		select.findViewById(R.id.btn_album).performClick();
		Intent album = shadowOf(select).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		shadowOf(select).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return next(select, expected);
	}

	/** Ringtone search hands back one of the server's ringtones. */
	private void chooseRingtone(Activity from) throws Exception {
		Intent search = next(from, RingtoneSearchActivity.class);
		JSONObject tone = new JSONObject().put("id", 7).put("name", "Tone one").put("mime", "audio/mpeg")
				.put("duration", 5).put("url", server.baseUrl() + "/media/tone1.mp3");
		shadowOf(from).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("ringtone", tone.toString()));
	}

	/** Completes the settings and the share step; the main screen opens and my show reaches the server. */
	private Show finish(Intent setting) throws Exception {
		return finish(Robolectric.buildActivity(GuideSettingActivity.class, setting).setup().get());
	}

	private Show finish(final Activity settings) throws Exception {
		settings.findViewById(R.id.btn_complete).performClick();
		Intent shareIntent = next(settings, ShareActivity.class);
		Activity share = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
		share.findViewById(R.id.btn_submit).performClick();
		shadowOf(settings).receiveResult(shareIntent, Activity.RESULT_OK, shadowOf(share).getResultIntent());
		waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		next(settings, MainActivity.class);
		Show mine = ShowManager.GetInstance().getMyShow();
		assertNotNull(mine);
		assertEquals(server.baseUrl() + "/media/tone1.mp3", mine.getRingtoneUrl());

		// FileService, started by the settings screen, uploads it.
		Intent save = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			save = FileService.ACTION_GUIDE_TO_SETTING_MY_SHOW.equals(i.getAction()) ? i : save;
		}
		assertNotNull(save);
		Robolectric.buildService(FileService.class, save).create().startCommand(0, 1);
		waitFor(() -> ShowManager.GetInstance().getMyShow().getId() > 0);
		Show uploaded = ShowManager.GetInstance().getMyShow();
		JSONObject onServer = server.shows().get(0);
		assertEquals(uploaded.getId(), onServer.getLong("id"));
		assertEquals(GlobalManager.getUid(), onServer.getJSONObject("owner").getLong("id"));
		assertEquals(server.baseUrl() + "/media/tone1.mp3", onServer.getJSONObject("ring").getString("url"));
		return uploaded;
	}

	private static Intent next(Activity from, Class<? extends Activity> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** A copy of the stub server's media file on the phone's storage. */
	private static File media(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.copy(new File("stubs/server/media/" + name).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file;
	}
}
