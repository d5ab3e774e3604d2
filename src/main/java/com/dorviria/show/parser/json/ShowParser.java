/*
 * Converts Show objects to and from JSON in two layouts. toJSONObject and parse share one flat key
 * set, so a Show written by the first can be read back by the second. In that layout, owner and
 * creator go through UserParser as nested objects, share goes through the single static
 * ShowShareParser, and forwarded becomes a nested object holding only its id. parseFromServerJson
 * reads a different, nested layout with ring, image, video and gift sub-objects, and also marks
 * shows owned by the current user as mine. Exceptions in the share and forwarded parts are
 * swallowed, so the rest of the Show still comes back.
 */
package com.dorviria.show.parser.json;

import android.text.TextUtils;

import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.User;

import im.momo.show.interfaces.parsers.json.post.ShowShareParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowParser extends AbstractParser<Show> {

	private static final String KEY_ROWID = "rowid";

	private static final String KEY_ID = "id";

	private static final String KEY_CONTACT_ID = "contactId";

	private static final String KEY_IS_MINE = "is_mine";

	private static final String KEY_IS_NONE = "is_none";

	private static final String KEY_MOBILE = "mobile";

	private static final String KEY_LABEL = "label";

	private static final String KEY_IMAGE_URL = "imageUrl";

	private static final String KEY_IMAGE_MIME = "imageMime";

	private static final String KEY_IMAGE_REF_ID = "imageRefId";

	private static final String KEY_RINGTONE_URL = "ringtoneUrl";

	private static final String KEY_RINGTONE_TITLE = "ringtoneTitle";

	private static final String KEY_RINGTONE_DURATION = "ringtoneDuration";

	private static final String KEY_RINGTONE_MIME = "ringtoneMime";

	private static final String KEY_RINGTONE_REF_ID = "ringtoneRefId";

	private static final String KEY_VIDEO_URL = "video_url";
	private static final String KEY_VIDEO_MIME = "video_mime";
	private static final String KEY_VIDEO_REFID = "video_fefid";
	private static final String KEY_VIDEO_DURATION = "video_duration";

	private static final String KEY_REF_ID = "refId";

	private static final String KEY_OWNER = "owner";

	private static final String KEY_CREATOR = "creator";

	private static final String KEY_IS_PUBLISH = "is_publish";

	private static final String KEY_CREATE_TIME = "create_time";

	private static final String KEY_UPDATE_TIME = "update_time";

	private static final String KEY_HISTORY_COUNT = "history_count";

	private static final String KEY_GIFT_TOTAL = "gift_total";

	private static final String KEY_GIFT_MINE = "gift_mine";

	private static final String KEY_TYPE = "type";

	private static final String KEY_STATUS = "status";

	private static final String KEY_SHARE = "share";

	private static final String KEY_FORWARDED = "forwarded";

	private static final String KEY_VIDEO_SNAPSHOT_MIME = "video_snapshot_mime";

	private static final String KEY_VIDEO_SNAPSHOT_URL = "video_snapshot_url";

	/**
	 * One ShowShareParser instance is shared by every ShowParser and handles the share field in
	 * both directions.
	 */
	private static final ShowShareParser parser = new ShowShareParser();

	/**
	 * Writes each scalar field under its key. With Android's org.json, putting a null value
	 * removes the mapping, so null strings are left out rather than written as null.
	 */
	@Override
	public JSONObject toJSONObject(Show o) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put(KEY_ROWID, o.getRowid());
		obj.put(KEY_ID, o.getId());
		obj.put(KEY_CONTACT_ID, o.getContactId());
		obj.put(KEY_IS_MINE, o.isMine());
		obj.put(KEY_IS_NONE, o.isNone());
		obj.put(KEY_MOBILE, o.getMobile());
		obj.put(KEY_LABEL, o.getLabel());
		obj.put(KEY_IMAGE_URL, o.getImageUrl());
		obj.put(KEY_IMAGE_MIME, o.getImageMime());
		obj.put(KEY_IMAGE_REF_ID, o.getImageRefId());
		obj.put(KEY_RINGTONE_URL, o.getRingtoneUrl());
		obj.put(KEY_RINGTONE_TITLE, o.getRingtoneTitle());
		obj.put(KEY_RINGTONE_DURATION, o.getRingtoneDuration());
		obj.put(KEY_RINGTONE_MIME, o.getRingtoneMime());
		obj.put(KEY_RINGTONE_REF_ID, o.getRingtoneRefId());
		obj.put(KEY_REF_ID, o.getRefId());
		obj.put(KEY_OWNER, new UserParser().toJSONObject(o.getOwner()));
		obj.put(KEY_CREATOR, new UserParser().toJSONObject(o.getCreator()));
		obj.put(KEY_IS_PUBLISH, o.isPublish());
		obj.put(KEY_CREATE_TIME, o.getCreateTime());
		obj.put(KEY_UPDATE_TIME, o.getUpdateTime());
		obj.put(KEY_HISTORY_COUNT, o.getHistoryCount());
		obj.put(KEY_GIFT_TOTAL, o.getGiftTotal());
		obj.put(KEY_GIFT_MINE, o.getGiftMine());
		obj.put(KEY_TYPE, o.getType());
		obj.put(KEY_STATUS, o.getStatus());
		obj.put(KEY_VIDEO_URL, o.getVideoUrl());
		obj.put(KEY_VIDEO_MIME, o.getVideoMime());
		obj.put(KEY_VIDEO_REFID, o.getVideoRefId());
		obj.put(KEY_VIDEO_DURATION, o.getVideoDuration());
		obj.put(KEY_VIDEO_SNAPSHOT_URL, o.getVideoSnapshotUrl());
		obj.put(KEY_VIDEO_SNAPSHOT_MIME, o.getVideoSnapshotMime());

		// share is written only when present. putOpt skips a null result, and any exception from
		// ShowShareParser is dropped, leaving the key absent.
		if (o.getShare() != null) {
			try {
				obj.putOpt(KEY_SHARE, parser.toJSONObject(o.getShare()));
			} catch (Exception e) {
				// no-op
			}
		}

		// Only the forwarded show's id is kept, as {"id": n}, which is exactly what parse and
		// parseFromServerJson read back.
		if (o.getForwarded() != null) {
			try {
				obj.putOpt(KEY_FORWARDED, new JSONObject().put(KEY_ID, o
						.getForwarded().getId()));
			} catch (Exception e) {
				// no-op
			}
		}

		return obj;
	}

	/**
	 * Missing keys fall back to the opt defaults: 0 for numbers, false for flags and "" for text.
	 * For example, an absent label becomes "" rather than null.
	 */
	@Override
	public Show parse(JSONObject json) throws JSONException {
		Show o = new Show();
		o.setRowid(json.optLong(KEY_ROWID));
		o.setId(json.optLong(KEY_ID));
		o.setContactId(json.optLong(KEY_CONTACT_ID));
		o.setMine(json.optBoolean(KEY_IS_MINE));
		o.setNone(json.optBoolean(KEY_IS_NONE));
		o.setMobile(json.optString(KEY_MOBILE));
		o.setLabel(json.optString(KEY_LABEL));
		o.setImageUrl(json.optString(KEY_IMAGE_URL));
		o.setImageMime(json.optString(KEY_IMAGE_MIME));
		o.setImageRefId(json.optLong(KEY_IMAGE_REF_ID));
		o.setRingtoneUrl(json.optString(KEY_RINGTONE_URL));
		o.setRingtoneTitle(json.optString(KEY_RINGTONE_TITLE));
		o.setRingtoneDuration(json.optLong(KEY_RINGTONE_DURATION));
		o.setRingtoneMime(json.optString(KEY_RINGTONE_MIME));
		o.setRingtoneRefId(json.optLong(KEY_RINGTONE_REF_ID));
		o.setRefId(json.optLong(KEY_REF_ID));
		// optJSONObject gives null when owner or creator is absent or not an object, and that null
		// goes straight to UserParser.parse.
		o.setOwner(new UserParser().parse(json.optJSONObject(KEY_OWNER)));
		o.setCreator(new UserParser().parse(json.optJSONObject(KEY_CREATOR)));
		o.setPublish(json.optBoolean(KEY_IS_PUBLISH));
		o.setCreateTime(json.optLong(KEY_CREATE_TIME));
		o.setUpdateTime(json.optLong(KEY_UPDATE_TIME));
		o.setHistoryCount(json.optInt(KEY_HISTORY_COUNT));
		o.setGiftTotal(json.optLong(KEY_GIFT_TOTAL));
		o.setGiftMine(json.optLong(KEY_GIFT_MINE));
		o.setType(json.optInt(KEY_TYPE));
		o.setStatus(json.optInt(KEY_STATUS));
		o.setVideoUrl(json.optString(KEY_VIDEO_URL));
		o.setVideoMime(json.optString(KEY_VIDEO_MIME));
		o.setVideoRefId(json.optLong(KEY_VIDEO_REFID));
		o.setVideoDuration(json.optLong(KEY_VIDEO_DURATION));
		o.setVideoSnapshotUrl(json.optString(KEY_VIDEO_SNAPSHOT_URL));
		o.setVideoSnapshotMime(json.optString(KEY_VIDEO_SNAPSHOT_MIME));

		// A share value that is not an object yields null from optJSONObject, which is still
		// passed to ShowShareParser; any exception it throws is dropped.
		if (json.has(KEY_SHARE)) {
			try {
				JSONObject share_json = json.optJSONObject(KEY_SHARE);
				o.setShare(parser.parse(share_json));
			} catch (Exception e) {
				// no-op
			}
		}

		// If forwarded is present but not an object, optJSONObject returns null and the optLong
		// call throws. The catch drops it, so setForwarded is never called.
		if (json.has(KEY_FORWARDED)) {
			try {
				JSONObject object = json.optJSONObject(KEY_FORWARDED);
				Show.Forwarded f = new Show.Forwarded().setId(object
						.optLong(KEY_ID));
				o.setForwarded(f);
			} catch (Exception e) {
				// no-op
			}
		}
		return o;
	}

	/**
	 * Reads the server's nested layout instead of the flat keys. ring and image are required:
	 * getJSONObject throws JSONException when either is missing or not an object, which aborts the
	 * whole parse. video, gift, forwarded, owner and creator are optional.
	 */
	public Show parseFromServerJson(JSONObject jsons) throws JSONException {
		Show show = new Show();

		JSONObject ring = jsons.getJSONObject("ring");
		show.setRingtoneUrl(ring.optString("url"));
		show.setRingtoneTitle(ring.optString("name"));
		show.setRingtoneDuration(ring.optLong("duration"));
		show.setRingtoneMime(ring.optString("mime"));
		show.setRingtoneRefId(ring.optLong("refid"));

		JSONObject image = jsons.getJSONObject("image");
		show.setImageUrl(image.optString("url"));
		show.setImageMime(image.optString("mime"));
		show.setImageRefId(image.optLong("refid"));

		show.setLabel(jsons.optString("label"));
		if (jsons.has("video")) {
			JSONObject video = jsons.optJSONObject("video");
			if (video != null) {
				show.setVideoUrl(video.optString("url"));
				show.setVideoMime(video.optString("mime"));
				show.setVideoDuration(video.optLong("duration"));
				show.setVideoRefId(video.optLong("refid"));
				// The snapshot fields are set only when video.snapshot is an object; otherwise
				// they keep Show's defaults.
				JSONObject snapshotJson = video.optJSONObject("snapshot");
				if (null != snapshotJson) {
					show.setVideoSnapshotUrl(snapshotJson.optString("url"));
					show.setVideoSnapshotMime(snapshotJson.optString("mime"));
				}
			}
		}
		show.setId(jsons.optLong("id"));
		show.setRefId(jsons.optLong("refid"));
		show.setCreateTime(jsons.optLong("create_time"));
		show.setUpdateTime(jsons.optLong("update_time"));

		try {
			// optString returns a nested object's text form, so creator may arrive either as an
			// object or as a string holding JSON, and both are re-parsed here. A malformed string
			// only prints a stack trace and leaves creator unset.
			String creatorString = jsons.optString("creator");
			if (!TextUtils.isEmpty(creatorString)) {
				User creator = new UserParser().parse(new JSONObject(
						creatorString));
				show.setCreator(creator);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			String ownerString = jsons.optString("owner");
			if (!TextUtils.isEmpty(ownerString)) {
				User owner = new UserParser().parse(new JSONObject(ownerString));
				show.setOwner(owner);
				if (owner != null) {
					// mobile comes from the owner's phone, not from any top-level field.
					String phone = owner.getPhone();
					show.setMobile(phone);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Gift counts start at 0, so a response without gift, or without gift.mine, reports zero.
		// For example, {"gift":{"count":5}} gives total 5 and mine 0.
		show.setGiftTotal(0);
		show.setGiftMine(0);

		if (jsons.has("gift")) {
			JSONObject gift = jsons.optJSONObject("gift");
			if (gift != null) {
				show.setGiftTotal(gift.optLong("count"));
				JSONObject mine = gift.optJSONObject("mine");
				if (mine != null) {
					show.setGiftMine(mine.optLong("count"));
				}
			}
		}

		if (jsons.has("forwarded")) {
			try {
				JSONObject object = jsons.optJSONObject("forwarded");
				Show.Forwarded f = new Show.Forwarded().setId(object
						.optLong(KEY_ID));
				show.setForwarded(f);
			} catch (Exception e) {
				// no-op
			}
		}

		// 以服务器返回的数据为准
		if (show.getOwner() != null
				&& show.getOwner().getId() == GlobalManager.getUid()) {
			// mine is only ever set to true here, never to false; when the owner's id differs from
			// GlobalManager.getUid(), mine keeps Show's default.
			show.setMine(true);
		}
		return show;
	}

}
