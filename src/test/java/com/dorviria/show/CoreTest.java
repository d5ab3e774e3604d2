package com.dorviria.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.Utils;

import im.momo.show.interfaces.parsers.json.template.TemplateParser;
import im.momo.show.interfaces.types.template.Template;

/**
 * The core classes: the parsers' JSON forms, and the file rules the caches and uploads
 * rest on.
 */
@RunWith(ShowTestRunner.class)
public class CoreTest {

	private Context app;

	@Before
	public void setUp() {
		ShowTestRunner.server();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void signOut() {
		GlobalManager.logout(app);
	}

	@Test
	public void showParserReadsTheServerFormAndKeepsEveryFieldInTheLocalForm() throws Exception {
		GlobalManager.setUid(7);
		JSONObject server = new JSONObject("{id:12, refid:3, label:'晚安', create_time:100, update_time:200,"
				+ " ring:{url:'http://h/r.mp3', name:'Bell', duration:9, mime:'audio/mpeg', refid:4},"
				+ " image:{url:'http://h/i.jpg', mime:'image/jpeg', refid:5},"
				+ " video:{url:'http://h/v.mp4', mime:'video/mp4', duration:6, snapshot:{url:'http://h/s.jpg', mime:'image/jpeg'}},"
				+ " owner:{id:7, name:'Me', phone:'13800138000'}, creator:{id:8, name:'Friend'},"
				+ " gift:{count:5, mine:{count:2}}, forwarded:{id:11}}");
		ShowParser parser = new ShowParser();
		Show show = parser.parseFromServerJson(server);
		assertEquals("http://h/r.mp3 Bell 9 4", show.getRingtoneUrl() + " " + show.getRingtoneTitle() + " "
				+ show.getRingtoneDuration() + " " + show.getRingtoneRefId());
		assertEquals("http://h/i.jpg 5", show.getImageUrl() + " " + show.getImageRefId());
		assertEquals("http://h/v.mp4 6 http://h/s.jpg", show.getVideoUrl() + " " + show.getVideoDuration() + " "
				+ show.getVideoSnapshotUrl());
		assertEquals("13800138000", show.getMobile());
		assertEquals("Friend", show.getCreator().getName());
		assertEquals(5, show.getGiftTotal());
		assertEquals(2, show.getGiftMine());
		assertEquals(11, show.getForwarded().getId());
		assertTrue("the signed-in user's show is his own", show.isMine());

		// the local form (the database and the screens' extras) reads back as it was written
		show.setRowid(21);
		show.setStatus(1);
		JSONObject local = parser.toJSONObject(show);
		assertEquals(canon(local), canon(parser.toJSONObject(parser.parse(local))));

		server.remove("ring");
		try {
			parser.parseFromServerJson(server);
			fail("a show without a ring was read");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void templateAndRingtoneAreWrittenBackAsTheyWereRead() throws Exception {
		String user = "{id:9, name:'Show team', phone:'', mobile:'', contact_name:'', new_user:0}";
		JSONObject template = new JSONObject("{id:1, refid:2, label:'Sunset', approve_date:1700001000, refcount:3,"
				+ " image:{url:'http://h/img1.jpg', mime:'image/jpeg', refid:6},"
				+ " ring:{url:'http://h/tone1.mp3', mime:'audio/mpeg', name:'Scale Up', duration:2, refid:1},"
				+ " video:{url:'http://h/v.mp4', mime:'video/mp4', duration:4, snapshot:{url:'http://h/s.jpg', mime:'image/jpeg'}},"
				+ " creator:" + user + "}");
		TemplateParser templates = new TemplateParser();
		assertEquals(canon(template), canon(templates.toJSONObject(templates.parse(template))));
		Template picture = templates.parse(new JSONObject("{id:2, image:{url:'http://h/img2.jpg'}}"));
		assertNull(picture.getVideo());
		assertFalse(templates.toJSONObject(picture).has("video"));

		JSONObject ring = new JSONObject("{id:1, rid:3, name:'铃声', url:'http://h/tone1.mp3', mime:'audio/mpeg',"
				+ " duration:2, tag:'流行', create_time:1700000100, owner:" + user + "}");
		RingtoneInfoParser rings = new RingtoneInfoParser();
		assertEquals(canon(ring), canon(rings.toJSONObject(rings.parse(ring))));
	}

	@Test
	public void fileRulesForMimeTypesGifsAndMd5Names() throws Exception {
		assertEquals("audio/mpeg", FileToolkit.getMimeType("/sdcard/Music/Song.MP3"));
		assertEquals("audio/amr", FileToolkit.getMimeType("rec.amr"));
		assertEquals("video/mp4", FileToolkit.getMimeType("http://h/files/f3.mp4"));
		assertEquals("", FileToolkit.getMimeType("/sdcard/dir.v/file"));
		assertEquals("", FileToolkit.getMimeType("noext"));

		// a GIF is told by its header, whatever its name
		File media = new File("stubs/server/media");
		File gif = write("picked.jpg", Files.readAllBytes(new File(media, "anim.gif").toPath()));
		File jpeg = write("named.gif", Files.readAllBytes(new File(media, "img1.jpg").toPath()));
		assertTrue(FileToolkit.isGifImage(gif.getPath()));
		assertFalse(FileToolkit.isGifImage(jpeg.getPath()));
		assertFalse(FileToolkit.isGifImage(write("short.gif", "GIF".getBytes("US-ASCII")).getPath()));

		// MD5 names: lowercase hex with leading zeros kept, the same for a text and a file's bytes
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", FileToolkit.calculateMd5("363"));
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", Utils.getFileMD5(write("363.txt", "363".getBytes("UTF-8"))));
		// a cached file is found under the name it was stored under, and a name can't make a folder
		String url = "http://h/files/f3.jpg";
		String md5 = FileToolkit.calculateMd5(url);
		assertEquals(new FileToolkit(FileToolkit.DIR_SHOW_IMAGE).getPath(md5, ""),
				new BitmapToolkit(BitmapToolkit.DIR_SHOW_IMAGE, url, "", "").getAbsolutePath());
		assertEquals(FileToolkit.DIR_SHOW_AUDIO + md5 + "AC_DC", new FileToolkit(FileToolkit.DIR_SHOW_AUDIO).getPath(md5,
				"AC/DC"));
	}

	private static File write(String name, byte[] content) throws Exception {
		File file = new File(new FileToolkit(FileToolkit.DIR_SHOW_TEMP).getPath("", name));
		Files.write(file.toPath(), content);
		return file;
	}

	/** A JSON object as sorted maps, numbers as longs, so that two forms compare by content. */
	private static Object canon(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			TreeMap<String, Object> map = new TreeMap<String, Object>();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, canon(json.get(key)));
			}
			return map;
		}
		return value instanceof Number ? (Object) ((Number) value).longValue() : value;
	}
}
