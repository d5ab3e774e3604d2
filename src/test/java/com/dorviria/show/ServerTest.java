package com.dorviria.show;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.UploadFileManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.oauth.OAuthHelper;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.VideoInfo;
import com.dorviria.show.util.FileToolkit;

import im.momo.show.async.AsyncMomoShow;
import im.momo.show.async.AsyncMomoShowFactory;
import im.momo.show.async.MomoShowAdapter;
import im.momo.show.async.MomoShowMethod;
import im.momo.show.interfaces.MomoShowFactory;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.types.post.ShowCreate;
import im.momo.show.tasks.UploadShowTaskExecutor;
import im.momo.show.tasks.UploadSingleShowTask;
import stubserver.StubServer;

/**
 * The server layer: shows and files go up through the app's own upload job and client,
 * come back from the stub server, and its refusals reach the callers.
 */
@RunWith(ShowTestRunner.class)
public class ServerTest {

	private static final File MEDIA = new File("stubs/server/media");

	private StubServer server;
	private Context app;

	@Before
	public void signIn() throws Exception {
		server = ShowTestRunner.server();
		app = RuntimeEnvironment.getApplication();
		// On Wi-Fi, as a phone reports it (the type name is what the screens' network checks read).
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		// Signed in from a real check_verifycode answer, as VerifyCodeActivity does.
		String mobile = "13800138000";
		post(RequestUrl.APPLY_VERIFYCODE, new JSONObject().put("mobile", mobile));
		GlobalManager.parseLoginInfo(post(RequestUrl.CHECK_VERIFYCODE,
				new JSONObject().put("mobile", mobile).put("verifycode", server.verifyCode(mobile))), mobile);
	}

	@After
	public void signOut() {
		GlobalManager.logout(app);
	}

	@Test
	public void showMadeOnThePhoneIsUploadedAndComesBackFromGetShowList() throws Exception {
		Show show = new Show();
		show.setMine(true);
		show.setLabel("晚安");
		show.setImageUrl(copy("img2.jpg", "crop.jpg").getPath());
		show.setImageMime("image/jpeg");
		// a picked ringtone's own name: blanks and non-ASCII go into the upload's query
		show.setRingtoneUrl(copy("tone2.mp3", "我的 铃声.mp3").getPath());
		show.setRingtoneTitle("我的铃声");
		show.setRingtoneMime("audio/mpeg");

		final AtomicReference<Show> published = new AtomicReference<Show>();
		UploadSingleShowTask.job(app, show, new UploadShowTaskExecutor.JobDone() {
			@Override
			public void onSuccess(Show orig, Show result) {
				published.set(result);
			}

			@Override
			public void onFailure(Show orig) {
				published.set(orig);
			}
		});
		await(() -> published.get() != null);
		assertTrue("the upload failed", published.get().getId() > 0);

		Show back = null;
		for (Show s : MomoShowFactory.getSingleton().getShowList("user", 0, 0, 20, GlobalManager.getUid())) {
			if (s.getId() == published.get().getId()) {
				back = s;
			}
		}
		assertNotNull(back);
		assertTrue(back.isMine());
		assertEquals("晚安", back.getLabel());
		assertEquals("我的铃声", back.getRingtoneTitle());
		assertArrayEquals(bytes(new File(MEDIA, "img2.jpg")), download(back.getImageUrl()));
		assertArrayEquals(bytes(new File(MEDIA, "tone2.mp3")), download(back.getRingtoneUrl()));
	}

	@Test
	public void videoUploadedThroughUploadFileManagerIsFoundAgainAtFileOriginByItsMd5() throws Exception {
		// an MP4 header saying 3 s (timescale 1000, duration 3000) and a body
		byte[] mp4 = new byte[4096];
		byte[] head = {0, 0, 0, 108, 'm', 'o', 'o', 'v', 0, 0, 0, 100, 'm', 'v', 'h', 'd', /* version, times */ 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, /* timescale */ 0, 0, 0x03, (byte) 0xe8, /* duration */ 0, 0, 0x0b,
				(byte) 0xb8};
		System.arraycopy(head, 0, mp4, 0, head.length);
		mp4[4095] = 7;
		File recorded = write("rec.mp4", mp4);

		VideoInfo first = UploadFileManager.GetInstance().uploadVideoFile(recorded);
		VideoInfo again = UploadFileManager.GetInstance().uploadVideoFile(write("rec 2.mp4", mp4));

		assertEquals(first.getUrl(), again.getUrl());
		assertEquals(3, again.getDuration());
		assertArrayEquals(mp4, download(again.getUrl()));
	}

	@Test
	public void refusalsReachTheCallerAsShowExceptionOrAFailedJob() throws Exception {
		try {
			MomoShowFactory.getSingleton().createSingleShow(new ShowCreate());
			fail("created a show with no picture");
		} catch (ShowException expected) {
		}

		// an upload the server refuses (not a picture) fails the upload job, and makes no show
		int shows = server.shows().size();
		Show show = new Show();
		show.setMine(true);
		show.setImageUrl(write("note.jpg", "not a picture".getBytes("UTF-8")).getPath());
		final AtomicReference<Show> failed = new AtomicReference<Show>();
		UploadSingleShowTask.job(app, show, new UploadShowTaskExecutor.JobDone() {
			@Override
			public void onSuccess(Show orig, Show result) {
				fail("uploaded");
			}

			@Override
			public void onFailure(Show orig) {
				failed.set(orig);
			}
		});
		await(() -> failed.get() != null);
		assertEquals(shows, server.shows().size());

		// an asynchronous call reports the server's refusal and the call it came from
		final AtomicReference<MomoShowMethod> reported = new AtomicReference<MomoShowMethod>();
		AsyncMomoShow async = AsyncMomoShowFactory.getInstance(1);
		async.addListener(new MomoShowAdapter() {
			@Override
			public void onException(ShowException e, MomoShowMethod method) {
				reported.set(method);
			}
		});
		async.removeTemplate(424242);
		await(() -> reported.get() != null);
		async.shutdown();
		assertEquals(MomoShowMethod.TEMPLATE_REMOVE, reported.get());
	}

	private static String post(String url, JSONObject body) throws Exception {
		HttpToolkit http = new HttpToolkit(url);
		assertEquals(HttpToolkit.SERVER_SUCCESS, http.DoPost(body.put("consumer_key", OAuthHelper.getConsumerKey())));
		return http.GetResponse();
	}

	/** Fetches the URL the way FileService's downloads do, into the app's cache. */
	private static byte[] download(String url) throws Exception {
		assertTrue(url, url.startsWith(RequestUrl.SERVER));
		FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
		String fid = FileToolkit.calculateMd5(url);
		assertTrue(ft.downloadFile(url, fid, "", null, 0));
		return bytes(new File(ft.getPath(fid, "")));
	}

	private static File copy(String media, String name) throws Exception {
		return write(name, bytes(new File(MEDIA, media)));
	}

	private static File write(String name, byte[] content) throws Exception {
		File file = new File(new FileToolkit(FileToolkit.DIR_SHOW_TEMP).getPath("", name));
		Files.write(file.toPath(), content);
		return file;
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}
}
