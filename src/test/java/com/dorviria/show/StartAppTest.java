package com.dorviria.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.dorviria.show.activity.GuideActivity;
import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.activity.MyApplication;

/**
 * The app's start: the manifest's launcher with the real MyApplication. Run alone
 * (mvn test -Dtest=StartAppTest) it is the start command, leaving target/first-screen.png.
 */
@RunWith(ShowTestRunner.class)
public class StartAppTest {

	@Test
	public void launcherOpensGuideFirstThenMainScreen() throws Exception {
		ShowTestRunner.server();
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MyApplication);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(launch);

		// First launch: the launcher hands over to the guide, whose screen is the first one seen.
		Activity launcher = start(launch);
		Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		draw(start(next), new File("target/first-screen.png"));

		// Next launch: the main screen with its four pages.
		Activity main = start(launch);
		assertEquals(MainActivity.class, main.getClass());
		assertEquals(4, ((AppCompatActivity) main).getSupportActionBar().getTabCount());
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	private static void draw(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
