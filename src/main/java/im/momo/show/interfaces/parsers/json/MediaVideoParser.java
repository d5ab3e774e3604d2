package im.momo.show.interfaces.parsers.json;

import com.dorviria.show.parser.json.AbstractParser;

import im.momo.show.interfaces.types.MediaVideo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the "video" object of a show or template, with its optional "snapshot" object (url and
 * mime). Duration is in seconds. A refid of 0 or less is treated as unset and is not written.
 */
public class MediaVideoParser extends AbstractParser<MediaVideo> {

	private static final String KEY_REFID = "refid";

	private static final String KEY_MIME = "mime";

	private static final String KEY_URL = "url";

	private static final String KEY_DURATION = "duration";

	private static final String KEY_SNAPSHOT = "snapshot";

	@Override
	public MediaVideo parse(JSONObject json) throws JSONException {
		MediaVideo video = new MediaVideo();
		video.setRefid(json.optLong(KEY_REFID));
		video.setMime(json.optString(KEY_MIME));
		video.setUrl(json.optString(KEY_URL));
		video.setDuration(json.optLong(KEY_DURATION));
		JSONObject snapshot = json.optJSONObject(KEY_SNAPSHOT);
		if (snapshot != null) {
			video.setSnapshot(new MediaVideo.Snapshot().setUrl(snapshot.optString(KEY_URL))
					.setMime(snapshot.optString(KEY_MIME)));
		}
		return video;
	}

	@Override
	public JSONObject toJSONObject(MediaVideo t) throws JSONException {
		JSONObject json = new JSONObject();
		if (t.getRefid() > 0) {
			json.put(KEY_REFID, t.getRefid());
		}
		json.putOpt(KEY_MIME, t.getMime());
		json.putOpt(KEY_URL, t.getUrl());
		json.put(KEY_DURATION, t.getDuration());
		if (t.getSnapshot() != null) {
			JSONObject snapshot = new JSONObject();
			snapshot.putOpt(KEY_URL, t.getSnapshot().getUrl());
			snapshot.putOpt(KEY_MIME, t.getSnapshot().getMime());
			json.put(KEY_SNAPSHOT, snapshot);
		}
		return json;
	}

}
