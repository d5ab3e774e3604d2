package im.momo.show.interfaces.parsers.json.post;

import com.dorviria.show.parser.json.AbstractParser;

import im.momo.show.interfaces.types.post.ShowCreate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the shared show fields with an optional contact holding a name and a list of phone
 * numbers.
 */
public class ShowCreateParser extends AbstractParser<ShowCreate> {

	private static final String KEY_CONTACT = "contact";

	private static final String KEY_NAME = "name";

	private static final String KEY_PHONE = "phone";

	private static final ShowPostBaseParser<ShowCreate> parser = new ShowPostBaseParser<ShowCreate>(ShowCreate.class);

	@Override
	public ShowCreate parse(JSONObject obj) throws JSONException {
		ShowCreate show = parser.parse(obj);
		if (obj.has(KEY_CONTACT)) {
			ShowCreate.Contact contact = new ShowCreate.Contact();
			// Once contact is present, its name key is required; getString throws JSONException
			// when it is missing. A missing phone key leaves the contact's phone unset.
			contact.setName(obj.getJSONObject(KEY_CONTACT).getString(KEY_NAME));
			ArrayList<String> phone = new ArrayList<String>();
			JSONArray array = obj.getJSONObject(KEY_CONTACT).optJSONArray(KEY_PHONE);
			if (array != null) {
				for (int i = 0; i < array.length(); ++i) {
					phone.add(array.getString(i));
				}
			}
			// An empty phone array leaves the contact's phone unset instead of storing a
			// zero-length array.
			if (phone.size() > 0) {
				contact.setPhone(phone.toArray(new String[phone.size()]));
			}
			show.setContact(contact);
		}
		return show;
	}

	@Override
	public JSONObject toJSONObject(ShowCreate t) throws JSONException {
		JSONObject obj = parser.toJSONObject(t);
		if (t.getContact() != null) {
			JSONObject contact = new JSONObject();
			contact.put(KEY_NAME, t.getContact().getName());
			// With no phone numbers the phone key is left out entirely; parse then leaves the
			// phone unset, as it does for an empty array.
			if (t.getContact().getPhone() != null) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < t.getContact().getPhone().length; ++i) {
					array.put(t.getContact().getPhone()[i]);
				}
				contact.put(KEY_PHONE, array);
			}
			obj.put(KEY_CONTACT, contact);
		}
		return obj;
	}

}
