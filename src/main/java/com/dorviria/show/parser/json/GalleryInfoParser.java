package com.dorviria.show.parser.json;

import com.dorviria.show.types.GalleryInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a GalleryInfo to and from JSON: an item of the server image list, and the "gallery" extra.
 */
public class GalleryInfoParser extends AbstractParser<GalleryInfo> {

	private static final String KEY_URL = "url";

	private static final String KEY_MIME = "mime";

	@Override
	public GalleryInfo parse(JSONObject json) throws JSONException {
		GalleryInfo info = new GalleryInfo();
		info.setUrl(json.optString(KEY_URL));
		info.setMime(json.optString(KEY_MIME));
		return info;
	}

	@Override
	public JSONObject toJSONObject(GalleryInfo value) throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt(KEY_URL, value.getUrl());
		json.putOpt(KEY_MIME, value.getMime());
		return json;
	}

}
