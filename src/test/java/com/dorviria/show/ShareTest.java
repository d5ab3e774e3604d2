package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dorviria.show.activity.LoginActivity;
import com.dorviria.show.activity.NameActivity;
import com.dorviria.show.activity.ShareActivity;
import com.dorviria.show.activity.SinaWeiboActivity;
import com.dorviria.show.activity.TencentWeiboActivity;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.service.UploadTaskReceiver;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.tencent.TencentAuthoSharePreference;
import com.dorviria.show.util.weibo.AuthoSharePreference;

import im.momo.show.interfaces.parsers.json.post.ShowShareParser;
import im.momo.show.tasks.UploadSingleShowTask;
import im.momo.show.utils.ShowUtil;
import im.momo.show.utils.android.TaskManager;

import stubserver.StubServer;

/**
 * Sharing a show: ShareActivity, opened as ShowUtil.requestShareOption opens it, hands its choices
 * back; the saved show is uploaded with them and shared on the server.
 */
@RunWith(ShowTestRunner.class)
public class ShareTest {

	private StubServer server;

	@Before
	public void setUp() {
		server = ShowTestRunner.server();
	}

	@Test
	public void showSharedToTheTimelineAppearsOnIt() throws Exception {
		BrowseFixtures.signIn("13800140001", "Tim");
		Show show = localShow("to the timeline");
		ShareActivity share = open(show);
		assertTrue(((CheckBox) share.findViewById(R.id.check_push_to_time_line)).isChecked());
		share.findViewById(R.id.btn_submit).performClick();

		long id = saveAndUpload(show, share);
		assertEquals(1, shareOf(id).optInt("timeline"));
		// The SMS choice, on by default with its row hidden, goes to the server with the share.
		assertEquals(1, shareOf(id).optInt("sms"));
		HttpToolkit http = new HttpToolkit(RequestUrl.CALLSHOW_HISTORY + "?scope=all&limit=50");
		assertEquals(HttpToolkit.SERVER_SUCCESS, http.DoGet());
		assertTrue(http.GetResponse().contains("to the timeline"));
	}

	@Test
	public void sinaAccountBoundThroughItsScreenIsKeptAndTheShareCarriesIt() throws Exception {
		long uid = BrowseFixtures.signIn("13800140002", "Sina");
		Show show = localShow("to sina");
		ShareActivity share = open(show);
		share.findViewById(R.id.layout_share_to_sina).performClick();
		Intent bind = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(SinaWeiboActivity.class.getName(), bind.getComponent().getClassName());

		// Sina's page sends the browser back to the app's redirect address with the grant.
		SinaWeiboActivity sina = Robolectric.buildActivity(SinaWeiboActivity.class, bind).setup().get();
		WebView web = (WebView) sina.findViewById(R.id.webview_content);
		shadowOf(web).getWebViewClient().onPageStarted(web,
				"https://api.weibo.com/oauth2/default.html#access_token=sina-token&expires_in=3600&uid=7", null);
		waitFor("the bind", () -> sina.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sina).getResultCode());
		assertEquals("sina-token", AuthoSharePreference.getToken(RuntimeEnvironment.getApplication()));
		assertEquals("sina-token", server.weiboBinds(uid).get("weibo").getString("access_token"));

		shadowOf(share).receiveResult(bind, Activity.RESULT_OK, shadowOf(sina).getResultIntent());
		assertTrue(((CheckBox) share.findViewById(R.id.check_share_to_sina)).isChecked());
		share.findViewById(R.id.btn_submit).performClick();
		long id = saveAndUpload(show, share);
		assertEquals(new JSONArray().put("weibo").toString(), shareOf(id).getJSONArray("sites").toString());
	}

	@Test
	public void withoutQqSignInTheTencentWeiboPageBindsTheAccountAndTheShareCarriesIt() throws Exception {
		long uid = BrowseFixtures.signIn("13800140003", "Qq");
		Show show = localShow("to tencent");
		ShareActivity share = open(show);
		share.findViewById(R.id.layout_share_to_tencent).performClick();
		Intent bind = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(TencentWeiboActivity.class.getName(), bind.getComponent().getClassName());

		TencentWeiboActivity tencent = Robolectric.buildActivity(TencentWeiboActivity.class, bind).setup().get();
		WebView web = (WebView) tencent.findViewById(R.id.webview_content);
		shadowOf(web).getWebViewClient().onPageStarted(web,
				"https://redirect/#access_token=qq-token&expires_in=7200&openid=OID&openkey=KEY", null);
		waitFor("the bind", () -> tencent.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tencent).getResultCode());
		assertEquals("qq-token", TencentAuthoSharePreference.getToken(RuntimeEnvironment.getApplication()));
		assertEquals("7200", server.weiboBinds(uid).get("qq").getString("expires_in"));

		shadowOf(share).receiveResult(bind, Activity.RESULT_OK, shadowOf(tencent).getResultIntent());
		assertTrue(((CheckBox) share.findViewById(R.id.check_share_to_tencent)).isChecked());
		share.findViewById(R.id.btn_submit).performClick();
		long id = saveAndUpload(show, share);
		assertEquals(new JSONArray().put("qq").toString(), shareOf(id).getJSONArray("sites").toString());
	}

	@Test
	public void nothingChosenUploadsTheShowWithoutSharingIt() throws Exception {
		BrowseFixtures.signIn("13800140004", "None");
		Show show = localShow("not shared");
		ShareActivity share = open(show);
		share.findViewById(R.id.layout_push_to_time_line).performClick();
		share.findViewById(R.id.btn_submit).performClick();
		long id = saveAndUpload(show, share);
		assertTrue(id > 0);
		assertEquals(null, shareOf(id));
	}

	@Test
	public void signedOutTheOptionsAreLockedAndSubmitAsksForLoginThenAName() throws Exception {
		GlobalManager.logout(RuntimeEnvironment.getApplication());
		ShareActivity share = open(new Show());
		assertEquals(View.VISIBLE, share.findViewById(R.id.layout_mask).getVisibility());
		share.findViewById(R.id.btn_submit).performClick();
		Intent login = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// Signed in meanwhile but with no name: the name screen comes next, and the options stay
		// locked until there is one.
		BrowseFixtures.signIn("13800140005", "Later");
		GlobalManager.setNickname("");
		share.findViewById(R.id.btn_submit).performClick();
		Intent name = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(NameActivity.class.getName(), name.getComponent().getClassName());
		shadowOf(share).receiveResult(name, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, share.findViewById(R.id.layout_mask).getVisibility());

		GlobalManager.setNickname("Later");
		shadowOf(share).receiveResult(name, Activity.RESULT_OK, null);
		assertEquals(View.GONE, share.findViewById(R.id.layout_mask).getVisibility());
		share.findViewById(R.id.btn_submit).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
	}

	// ---------------------------------------------------------------- helpers

	/** ShareActivity as ShowUtil.requestShareOption starts it from a screen. */
	private static ShareActivity open(Show show) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ShowUtil.requestShareOption(show, host);
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	/**
	 * What the editing screens do with the share screen's result: the show, with the share, saved
	 * and handed to the upload receiver. Returns the show's id on the server once it is there.
	 */
	private long saveAndUpload(Show show, ShareActivity share) throws Exception {
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		String extra = shadowOf(share).getResultIntent().getStringExtra(ShareActivity.EXTRA_SHARE);
		show.setShare(new ShowShareParser().parse(new JSONObject(extra)));
		assertTrue(ShowManager.GetInstance().replaceShow(show));
		UploadTaskReceiver.sendTask(RuntimeEnvironment.getApplication(), show);
		shadowOf(Looper.getMainLooper()).idle();
		String task = UploadSingleShowTask.getTaskKey(show);
		waitFor("the upload", () -> !TaskManager.hasTask(task));
		return idOf(show.getLabel());
	}

	private long idOf(String label) {
		for (JSONObject s : server.shows()) {
			if (label.equals(s.optString("label"))) {
				return s.optLong("id");
			}
		}
		return 0;
	}

	private JSONObject shareOf(long id) {
		for (JSONObject s : server.shares()) {
			if (s.optLong("id") == id) {
				return s;
			}
		}
		return null;
	}

	/** A show of the user's own, made on the phone and not yet published. */
	private static Show localShow(String label) throws Exception {
		File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), label.replace(' ', '_') + ".png");
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(image)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Show show = new Show();
		show.setMine(true);
		show.setStatus(1);
		show.setLabel(label);
		show.setImageUrl(image.getAbsolutePath());
		show.setImageMime("image/png");
		return show;
	}
}
