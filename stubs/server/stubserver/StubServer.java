/*
 * Stand-in for the app's server (the show API), which can't be had: a small working replacement on
 * the JDK's HTTP server. It answers every address of com.dorviria.show.http.RequestUrl and every
 * call of im.momo.show.internal.MomoShowImpl (paths under its base address, the app's
 * "show.server"), keeps in memory what it is sent (users and their verify codes, shows and their
 * history, files, gifts, blocks, events, shares, feedback, crash logs, device binds, templates,
 * ringtones) and answers from that. What users only browse (tags, ringtones, gallery, templates,
 * topics, the upgrade record, the built-in demo contact's show) comes from data.json beside this
 * package, and its media from media/; both are served at this server's own address.
 *
 * Run by hand: mvn -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer
 *   -Dexec.classpathScope=test
 * The verify codes it makes (standing in for the SMS) are printed on its console.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	static final String CONSUMER_KEY = "CONSUMER_KEY_PLACEHOLDER";
	static final String CONSUMER_SECRET = "CONSUMER_SECRET_PLACEHOLDER";
	/** IMSIs of the management phones (CSBKFilter.whiteList). */
	static final Set<String> MANAGER_IMSIS = new HashSet<String>(java.util.Arrays.asList("460000000000001",
			"460000000000002"));
	/** Most bytes one resumable-upload request may add; the client goes on from the offset returned. */
	static final int RESUME_CHUNK = 256 * 1024;
	/** A user who signed up within this many seconds is marked new_user. */
	static final long NEW_USER_SECONDS = 7L * 24 * 3600;

	private static final String[] EVENT_KINDS = {"create_show_4_me", "gift", "system", "relation_user_join",
			"relation_user_refresh_show"};

	static final class User {
		long id;
		String name = "";
		String nickname = "";
		String phone = "";
		String token = "";
		String secret = "";
		/** Sign-up time in seconds; 0 while the user is only known as someone's contact. */
		long joined;
		final Map<String, String> contacts = new HashMap<String, String>();
		final Set<String> blocks = new LinkedHashSet<String>();
		final Map<String, JSONObject> weibo = new HashMap<String, JSONObject>();

		String display() {
			return nickname.length() > 0 ? nickname : name.length() > 0 ? name : phone;
		}
	}

	static final class Show {
		long id, refid, ownerId, creatorId, createTime, updateTime, giftTotal;
		int range, nice;
		String label = "";
		JSONObject ring, image, video, forwarded;
		final Map<Long, Long> gifts = new HashMap<Long, Long>();
	}

	static final class Event {
		long id, to, from, time;
		String kind, title, text;
		JSONObject show;
	}

	static final class StoredFile {
		long id;
		String name, mime, md5;
		byte[] bytes;
		long duration;
	}

	static final class Upload {
		String id, md5, filename;
		long size, uid;
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
	}

	/** A failed call: the status and the JSON body to answer with (null = no body). */
	static final class Fail extends RuntimeException {
		final int code;
		final JSONObject body;

		Fail(int code, JSONObject body) {
			super(body == null ? String.valueOf(code) : body.toString());
			this.code = code;
			this.body = body;
		}
	}

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final File dir;
	private final String base;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private final SecureRandom random = new SecureRandom();

	// what it is sent
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<String, User> tokenUser = new HashMap<String, User>();
	private final Map<String, String> tokenSecret = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> lastCodes = new HashMap<String, String>();
	private final Map<Long, Show> shows = new LinkedHashMap<Long, Show>();
	private final Map<Long, Long> current = new HashMap<Long, Long>();
	private final List<Event> events = new ArrayList<Event>();
	private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	private final Map<String, StoredFile> filesByMd5 = new HashMap<String, StoredFile>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private final List<JSONObject> userRings = new ArrayList<JSONObject>();
	private final Map<String, String> guidByHardware = new HashMap<String, String>();
	private final Map<String, Long> deviceUser = new HashMap<String, Long>();
	private final List<JSONObject> deviceBinds = new ArrayList<JSONObject>();
	private final List<JSONObject> shares = new ArrayList<JSONObject>();
	private final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	private final List<JSONObject> crashLogs = new ArrayList<JSONObject>();

	// what users browse (data.json)
	private final List<JSONObject> ringTags = new ArrayList<JSONObject>();
	private final List<JSONObject> ringtones = new ArrayList<JSONObject>();
	private final List<JSONObject> topics = new ArrayList<JSONObject>();
	private final List<JSONObject> imageTags = new ArrayList<JSONObject>();
	private final List<JSONObject> gallery = new ArrayList<JSONObject>();
	private final List<JSONObject> templates = new ArrayList<JSONObject>();
	private JSONObject upgrade;

	private long nextUser = 1, nextShow = 101, nextEvent = 1, nextFile = 1, nextRing = 1001, nextTemplate = 1;
	private long lastTick;

	private StubServer(int port) throws IOException {
		dir = findDir();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		routes();
		load(new File(dir, "data.json"));
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::exchange);
		http.start();
	}

	// ---------------------------------------------------------------- public API

	/** Starts a server on 127.0.0.1 at the port (0 = a free one). */
	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("stub server: " + e, e);
		}
	}

	/** Its base address, e.g. http://127.0.0.1:8080 (no trailing slash): the app's "show.server". */
	public String baseUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The last verify code made for the mobile (the SMS it stands in for), or null. */
	public synchronized String verifyCode(String mobile) {
		return lastCodes.get(mobile(mobile));
	}

	/** Sets the upgrade record's version: an app whose versionCode is lower is offered it. */
	public synchronized void setUpgradeVersion(int versionCode) {
		put(upgrade, "current_version", versionCode);
	}

	/** Every show it holds, as the app reads them (newest first). */
	public synchronized List<JSONObject> shows() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			for (Show s : sorted(shows.values())) {
				list.add(render(s, null));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	/** The signed-up user with the mobile, as the app reads users ({} when none): id, name (his nickname once set). */
	public synchronized JSONObject user(String mobile) {
		try {
			User u = userByPhone(mobile);
			return u == null || u.joined == 0 ? new JSONObject() : userJson(u);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The mobiles the user has blocked. */
	public synchronized List<String> blocks(long uid) {
		User u = users.get(uid);
		return u == null ? new ArrayList<String>() : new ArrayList<String>(u.blocks);
	}

	public synchronized List<JSONObject> feedbacks() {
		return new ArrayList<JSONObject>(feedbacks);
	}

	public synchronized List<JSONObject> crashLogs() {
		return new ArrayList<JSONObject>(crashLogs);
	}

	public synchronized List<JSONObject> shares() {
		return new ArrayList<JSONObject>(shares);
	}

	public synchronized List<JSONObject> deviceBinds() {
		return new ArrayList<JSONObject>(deviceBinds);
	}

	/** The sites (weibo, qq) the user has bound an account of, with what each bind sent. */
	public synchronized Map<String, JSONObject> weiboBinds(long uid) {
		User u = users.get(uid);
		return u == null ? new HashMap<String, JSONObject>() : new HashMap<String, JSONObject>(u.weibo);
	}

	/** The bytes of an uploaded file, by its URL or its name; null when it holds none. */
	public synchronized byte[] file(String urlOrName) {
		StoredFile f = storedFile(urlOrName.substring(urlOrName.lastIndexOf('/') + 1));
		return f == null ? null : f.bytes.clone();
	}

	public static void main(String[] args) {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stub show server at " + server.baseUrl() + " (run the app with -Dshow.server="
				+ server.baseUrl() + ")");
	}

	// ---------------------------------------------------------------- routing

	private void routes() {
		on("POST", "/auth/apply_verifycode", this::applyVerifyCode);
		on("POST", "/auth/check_verifycode", this::checkVerifyCode);
		on("POST", "/user/update_name", this::updateName);
		on("POST", "/device/bind", this::deviceBind);
		on("POST", "/user/bind_weibo", this::bindWeibo);
		on("POST", "/graph/upload", this::contactUpload);
		on("POST", "/graph/block", this::block);
		on("POST", "/graph/unblock", this::unblock);
		on("GET", "/graph/block_list", this::blockList);

		on("POST", "/callshow/create", this::showCreate);
		on("POST", "/callshow/edit", this::showEdit);
		on("POST", "/callshow/destroy", this::showDestroy);
		on("GET", "/callshow/history", this::history);
		on("GET", "/callshow/latest", this::latest);
		on("POST", "/callshow/gift", this::gift);
		on("POST", "/callshow/share", this::share);
		on("GET", "/callshow/events", this::events);

		on("GET", "/template/search", this::templateSearch);
		on("GET", "/template/surprise", this::templateSurprise);
		on("POST", "/template/add", this::templateAdd);
		on("POST", "/template/remove", this::templateRemove);
		on("POST", "/csbk/editor_choice", this::editorChoice);
		on("POST", "/csbk/access_control", this::accessControl);

		on("GET", "/resource/image/tags", r -> tags(imageTags, gallery));
		on("GET", "/resource/image/search", this::imageSearch);
		on("GET", "/resource/ring/tags", r -> tags(ringTags, ringtones));
		on("GET", "/resource/ring/search", this::ringSearch);
		on("GET", "/personalty/ring/search", this::myRings);
		on("POST", "/personalty/ring/rename", this::renameRing);
		on("GET", "/personalty/ring/all", this::allRings);

		on("POST", "/file/upload", this::fileUpload);
		on("POST", "/photo/upload", this::photoUpload);
		on("POST", "/file/origin", this::fileOrigin);
		on("POST", "/file/upload_resume", this::resumeUpload);

		on("POST", "/client/upgrade", this::upgrade);
		on("POST", "/client/feedback", this::feedback);
		on("POST", "/client/crash_log", this::crashLog);
	}

	private void on(String method, String path, Handler h) {
		routes.put(method + " " + path, h);
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath();
			byte[] body = readAll(ex.getRequestBody());
			if (method.equals("GET") && (path.startsWith("/files/") || path.startsWith("/media/"))) {
				serveFile(ex, path);
				return;
			}
			Handler h = routes.get(method + " " + path);
			int code = 200;
			Object answer;
			try {
				if (h == null) {
					boolean known = routes.containsKey("GET " + path) || routes.containsKey("POST " + path);
					throw fail(known ? 405 : 404, (known ? "method not allowed: " : "no such address: ") + path);
				}
				synchronized (this) {
					answer = h.handle(new Req(ex, body));
				}
			} catch (Fail f) {
				code = f.code;
				answer = f.body;
			} catch (JSONException e) {
				code = 400;
				answer = json("error", "bad request: " + e.getMessage());
			}
			if (answer == null) {
				ex.sendResponseHeaders(code, -1);
			} else {
				send(ex, code, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=UTF-8",
					("{\"error\":\"server error: " + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(bytes);
			os.close();
		}
	}

	/** One request: its query (percent-decoded as UTF-8; '+' stays '+'), body and caller. */
	final class Req {
		final HttpExchange ex;
		final byte[] body;
		final Map<String, String> q = new HashMap<String, String>();

		Req(HttpExchange ex, byte[] body) {
			this.ex = ex;
			this.body = body;
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
					} else if (pair.length() > 0) {
						q.put(decode(pair), "");
					}
				}
			}
		}

		JSONObject json() {
			String text = new String(body, StandardCharsets.UTF_8).trim();
			try {
				return new JSONObject(text.length() == 0 ? "{}" : text);
			} catch (JSONException e) {
				throw fail(400, "the body is not a JSON object");
			}
		}

		String q(String key) {
			String v = q.get(key);
			return v == null ? "" : v.trim();
		}

		long ql(String key, long def) {
			String v = q(key);
			try {
				return v.length() == 0 ? def : Long.parseLong(v);
			} catch (NumberFormatException e) {
				throw fail(400, "bad " + key + ": " + v);
			}
		}

		/** The signed-in caller (by the OAuth header), or null when the request carries none. */
		User caller() {
			String h = ex.getRequestHeaders().getFirst("Authorization");
			if (h == null || !h.startsWith("OAuth ")) {
				return null;
			}
			Map<String, String> p = new HashMap<String, String>();
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h);
			while (m.find()) {
				p.put(m.group(1), decode(m.group(2)));
			}
			String token = p.get("oauth_token");
			User u = token == null ? null : tokenUser.get(token);
			if (u == null || !CONSUMER_KEY.equals(p.get("oauth_consumer_key"))) {
				throw fail(401, "invalid oauth_token, sign in again");
			}
			String expected = oauthEncode(CONSUMER_SECRET) + "&" + oauthEncode(tokenSecret.get(token));
			if (!"PLAINTEXT".equals(p.get("oauth_signature_method")) || !expected.equals(p.get("oauth_signature"))) {
				throw fail(401, "invalid oauth_signature");
			}
			return u;
		}

		User need() {
			User u = caller();
			if (u == null) {
				throw fail(401, "sign in first");
			}
			return u;
		}

		/** The caller, or the account the signed-out device (guid) was bound to, or null. */
		User callerOrDevice() {
			User u = caller();
			if (u == null && q.containsKey("guid")) {
				Long uid = deviceUser.get(q("guid"));
				u = uid == null ? null : users.get(uid);
			}
			return u;
		}
	}

	// ---------------------------------------------------------------- sign-in and account

	private Object applyVerifyCode(Req r) throws JSONException {
		JSONObject b = r.json();
		checkConsumer(b);
		String mobile = validMobile(b.optString("mobile"));
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		lastCodes.put(mobile, code);
		System.out.println("[stubserver] SMS to " + mobile + ": verify code " + code);
		return new JSONObject();
	}

	private Object checkVerifyCode(Req r) throws JSONException {
		JSONObject b = r.json();
		checkConsumer(b);
		String mobile = validMobile(b.optString("mobile"));
		String code = codes.get(mobile);
		if (code == null || !code.equals(b.optString("verifycode").trim())) {
			throw fail(401, "wrong verify code");
		}
		codes.remove(mobile);
		User u = userByPhone(mobile);
		if (u == null) {
			u = newUser(mobile, "");
		}
		u.phone = mobile;
		if (u.joined == 0) {
			u.joined = now();
			event(u, null, "system", "Welcome to call show", "Make a show for yourself and for your friends.", null);
			for (User other : users.values()) {
				if (other != u && other.joined > 0 && other.contacts.containsKey(key(mobile))) {
					event(other, u, "relation_user_join", u.display() + " joined call show", "", currentShow(u.id));
				}
			}
		}
		u.token = hex(16);
		u.secret = hex(16);
		tokenUser.put(u.token, u);
		tokenSecret.put(u.token, u.secret);
		return login(u);
	}

	private Object updateName(Req r) throws JSONException {
		User u = r.need();
		String nickname = r.json().optString("nickname").trim();
		if (nickname.length() == 0) {
			throw fail(400, "the nickname is empty");
		}
		u.nickname = nickname;
		return new JSONObject();
	}

	private Object deviceBind(Req r) throws JSONException {
		JSONObject b = r.json();
		User u = r.caller();
		JSONObject record = new JSONObject(b.toString());
		put(record, "uid", u == null ? 0 : u.id);
		deviceBinds.add(record);
		String hardware = b.optString("imei") + "|" + b.optString("imsi") + "|" + b.optString("mac");
		String guid = b.optString("guid").trim();
		if (guid.length() == 0 || !deviceUser.containsKey(guid) && !guidByHardware.containsValue(guid)) {
			String known = hardware.equals("||") ? null : guidByHardware.get(hardware);
			guid = known != null ? known : guid.length() > 0 ? guid : hex(16);
		}
		if (!hardware.equals("||")) {
			guidByHardware.put(hardware, guid);
		}
		if (u != null) {
			deviceUser.put(guid, u.id);
		}
		Long uid = deviceUser.get(guid);
		JSONObject answer = uid == null ? new JSONObject() : login(users.get(uid));
		put(answer, "guid", guid);
		if (uid != null) {
			put(answer, "zone_code", "86");
			put(answer, "user_status", 1);
		}
		return answer;
	}

	private Object bindWeibo(Req r) throws JSONException {
		User u = r.need();
		JSONObject b = r.json();
		String site = b.optString("site");
		if (!site.equals("weibo") && !site.equals("qq")) {
			throw fail(400, "unknown site: " + site);
		}
		if (b.optString("access_token").length() == 0) {
			throw fail(400, "no access_token");
		}
		u.weibo.put(site, b);
		return new JSONObject();
	}

	private Object contactUpload(Req r) throws JSONException {
		User u = r.need();
		JSONArray contacts = r.json().optJSONArray("contacts");
		int n = 0;
		for (int i = 0; contacts != null && i < contacts.length(); i++) {
			JSONObject c = contacts.optJSONObject(i);
			JSONArray mobiles = c == null ? null : c.optJSONArray("mobiles");
			for (int j = 0; mobiles != null && j < mobiles.length(); j++) {
				String k = key(mobiles.optString(j));
				if (k.length() > 0) {
					u.contacts.put(k, c.optString("name"));
					n++;
				}
			}
		}
		return new JSONObject().put("count", n);
	}

	private Object block(Req r) throws JSONException {
		User u = r.need();
		String mobile = mobile(r.json().optString("mobile"));
		if (mobile.length() == 0) {
			return new JSONObject().put("result", false).put("error", "no mobile to block");
		}
		if (!u.blocks.add(mobile)) {
			throw fail(400, "400935: " + mobile + " is already blocked");
		}
		return new JSONObject().put("result", true);
	}

	private Object unblock(Req r) throws JSONException {
		User u = r.need();
		String mobile = mobile(r.json().optString("mobile"));
		if (mobile.length() == 0) {
			return new JSONObject().put("result", false).put("error", "no mobile to unblock");
		}
		u.blocks.remove(mobile);
		return new JSONObject().put("result", true);
	}

	private Object blockList(Req r) throws JSONException {
		return new JSONArray(r.need().blocks);
	}

	// ---------------------------------------------------------------- shows

	private Object showCreate(Req r) throws JSONException {
		User me = r.need();
		JSONObject b = r.json();
		User owner = me;
		JSONObject contact = b.optJSONObject("contact");
		if (contact != null) {
			JSONArray phones = contact.optJSONArray("phone");
			String phone = phones == null || phones.length() == 0 ? "" : mobile(phones.optString(0));
			if (key(phone).length() == 0) {
				throw fail(400, "the contact has no phone");
			}
			owner = userByPhone(phone);
			if (owner == null) {
				owner = newUser(phone, contact.optString("name"));
			}
		}
		Show s = new Show();
		applyMedia(s, b);
		if (s.image == null) {
			throw fail(400, "a show needs an image or a video");
		}
		if (s.ring == null) {
			s.ring = new JSONObject();
		}
		s.label = b.optString("label");
		s.refid = b.optLong("refid");
		JSONObject access = b.optJSONObject("access_ctrl");
		s.range = access == null ? 0 : access.optInt("range");
		s.forwarded = b.optJSONObject("forwarded");
		s.id = nextShow++;
		s.ownerId = owner.id;
		s.creatorId = me.id;
		s.createTime = s.updateTime = tick();
		shows.put(s.id, s);
		current.put(owner.id, s.id);
		for (JSONObject t : templates) {
			if (s.refid > 0 && t.optLong("id") == s.refid) {
				put(t, "refcount", t.optInt("refcount") + 1);
			}
		}
		noteRing(me, s.ring);
		if (owner != me) {
			event(owner, me, "create_show_4_me", me.display() + " made a call show for you", s.label, s);
		} else {
			for (User other : users.values()) {
				if (other != me && me.phone.length() > 0 && other.contacts.containsKey(key(me.phone))) {
					event(other, me, "relation_user_refresh_show", me.display() + " has a new call show", s.label, s);
				}
			}
		}
		return render(s, me);
	}

	private Object showEdit(Req r) throws JSONException {
		User me = r.need();
		JSONObject b = r.json();
		Show s = myShow(me, b);
		applyMedia(s, b);
		if (b.has("label")) {
			s.label = b.optString("label");
		}
		if (b.has("refid")) {
			s.refid = b.optLong("refid");
		}
		if (b.has("forwarded")) {
			s.forwarded = b.optJSONObject("forwarded");
		}
		if (b.optJSONObject("access_ctrl") != null) {
			s.range = b.getJSONObject("access_ctrl").optInt("range");
		}
		if (b.optInt("be_cur_show") > 0) {
			s.updateTime = tick();
			current.put(s.ownerId, s.id);
		}
		if (b.has("ring")) {
			noteRing(me, s.ring);
		}
		return render(s, me);
	}

	private Object showDestroy(Req r) throws JSONException {
		User me = r.need();
		Show s = myShow(me, r.json());
		shows.remove(s.id);
		Long cur = current.get(s.ownerId);
		if (cur != null && cur == s.id) {
			current.remove(s.ownerId);
			for (Show other : sorted(shows.values())) {
				if (other.ownerId == s.ownerId) {
					current.put(s.ownerId, other.id);
					break;
				}
			}
		}
		Show now = currentShow(s.ownerId);
		return now == null ? new JSONObject() : render(now, me);
	}

	private Object history(Req r) throws JSONException {
		User me = r.caller();
		String scope = r.q("scope");
		List<Show> list = new ArrayList<Show>();
		if (scope.equals("user")) {
			User who;
			if (r.q.containsKey("uid")) {
				who = users.get(r.ql("uid", 0));
			} else if (r.q.containsKey("phone")) {
				who = userByPhone(r.q("phone"));
			} else {
				who = r.need();
			}
			for (Show s : shows.values()) {
				if (who != null && s.ownerId == who.id) {
					list.add(s);
				}
			}
		} else if (scope.equals("all")) {
			for (Show s : shows.values()) {
				if (s.range == 0 || s.nice > 0) {
					list.add(s);
				}
			}
		} else if (scope.equals("relation")) {
			User u = r.need();
			for (Show s : shows.values()) {
				if (s.ownerId == u.id || related(u, users.get(s.ownerId))) {
					list.add(s);
				}
			}
		} else if (scope.equals("mass")) {
			list.addAll(shows.values());
		} else {
			throw fail(400, "unknown scope: " + scope);
		}
		long start = r.ql("start_timestamp", 0), end = r.ql("end_timestamp", 0);
		int limit = (int) Math.max(1, Math.min(100, r.ql("limit", 30)));
		JSONArray out = new JSONArray();
		for (Show s : sorted(list)) {
			if ((start <= 0 || s.updateTime <= start) && (end <= 0 || s.updateTime >= end) && out.length() < limit) {
				out.put(render(s, me));
			}
		}
		return out;
	}

	private Object latest(Req r) throws JSONException {
		User me = r.caller();
		JSONArray out = new JSONArray();
		if (r.q.containsKey("phone")) {
			String phone = mobile(r.q("phone"));
			User who = userByPhone(phone);
			Show s = who == null || blocked(me, who) ? null : currentShow(who.id);
			if (s != null) {
				out.put(render(s, me));
			}
			return out;
		}
		// the current shows of the caller's uploaded contacts, each named as his phone book names it
		long since = r.ql("since", 0);
		List<Show> list = new ArrayList<Show>();
		for (Long id : current.values()) {
			Show s = shows.get(id);
			User owner = users.get(s.ownerId);
			if (s.updateTime > since && me != null && owner != me && me.contacts.containsKey(key(owner.phone))
					&& !blocked(me, owner)) {
				list.add(s);
			}
		}
		for (Show s : sorted(list)) {
			JSONObject j = render(s, me);
			j.getJSONObject("owner").put("contact_name", me.contacts.get(key(users.get(s.ownerId).phone)));
			out.put(j);
		}
		return out;
	}

	private Object gift(Req r) throws JSONException {
		User me = r.need();
		JSONObject b = r.json();
		Show s = show(b.optLong("id"));
		JSONArray gifts = b.optJSONArray("gift");
		long n = 0;
		for (int i = 0; gifts != null && i < gifts.length(); i++) {
			JSONObject g = gifts.optJSONObject(i);
			long num = g == null ? 0 : g.optLong("num", 1);
			if (num <= 0) {
				throw fail(400, "bad gift number");
			}
			n += num;
		}
		if (n == 0) {
			throw fail(400, "no gift");
		}
		s.giftTotal += n;
		Long mine = s.gifts.get(me.id);
		s.gifts.put(me.id, (mine == null ? 0 : mine) + n);
		if (s.ownerId != me.id) {
			event(users.get(s.ownerId), me, "gift", me.display() + " gave you a gift", s.label, s);
		}
		return new JSONObject().put("id", s.id).put("gift", giftJson(s, me));
	}

	private Object share(Req r) throws JSONException {
		User me = r.need();
		JSONObject b = r.json();
		Show s = show(b.optLong("id"));
		if (s.ownerId != me.id && s.creatorId != me.id) {
			throw fail(403, "not your show");
		}
		JSONObject record = new JSONObject(b.toString());
		put(record, "uid", me.id);
		shares.add(record);
		JSONObject answer = new JSONObject().put("id", s.id);
		if (b.optInt("timeline") == 1) {
			s.range = 0;
			answer.put("timeline", new JSONObject().put("code", 200));
		}
		if (b.optInt("sms") == 1) {
			User owner = users.get(s.ownerId);
			String text = (owner == me ? "My new call show" : me.display() + " made you a call show") + ": "
					+ s.image.optString("url");
			answer.put("sms", new JSONObject().put("code", 200).put("text", text));
		}
		JSONArray sites = b.optJSONArray("sites");
		if (sites != null && sites.length() > 0) {
			JSONObject codes = new JSONObject();
			for (int i = 0; i < sites.length(); i++) {
				String site = sites.optString(i);
				codes.put(site, new JSONObject().put("code", me.weibo.containsKey(site) ? 200 : 401));
			}
			answer.put("sites", codes);
		}
		return answer;
	}

	private Object events(Req r) throws JSONException {
		User me = r.callerOrDevice();
		List<Event> mine = new ArrayList<Event>();
		for (Event e : events) {
			if (me != null && e.to == me.id) {
				mine.add(e);
			}
		}
		Collections.sort(mine, new Comparator<Event>() {
			@Override
			public int compare(Event a, Event b) {
				return a.time != b.time ? Long.compare(b.time, a.time) : Long.compare(b.id, a.id);
			}
		});
		JSONObject out = new JSONObject();
		for (String kind : EVENT_KINDS) {
			put(out, kind, new JSONArray());
		}
		for (Event e : page(mine, r.ql("pos", 0), r.ql("size", 30))) {
			JSONObject j = new JSONObject().put("id", e.id).put("event_time", e.time).put("title", e.title)
					.put("text", e.text).put("type", java.util.Arrays.asList(EVENT_KINDS).indexOf(e.kind) + 1);
			if (e.from > 0) {
				j.put("initiator", userJson(users.get(e.from)));
			}
			j.put("detail", e.show == null ? new JSONObject() : new JSONObject().put("show", e.show));
			out.getJSONArray(e.kind).put(j);
		}
		return out;
	}

	// ---------------------------------------------------------------- templates and management

	private Object templateSearch(Req r) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>(templates);
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = Long.compare(b.optLong("approve_date"), a.optLong("approve_date"));
				return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
			}
		});
		return new JSONArray(page(list, r.ql("pos", 0), r.ql("size", 20)));
	}

	private Object templateSurprise(Req r) throws JSONException {
		if (templates.isEmpty()) {
			throw fail(404, "no template");
		}
		return templates.get(random.nextInt(templates.size()));
	}

	private Object templateAdd(Req r) throws JSONException {
		r.need();
		Show s = show(r.json().optLong("id"));
		JSONObject t = new JSONObject().put("id", nextTemplate++).put("refid", s.id).put("label", s.label)
				.put("approve_date", now()).put("refcount", 0).put("ring", s.ring).put("image", s.image)
				.put("creator", userJson(users.get(s.creatorId)));
		if (s.video != null) {
			t.put("video", s.video);
		}
		templates.add(t);
		return t;
	}

	private Object templateRemove(Req r) throws JSONException {
		r.need();
		long id = r.json().optLong("id");
		for (Iterator<JSONObject> it = templates.iterator(); it.hasNext();) {
			if (it.next().optLong("id") == id) {
				it.remove();
				return new JSONObject();
			}
		}
		throw fail(404, "no such template: " + id);
	}

	private Object editorChoice(Req r) throws JSONException {
		JSONObject b = r.json();
		checkManager(b);
		show(b.optLong("id")).nice = b.optInt("nice_coefficient");
		return new JSONObject();
	}

	private Object accessControl(Req r) throws JSONException {
		JSONObject b = r.json();
		checkManager(b);
		JSONObject access = b.optJSONObject("access_ctrl");
		if (access == null) {
			throw fail(400, "no access_ctrl");
		}
		show(b.optLong("id")).range = access.optInt("range");
		return new JSONObject();
	}

	// ---------------------------------------------------------------- gallery and ringtones

	/** The tags, each with the number of items that carry it. */
	private Object tags(List<JSONObject> tags, List<JSONObject> items) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject t : tags) {
			int n = 0;
			for (JSONObject item : items) {
				if (item.optString("tag").equals(t.optString("name"))) {
					n++;
				}
			}
			out.put(new JSONObject().put("name", t.optString("name")).put("cover", t.optString("cover")).put("num", n)
					.put("type", 0));
		}
		return out;
	}

	private Object imageSearch(Req r) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject g : gallery) {
			if (r.q("tag").length() == 0 || g.optString("tag").equals(r.q("tag"))) {
				list.add(g);
			}
		}
		order(list, r.q("order"));
		JSONArray out = new JSONArray();
		for (JSONObject g : page(list, r.ql("pos", 0), r.ql("size", 30))) {
			out.put(new JSONObject().put("url", g.optString("url")).put("mime", g.optString("mime")));
		}
		return out;
	}

	private Object ringSearch(Req r) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		String[] words = r.q("key").toLowerCase(Locale.ROOT).split("\\s+");
		Set<Long> topicRings = null;
		if (r.q.containsKey("topic_id")) {
			topicRings = new HashSet<Long>();
			for (JSONObject t : topics) {
				JSONArray ids = t.optJSONArray("rings");
				for (int i = 0; t.optLong("id") == r.ql("topic_id", 0) && ids != null && i < ids.length(); i++) {
					topicRings.add(ids.optLong(i));
				}
			}
		}
		for (JSONObject ring : ringtones) {
			boolean match = r.q("tag").length() == 0 || ring.optString("tag").equals(r.q("tag"));
			match &= topicRings == null || topicRings.contains(ring.optLong("id"));
			if (r.q("key").length() > 0) {
				boolean any = false;
				for (String w : words) {
					any |= w.length() > 0 && (ring.optString("name").toLowerCase(Locale.ROOT).contains(w)
							|| ring.optString("tag").toLowerCase(Locale.ROOT).contains(w));
				}
				match &= any;
			}
			if (match) {
				list.add(ring);
			}
		}
		order(list, r.q("order"));
		return ringList(page(list, r.ql("pos", 0), r.ql("size", 30)));
	}

	private Object myRings(Req r) throws JSONException {
		User me = r.need();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject ring : userRings) {
			if (ring.optLong("owner_id") == me.id) {
				list.add(ring);
			}
		}
		order(list, "latest");
		return ringList(page(list, r.ql("pos", 0), r.ql("size", 30)));
	}

	private Object renameRing(Req r) throws JSONException {
		User me = r.need();
		JSONObject b = r.json();
		String name = b.optString("name").trim();
		if (name.length() == 0) {
			throw fail(400, "the name is empty");
		}
		for (JSONObject ring : userRings) {
			if (ring.optLong("rid") == b.optLong("rid")) {
				if (ring.optLong("owner_id") != me.id) {
					throw fail(403, "not your ringtone");
				}
				put(ring, "name", name);
				return new JSONObject();
			}
		}
		throw fail(404, "no such ringtone: " + b.optLong("rid"));
	}

	private Object allRings(Req r) throws JSONException {
		long before = r.ql("timestamp", 0);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject ring : userRings) {
			if (before <= 0 || ring.optLong("create_time") < before) {
				list.add(ring);
			}
		}
		order(list, "latest");
		return ringList(page(list, 0, r.ql("size", 30)));
	}

	// ---------------------------------------------------------------- uploads

	private Object fileUpload(Req r) throws JSONException {
		User me = r.need();
		String name = r.q("filename").replaceAll("\\s", "");
		long type = r.ql("type", 1);
		if (type != 1 && type != 2) {
			throw fail(400, "bad type: " + type);
		}
		if (name.length() == 0) {
			name = type == 1 ? "ringtone.mp3" : "video.mp4";
		}
		StoredFile f = store(r.body, name);
		if (type == 1) {
			noteRing(me, new JSONObject().put("url", url(f)).put("mime", f.mime).put("duration", f.duration)
					.put("name", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name));
		}
		return uploaded(f);
	}

	private Object photoUpload(Req r) throws JSONException {
		r.need();
		String ext = Media.imageExtension(r.body);
		if (ext == null) {
			throw fail(400, "not an image");
		}
		return uploaded(store(r.body, "photo." + ext));
	}

	private Object fileOrigin(Req r) throws JSONException {
		JSONArray md5s = r.json().optJSONArray("md5");
		JSONArray out = new JSONArray();
		for (int i = 0; md5s != null && i < md5s.length(); i++) {
			StoredFile f = filesByMd5.get(md5s.optString(i).toLowerCase(Locale.ROOT));
			if (f != null) {
				out.put(uploaded(f));
			}
		}
		return out;
	}

	/** Resumable upload: a JSON announcement (md5, size, filename), then the bytes from an offset. */
	private Object resumeUpload(Req r) throws JSONException {
		User me = r.need();
		if (!r.q.containsKey("upload_id")) {
			JSONObject b = r.json();
			String md5 = b.optString("md5").toLowerCase(Locale.ROOT);
			long size = b.optLong("size");
			if (md5.length() == 0 || size <= 0) {
				throw fail(400, "md5 and size are required");
			}
			StoredFile f = filesByMd5.get(md5);
			if (f != null && f.bytes.length == size) {
				return uploaded(f).put("uploaded", true);
			}
			for (Upload u : uploads.values()) {
				if (u.md5.equals(md5) && u.size == size && u.uid == me.id) {
					return new JSONObject().put("uploaded", false).put("upload_id", u.id).put("offset", u.got.size());
				}
			}
			Upload u = new Upload();
			u.id = hex(8);
			u.md5 = md5;
			u.size = size;
			u.uid = me.id;
			u.filename = b.optString("filename").replaceAll("\\s", "");
			uploads.put(u.id, u);
			return new JSONObject().put("uploaded", false).put("upload_id", u.id).put("offset", 0);
		}
		Upload u = uploads.get(r.q("upload_id"));
		if (u == null || u.uid != me.id) {
			throw fail(404, "no such upload: " + r.q("upload_id"));
		}
		if (r.ql("offset", -1) == u.got.size()) {
			long room = Math.min(u.size - u.got.size(), Math.min(RESUME_CHUNK, r.body.length));
			u.got.write(r.body, 0, (int) room);
		}
		if (u.got.size() < u.size) {
			return new JSONObject().put("uploaded", false).put("offset", u.got.size());
		}
		uploads.remove(u.id);
		byte[] bytes = u.got.toByteArray();
		if (!Media.md5(bytes).equals(u.md5)) {
			throw fail(400, "the file's md5 does not match, upload it again");
		}
		StoredFile f = store(bytes, u.filename.length() == 0 ? "file" : u.filename);
		if (f.mime.startsWith("audio/")) {
			noteRing(me, new JSONObject().put("url", url(f)).put("mime", f.mime).put("duration", f.duration)
					.put("name", f.name));
		}
		return uploaded(f).put("uploaded", true);
	}

	// ---------------------------------------------------------------- client services

	private Object upgrade(Req r) throws JSONException {
		JSONObject b = r.json();
		long version;
		try {
			version = Long.parseLong(b.optString("version").trim());
		} catch (NumberFormatException e) {
			throw fail(400, "bad version: " + b.optString("version"));
		}
		if (upgrade.optLong("current_version") <= version) {
			throw new Fail(204, null);
		}
		JSONObject out = new JSONObject();
		for (String k : new String[] {"download_url", "remark", "publish_date", "file_size", "current_version"}) {
			out.put(k, upgrade.optString(k));
		}
		return out;
	}

	private Object feedback(Req r) throws JSONException {
		User me = r.caller();
		JSONObject b = r.json();
		if (b.optString("content").trim().length() == 0) {
			throw new Fail(400, json("msg", "the feedback is empty"));
		}
		put(b, "uid", me == null ? 0 : me.id);
		put(b, "guid", r.q("guid"));
		put(b, "time", now());
		feedbacks.add(b);
		return new JSONObject();
	}

	private Object crashLog(Req r) throws JSONException {
		User me = r.caller();
		JSONObject b = r.json();
		if (b.optString("content").trim().length() == 0) {
			throw fail(400, "the crash log is empty");
		}
		put(b, "uid", me == null ? 0 : me.id);
		put(b, "time", now());
		crashLogs.add(b);
		return new JSONObject();
	}

	// ---------------------------------------------------------------- files

	private StoredFile store(byte[] bytes, String name) {
		if (bytes.length == 0) {
			throw fail(400, "the file is empty");
		}
		String md5 = Media.md5(bytes);
		StoredFile f = filesByMd5.get(md5);
		if (f != null) {
			return f;
		}
		f = new StoredFile();
		f.id = nextFile++;
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "") : "";
		f.name = "f" + f.id + (ext.length() > 0 ? "." + ext.toLowerCase(Locale.ROOT) : "");
		f.mime = Media.mimeOf(f.name);
		f.md5 = md5;
		f.bytes = bytes;
		f.duration = Media.durationSeconds(bytes, f.mime);
		files.put(f.name, f);
		filesByMd5.put(md5, f);
		return f;
	}

	private String url(StoredFile f) {
		return base + "/files/" + f.name;
	}

	/** The upload answer: id, src, mime, and for sound and video their duration (and a video's thumb). */
	private JSONObject uploaded(StoredFile f) throws JSONException {
		JSONObject j = new JSONObject().put("id", f.id).put("src", url(f)).put("mime", f.mime);
		if (f.mime.startsWith("audio/") || f.mime.startsWith("video/")) {
			j.put("meta", new JSONObject().put("duration", f.duration));
		}
		if (f.mime.startsWith("video/")) {
			// it can't decode video frames: every video's snapshot is its own video picture
			j.put("thumb", new JSONObject().put("src", base + "/media/video.jpg").put("mime", "image/jpeg"));
		}
		return j;
	}

	/** A stored file by name; X_320.jpg and X_130.jpg (thumbnail names the app makes) are X.jpg. */
	private StoredFile storedFile(String name) {
		StoredFile f = files.get(name);
		Matcher m = Pattern.compile("(.*?)(?:_(?:130|320))+\\.jpg").matcher(name);
		if (f == null && m.matches()) {
			f = files.get(m.group(1) + ".jpg");
		}
		return f;
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		String name = decode(path.substring(path.indexOf('/', 1) + 1));
		byte[] bytes = null;
		String mime = Media.mimeOf(name);
		if (path.startsWith("/files/")) {
			synchronized (this) {
				StoredFile f = storedFile(name);
				if (f != null) {
					bytes = f.bytes;
					mime = f.mime;
				}
			}
		} else if (name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".")) {
			File file = new File(new File(dir, "media"), name);
			Matcher m = Pattern.compile("(.*?)(?:_(?:130|320))+\\.jpg").matcher(name);
			if (!file.isFile() && m.matches()) {
				file = new File(new File(dir, "media"), m.group(1) + ".jpg");
			}
			if (file.isFile()) {
				bytes = Files.readAllBytes(file.toPath());
			}
		}
		if (bytes == null) {
			send(ex, 404, "application/json; charset=UTF-8",
					json("error", "no such file: " + name).toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, mime, bytes);
		}
	}

	// ---------------------------------------------------------------- helpers

	private void load(File data) throws IOException {
		try {
			load((JSONObject) resolve(new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))));
		} catch (JSONException e) {
			throw new IOException(data + ": " + e.getMessage(), e);
		}
	}

	private void load(JSONObject d) throws JSONException {
		addAll(ringTags, d.optJSONArray("ring_tags"));
		addAll(ringtones, d.optJSONArray("ringtones"));
		addAll(topics, d.optJSONArray("topics"));
		addAll(imageTags, d.optJSONArray("image_tags"));
		addAll(gallery, d.optJSONArray("gallery"));
		addAll(templates, d.optJSONArray("templates"));
		for (JSONObject t : templates) {
			nextTemplate = Math.max(nextTemplate, t.optLong("id") + 1);
		}
		upgrade = d.optJSONObject("upgrade");
		if (upgrade == null) {
			upgrade = new JSONObject();
		}
		List<JSONObject> seeds = new ArrayList<JSONObject>();
		addAll(seeds, d.optJSONArray("shows"));
		for (JSONObject j : seeds) {
			JSONObject o = j.optJSONObject("owner");
			User owner = newUser(mobile(o.optString("phone")), o.optString("name"));
			Show s = new Show();
			applyMedia(s, j);
			s.ring = s.ring == null ? new JSONObject() : s.ring;
			s.label = j.optString("label");
			s.range = j.optInt("range");
			s.id = nextShow++;
			s.ownerId = s.creatorId = owner.id;
			s.createTime = s.updateTime = tick();
			shows.put(s.id, s);
			current.put(owner.id, s.id);
		}
	}

	/** Every string in data.json that starts with "/media/" becomes an address on this server. */
	private Object resolve(Object o) {
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			for (Iterator<String> it = j.keys(); it.hasNext();) {
				String k = it.next();
				put(j, k, resolve(j.opt(k)));
			}
		} else if (o instanceof JSONArray) {
			JSONArray a = (JSONArray) o;
			for (int i = 0; i < a.length(); i++) {
				try {
					a.put(i, resolve(a.opt(i)));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		} else if (o instanceof String && ((String) o).startsWith("/media/")) {
			return base + o;
		}
		return o;
	}

	private static void addAll(List<JSONObject> list, JSONArray a) {
		for (int i = 0; a != null && i < a.length(); i++) {
			list.add(a.optJSONObject(i));
		}
	}

	/** data.json's folder: -Dstubserver.dir, else stubs/server in the working directory (or its classes') or a parent. */
	private static File findDir() {
		String prop = System.getProperty("stubserver.dir");
		if (prop != null) {
			return new File(prop);
		}
		List<File> starts = new ArrayList<File>();
		starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
		try {
			starts.add(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (Exception e) {
			// no code source: the working directory alone is searched
		}
		for (File start : starts) {
			for (File d = start; d != null; d = d.getParentFile()) {
				File candidate = new File(d, "stubs/server");
				if (new File(candidate, "data.json").isFile()) {
					return candidate;
				}
			}
		}
		throw new IllegalStateException("stubs/server/data.json not found; set -Dstubserver.dir");
	}

	/** Sets the show's media from a create/edit body: a video wins (its snapshot is the image). */
	private static void applyMedia(Show s, JSONObject b) throws JSONException {
		if (b.optJSONObject("ring") != null) {
			s.ring = b.optJSONObject("ring");
		}
		if (b.optJSONObject("video") != null) {
			s.video = b.optJSONObject("video");
			JSONObject snapshot = s.video.optJSONObject("snapshot");
			s.image = b.optJSONObject("image") != null ? b.optJSONObject("image") : snapshot != null
					? new JSONObject().put("url", snapshot.optString("url")).put("mime", snapshot.optString("mime"))
					: new JSONObject();
		} else if (b.optJSONObject("image") != null) {
			s.image = b.optJSONObject("image");
			s.video = null;
		}
	}

	private JSONObject render(Show s, User viewer) throws JSONException {
		JSONObject j = new JSONObject().put("id", s.id).put("refid", s.refid).put("label", s.label)
				.put("ring", s.ring).put("image", s.image).put("create_time", s.createTime)
				.put("update_time", s.updateTime).put("creator", userJson(users.get(s.creatorId)))
				.put("owner", userJson(users.get(s.ownerId))).put("gift", giftJson(s, viewer));
		if (s.video != null) {
			j.put("video", s.video);
		}
		if (s.forwarded != null) {
			j.put("forwarded", s.forwarded);
		}
		return j;
	}

	private static JSONObject giftJson(Show s, User viewer) throws JSONException {
		Long mine = viewer == null ? null : s.gifts.get(viewer.id);
		return new JSONObject().put("count", s.giftTotal).put("mine",
				new JSONObject().put("count", mine == null ? 0 : mine));
	}

	private static JSONObject userJson(User u) throws JSONException {
		if (u == null) {
			return new JSONObject();
		}
		boolean fresh = u.joined > 0 && now() - u.joined < NEW_USER_SECONDS;
		return new JSONObject().put("id", u.id).put("name", u.display()).put("phone", u.phone).put("mobile", u.phone)
				.put("contact_name", u.name).put("new_user", fresh ? 1 : 0);
	}

	private static JSONObject login(User u) throws JSONException {
		return new JSONObject().put("uid", u.id).put("name", u.name.length() > 0 ? u.name : u.display())
				.put("nickname", u.nickname).put("avatar", "").put("oauth_token", u.token)
				.put("oauth_token_secret", u.secret).put("qname", "").put("mobile", u.phone);
	}

	private JSONArray ringList(List<JSONObject> rings) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject ring : rings) {
			JSONObject j = new JSONObject();
			for (String k : new String[] {"id", "rid", "name", "url", "mime", "duration", "tag", "create_time"}) {
				put(j, k, ring.opt(k));
			}
			if (ring.has("owner_id")) {
				j.put("owner", userJson(users.get(ring.optLong("owner_id"))));
			}
			out.put(j);
		}
		return out;
	}

	/** Keeps a ringtone the user uploaded or used in a show among his own (once per address). */
	private void noteRing(User u, JSONObject ring) throws JSONException {
		String url = ring.optString("url");
		if (url.length() == 0) {
			return;
		}
		for (JSONObject r : userRings) {
			if (r.optLong("owner_id") == u.id && r.optString("url").equals(url)) {
				return;
			}
		}
		long rid = nextRing++;
		String name = ring.optString("name");
		if (name.length() == 0) {
			name = url.substring(url.lastIndexOf('/') + 1).replaceAll("\\..*", "");
		}
		userRings.add(new JSONObject().put("id", ring.optLong("refid") > 0 ? ring.optLong("refid") : rid)
				.put("rid", rid).put("name", name).put("url", url).put("mime", ring.optString("mime"))
				.put("duration", ring.optLong("duration")).put("tag", "").put("create_time", tick())
				.put("owner_id", u.id));
	}

	/** latest: create_time (or approve_date) newest first; hot: the "hot" count, highest first. */
	private static void order(List<JSONObject> list, final String order) {
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				String k = order.equals("hot") ? "hot" : "create_time";
				int c = Long.compare(b.optLong(k), a.optLong(k));
				return c != 0 ? c : Long.compare(b.optLong("rid", b.optLong("id")), a.optLong("rid", a.optLong("id")));
			}
		});
	}

	private static <T> List<T> page(List<T> list, long pos, long size) {
		int from = (int) Math.max(0, Math.min(pos, list.size()));
		int to = (int) Math.max(from, Math.min(list.size(), from + Math.max(0, size)));
		return new ArrayList<T>(list.subList(from, to));
	}

	private static List<Show> sorted(java.util.Collection<Show> c) {
		List<Show> list = new ArrayList<Show>(c);
		Collections.sort(list, new Comparator<Show>() {
			@Override
			public int compare(Show a, Show b) {
				return a.updateTime != b.updateTime ? Long.compare(b.updateTime, a.updateTime) : Long.compare(b.id, a.id);
			}
		});
		return list;
	}

	private Show show(long id) {
		Show s = shows.get(id);
		if (s == null) {
			throw fail(404, "no such show: " + id);
		}
		return s;
	}

	private Show myShow(User me, JSONObject b) {
		if (!b.has("id")) {
			throw fail(400, "no show id");
		}
		Show s = show(b.optLong("id"));
		if (s.ownerId != me.id && s.creatorId != me.id) {
			throw fail(403, "not your show");
		}
		return s;
	}

	private Show currentShow(long ownerId) {
		Long id = current.get(ownerId);
		return id == null ? null : shows.get(id);
	}

	private User newUser(String phone, String name) {
		User u = new User();
		u.id = nextUser++;
		u.phone = phone;
		u.name = name == null ? "" : name.trim();
		users.put(u.id, u);
		return u;
	}

	private User userByPhone(String phone) {
		String k = key(phone);
		for (User u : users.values()) {
			if (k.length() > 0 && key(u.phone).equals(k)) {
				return u;
			}
		}
		return null;
	}

	/** Either has the other among his uploaded contacts. */
	private static boolean related(User a, User b) {
		return a != null && b != null && (a.contacts.containsKey(key(b.phone)) || b.contacts.containsKey(key(a.phone)));
	}

	private static boolean blocked(User me, User owner) {
		if (me == null || owner == null) {
			return false;
		}
		for (String m : me.blocks) {
			if (key(m).equals(key(owner.phone))) {
				return true;
			}
		}
		return false;
	}

	private void event(User to, User from, String kind, String title, String text, Show s) throws JSONException {
		Event e = new Event();
		e.id = nextEvent++;
		e.to = to.id;
		e.from = from == null ? 0 : from.id;
		e.time = now();
		e.kind = kind;
		e.title = title;
		e.text = text == null || text.length() == 0 ? title : text;
		e.show = s == null ? null : render(s, to);
		events.add(e);
	}

	private static void checkConsumer(JSONObject b) {
		if (!CONSUMER_KEY.equals(b.optString("consumer_key"))) {
			throw fail(401, "unknown consumer_key");
		}
	}

	private static void checkManager(JSONObject b) {
		if (!MANAGER_IMSIS.contains(b.optString("imsi"))) {
			throw fail(403, "this phone may not manage shows");
		}
	}

	/** A mobile as digits, without the +86/86 country code. */
	static String mobile(String s) {
		String d = s == null ? "" : s.replaceAll("[^0-9]", "");
		return d.length() == 13 && d.startsWith("86") ? d.substring(2) : d;
	}

	private static String validMobile(String s) {
		String m = mobile(s);
		if (m.length() < 10 || m.length() > 15) {
			throw fail(400, "invalid mobile number: " + s);
		}
		return m;
	}

	/** Phones are matched by their last 9 digits, as the app matches its contacts. */
	static String key(String phone) {
		String d = mobile(phone);
		return d.length() > 9 ? d.substring(d.length() - 9) : d;
	}

	/** Seconds now; a show's or ringtone's time, which also goes up by at least 1 each time, so lists page exactly. */
	private long tick() {
		lastTick = Math.max(now(), lastTick + 1);
		return lastTick;
	}

	/** From java.time, which Robolectric's clock (it replaces System.currentTimeMillis) does not touch. */
	private static long now() {
		return Instant.now().getEpochSecond();
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static Fail fail(int code, String message) {
		return new Fail(code, json("error", message));
	}

	private static JSONObject json(String key, Object value) {
		return put(new JSONObject(), key, value);
	}

	private static JSONObject put(JSONObject j, String key, Object value) {
		try {
			return j.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Percent-decoding as UTF-8; a '%' not followed by two hex digits stays as it is. */
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
				out.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
				i += 2;
			} else {
				out.write(b[i]);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** RFC 3986 percent-encoding, as the app's OAuthHelper does it. */
	private static String oauthEncode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
