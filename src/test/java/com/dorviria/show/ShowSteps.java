package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.dorviria.show.activity.CropImageActivity;
import com.dorviria.show.activity.EditShowActivity;
import com.dorviria.show.activity.ImagePreviewActivity;
import com.dorviria.show.activity.RingtoneSearchActivity;
import com.dorviria.show.activity.ShareActivity;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.types.RingtoneInfo;

import stubserver.StubServer;

/** The steps the show tests share: the SD card, the mobile network, pictures, editing and dialogs. */
final class ShowSteps {

	private ShowSteps() {
	}

	/** The phone's SD card, mounted as on a phone. */
	static void sdCard() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	/** The phone on a mobile network only, named as a phone names it. */
	static void mobileNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** A JPEG picture as the gallery or camera leaves it. */
	static File picture(String name, int width, int height) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.BLUE);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	/** Starts the activity that the given one started last, checked to be of the given type. */
	static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started by " + from, next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return start(type, next);
	}

	/** Hands the result of a finished activity back to the one that started it. */
	static void returnResult(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Picks the picture in the gallery, crops it and saves the preview; back on the edit screen. */
	static void pickCropPreview(Activity edit, File photo) throws Exception {
		edit.findViewById(R.id.image_show).performClick();
		chooseItem(2);
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		cropPreview(edit);
	}

	/** The picture taken with the camera, which leaves it at the file the edit screen asked for. */
	static void takeCropPreview(Activity edit, int width, int height) throws Exception {
		edit.findViewById(R.id.image_show).performClick();
		chooseItem(1);
		Intent take = shadowOf(edit).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		File out = new File(((Uri) take.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		assertTrue(picture("camera.jpg", width, height).renameTo(out));
		shadowOf(edit).receiveResult(take, Activity.RESULT_OK, new Intent());
		cropPreview(edit);
	}

	/** The crop screen the edit screen opened: previewed, and the preview saved. */
	static void cropPreview(Activity edit) throws Exception {
		final CropImageActivity crop = startNext(edit, CropImageActivity.class);
		waitFor("crop view", () -> crop.findViewById(R.id.layout_root).getVisibility() == View.VISIBLE);
		crop.findViewById(R.id.btn_preview).performClick();
		final ImagePreviewActivity preview = startNext(crop, ImagePreviewActivity.class);
		waitFor("preview", () -> ((ImageView) preview.findViewById(R.id.image_preview)).getDrawable() != null);
		shadowOf(preview).clickMenuItem(R.id.menu_save);
		waitFor("preview saved", preview::isFinishing);
		returnResult(preview, crop);
		returnResult(crop, edit);
	}

	/** The label typed in its dialog. */
	static void label(Activity edit, String label) {
		edit.findViewById(R.id.layout_label).performClick();
		typeAndOk(label);
	}

	/** Save, then no share: the show is saved on the phone and the edit screen closes. */
	static void saveWithoutShare(Activity edit) throws Exception {
		Intent share = shadowOf(edit).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		shadowOf(edit).receiveResult(share, Activity.RESULT_CANCELED, null);
		waitFor("saved", edit::isFinishing);
	}

	/** A ringtone of the server's list, as the ringtone search hands it back. */
	static void onlineRingtone(StubServer server, Activity edit) throws Exception {
		edit.findViewById(R.id.layout_edit_ringtone).performClick();
		chooseItem(1);
		Intent ringPick = shadowOf(edit).getNextStartedActivity();
		assertEquals(RingtoneSearchActivity.class.getName(), ringPick.getComponent().getClassName());
		RingtoneInfo ring = new RingtoneInfo();
		ring.setId(1);
		ring.setName("Scale Up");
		ring.setUrl(server.baseUrl() + "/media/tone1.mp3");
		ring.setMime("audio/mpeg");
		ring.setDuration(2);
		shadowOf(edit).receiveResult(ringPick, Activity.RESULT_OK,
				new Intent().putExtra("ringtone", new RingtoneInfoParser().toJSONObject(ring).toString()));
	}

	/**
	 * A contact's show made as the contact list opens the editor: a picture from the album, then one
	 * from the camera, a ringtone of the server's list and a label, saved with a nickname for the
	 * contact.
	 */
	static EditShowActivity makeContactShow(StubServer server, String name, String phone, String label)
			throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditShowActivity.class);
		intent.putExtra("contact_name", name);
		intent.putExtra("contact_phone_list", new JSONArray().put(phone).toString());
		EditShowActivity edit = start(EditShowActivity.class, intent);
		pickCropPreview(edit, picture("photo.jpg", 600, 800));
		takeCropPreview(edit, 480, 640); // the camera, once the app's picture folder exists
		onlineRingtone(server, edit);
		label(edit, label);
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		typeAndOk(name + " N");
		saveWithoutShare(edit);
		// the upload it queues has been tried, whatever the network
		final long rowid = com.dorviria.show.buss.ShowManager.GetInstance().getShow(phone).getRowid();
		waitFor("upload tried", () -> !im.momo.show.utils.android.TaskManager.hasTask(
				"im.momo.show.tasks.UploadSingleShowTask" + rowid));
		return edit;
	}

	/** The server's show with this label, or null. */
	static JSONObject serverShow(StubServer server, String label) {
		for (JSONObject s : server.shows()) {
			if (label.equals(s.optString("label"))) {
				return s;
			}
		}
		return null;
	}

	static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	static void chooseItem(int index) {
		shadowOf(dialog()).clickOnItem(index);
	}

	static void typeAndOk(String text) {
		AlertDialog dialog = dialog();
		findEdit(shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText findEdit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText e = findEdit(group.getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}
}
