/*
 * Maps Tag to and from JSON under name, cover (the image URL), num and type.
 */
package com.dorviria.show.parser.json;

import com.dorviria.show.types.Tag;

import org.json.JSONException;
import org.json.JSONObject;

public class TagParser extends AbstractParser<Tag> {

	/**
	 * Absent keys leave fields untouched. A num that cannot be read as a long throws
	 * JSONException, and type defaults to 0.
	 */
	@Override
	public Tag parse(JSONObject json) throws JSONException {
		Tag tag = new Tag();
		if (json.has("name")) {
			tag.setName(json.getString("name"));
		}
		if (json.has("cover")) {
			tag.setImageUrl(json.getString("cover"));
		}
		if (json.has("num")) {
			tag.setNumber(json.getLong("num"));
		}
		tag.setType(json.optInt("type"));
		return tag;
	}

	/**
	 * A null Tag yields an empty object, and null text fields are written as "".
	 */
	@Override
	public JSONObject toJSONObject(Tag value) throws JSONException {
		JSONObject json = new JSONObject();
		if (value != null) {
			if (value.getName() != null) {
				json.put("name", value.getName());
			} else {
				json.put("name", "");
			}
			if (value.getImageUrl() != null) {
				json.put("cover", value.getImageUrl());
			} else {
				json.put("cover", "");
			}
			json.put("num", value.getNumber());
			json.put("type", value.getType());
		}
		return json;
	}

}
