/*
 * Converts a device-binding request between a JSONObject and a DeviceBindPost, in both directions,
 * with one fixed key per field. Parsing reads every key with opt methods, so a missing key gives a
 * default instead of an exception, and DeviceBindPostBuilder assembles the values. Serialization
 * writes the same keys back.
 */
package im.momo.show.interfaces.parsers.json.post;

import com.dorviria.show.parser.json.AbstractParser;

import im.momo.show.interfaces.types.post.DeviceBindPost;
import im.momo.show.interfaces.types.post.DeviceBindPostBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBindPostParser extends AbstractParser<DeviceBindPost> {

	private static final String KEY_CLIENTID = "client_id";

	private static final String KEY_GUID = "guid";

	private static final String KEY_IMEI = "imei";

	private static final String KEY_IMSI = "imsi";

	private static final String KEY_MAC = "mac";

	private static final String KEY_MOBILE = "mobile";

	private static final String KEY_MODEL = "phone_model";

	private static final String KEY_OS = "os";

	private static final String KEY_SIGN = "sign";

	@Override
	public DeviceBindPost parse(JSONObject obj) throws JSONException {
		// optInt gives 0 for a missing or non-numeric client_id, and optString gives an empty
		// string for a missing text key, so no field is ever left null by parsing.
		return DeviceBindPostBuilder.deviceBindPost().withClientID(obj.optInt(KEY_CLIENTID)).withGuid(obj.optString(KEY_GUID))
				.withImei(obj.optString(KEY_IMEI)).withImsi(obj.optString(KEY_IMSI)).withMac(obj.optString(KEY_MAC))
				.withMobile(obj.optString(KEY_MOBILE)).withModel(obj.optString(KEY_MODEL)).withOs(obj.optString(KEY_OS))
				.withSign(obj.optString(KEY_SIGN)).build();
	}

	@Override
	public JSONObject toJSONObject(DeviceBindPost t) throws JSONException {
		// putOpt skips a null value, so a null getter produces no key rather than a JSON null;
		// parse then reads that key back as its default.
		return new JSONObject()
		// client_id
				.putOpt(KEY_CLIENTID, t.getClientID())
				// guid
				.putOpt(KEY_GUID, t.getGuid())
				// imei
				.putOpt(KEY_IMEI, t.getImei())
				// imsi
				.putOpt(KEY_IMSI, t.getImsi())
				// mac
				.putOpt(KEY_MAC, t.getMac())
				// mobile
				.putOpt(KEY_MOBILE, t.getMobile())
				// model
				.putOpt(KEY_MODEL, t.getModel())
				// os
				.putOpt(KEY_OS, t.getOs())
				// sign
				.putOpt(KEY_SIGN, t.getSign());
	}

}
