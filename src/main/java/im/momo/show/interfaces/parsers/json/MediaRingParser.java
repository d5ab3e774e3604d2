package im.momo.show.interfaces.parsers.json;

import com.dorviria.show.parser.json.AbstractParser;

import im.momo.show.interfaces.types.MediaRing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the "ring" object of a show or template. Duration is in seconds. A refid of 0 or less is
 * treated as unset and is not written.
 */
public class MediaRingParser extends AbstractParser<MediaRing> {

	private static final String KEY_REFID = "refid";

	private static final String KEY_MIME = "mime";

	private static final String KEY_URL = "url";

	private static final String KEY_NAME = "name";

	private static final String KEY_DURATION = "duration";

	@Override
	public MediaRing parse(JSONObject json) throws JSONException {
		MediaRing ring = new MediaRing();
		ring.setRefid(json.optLong(KEY_REFID));
		ring.setMime(json.optString(KEY_MIME));
		ring.setUrl(json.optString(KEY_URL));
		ring.setName(json.optString(KEY_NAME));
		ring.setDuration(json.optLong(KEY_DURATION));
		return ring;
	}

	@Override
	public JSONObject toJSONObject(MediaRing t) throws JSONException {
		JSONObject json = new JSONObject();
		if (t.getRefid() > 0) {
			json.put(KEY_REFID, t.getRefid());
		}
		json.putOpt(KEY_MIME, t.getMime());
		json.putOpt(KEY_URL, t.getUrl());
		json.putOpt(KEY_NAME, t.getName());
		json.put(KEY_DURATION, t.getDuration());
		return json;
	}

}
