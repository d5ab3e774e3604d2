package com.dorviria.show.parser.json;

import com.dorviria.show.types.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a User to and from JSON. The same form is read from the server (show owner and creator,
 * event initiator) and stored locally. A null object gives a null User and the other way round.
 */
public class UserParser extends AbstractParser<User> {

	private static final String KEY_ID = "id";

	private static final String KEY_NAME = "name";

	private static final String KEY_PHONE = "phone";

	private static final String KEY_MOBILE = "mobile";

	private static final String KEY_CONTACT_NAME = "contact_name";

	private static final String KEY_NEW_USER = "new_user";

	@Override
	public User parse(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		User user = new User();
		user.setId(json.optLong(KEY_ID));
		user.setName(json.optString(KEY_NAME));
		user.setPhone(json.optString(KEY_PHONE));
		user.setMobile(json.optString(KEY_MOBILE));
		user.setContatName(json.optString(KEY_CONTACT_NAME));
		user.setNewUser(json.optInt(KEY_NEW_USER));
		return user;
	}

	@Override
	public JSONObject toJSONObject(User value) throws JSONException {
		if (value == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		json.put(KEY_ID, value.getId());
		json.putOpt(KEY_NAME, value.getName());
		json.putOpt(KEY_PHONE, value.getPhone());
		json.putOpt(KEY_MOBILE, value.getMobile());
		json.putOpt(KEY_CONTACT_NAME, value.getContatName());
		json.put(KEY_NEW_USER, value.getNewUser());
		return json;
	}

}
