package im.momo.show.internal;

import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.types.Group;
import com.dorviria.show.types.Show;

import im.momo.show.interfaces.MomoShow;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.parsers.json.post.DeviceBindPostParser;
import im.momo.show.interfaces.parsers.json.post.ShowCreateParser;
import im.momo.show.interfaces.parsers.json.post.ShowEditParser;
import im.momo.show.interfaces.parsers.json.post.ShowShareParser;
import im.momo.show.interfaces.parsers.json.post.ShowShareResponseParser;
import im.momo.show.interfaces.parsers.json.template.TemplateParser;
import im.momo.show.interfaces.types.DeviceInfo;
import im.momo.show.interfaces.types.DeviceInfoBuilder;
import im.momo.show.interfaces.types.csbk.EditorChoice;
import im.momo.show.interfaces.types.post.DeviceBindPost;
import im.momo.show.interfaces.types.post.ShowCreate;
import im.momo.show.interfaces.types.post.ShowEdit;
import im.momo.show.interfaces.types.post.ShowShare;
import im.momo.show.interfaces.types.post.ShowShareResponse;
import im.momo.show.interfaces.types.template.Template;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MomoShow over the show server's HTTP API (JSON in, JSON out), on the same base address as
 * RequestUrl. A status other than 200 becomes a ShowException carrying the server's "error" text
 * (or the raw body when it is not JSON).
 */
public class MomoShowImpl implements MomoShow {

	private static final String SHOW_CREATE = RequestUrl.SERVER + "/callshow/create";
	private static final String SHOW_EDIT = RequestUrl.SERVER + "/callshow/edit";
	private static final String SHOW_DESTROY = RequestUrl.SERVER + "/callshow/destroy";
	private static final String TEMPLATE_SEARCH = RequestUrl.SERVER + "/template/search";
	private static final String TEMPLATE_SURPRISE = RequestUrl.SERVER + "/template/surprise";
	private static final String TEMPLATE_ADD = RequestUrl.SERVER + "/template/add";
	private static final String TEMPLATE_REMOVE = RequestUrl.SERVER + "/template/remove";
	private static final String CSBK_EDITOR_CHOICE = RequestUrl.SERVER + "/csbk/editor_choice";
	private static final String CSBK_ACCESS_CONTROL = RequestUrl.SERVER + "/csbk/access_control";

	/** Templates per page; the next page starts at the number already shown. */
	private static final int TEMPLATE_PAGE_SIZE = 20;

	@Override
	public Show createSingleShow(ShowCreate show) throws ShowException {
		try {
			return parseShow(post(SHOW_CREATE, new ShowCreateParser().toJSONObject(show)));
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	@Override
	public Show editShow(ShowEdit show) throws ShowException {
		try {
			return parseShow(post(SHOW_EDIT, new ShowEditParser().toJSONObject(show)));
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	@Override
	public Show destroyShow(long id) throws ShowException {
		try {
			String response = post(SHOW_DESTROY, new JSONObject().put("id", id));
			JSONObject json = response.trim().length() == 0 ? new JSONObject() : new JSONObject(response);
			// {} (no id) means no show is left in the deleted one's place.
			return json.optLong("id") > 0 ? new ShowParser().parseFromServerJson(json) : null;
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	@Override
	public Group<Show> getShowList(String scope, long startTimestamp, long endTimestamp, int limit)
			throws ShowException {
		return getShows(listUrl(RequestUrl.CALLSHOW_HISTORY + "?scope=" + encode(scope), startTimestamp,
				endTimestamp, limit));
	}

	@Override
	public Group<Show> getShowList(String scope, long startTimestamp, long endTimestamp, int limit, long uid)
			throws ShowException {
		return getShows(listUrl(RequestUrl.CALLSHOW_HISTORY + "?scope=" + encode(scope) + "&uid=" + uid,
				startTimestamp, endTimestamp, limit));
	}

	@Override
	public Group<Show> getMassList(long startTimestamp, long endTimestamp, int limit) throws ShowException {
		return getShows(listUrl(RequestUrl.CALLSHOW_HISTORY + "?scope=mass", startTimestamp, endTimestamp, limit));
	}

	@Override
	public ShowShareResponse shareShow(ShowShare share) throws ShowException {
		try {
			String response = post(RequestUrl.CALLSHOW_SHARE, new ShowShareParser().toJSONObject(share));
			return new ShowShareResponseParser().parse(new JSONObject(response));
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	@Override
	public DeviceInfo bindDevice(DeviceBindPost post) throws ShowException {
		try {
			JSONObject json = new JSONObject(post(RequestUrl.DEVICE_BIND, new DeviceBindPostParser().toJSONObject(post)));
			return DeviceInfoBuilder.deviceInfo().withGuid(json.optString("guid")).withUid(json.optLong("uid"))
					.withName(json.optString("name")).withNickname(json.optString("nickname"))
					.withZoneCode(json.optString("zone_code")).withMobile(json.optString("mobile"))
					.withAvatar(json.optString("avatar")).withOauthToken(json.optString("oauth_token"))
					.withOauthTokenSecret(json.optString("oauth_token_secret"))
					.withUserStatus(json.optInt("user_status")).build();
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	@Override
	public Group<Template> searchTemplate(int pos) throws ShowException {
		StringBuilder url = new StringBuilder(TEMPLATE_SEARCH);
		url.append("?pos=").append(pos).append("&size=").append(TEMPLATE_PAGE_SIZE);
		if (GlobalManager.hasLogined()) {
			url.append("&logged_in=1");
		}
		try {
			JSONArray array = new JSONArray(get(url.toString()));
			Group<Template> templates = new Group<Template>();
			TemplateParser parser = new TemplateParser();
			for (int i = 0; i < array.length(); i++) {
				templates.add(parser.parse(array.getJSONObject(i)));
			}
			return templates;
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	@Override
	public Template getTemplateSurprise(String phone, String name, boolean loggedIn) throws ShowException {
		String url = TEMPLATE_SURPRISE + "?phone=" + encode(phone) + "&name=" + encode(name) + "&logged_in="
				+ (loggedIn ? 1 : 0);
		try {
			return new TemplateParser().parse(new JSONObject(get(url)));
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	@Override
	public Template addTemplate(long showId) throws ShowException {
		try {
			return new TemplateParser().parse(new JSONObject(post(TEMPLATE_ADD, new JSONObject().put("id", showId))));
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	@Override
	public void removeTemplate(long templateId) throws ShowException {
		try {
			post(TEMPLATE_REMOVE, new JSONObject().put("id", templateId));
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	@Override
	public void addEditorChoice(EditorChoice editorChoice) throws ShowException {
		try {
			post(CSBK_EDITOR_CHOICE, new JSONObject().put("id", editorChoice.getId())
					.put("imsi", editorChoice.getImsi())
					.put("nice_coefficient", editorChoice.getNiceCoefficient()));
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	@Override
	public void setAccessControl(long showId, String imsi, int range) throws ShowException {
		try {
			post(CSBK_ACCESS_CONTROL, new JSONObject().put("id", showId).put("imsi", imsi)
					.put("access_ctrl", new JSONObject().put("range", range)));
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	/**
	 * The server's bounds are inclusive, so, as the contact history does, the start moves one
	 * below and the end one above the shows already held (0 leaves a bound out).
	 */
	private static String listUrl(String base, long startTimestamp, long endTimestamp, int limit) {
		StringBuilder url = new StringBuilder(base);
		if (GlobalManager.hasLogined()) {
			url.append("&logged_in=1");
		}
		if (startTimestamp > 0) {
			url.append("&start_timestamp=").append(startTimestamp - 1);
		}
		if (endTimestamp > 0) {
			url.append("&end_timestamp=").append(endTimestamp + 1);
		}
		url.append("&limit=").append(limit);
		return url.toString();
	}

	private Group<Show> getShows(String url) throws ShowException {
		try {
			JSONArray array = new JSONArray(get(url));
			Group<Show> shows = new Group<Show>();
			ShowParser parser = new ShowParser();
			for (int i = 0; i < array.length(); i++) {
				shows.add(parser.parseFromServerJson(array.getJSONObject(i)));
			}
			return shows;
		} catch (JSONException e) {
			throw new ShowException(e.getMessage(), e);
		}
	}

	private static Show parseShow(String response) throws JSONException {
		return new ShowParser().parseFromServerJson(new JSONObject(response));
	}

	private static String get(String url) throws ShowException {
		HttpToolkit http = new HttpToolkit(url);
		return check(http.DoGet(), http.GetResponse());
	}

	private static String post(String url, JSONObject body) throws ShowException {
		HttpToolkit http = new HttpToolkit(url);
		return check(http.DoPost(body), http.GetResponse());
	}

	private static String check(int code, String response) throws ShowException {
		if (code != HttpToolkit.SERVER_SUCCESS) {
			throw new ShowException(GlobalManager.parseErrorString(response));
		}
		return response;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
