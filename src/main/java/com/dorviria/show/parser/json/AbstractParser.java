package com.dorviria.show.parser.json;

import com.dorviria.show.types.BaseType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the JSON parsers: each maps one type from a JSONObject and back.
 */
public abstract class AbstractParser<T extends BaseType> {

	/**
	 * Builds a T from the object's fields.
	 */
	public abstract T parse(JSONObject json) throws JSONException;

	/**
	 * Writes value in the form parse reads.
	 */
	public abstract JSONObject toJSONObject(T value) throws JSONException;

}
