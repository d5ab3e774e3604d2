/*
 * Converts a share request between JSON and ShowShare: a required id, three on/off flags and an
 * optional list of site names. Flags travel as the integers 1 and 0, and ShowShareBuilder
 * assembles the parsed values.
 */
package im.momo.show.interfaces.parsers.json.post;

import com.dorviria.show.parser.json.AbstractParser;

import im.momo.show.interfaces.types.post.ShowShare;
import im.momo.show.interfaces.types.post.ShowShareBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowShareParser extends AbstractParser<ShowShare> {

	private static final String KEY_ID = "id";

	private static final String KEY_MOBILE_UPLOAD = "mobile_upload";

	private static final String KEY_SITES = "sites";

	private static final String KEY_SMS = "sms";

	private static final String KEY_TIMELINE = "timeline";

	@Override
	public ShowShare parse(JSONObject obj) throws JSONException {
		// getLong makes id mandatory. Each flag is true only when its value is exactly 1, so 2, 0
		// or a missing key all read as false.
		ShowShareBuilder builder = ShowShareBuilder.showShare().withId(obj.getLong(KEY_ID))
				// sms
				.withSms(obj.optInt(KEY_SMS) == 1)
				// timeline
				.withTimeline(obj.optInt(KEY_TIMELINE) == 1)
				// mobile network upload force
				.withMobileNetworkUploadForce(obj.optInt(KEY_MOBILE_UPLOAD) == 1);
		// When sites is present it must be an array; getJSONArray or getString throw otherwise.
		// Without the key, withSites is never called.
		if (obj.has(KEY_SITES)) {
			JSONArray array = obj.getJSONArray(KEY_SITES);
			ArrayList<String> sites = new ArrayList<String>();
			for (int i = 0; i < array.length(); ++i) {
				sites.add(array.getString(i));
			}
			builder.withSites(sites.toArray(new String[sites.size()]));
		}
		return builder.build();
	}

	@Override
	public JSONObject toJSONObject(ShowShare t) throws JSONException {
		JSONObject obj = new JSONObject();
		// id
		obj.put(KEY_ID, t.getId());
		// sites
		if (t.getSites() != null && t.getSites().length > 0) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < t.getSites().length; ++i) {
				array.put(t.getSites()[i]);
			}
			obj.put(KEY_SITES, array);
		}
		// sms
		obj.put(KEY_SMS, t.isSms() ? 1 : 0);
		// timeline
		obj.put(KEY_TIMELINE, t.isTimeline() ? 1 : 0);
		// mobile network upload force
		obj.put(KEY_MOBILE_UPLOAD, t.isMobileNetworkUploadForce() ? 1 : 0);
		return obj;
	}

}
