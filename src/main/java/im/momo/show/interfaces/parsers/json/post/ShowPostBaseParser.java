/*
 * Reads and writes the fields shared by show posts; the create and edit parsers reuse it through
 * the type parameter and a Class used to build the result. Parse makes an empty instance by
 * reflection, then fills media, ring, access control, label, refid and forwarded id from keys that
 * are each optional. Serialization writes the same keys back, leaving out null values and a refid
 * of 0 or below. The video, image and ring sub-parsers are static, so every instance uses the same
 * three objects.
 */
package im.momo.show.interfaces.parsers.json.post;

import com.dorviria.show.parser.json.AbstractParser;
import com.dorviria.show.types.Show;

import im.momo.show.interfaces.parsers.json.MediaImageParser;
import im.momo.show.interfaces.parsers.json.MediaRingParser;
import im.momo.show.interfaces.parsers.json.MediaVideoParser;
import im.momo.show.interfaces.types.MediaImage;
import im.momo.show.interfaces.types.MediaVideo;
import im.momo.show.interfaces.types.post.ShowPostBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPostBaseParser<TShowPostBase extends ShowPostBase> extends AbstractParser<TShowPostBase> {

	private static final String KEY_ACCESS_CTRL = "access_ctrl";

	private static final String KEY_FORWARDED = "forwarded";

	private static final String KEY_IMAGE = "image";

	private static final String KEY_LABEL = "label";

	private static final String KEY_RANGE = "range";

	private static final String KEY_REFID = "refid";

	private static final String KEY_RING = "ring";

	private static final String KEY_VIDEO = "video";

	private static final MediaVideoParser videoParser = new MediaVideoParser();

	private static final MediaImageParser imageParser = new MediaImageParser();

	private static final MediaRingParser ringParser = new MediaRingParser();

	/**
	 * The target class needs an accessible no-argument constructor. Without one, newInstance
	 * fails, the exception is printed, and parse returns null.
	 */
	private Class<TShowPostBase> clazz;

	public ShowPostBaseParser(Class<TShowPostBase> clazz) {
		this.clazz = clazz;
	}

	@Override
	public TShowPostBase parse(JSONObject obj) throws JSONException {
		TShowPostBase show = null;
		try {
			show = this.clazz.newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		if (show == null) {
			show = null;
		} else {
			// Video takes priority: when both video and image are present, only video is read.
			// This matches toJSONObject, which writes a single media key chosen by the media's
			// runtime type.
			if (obj.has(KEY_VIDEO)) {
				show.setMedia(videoParser.parse(obj.getJSONObject(KEY_VIDEO)));
			} else if (obj.has(KEY_IMAGE)) {
				show.setMedia(imageParser.parse(obj.getJSONObject(KEY_IMAGE)));
			}
			if (obj.has(KEY_RING)) {
				show.setRing(ringParser.parse(obj.getJSONObject(KEY_RING)));
			}
			if (obj.has(KEY_ACCESS_CTRL)) {
				ShowPostBase.AccessControl access = new ShowPostBase.AccessControl();
				// Once access_ctrl is present, its range key is required; getInt throws
				// JSONException when it is missing or not a number.
				access.setRange(obj.getJSONObject(KEY_ACCESS_CTRL).getInt(KEY_RANGE));
				show.setAccessControl(access);
			}
			if (obj.has(KEY_LABEL)) {
				show.setLabel(obj.getString(KEY_LABEL));
			}
			if (obj.has(KEY_REFID)) {
				show.setRefid(obj.getLong(KEY_REFID));
			}
			if (obj.has(KEY_FORWARDED)) {
				try {
					// optJSONObject returns null when forwarded is not an object, and the
					// resulting exception is caught here, leaving forwarded unset. An object
					// without id gives id 0.
					show.setForwarded(new Show.Forwarded().setId(obj.optJSONObject(KEY_FORWARDED).optLong("id")));
				} catch (Exception ex) {
				}
			}
		}
		return show;
	}

	@Override
	public JSONObject toJSONObject(TShowPostBase t) throws JSONException {

		JSONObject obj = new JSONObject();
		if (t.getRing() != null) {
			obj.put(KEY_RING, ringParser.toJSONObject(t.getRing()));
		}
		if (t.getMedia() != null) {
			// Media that is neither MediaVideo nor MediaImage writes no media key at all.
			if (t.getMedia() instanceof MediaVideo) {
				obj.put(KEY_VIDEO, videoParser.toJSONObject((MediaVideo) t.getMedia()));
			} else if (t.getMedia() instanceof MediaImage) {
				obj.put(KEY_IMAGE, imageParser.toJSONObject((MediaImage) t.getMedia()));
			}
		}
		if (t.getLabel() != null) {
			obj.put(KEY_LABEL, t.getLabel());
		}
		// A refid of 0 or below is treated as absent and left out. Parse then leaves refid
		// untouched.
		if (t.getRefid() > 0) {
			obj.put(KEY_REFID, t.getRefid());
		}
		if (t.getAccessControl() != null) {
			JSONObject access = new JSONObject();
			access.put(KEY_RANGE, t.getAccessControl().getRange());
			obj.put(KEY_ACCESS_CTRL, access);
		}
		if (t.getForwarded() != null) {
			obj.put(KEY_FORWARDED, new JSONObject().put("id", t.getForwarded().getId()));
		}
		return obj;
	}

}
