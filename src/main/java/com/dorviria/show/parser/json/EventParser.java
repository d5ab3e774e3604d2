package com.dorviria.show.parser.json;

import com.dorviria.show.types.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps an Event to and from JSON. The initiator is a nested user object (see UserParser). The
 * detail may come as an object (e.g. {"show": {...}}) or as its JSON text; either way it is kept
 * as text.
 */
public class EventParser extends AbstractParser<Event> {

	private static final String KEY_ID = "id";

	private static final String KEY_INITIATOR = "initiator";

	private static final String KEY_EVENT_TIME = "event_time";

	private static final String KEY_TITLE = "title";

	private static final String KEY_TEXT = "text";

	private static final String KEY_DETAIL = "detail";

	private static final String KEY_TYPE = "type";

	@Override
	public Event parse(JSONObject json) throws JSONException {
		Event event = new Event();
		event.setId(json.optLong(KEY_ID));
		event.setInitiator(new UserParser().parse(json.optJSONObject(KEY_INITIATOR)));
		event.setEventTime(json.optLong(KEY_EVENT_TIME));
		event.setTitle(json.optString(KEY_TITLE));
		event.setText(json.optString(KEY_TEXT));
		// optString gives the JSON text of an object value
		event.setDetail(json.optString(KEY_DETAIL));
		event.setType(json.optInt(KEY_TYPE));
		return event;
	}

	@Override
	public JSONObject toJSONObject(Event value) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY_ID, value.getId());
		json.putOpt(KEY_INITIATOR, new UserParser().toJSONObject(value.getInitiator()));
		json.put(KEY_EVENT_TIME, value.getEventTime());
		json.putOpt(KEY_TITLE, value.getTitle());
		json.putOpt(KEY_TEXT, value.getText());
		json.putOpt(KEY_DETAIL, value.getDetail());
		json.put(KEY_TYPE, value.getType());
		return json;
	}

}
