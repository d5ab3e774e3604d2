package com.dorviria.show;

import static com.dorviria.show.AccountTest.type;
import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorviria.show.activity.AboutActivity;
import com.dorviria.show.activity.FeedbackActivity;
import com.dorviria.show.activity.HelpActivity;
import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.activity.OptionActivity;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.service.FileService;

import stubserver.StubServer;

/** The options screen, reached from the main screen's menu: nickname, log out, feedback, help, about, upgrade. */
@RunWith(ShowTestRunner.class)
public class OptionsTest {

	private StubServer server;
	private Application app;

	@Before
	public void setUp() {
		server = ShowTestRunner.server();
		app = RuntimeEnvironment.getApplication();
		GlobalManager.setFirstLaunched(app);
	}

	@Test
	public void nicknameChangeReachesServerAndLogoutClearsTheAccount() throws Exception {
		String mobile = "13800000011";
		AccountTest.signIn(mobile);
		final Activity options = openOptions();

		options.findViewById(R.id.layout_nickname).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_nickname)).setText("Bobby");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Bobby".equals(GlobalManager.getNickname()));
		assertEquals("Bobby", ((TextView) options.findViewById(R.id.text_nickname)).getText().toString());
		assertEquals("Bobby", server.user(mobile).getString("name"));

		options.findViewById(R.id.btn_logout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> options.findViewById(R.id.layout_logout).getVisibility() == View.GONE);
		assertFalse(GlobalManager.hasLogined());
		assertEquals("", GlobalManager.getMobile());
		assertEquals("", GlobalManager.getNickname());
	}

	@Test
	public void feedbackReachesServerAndHelpAndAboutOpen() throws Exception {
		Activity options = openOptions();

		options.findViewById(R.id.layout_feedback).performClick();
		final Activity feedback = start(options, FeedbackActivity.class);
		type(feedback, R.id.edit_feedback, "Great app");
		shadowOf(feedback).clickMenuItem(R.id.menu_send);
		waitFor(() -> feedback.isFinishing());
		assertEquals("Great app", server.feedbacks().get(server.feedbacks().size() - 1).getString("content"));

		options.findViewById(R.id.layout_faq).performClick();
		Activity help = start(options, HelpActivity.class);
		assertEquals(help.getString(R.string.faq), ((AppCompatActivity) help).getSupportActionBar().getTitle());
		assertEquals("http://m.showapp.example/t/call/faq",
				shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());

		options.findViewById(R.id.layout_about).performClick();
		Activity about = start(options, AboutActivity.class);
		assertEquals(about.getString(R.string.app_name),
				((TextView) about.findViewById(R.id.text_app_name)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.text_about_version)).getText().toString().contains("1.0"));
	}

	@Test
	public void newerVersionIsOfferedAndDownloadedAndNoneIsNot() throws Exception {
		Activity options = openOptions();

		// No newer version (the server's is the app's own, 1).
		server.setUpgradeVersion(1);
		options.findViewById(R.id.layout_check_upgrade).performClick();
		String none = options.getString(R.string.txt_option_version_no);
		waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

		server.setUpgradeVersion(2);
		options.findViewById(R.id.layout_check_upgrade).performClick();
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("2"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// FileService downloads the file and hands it to the installer.
		Intent download = nextService(FileService.ACTION_DOWNLOAD_APK_UPGRADE_FILE);
		assertEquals(server.baseUrl() + "/media/show-upgrade.apk", download.getStringExtra("url"));
		Robolectric.buildService(FileService.class, download).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/server/media/show-upgrade.apk").toPath()),
				Files.readAllBytes(apk.toPath())));
		server.setUpgradeVersion(1);
	}

	/** The main screen (not the first launch) and its menu's options item. */
	private Activity openOptions() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_option);
		return start(main, OptionActivity.class);
	}

	private static Activity start(Activity from, Class<? extends Activity> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next service intent the app started with the action (others are passed over). */
	private Intent nextService(String action) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + action);
	}
}
