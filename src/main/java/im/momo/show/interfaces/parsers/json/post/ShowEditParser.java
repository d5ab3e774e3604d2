/*
 * Maps a show-edit request to and from JSON: the shared ShowPostBaseParser handles the common post
 * fields, and this class adds the id and the replace flag stored under be_cur_show.
 */
package im.momo.show.interfaces.parsers.json.post;

import com.dorviria.show.parser.json.AbstractParser;

import im.momo.show.interfaces.types.post.ShowEdit;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowEditParser extends AbstractParser<ShowEdit> {

	private static final String KEY_REPLACE = "be_cur_show";

	private static final ShowPostBaseParser<ShowEdit> parser = new ShowPostBaseParser<ShowEdit>(ShowEdit.class);

	@Override
	public ShowEdit parse(JSONObject obj) throws JSONException {
		ShowEdit show = parser.parse(obj);
		// getLong throws JSONException when id is missing, so an edit request must carry it.
		show.setId(obj.getLong("id"));
		if (obj.has(KEY_REPLACE)) {
			// Any value above 0 counts as true. Without the key the flag keeps whatever the new
			// ShowEdit starts with.
			show.setReplaceLatest(obj.getInt(KEY_REPLACE) > 0);
		}
		return show;
	}

	@Override
	public JSONObject toJSONObject(ShowEdit t) throws JSONException {
		JSONObject obj = parser.toJSONObject(t);
		obj.put("id", t.getId());
		// The flag is always written, as 1 or 0, so false round-trips through parse as false.
		obj.put(KEY_REPLACE, t.isReplaceLatest() ? 1 : 0);
		return obj;
	}

}
