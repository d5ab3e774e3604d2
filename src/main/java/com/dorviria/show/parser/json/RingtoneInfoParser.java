package com.dorviria.show.parser.json;

import com.dorviria.show.types.RingtoneInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a RingtoneInfo to and from JSON: an item of the server ringtone lists, and the "ringtone"
 * extra passed between activities. The owner is a nested user object (see UserParser).
 */
public class RingtoneInfoParser extends AbstractParser<RingtoneInfo> {

	private static final String KEY_ID = "id";

	private static final String KEY_RID = "rid";

	private static final String KEY_NAME = "name";

	private static final String KEY_URL = "url";

	private static final String KEY_MIME = "mime";

	private static final String KEY_DURATION = "duration";

	private static final String KEY_TAG = "tag";

	private static final String KEY_OWNER = "owner";

	private static final String KEY_CREATE_TIME = "create_time";

	@Override
	public RingtoneInfo parse(JSONObject json) throws JSONException {
		RingtoneInfo ringtone = new RingtoneInfo();
		ringtone.setId(json.optLong(KEY_ID));
		ringtone.setRid(json.optLong(KEY_RID));
		ringtone.setName(json.optString(KEY_NAME));
		ringtone.setUrl(json.optString(KEY_URL));
		ringtone.setMime(json.optString(KEY_MIME));
		ringtone.setDuration(json.optLong(KEY_DURATION));
		ringtone.setTag(json.optString(KEY_TAG));
		ringtone.setOwner(new UserParser().parse(json.optJSONObject(KEY_OWNER)));
		ringtone.setCreateTime(json.optLong(KEY_CREATE_TIME));
		return ringtone;
	}

	@Override
	public JSONObject toJSONObject(RingtoneInfo value) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY_ID, value.getId());
		json.put(KEY_RID, value.getRid());
		json.putOpt(KEY_NAME, value.getName());
		json.putOpt(KEY_URL, value.getUrl());
		json.putOpt(KEY_MIME, value.getMime());
		json.put(KEY_DURATION, value.getDuration());
		json.putOpt(KEY_TAG, value.getTag());
		json.putOpt(KEY_OWNER, new UserParser().toJSONObject(value.getOwner()));
		json.put(KEY_CREATE_TIME, value.getCreateTime());
		return json;
	}

}
