package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.dorviria.show.activity.BaiduMusicSearchActivity;
import com.dorviria.show.activity.EditMyShowActivity;
import com.dorviria.show.activity.LocalMusicSelectActivity;
import com.dorviria.show.activity.MakeRingtoneActivity;
import com.dorviria.show.activity.RingtoneActivity;
import com.dorviria.show.activity.RingtoneEditActivity;
import com.dorviria.show.activity.RingtoneListActivity;
import com.dorviria.show.activity.RingtoneListFragment;
import com.dorviria.show.activity.RingtoneSearchActivity;
import com.dorviria.show.activity.RingtoneTagListFragment;
import com.dorviria.show.adapter.RingtoneListAdapter;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.oauth.OAuthHelper;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.types.Tag;

import im.momo.show.widget.CustomListView;

import stubserver.StubServer;

/**
 * Ringtones: online tags, lists, search, mine and renaming, listening and recording over
 * one, local music clipped, and a song from the web page downloaded; each chosen ringtone comes
 * back into the show being made (EditMyShowActivity, whose ringtone row starts the pickers).
 */
@RunWith(ShowTestRunner.class)
public class RingtoneTest {

	private StubServer server;
	private Context app;

	@Before
	public void setUp() {
		server = ShowTestRunner.server();
		app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the phone's player knows every file as a 60 s song
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@Test
	public void tagRingtonesArePagedToTheLastPageAndTheChosenOneGoesIntoTheShow() throws Exception {
		EditMyShowActivity show = start(new Intent(app, EditMyShowActivity.class));
		IntentForResult toSearch = pickRingtone(show, 1);
		RingtoneSearchActivity search = start(toSearch.intent);
		IntentForResult toList = openTag(search, "经典");
		RingtoneActivity list = start(toList.intent);
		CustomListView view = (CustomListView) list.findViewById(R.id.list_ringtone);
		RingtoneListAdapter ringtones = ringtones(view);
		waitFor(() -> ringtones.getCount() == 30);
		assertEquals("Morning Call", name(ringtones, 0));

		scrollToEnd(view);
		waitFor(() -> ringtones.getCount() == 33);
		assertEquals("Bell 01", name(ringtones, 32));
		scrollToEnd(view); // a short page was the last: nothing more is asked for
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(33, ringtones.getCount());

		click(view, 1, R.id.btn_setting);
		pass(search, toList, list);
		pass(show, toSearch, search);
		assertEquals("Old Phone", ringtoneText(show));
	}

	/** Nothing in the app starts this screen (only its own categories page opens it for a tag). */
	@Test
	public void categoriesOpenATagWhoseChoiceIsTheHostsResult() throws Exception {
		RingtoneListActivity host = start(new Intent(app, RingtoneListActivity.class));
		host.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView tags = (android.widget.ListView) fragment(host, RingtoneTagListFragment.class)
				.getView().findViewById(R.id.list_tag);
		waitFor(() -> tags.getAdapter().getCount() == 3);
		tags.performItemClick(null, 2, 2);
		IntentForResult toTag = shadowOf(host).getNextStartedActivityForResult();
		assertEquals("经典", toTag.intent.getStringExtra("tag"));

		RingtoneListActivity tagged = start(toTag.intent);
		CustomListView view = (CustomListView) fragment(tagged, RingtoneListFragment.class).getView()
				.findViewById(R.id.list_ringtone);
		RingtoneListAdapter ringtones = ringtones(view);
		waitFor(() -> ringtones.getCount() == 30);
		click(view, 0, R.id.btn_setting);
		pass(host, toTag, tagged);
		assertTrue(host.isFinishing());
		assertEquals("Morning Call", new JSONObject(shadowOf(host).getResultIntent().getStringExtra("ringtone"))
				.getString("name"));
	}

	@Test
	public void searchFindsRingtonesByName() throws Exception {
		RingtoneSearchActivity search = start(new Intent(app, RingtoneSearchActivity.class));
		((EditText) search.findViewById(R.id.txt_search)).setText("knock");
		search.findViewById(R.id.btn_search).performClick();
		android.widget.ListView results = (android.widget.ListView) search.findViewById(R.id.list_search);
		waitFor(() -> results.getVisibility() == View.VISIBLE);
		RingtoneListAdapter found = ringtones(results);
		assertEquals(1, found.getCount());
		assertEquals("Knock Knock", name(found, 0));
		assertEquals(View.GONE, search.findViewById(R.id.grid_list).getVisibility());
	}

	@Test
	public void myRingtoneIsRenamedOnTheServerAfterTheNameChecks() throws Exception {
		signIn("13800000009");
		HttpToolkit upload = new HttpToolkit(RequestUrl.UPLOAD_FILE + "?filename=MySong.mp3&type=1");
		assertEquals(200, upload.DoPostByteArray(new ByteArrayEntity(media("tone3.mp3"))));

		RingtoneSearchActivity search = start(new Intent(app, RingtoneSearchActivity.class));
		IntentForResult toMine = openTag(search, app.getString(R.string.mine_ringtone_tag));
		RingtoneActivity mine = start(toMine.intent);
		CustomListView view = (CustomListView) mine.findViewById(R.id.list_ringtone);
		RingtoneListAdapter ringtones = ringtones(view);
		waitFor(() -> ringtones.getCount() == 1);
		assertEquals("MySong", name(ringtones, 0));

		click(view, 0, R.id.btn_rename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.edit_nickname);
		assertEquals("MySong", name.getText().toString());
		name.setText("   ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.edit_ringtone_name_hint), String.valueOf(name.getError()));
		name.setText(new String(new char[51]).replace('\0', 'a'));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.edit_ringtone_name_length_error), String.valueOf(name.getError()));
		assertEquals("MySong", myRings().getJSONObject(0).getString("name"));

		name.setText(" Wake Me ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Wake Me".equals(name(ringtones, 0)));
		assertEquals("Wake Me", myRings().getJSONObject(0).getString("name"));
	}

	@Test
	public void ringtoneIsListenedToRecordedOverAndSaved() throws Exception {
		EditMyShowActivity show = start(new Intent(app, EditMyShowActivity.class));
		IntentForResult toSearch = pickRingtone(show, 1);
		RingtoneSearchActivity search = start(toSearch.intent);
		IntentForResult toList = openTag(search, "搞笑");
		RingtoneActivity list = start(toList.intent);
		CustomListView view = (CustomListView) list.findViewById(R.id.list_ringtone);
		waitFor(() -> ringtones(view).getCount() == 2);
		click(view, 1, R.id.btn_audition);
		IntentForResult toMake = shadowOf(list).getNextStartedActivityForResult();
		MakeRingtoneActivity make = start(toMake.intent);

		// the phone runs the download the screen asked FileService for
		Intent download;
		do {
			download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!FileService.ACTION_DOWNLOAD_FILE.equals(download.getAction()));
		ShowTestRunner.fileService().onStartCommand(download, 0, 1);
		View record = make.findViewById(R.id.btn_record);
		waitFor(record::isEnabled);
		assertEquals("Knock Knock", ((TextView) make.findViewById(R.id.text_name)).getText().toString());

		make.findViewById(R.id.btn_playback).performClick();
		assertTrue(make.mMediaPlayer.isPlaying());
		long now = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		record.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 1, 1, 0));
		make.findViewById(R.id.btn_save).performClick();

		pass(list, toMake, make);
		pass(search, toList, list);
		pass(show, toSearch, search);
		assertEquals("Knock Knock", ringtoneText(show));
	}

	@Test
	public void songFromThePhoneIsClippedToTheChosenLength() throws Exception {
		File song = wav(new File(app.getCacheDir(), "long_song.wav"), 60);
		Robolectric.setupContentProvider(Songs.class, "media");
		Songs.path = song.getAbsolutePath();
		EditMyShowActivity show = start(new Intent(app, EditMyShowActivity.class));
		IntentForResult toPick = pickRingtone(show, 0);
		LocalMusicSelectActivity pick = start(toPick.intent);
		android.widget.ListView songs = (android.widget.ListView) pick.findViewById(R.id.list_music);
		waitFor(() -> songs.getAdapter().getCount() == 1);
		songs.performItemClick(null, 0, 0);
		pass(show, toPick, pick);

		// longer than 10 s: clipped first
		IntentForResult toEdit = shadowOf(show).getNextStartedActivityForResult();
		RingtoneEditActivity edit = start(toEdit.intent);
		move(edit, R.id.seekbar_start, 5);
		move(edit, R.id.seekbar_end, 20);
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		waitFor(edit::isFinishing);
		String clip = shadowOf(edit).getResultIntent().getStringExtra("ringtone_path");
		assertEquals(15.0, (new File(clip).length() - 44) / 16000.0, 0.2);
		pass(show, toEdit, edit);
		assertEquals("Long Song", ringtoneText(show));

		// saved with no picture, my show goes to the server with the bundled default video
		BrowseFixtures.signIn("13900000021", "Sam");
		ShowSteps.label(show, "Song only");
		shadowOf(show).clickMenuItem(R.id.menu_save);
		ShowSteps.saveWithoutShare(show);
		waitFor(() -> ShowSteps.serverShow(server, "Song only") != null);
		String video = ShowSteps.serverShow(server, "Song only").getJSONObject("video").getString("url");
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/default_show.mp4").toPath()), server.file(video));
	}

	@Test
	public void clipStaysWithinTheSongAndFortySeconds() throws Exception {
		File song = wav(new File(app.getCacheDir(), "song.wav"), 60);
		Intent intent = new Intent(app, RingtoneEditActivity.class).putExtra("ringtone_path", song.getPath());
		RingtoneEditActivity edit = start(intent);
		SeekBar start = (SeekBar) edit.findViewById(R.id.seekbar_start);
		SeekBar end = (SeekBar) edit.findViewById(R.id.seekbar_end);
		assertEquals(40, end.getProgress()); // at most 40 s at first
		move(edit, R.id.seekbar_end, 60);
		assertEquals(20, start.getProgress()); // the start follows a longer end
		move(edit, R.id.seekbar_start, 60);
		assertEquals(59, start.getProgress()); // the start stays before the song's end
		assertEquals(60, end.getProgress());
		move(edit, R.id.seekbar_end, 0);
		assertEquals(0, start.getProgress());
		assertEquals(1, end.getProgress()); // a clip is at least a second

		RingtoneEditActivity missing = start(new Intent(app, RingtoneEditActivity.class)
				.putExtra("ringtone_path", new File(app.getCacheDir(), "none.mp3").getPath()));
		assertTrue(missing.isFinishing());
	}

	@Test
	public void songFromTheWebPageIsDownloadedIntoTheShow() throws Exception {
		EditMyShowActivity show = start(new Intent(app, EditMyShowActivity.class));
		IntentForResult toSearch = pickRingtone(show, 1);
		RingtoneSearchActivity search = start(toSearch.intent);
		IntentForResult toWeb = openTag(search, app.getString(R.string.baidu_ringtone_tag));
		BaiduMusicSearchActivity web = start(toWeb.intent);
		WebView page = (WebView) web.findViewById(R.id.webview);
		// The page hands song links to its client; only addresses of songs (.mp3) are downloaded.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "/search?q=a"));
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "/media/tone1.mp3"));
		waitFor(web::isFinishing);
		JSONObject song = new JSONObject(shadowOf(web).getResultIntent().getStringExtra("baidu_music"));
		assertArrayEquals(media("tone1.mp3"), Files.readAllBytes(new File(song.getString("url")).toPath()));

		pass(search, toWeb, web);
		pass(show, toSearch, search);
		assertEquals("tone1", ringtoneText(show));

		// The page closed while a song downloads: the download and its dialog end with it.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<BaiduMusicSearchActivity> closed = Robolectric.buildActivity(BaiduMusicSearchActivity.class, toWeb.intent).setup();
		page = (WebView) closed.get().findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "/media/tone1.mp3");
		closed.destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed.get()).getResultCode());
	}

	// ---------------------------------------------------------------- the phone's parts

	/** The phone's media store: one song, the file at path. */
	public static class Songs extends QueryProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String c = projection[i];
				row[i] = c.equals(MediaStore.Audio.Media._ID) ? (Object) 7L
						: c.equals(MediaStore.Audio.Media.TITLE) ? "Long Song"
						: c.equals(MediaStore.Audio.Media.DURATION) ? (Object) 60000L
						: c.equals(MediaStore.Audio.Media.DATA) ? path : null;
			}
			cursor.addRow(row);
			return cursor;
		}
	}

	/** A silent PCM wav: 8 kHz, mono, 16 bits. */
	private static File wav(File file, int seconds) throws Exception {
		int data = seconds * 16000;
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write("RIFF".getBytes("US-ASCII"));
		le(h, 36 + data, 4);
		h.write("WAVEfmt ".getBytes("US-ASCII"));
		le(h, 16, 4);
		le(h, 1, 2);
		le(h, 1, 2);
		le(h, 8000, 4);
		le(h, 16000, 4);
		le(h, 2, 2);
		le(h, 16, 2);
		h.write("data".getBytes("US-ASCII"));
		le(h, data, 4);
		h.write(new byte[data]);
		try (FileOutputStream out = new FileOutputStream(file)) {
			h.writeTo(out);
		}
		return file;
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(v >> (8 * i));
		}
	}

	private void signIn(String mobile) throws Exception {
		JSONObject p = new JSONObject().put("mobile", mobile).put("consumer_key", OAuthHelper.getConsumerKey());
		new HttpToolkit(RequestUrl.APPLY_VERIFYCODE).DoPost(p);
		HttpToolkit check = new HttpToolkit(RequestUrl.CHECK_VERIFYCODE);
		assertEquals(200, check.DoPost(p.put("verifycode", server.verifyCode(mobile))));
		JSONObject me = new JSONObject(check.GetResponse());
		GlobalManager.setUid(me.getLong("uid"));
		GlobalManager.setOauthToken(me.getString("oauth_token"));
		GlobalManager.setOauthTokenSecret(me.getString("oauth_token_secret"));
	}

	private static JSONArray myRings() throws Exception {
		HttpToolkit http = new HttpToolkit(RequestUrl.PERSONALTY_SEARCH_RING + "?pos=0&size=30");
		assertEquals(200, http.DoGet());
		return new JSONArray(http.GetResponse());
	}

	private static byte[] media(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/server/media", name).toPath());
	}

	// ---------------------------------------------------------------- screens

	private static <T extends Activity> T start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The show's ringtone row, then the chooser's item: 0 the phone's music, 1 online ringtones. */
	private static IntentForResult pickRingtone(EditMyShowActivity show, int item) {
		show.findViewById(R.id.layout_edit_ringtone).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(show).getNextStartedActivityForResult();
	}

	private static IntentForResult openTag(RingtoneSearchActivity search, String name) throws Exception {
		GridView grid = (GridView) search.findViewById(R.id.grid_list);
		waitFor(() -> grid.getAdapter().getCount() == 6); // three built in, three from the server
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(((Tag) grid.getAdapter().getItem(i)).getName())) {
				grid.performItemClick(null, i, i);
			}
		}
		return shadowOf(search).getNextStartedActivityForResult();
	}

	private static <T extends Fragment> T fragment(AppCompatActivity host, Class<T> type) {
		for (Fragment f : host.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Hands the finished screen's result to the screen that started it. */
	private static void pass(Activity caller, IntentForResult request, Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(request.intent, shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String ringtoneText(EditMyShowActivity show) {
		return ((TextView) show.findViewById(R.id.text_edit_ringtone)).getText().toString();
	}

	private static RingtoneListAdapter ringtones(android.widget.ListView list) {
		return (RingtoneListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String name(RingtoneListAdapter adapter, int position) {
		return ((RingtoneInfo) adapter.getItem(position)).getName();
	}

	private static void click(android.widget.ListView list, int position, int button) {
		ringtones(list).getView(position, null, list).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void scrollToEnd(CustomListView list) {
		list.onScroll(list, 0, list.getCount(), list.getCount());
	}

	/** Drags a seek bar as the user does. */
	private static void move(Activity screen, int id, int progress) {
		SeekBar bar = (SeekBar) screen.findViewById(id);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

}
