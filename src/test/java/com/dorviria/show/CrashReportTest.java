package com.dorviria.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.db.CrashDatabaseHelper;
import com.dorviria.show.service.FileService;

import stubserver.StubServer;

/** Crash reports: an uncaught crash is recorded, and uploaded at the main screen's next start. */
@RunWith(ShowTestRunner.class)
public class CrashReportTest {

	@Test
	public void uncaughtCrashIsRecordedThenUploadedOnce() throws Exception {
		StubServer server = ShowTestRunner.server();
		Application app = RuntimeEnvironment.getApplication();
		// No older crash on record: each upload run takes only the first one.
		CrashDatabaseHelper.getInstance().delete("crash_history", null, null);

		// MyApplication installed the crash handler for every thread.
		Thread crashing = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("widgets test crash");
			}
		}, "crashing");
		crashing.start();
		crashing.join(10000);
		List<String> stored = storedCrashes();
		assertEquals(1, stored.size());
		assertTrue(stored.get(0).contains("widgets test crash"));
		assertTrue(stored.get(0).contains("crashing"));

		// A phone's network has a type name; Robolectric's leaves it out, and the upload needs it.
		ReflectionHelpers.setField(app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo(),
				"mTypeName", "MOBILE");
		// Later: the main screen opens, and FileService runs what it was started with.
		GlobalManager.setFirstLaunched(app);
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent upload = null;
		for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null;) {
			if (FileService.ACTION_UPLOAD_CRASH.equals(i.getAction())) {
				upload = i;
			}
		}
		assertNotNull(upload);
		Robolectric.buildService(FileService.class, upload).create().startCommand(0, 1);

		for (int i = 0; i < 200 && storedCrashes().contains(stored.get(0)); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Deleted once the server took it.
		assertTrue(!storedCrashes().contains(stored.get(0)));
		List<JSONObject> logs = new ArrayList<JSONObject>();
		for (JSONObject log : server.crashLogs()) {
			if (log.getString("content").contains("widgets test crash")) {
				logs.add(log);
			}
		}
		assertEquals(1, logs.size());
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
				logs.get(0).getInt("client_version"));
	}

	private static List<String> storedCrashes() {
		List<String> rows = new ArrayList<String>();
		Cursor cursor = CrashDatabaseHelper.getInstance().rawQuery("select content from crash_history", null);
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0));
		}
		cursor.close();
		return rows;
	}
}
