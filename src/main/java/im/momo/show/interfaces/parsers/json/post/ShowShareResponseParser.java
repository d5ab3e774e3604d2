/*
 * Converts the server's reply to a share request between JSON and ShowShareResponse. The reply
 * carries a required id plus optional statuses for sms and timeline, and for qq and weibo nested
 * under sites. Each status holds only an integer code and goes through the private nested parser,
 * one instance of which serves every status key. Serialization mirrors parse key for key and omits
 * any null status.
 */
package im.momo.show.interfaces.parsers.json.post;

import com.dorviria.show.parser.json.AbstractParser;

import im.momo.show.interfaces.types.post.ShowShareResponse;
import im.momo.show.interfaces.types.post.ShowShareResponseBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowShareResponseParser extends AbstractParser<ShowShareResponse> {

	private static final String KEY_ID = "id";

	private static final String KEY_QQ = "qq";

	private static final String KEY_SITES = "sites";

	private static final String KEY_SMS = "sms";

	private static final String KEY_TIMELINE = "timeline";

	private static final String KEY_WEIBO = "weibo";

	/**
	 * Holds no fields of its own, so one instance is reused for all four status positions.
	 */
	private ShowShareStatusParser parser = new ShowShareStatusParser();

	@Override
	public ShowShareResponse parse(JSONObject obj) throws JSONException {
		ShowShareResponseBuilder builder = ShowShareResponseBuilder.showShareResponse();
		// getLong throws JSONException when id is missing, so every reply must include it.
		builder.withId(obj.getLong(KEY_ID));
		if (obj.has(KEY_SMS)) {
			builder.withSms(parser.parse(obj.getJSONObject(KEY_SMS)));
		}
		if (obj.has(KEY_TIMELINE)) {
			builder.withTimeline(parser.parse(obj.getJSONObject(KEY_TIMELINE)));
		}
		if (obj.has(KEY_SITES)) {
			ShowShareResponse.Sites sites = new ShowShareResponse.Sites();
			// A sites object with neither qq nor weibo still yields a Sites with both entries
			// null. toJSONObject writes that back as an empty sites object.
			JSONObject sitesobj = obj.getJSONObject(KEY_SITES);
			if (sitesobj.has(KEY_QQ)) {
				sites.setQq(parser.parse(sitesobj.getJSONObject(KEY_QQ)));
			}
			if (sitesobj.has(KEY_WEIBO)) {
				sites.setWeibo(parser.parse(sitesobj.getJSONObject(KEY_WEIBO)));
			}
			builder.withSites(sites);
		}
		return builder.build();
	}

	@Override
	public JSONObject toJSONObject(ShowShareResponse t) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put(KEY_ID, t.getId());
		if (t.getSms() != null) {
			obj.put(KEY_SMS, parser.toJSONObject(t.getSms()));
		}
		if (t.getTimeline() != null) {
			obj.put(KEY_TIMELINE, parser.toJSONObject(t.getTimeline()));
		}
		if (t.getSites() != null) {
			JSONObject sitesobj = new JSONObject();
			if (t.getSites().getQq() != null) {
				sitesobj.put(KEY_QQ, parser.toJSONObject(t.getSites().getQq()));
			}
			if (t.getSites().getWeibo() != null) {
				sitesobj.put(KEY_WEIBO, parser.toJSONObject(t.getSites().getWeibo()));
			}
			obj.put(KEY_SITES, sitesobj);
		}
		return obj;
	}

	/**
	 * Maps a status to and from an object of the form {"code": n}. code is required on parse:
	 * getInt throws JSONException when it is missing or not a number.
	 */
	private static class ShowShareStatusParser extends AbstractParser<ShowShareResponse.Status> {

		@Override
		public ShowShareResponse.Status parse(JSONObject obj) throws JSONException {
			ShowShareResponse.Status st = new ShowShareResponse.Status();
			st.setCode(obj.getInt("code"));
			return st;
		}

		@Override
		public JSONObject toJSONObject(ShowShareResponse.Status t) throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("code", t.getCode());
			return obj;
		}

	}
}
