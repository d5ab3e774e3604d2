package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.network;
import static com.dorviria.show.BrowseFixtures.runStartedServices;
import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.service.AudioVolumeReceiver;
import com.dorviria.show.service.BootReceiver;
import com.dorviria.show.service.FileService;
import com.dorviria.show.service.UploadTaskReceiver;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.FileToolkit;

import im.momo.show.call.overlay.CallOverlay;
import im.momo.show.interfaces.types.MediaImage;
import im.momo.show.tasks.UploadSingleShowTask;
import im.momo.show.utils.ShowUtil;
import im.momo.show.utils.android.TaskManager;

import stubserver.StubServer;

/**
 * In the background: FileService's downloads, the offline show uploaded when the network comes
 * back, the boot receiver, and the volume slider over a ringing show.
 */
@RunWith(ShowTestRunner.class)
public class BackgroundTest {

	private StubServer server;
	private Application app;

	@Before
	public void setUp() {
		server = ShowTestRunner.server();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void downloadReportsProgressToTheBoundListenerAndAFailedOneLeavesNoFile() throws Exception {
		final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
		app.bindService(new Intent(app, FileService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				((FileService.LocalBinder) binder).getService().addDownloadProgressUpdateListener(
						(fid, percent) -> progress.add(percent));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);

		String url = RequestUrl.SERVER + "/media/img2.jpg";
		final File file = new File(new FileToolkit(FileToolkit.DIR_SHOW_IMAGE).getPath(FileToolkit.calculateMd5(url), ""));
		ShowUtil.startServiceToDownloadImage((MediaImage) new MediaImage().setUrl(url), app);
		assertEquals(1, runStartedServices());
		waitFor("progress 100", () -> progress.contains(100));
		assertTrue(file.isFile());
		assertEquals(new File("stubs/server/media/img2.jpg").length(), file.length());

		// A file the server doesn't hold: the listener hears the end, and nothing is left behind.
		progress.clear();
		String missing = RequestUrl.SERVER + "/media/none.jpg";
		File none = new File(new FileToolkit(FileToolkit.DIR_SHOW_IMAGE).getPath(FileToolkit.calculateMd5(missing), ""));
		ShowUtil.startServiceToDownloadImage((MediaImage) new MediaImage().setUrl(missing), app);
		runStartedServices();
		waitFor("end of the failed download", () -> progress.contains(100));
		assertFalse(none.exists());
		assertFalse(new File(none.getPath() + ".part").exists());
	}

	@Test
	public void showSavedOfflineIsUploadedWhenWifiComesBackNotOnMobileData() throws Exception {
		BrowseFixtures.signIn("13800150001", "Offline");
		network(false);
		// Saved as the editing screen saves it: an unpublished show of the user's own, then handed
		// to the upload receiver, which can't reach the server.
		Show show = new Show();
		show.setMine(true);
		show.setStatus(1);
		show.setLabel("saved offline");
		show.setImageUrl(picture().getAbsolutePath());
		show.setImageMime("image/png");
		assertTrue(ShowManager.GetInstance().replaceShow(show));
		UploadTaskReceiver.sendTask(app, show);
		settle(UploadSingleShowTask.getTaskKey(show));
		assertFalse(onServer("saved offline"));

		// Mobile data: the background upload waits for Wi-Fi.
		connectivity(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		settle(TaskManager.KEY_UPLOAD_LOCAL_SHOW);
		assertFalse(onServer("saved offline"));

		connectivity(ConnectivityManager.TYPE_WIFI, "WIFI");
		waitFor("the show on the server", () -> onServer("saved offline"));
		waitFor("the local copy published", () -> ShowManager.GetInstance().getMyUnpublishedCount() == 0);
	}

	@Test
	public void chargerOnWifiUploadsTheOfflineShow() throws Exception {
		BrowseFixtures.signIn("13800150002", "Charger");
		Show show = new Show();
		show.setMine(true);
		show.setStatus(1);
		show.setLabel("saved before charging");
		show.setImageUrl(picture().getAbsolutePath());
		show.setImageMime("image/png");
		assertTrue(ShowManager.GetInstance().replaceShow(show));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		waitFor("the show on the server", () -> onServer("saved before charging"));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsFileService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FileService.class.getName(), started.getComponent().getClassName());
		assertEquals(BootReceiver.ACTION_BOOT, started.getAction());
	}

	@Test
	public void volumeKeyDuringAShowBringsTheSliderThatSilencesTheRingtone() throws Exception {
		Robolectric.setupContentProvider(CallsTest.Contacts.class, ContactsContract.AUTHORITY);
		ConfigHelper.getInstance(app).saveBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_CALL_HALF, false);
		Show show = new Show();
		show.setMobile("13802101234");
		show.setImageUrl(picture().getAbsolutePath());
		show.setImageMime("image/png");
		assertTrue(ShowManager.GetInstance().replaceShow(show));
		phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue(CallOverlay.mOverlay != null);

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The phone's broadcast for the volume key.
		app.sendBroadcast(new Intent(AudioVolumeReceiver.VOLUME_CHANGED_ACTION)
				.putExtra(AudioVolumeReceiver.EXTRA_VOLUME_STREAM_TYPE, AudioManager.STREAM_RING)
				.putExtra(AudioVolumeReceiver.EXTRA_VOLUME_STREAM_VALUE, 5));
		shadowOf(Looper.getMainLooper()).idle();
		SeekBar slider = (SeekBar) CallOverlay.mOverlay.findViewById(R.id.seekbar_slider);
		assertEquals(View.VISIBLE, slider.getVisibility());
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_RING), slider.getMax());
		assertEquals(5, slider.getProgress());

		// Slid all the way down, the ringer goes silent.
		slider.layout(0, 0, 300, 40);
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 20, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, 20, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, 20, 0));
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_RING));
		phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
	}

	// ---------------------------------------------------------------- helpers

	/** The phone's call state changes, and the phone says so. */
	private void phoneState(int callState, String extraState) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, extraState)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13802101234"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's network changes to the type, and the phone says so. */
	private void connectivity(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean onServer(String label) {
		for (JSONObject s : server.shows()) {
			if (label.equals(s.optString("label"))) {
				return true;
			}
		}
		return false;
	}

	/** Lets the background upload the last broadcast started run to its end. */
	private static void settle(String taskKey) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(taskKey, () -> !TaskManager.hasTask(taskKey));
	}

	private File picture() throws Exception {
		File image = new File(app.getFilesDir(), "show.png");
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(image)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return image;
	}
}
