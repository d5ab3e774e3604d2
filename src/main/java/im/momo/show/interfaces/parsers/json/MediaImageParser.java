package im.momo.show.interfaces.parsers.json;

import com.dorviria.show.parser.json.AbstractParser;

import im.momo.show.interfaces.types.MediaImage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the "image" object of a show or template. A refid of 0 or less is treated as unset and is
 * not written.
 */
public class MediaImageParser extends AbstractParser<MediaImage> {

	private static final String KEY_REFID = "refid";

	private static final String KEY_MIME = "mime";

	private static final String KEY_URL = "url";

	@Override
	public MediaImage parse(JSONObject json) throws JSONException {
		MediaImage image = new MediaImage();
		image.setRefid(json.optLong(KEY_REFID));
		image.setMime(json.optString(KEY_MIME));
		image.setUrl(json.optString(KEY_URL));
		return image;
	}

	@Override
	public JSONObject toJSONObject(MediaImage t) throws JSONException {
		JSONObject json = new JSONObject();
		if (t.getRefid() > 0) {
			json.put(KEY_REFID, t.getRefid());
		}
		json.putOpt(KEY_MIME, t.getMime());
		json.putOpt(KEY_URL, t.getUrl());
		return json;
	}

}
