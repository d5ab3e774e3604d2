/*
 * Stores and reads show records in the local SQLite database. It uses a show table holding the
 * user's shows, contacts' shows and an is_xiaomi entry, plus a show_history table keyed by show_id
 * and is_friend that keeps media, users and gifts as JSON text. Contacts are matched through a
 * lookup_key column holding the mobile reversed, and most queries compare the first nine
 * characters of that reversal with a LIKE prefix, so numbers that differ only in a leading prefix
 * match. readShowFromCursor turns a row back into a Show, mirroring what
 * convertShowToContentValues writes. Every method that touches the database first reloads the
 * shared mDB field from MyDatabaseHelper.getInstance(), and most failures are caught and logged,
 * with the method returning what it had so far or its default.
 */
package com.dorviria.show.buss;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.db.MyDatabaseHelper;
import com.dorviria.show.parser.json.UserParser;
import com.dorviria.show.types.Group;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.User;
import com.dorviria.show.util.FileToolkit;

import im.momo.show.interfaces.parsers.json.post.ShowShareParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through the static GetInstance accessor; apart from the mDB handle, which each database
 * method overwrites, the object keeps no state between calls.
 */
public class ShowManager {
    private static final String TAG = "ShowManager";

    /**
     * Created on the first GetInstance call and reused by every later one.
     */
    private static ShowManager mInstance = null;

    /**
     * These names are concatenated into SQL, but several queries also spell columns literally
     * (is_mine, is_xiaomi, history_count, update_time, ringtone_unset), so renaming a column means
     * editing both the constant and those strings.
     */
    private String TABLE_SHOW = "show";

    private String KEY_SHOW_CONTACT_ID = "contact_id";
    private String KEY_SHOW_ID = "show_id";
    private String KEY_SHOW_STATUS = "status";
    private String KEY_SHOW_IS_MINE = "is_mine";
    private String KEY_SHOW_IS_XIAOMI = "is_xiaomi";
    private String KEY_SHOW_MOBILE = "mobile";
    private String KEY_SHOW_LABEL = "label";

    private String KEY_SHOW_CREATE_TIME = "create_time";
    private String KEY_SHOW_UPDATE_TIME = "update_time";
    private String KEY_SHOW_HISTORY_COUNT = "history_count";
    /**
     * Holds the whole mobile string reversed (see getLookupKey); lookups compare its first nine
     * characters, which are the last nine characters of the number, using LIKE with a trailing %.
     */
    private String KEY_SHOW_LOOKUP_KEY = "lookup_key";


    private String KEY_SHOW_IMAGE_URL = "image_url";
    private String KEY_SHOW_IMAGE_MIME = "image_mime";
    private String KEY_SHOW_IMAGE_REFID = "image_refid";

    private String KEY_SHOW_RINGTONE_TITLE = "ringtone_title";
    private String KEY_SHOW_RINGTONE_URL = "ringtone_url";
    private String KEY_SHOW_RINGTONE_DURATION = "ringtone_duration";
    private String KEY_SHOW_RINGTONE_MIME = "ringtone_mime";
    private String KEY_SHOW_RINGTONE_REFID = "ringtone_refid";
    /**
     * Written as 1 or 0 from Show.isRingtoneUnset(); getContactShowMobileByRingtoneUrl selects
     * rows where it is 1, and setShowRingtone sets those rows back to 0.
     */
    private String KEY_SHOW_RINGTONE_UNSET = "ringtone_unset"; 

    private String KEY_SHOW_VIDEO_URL = "video_url";
    private String KEY_SHOW_VIDEO_MIME = "video_mime";
    private String KEY_SHOW_VIDEO_REFID = "video_refid";
    private String KEY_SHOW_VIDEO_DURATION = "video_duration";

    private String KEY_SHOW_VIDEO_SNAPSHOT_URL = "video_snapshot_url";
    private String KEY_SHOW_VIDEO_SNAPSHOT_MIME = "video_snapshot_mime";

    private String KEY_SHOW_CREATOR = "creator";
    private String KEY_SHOW_OWNER = "owner";
    private String KEY_SHOW_REFID = "show_refid";
    private String KEY_SHOW_GIFT_TOTAL = "gift_total";
    private String KEY_SHOW_GIFT_MINE = "gift_mine";

    /**
     * Holds ShowShareParser JSON text; the forwarded column below holds a JSON object with only
     * the id of the forwarded show.
     */
    private String KEY_SHOW_SHARE = "share";

    private String KEY_SHOW_FORWARDED = "forwarded";

    /**
     * Never read as a cached handle across calls: each database method assigns it from
     * MyDatabaseHelper.getInstance() before using it.
     */
    private SQLiteDatabase mDB = null;

    public static ShowManager GetInstance() {
        if (mInstance == null) {
            mInstance = new ShowManager();
        }

        return mInstance;
    }

    public static final boolean MY_SHOW = true;

    /**
     * For contact shows this is a plain nine-digit lookup; for the user's shows a short number is
     * first mapped to a full phone. Returns null for an empty mobile when isMine is set.
     */
    public Show getShow(String mobile, boolean isMine) {
        Show resShow = null;
        if (!isMine) {
            resShow = getShow(mobile);
        } else {
            if (TextUtils.isEmpty(mobile)) return resShow;

            // Values no longer than ContactShortNumberManager.MAX_LENGTH are mapped through
            // ContactShortNumberManager first; the mapped phone then goes through getShow(String),
            // which returns null if it is null or shorter than nine characters.
            if (mobile.length() <= ContactShortNumberManager.MAX_LENGTH) {
                String phone = ContactShortNumberManager.GetInstance().getPhone(mobile);
                resShow = getShow(phone);
            } else {
                resShow = getShow(mobile);
            }
        }
        return resShow;
    }

    /**
     * Returns every show row of any kind whose lookup key starts with the reversed last nine
     * characters of phone, newest rowid first. Input shorter than nine characters yields an empty
     * Group, and a query error leaves only the rows read before it.
     */
    public Group<Show> getShowListByPhone(String phone) {
        Group<Show> result = new Group<Show>();
        if (phone == null || phone.length() < 9) {
            return result;
        }

        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            // Example: 12345678901 reverses to 10987654321, and its first nine characters
            // 109876543 plus % also match the key stored for +8612345678901, whose reversal
            // 1098765432168+ starts with the same nine characters.
            String reversed = new StringBuffer(phone).reverse().toString();
            String  lookup = reversed.substring(0, 9);
            String sql = "select * from " + TABLE_SHOW
                    + " where " + KEY_SHOW_LOOKUP_KEY + " like ? ORDER BY rowid DESC;";

            cur = mDB.rawQuery(sql, new String[] { lookup + "%" });
            while (cur.moveToNext()) {
                Show show = readShowFromCursor(cur);
                result.add(show);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Same last-nine match as getShowListByPhone, but LIMIT 1 keeps only the highest rowid;
     * returns null for null or short input, no match, or a query error.
     */
    public Show getShow(String mobile) {
        Show resShow = null;
        if (mobile == null || mobile.length() < 9) {
            return resShow;
        }

        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String reversed = new StringBuffer(mobile).reverse().toString();
            String  lookup = reversed.substring(0, 9);
            String sql = "select * from " + TABLE_SHOW
                    + " where " + KEY_SHOW_LOOKUP_KEY + " like ? ORDER BY rowid DESC LIMIT 1;";

            cur = mDB.rawQuery(sql, new String[] { lookup + "%" });
            if (cur.moveToNext()) {
                resShow = readShowFromCursor(cur);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return resShow;
    }

    /**
     * Builds a Show from the cursor's current row of the show table, so the query must include
     * every column named here; getColumnIndex gives -1 for a missing one and the read then throws.
     * Column 0 is taken as the row id, so callers select * and rely on the table's first column
     * carrying it. Owner, creator, share and forwarded are stored as JSON text and parsed back
     * into objects; a parse failure leaves that field unset instead of failing the row.
     */
    protected Show readShowFromCursor(Cursor cur) {
        Show show = new Show();
        show.setRowid(cur.getLong(0));
        boolean isMine = (cur.getInt(cur.getColumnIndex(KEY_SHOW_IS_MINE)) > 0);
        long id = cur.getLong(cur.getColumnIndex(KEY_SHOW_ID));
        long contactId = cur.getLong(cur.getColumnIndex(KEY_SHOW_CONTACT_ID));
        int status = cur.getInt(cur.getColumnIndex(KEY_SHOW_STATUS));
        String mobile = cur.getString(cur.getColumnIndex(KEY_SHOW_MOBILE));
        String label = cur.getString(cur.getColumnIndex(KEY_SHOW_LABEL));
        String imageUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_IMAGE_URL));
        String imageMime = cur.getString(cur.getColumnIndex(KEY_SHOW_IMAGE_MIME));
        long imageRefid = cur.getLong(cur.getColumnIndex(KEY_SHOW_IMAGE_REFID));

        String ringtoneTitle = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_TITLE));
        String ringtoneUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_URL));
        String ringtoneMime = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_MIME));
        long ringtoneDuration = cur.getLong(cur.getColumnIndex(KEY_SHOW_RINGTONE_DURATION));
        long ringtoneRefid = cur.getLong(cur.getColumnIndex(KEY_SHOW_RINGTONE_REFID));

        String ownerString = cur.getString(cur.getColumnIndex(KEY_SHOW_OWNER));
        String creatorString = cur.getString(cur.getColumnIndex(KEY_SHOW_CREATOR));
        long refid = cur.getLong(cur.getColumnIndex(KEY_SHOW_REFID));

        long createTime = cur.getLong(cur.getColumnIndex(KEY_SHOW_CREATE_TIME));
        long updateTime = cur.getLong(cur.getColumnIndex(KEY_SHOW_UPDATE_TIME));
        int historyCount = cur.getInt(cur.getColumnIndex(KEY_SHOW_HISTORY_COUNT));
        long giftTotal = cur.getLong(cur.getColumnIndex(KEY_SHOW_GIFT_TOTAL));
        long giftMine = cur.getLong(cur.getColumnIndex(KEY_SHOW_GIFT_MINE));

        String videoUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_URL));
        String videoMime = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_MIME));
        long videoRefid = cur.getLong(cur.getColumnIndex(KEY_SHOW_VIDEO_REFID));
        long videoDuration = cur.getLong(cur.getColumnIndex(KEY_SHOW_VIDEO_DURATION));

        String videoSnapshotUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_SNAPSHOT_URL));
        String videoSnapshotMime = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_SNAPSHOT_MIME));

        String share = cur.getString(cur.getColumnIndex(KEY_SHOW_SHARE));

        String forwarded = cur.getString(cur.getColumnIndex(KEY_SHOW_FORWARDED));

        // Owner or creator stored as empty text, which convertShowToContentValues writes for a
        // null user, is skipped here, so the field stays null without a parse attempt.
        User owner = null;
        User creator = null;
        if (!TextUtils.isEmpty(ownerString)) {
            try {
                owner = new UserParser().parse(new JSONObject(ownerString));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(creatorString)) {
            try {
                creator = new UserParser().parse(new JSONObject(creatorString));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        show.setMine(isMine);
        show.setId(id);
        // The contact id is copied only for rows not marked mine; shows with is_mine set keep
        // whatever default Show gives.
        if (!isMine) {
            show.setContactId(contactId);
        }

        show.setStatus(status);
        show.setMobile(mobile);
        show.setLabel(label);
        show.setImageUrl(imageUrl);
        show.setImageMime(imageMime);
        show.setImageRefId(imageRefid);

        show.setRingtoneTitle(ringtoneTitle);
        show.setRingtoneUrl(ringtoneUrl);
        show.setRingtoneDuration(ringtoneDuration);
        show.setRingtoneMime(ringtoneMime);
        show.setRingtoneRefId(ringtoneRefid);

        show.setOwner(owner);
        show.setCreator(creator);
        show.setRefId(refid);

        show.setCreateTime(createTime);
        show.setUpdateTime(updateTime);
        show.setHistoryCount(historyCount);
        show.setGiftTotal(giftTotal);
        show.setGiftMine(giftMine);
        show.setVideoUrl(videoUrl);
        show.setVideoMime(videoMime);
        show.setVideoRefId(videoRefid);
        show.setVideoDuration(videoDuration);

        show.setVideoSnapshotUrl(videoSnapshotUrl);
        show.setVideoSnapshotMime(videoSnapshotMime);

        //分享信息
        if (!TextUtils.isEmpty(share)) {
            // Only JSONException is caught here, so any other exception from the share parser
            // propagates to the calling method's catch and ends that caller's read.
            try {
                ShowShareParser shareParser = new ShowShareParser();
                show.setShare(shareParser.parse(new JSONObject(share)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //分享引用
        if (!TextUtils.isEmpty(forwarded)) {
            try {
                // Only the id is kept from the forwarded object; optLong gives 0 when the key is
                // absent, and malformed text is ignored without logging.
                JSONObject forJson = new JSONObject(forwarded);
                long fId =forJson.optLong("id");
                show.setForwarded(new Show.Forwarded().setId(fId));
            } catch (Exception e) {
            }
        }
        return show;
    }

    /**
     * Once a locally stored ringtone has a server copy, this repoints every row whose ringtone_url
     * equals the local value at the remote URL, with the server's duration, mime, refid and title.
     * Returns the number of rows changed, or 0 when the URLs do not qualify.
     */
    public int replaceLocalRingtoneUrlWithRemoteUrl(Show origShow, Show showServer) {
        int line = 0;
        String localUrl = origShow.getRingtoneUrl();
        String remoteUrl = showServer.getRingtoneUrl();
        // Qualifies only when the local value is non-empty and does not start with http in any
        // letter case, and the remote value is non-empty and starts with lowercase http. Example:
        // a local value sdcard/a.mp3 with a remote value beginning http passes; a local value
        // already beginning HTTP, or a remote value beginning HTTP in capitals, is skipped and
        // logged.
        if (!TextUtils.isEmpty(localUrl) && !TextUtils.isEmpty(remoteUrl) && !localUrl.toLowerCase().startsWith("http") && remoteUrl.startsWith("http")) {
            mDB = MyDatabaseHelper.getInstance();
            ContentValues cv = new ContentValues();
            cv.put(KEY_SHOW_RINGTONE_URL, remoteUrl);
            cv.put(KEY_SHOW_RINGTONE_DURATION, showServer.getRingtoneDuration());
            cv.put(KEY_SHOW_RINGTONE_MIME, showServer.getRingtoneMime());
            cv.put(KEY_SHOW_RINGTONE_REFID, showServer.getRingtoneRefId());
            cv.put(KEY_SHOW_RINGTONE_TITLE, showServer.getRingtoneTitle());
            String[] whereArgs = {localUrl};
            // Rows are matched by the old URL rather than by rowid, so all shows that share the
            // same local file move to the remote copy in one update.
            line = mDB.update(TABLE_SHOW, cv, KEY_SHOW_RINGTONE_URL + " = ?", whereArgs);
            Log.i(TAG, "replaceLocalRingtoneUrlWithRemoteUrl: " + line);
        } else {
            Log.w(TAG, "replace local with remote invalid" + localUrl + " remote: " + remoteUrl);
        }
        return line;
    }

    /**
     * Same qualifying rule as the ringtone version, applied to image_url; the server's image mime
     * and refid are written along with the remote URL.
     */
    public int replaceLocalImageUrlWithRemoteUrl(Show origShow, Show showServer) {
        int line = 0;
        String locaUrl = origShow.getImageUrl();
        String remoteUrl = showServer.getImageUrl();
        if (!TextUtils.isEmpty(locaUrl) && !TextUtils.isEmpty(remoteUrl) && !locaUrl.toLowerCase().startsWith("http") && remoteUrl.startsWith("http")) {
            mDB = MyDatabaseHelper.getInstance();
            ContentValues cv = new ContentValues();
            cv.put(KEY_SHOW_IMAGE_URL, remoteUrl);
            cv.put(KEY_SHOW_IMAGE_MIME, showServer.getImageMime());
            cv.put(KEY_SHOW_IMAGE_REFID, showServer.getImageRefId());
            String[] whereArgs = {locaUrl};
            line = mDB.update(TABLE_SHOW, cv, KEY_SHOW_IMAGE_URL + " = ?", whereArgs);
            Log.i(TAG, "replaceLocalImageUrlWithRemoteUrl : " + line);
        } else {
            Log.w(TAG, "replaceLocalImageUrlWithRemoteUrl invalid" + locaUrl + " remote: " + remoteUrl);
        }
        return line;
    }

    /**
     * Same qualifying rule as the ringtone version; the server's snapshot URL and mime and the
     * video duration are written too, so the local snapshot is replaced together with the video.
     */
    public int replaceLocalVideoUrlWithRemoteUrl(Show origShow, Show showServer) {
        int line = 0;
        String locaUrl = origShow.getVideoUrl();
        String remoteUrl = showServer.getVideoUrl();
        if (!TextUtils.isEmpty(locaUrl) && !TextUtils.isEmpty(remoteUrl) && !locaUrl.toLowerCase().startsWith("http") && remoteUrl.startsWith("http")) {
            mDB = MyDatabaseHelper.getInstance();
            ContentValues cv = new ContentValues();
            cv.put(KEY_SHOW_VIDEO_URL, remoteUrl);
            cv.put(KEY_SHOW_VIDEO_MIME, showServer.getVideoMime());
            cv.put(KEY_SHOW_VIDEO_REFID, showServer.getVideoRefId());
            cv.put(KEY_SHOW_VIDEO_SNAPSHOT_MIME, showServer.getVideoSnapshotMime());
            cv.put(KEY_SHOW_VIDEO_SNAPSHOT_URL, showServer.getVideoSnapshotUrl());
            cv.put(KEY_SHOW_VIDEO_DURATION, showServer.getVideoDuration());
            String[] whereArgs = {locaUrl};
            line = mDB.update(TABLE_SHOW, cv, KEY_SHOW_VIDEO_URL + " = ?", whereArgs);
            Log.i(TAG, "replaceLocalVideoUrlWithRemoteUrl  : " + line);
        } else {
            Log.w(TAG, "replaceLocalVideoUrlWithRemoteUrl invalid" + locaUrl + " remote: " + remoteUrl);
        }
        return line;
    }

    /**
     * Returns the row with this rowid or null; rowid is a long, so the text concatenated into the
     * SQL is only digits and an optional minus sign.
     */
    public Show getShowByRowid(long rowid) {
        Show resShow = null;
        mDB = MyDatabaseHelper.getInstance();
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String sql = "SELECT * FROM " + TABLE_SHOW + " WHERE rowid = " + rowid + ";";
            cur = mDB.rawQuery(sql, null);
            if (cur.moveToNext()) {
                resShow = readShowFromCursor(cur);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return resShow;
    }

    /**
     * Every is_mine = 1 row, of any status or show_id, newest rowid first.
     */
    public Group<Show> getMyShowList() {
        Group<Show> result = new Group<Show>();
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String sql = "select * from " + TABLE_SHOW + " where is_mine = 1 ORDER BY rowid DESC";
            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                Show show = readShowFromCursor(cur);
                result.add(show);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * The newest is_mine row by rowid, or null when none exists or the query fails.
     */
    public Show getMyShow() {
        Show resShow = null;
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String sql = "select * from " + TABLE_SHOW + " where is_mine = 1 ORDER BY rowid desc LIMIT 1";
            cur = mDB.rawQuery(sql, null);
            if (cur.moveToNext()) {
                resShow = readShowFromCursor(cur);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return resShow;
    }

    /**
     * Reads the first is_xiaomi row by hand instead of through readShowFromCursor and marks it
     * Show.TYPE_XIAOMI. There is no ORDER BY, so with several such rows the choice is left to
     * SQLite. Row id, contact id, mine flag, share and forwarded are not set, so this result
     * differs from readShowFromCursor's output in those fields. Returns null when no row exists.
     */
    public Show getXiaoMiShow() {
        Show resShow = null;
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String sql = "select * from " + TABLE_SHOW + " where is_xiaomi = 1";
            cur = mDB.rawQuery(sql, null);
            String ownerString;
            String creatorString;
            if (cur.moveToNext()) {
                resShow = new Show();
                long id = cur.getLong(cur.getColumnIndex(KEY_SHOW_ID));
                String mobile = cur.getString(cur.getColumnIndex(KEY_SHOW_MOBILE));
                int status = cur.getInt(cur.getColumnIndex(KEY_SHOW_STATUS));
                String label = cur.getString(cur.getColumnIndex(KEY_SHOW_LABEL));
                String imageUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_IMAGE_URL));
                String imageMime = cur.getString(cur.getColumnIndex(KEY_SHOW_IMAGE_MIME));
                long imageRefid = cur.getLong(cur.getColumnIndex(KEY_SHOW_IMAGE_REFID));

                String ringtoneTitle = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_TITLE));
                String ringtoneUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_URL));
                String ringtoneMime = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_MIME));
                long ringtoneDuration = cur.getLong(cur.getColumnIndex(KEY_SHOW_RINGTONE_DURATION));
                long ringtoneRefid = cur.getLong(cur.getColumnIndex(KEY_SHOW_RINGTONE_REFID));

                ownerString = cur.getString(cur.getColumnIndex(KEY_SHOW_OWNER));
                creatorString = cur.getString(cur.getColumnIndex(KEY_SHOW_CREATOR));
                long refid = cur.getLong(cur.getColumnIndex(KEY_SHOW_REFID));

                long giftTotal = cur.getLong(cur.getColumnIndex(KEY_SHOW_GIFT_TOTAL));
                long giftMine = cur.getLong(cur.getColumnIndex(KEY_SHOW_GIFT_MINE));
                long createTime = cur.getLong(cur.getColumnIndex(KEY_SHOW_CREATE_TIME));
                long updateTime = cur.getLong(cur.getColumnIndex(KEY_SHOW_UPDATE_TIME));
                int historyCount = cur.getInt(cur.getColumnIndex(KEY_SHOW_HISTORY_COUNT));

                String videoUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_URL));
                String videoMime  = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_MIME));
                long videoRefid = cur.getLong(cur.getColumnIndex(KEY_SHOW_VIDEO_REFID));
                long videoDuration = cur.getLong(cur.getColumnIndex(KEY_SHOW_VIDEO_DURATION));
                String videoSnapshotUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_SNAPSHOT_URL));
                String videoSnapshotMime = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_SNAPSHOT_MIME));

                User owner = null;
                User creator = null;

                if (!TextUtils.isEmpty(ownerString)) {
                    try {
                        owner = new UserParser().parse(new JSONObject(ownerString));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(creatorString)) {
                    try {
                        creator = new UserParser().parse(new JSONObject(creatorString));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                resShow.setId(id);
                resShow.setMobile(mobile);
                resShow.setStatus(status);
                resShow.setLabel(label);
                resShow.setImageUrl(imageUrl);
                resShow.setImageMime(imageMime);
                resShow.setImageRefId(imageRefid);

                resShow.setRingtoneTitle(ringtoneTitle);
                resShow.setRingtoneUrl(ringtoneUrl);
                resShow.setRingtoneDuration(ringtoneDuration);
                resShow.setRingtoneMime(ringtoneMime);
                resShow.setRingtoneRefId(ringtoneRefid);

                resShow.setOwner(owner);
                resShow.setCreator(creator);
                resShow.setRefId(refid);
                resShow.setType(Show.TYPE_XIAOMI);

                resShow.setGiftTotal(giftTotal);
                resShow.setGiftMine(giftMine);
                resShow.setCreateTime(createTime);
                resShow.setUpdateTime(updateTime);
                resShow.setHistoryCount(historyCount);

                resShow.setVideoUrl(videoUrl);
                resShow.setVideoMime(videoMime);
                resShow.setVideoRefId(videoRefid);
                resShow.setVideoDuration(videoDuration);

                resShow.setVideoSnapshotUrl(videoSnapshotUrl);
                resShow.setVideoSnapshotMime(videoSnapshotMime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return resShow;
    }

    /**
     * Lists contact shows (is_mine 0, is_xiaomi 0) of any status, grouped by mobile so each
     * distinct mobile string appears once, sorted by status and then update_time descending. With
     * select * and GROUP BY, SQLite picks the row representing each group itself; the ORDER BY
     * applies after grouping, so it does not choose which row represents a number. Rows are read
     * by hand, leaving row id, mine flag, share and forwarded unset.
     */
    public List<Show> getAllShow() {
        List<Show> resShowList = new ArrayList<Show>();
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from " + TABLE_SHOW);
            sb.append(" where ").append(KEY_SHOW_IS_MINE).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_IS_XIAOMI).append(" = ").append(0);
            sb.append(" GROUP BY " + KEY_SHOW_MOBILE + " ");
            sb.append(" order by status desc, update_time desc, id desc;");
            String sql = sb.toString();

            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                Show show = new Show();
                long id = cur.getLong(cur.getColumnIndex(KEY_SHOW_ID));
                long contactId = cur.getLong(cur.getColumnIndex(KEY_SHOW_CONTACT_ID));
                String mobile = cur.getString(cur.getColumnIndex(KEY_SHOW_MOBILE));
                String label = cur.getString(cur.getColumnIndex(KEY_SHOW_LABEL));
                String imageUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_IMAGE_URL));
                String imageMime = cur.getString(cur.getColumnIndex(KEY_SHOW_IMAGE_MIME));
                long imageRefid = cur.getLong(cur.getColumnIndex(KEY_SHOW_IMAGE_REFID));

                String ringtoneTitle = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_TITLE));
                String ringtoneUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_URL));
                String ringtoneMime = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_MIME));
                long ringtoneDuration = cur.getLong(cur.getColumnIndex(KEY_SHOW_RINGTONE_DURATION));
                long ringtoneRefid = cur.getLong(cur.getColumnIndex(KEY_SHOW_RINGTONE_REFID));

                String ownerString = cur.getString(cur.getColumnIndex(KEY_SHOW_OWNER));
                String creatorString = cur.getString(cur.getColumnIndex(KEY_SHOW_CREATOR));

                long createTime = cur.getLong(cur.getColumnIndex(KEY_SHOW_CREATE_TIME));
                long updateTime = cur.getLong(cur.getColumnIndex(KEY_SHOW_UPDATE_TIME));
                int historyCount = cur.getInt(cur.getColumnIndex(KEY_SHOW_HISTORY_COUNT));
                long refId = cur.getLong(cur.getColumnIndex(KEY_SHOW_REFID));
                int status = cur.getInt(cur.getColumnIndex(KEY_SHOW_STATUS));

                long giftTotal = cur.getLong(cur.getColumnIndex(KEY_SHOW_GIFT_TOTAL));
                long giftMine = cur.getLong(cur.getColumnIndex(KEY_SHOW_GIFT_MINE));

                String videoUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_URL));
                String videoMime  = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_MIME));
                long videoRefid = cur.getLong(cur.getColumnIndex(KEY_SHOW_VIDEO_REFID));
                long videoDuration = cur.getLong(cur.getColumnIndex(KEY_SHOW_VIDEO_DURATION));

                String videoSnapshotUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_SNAPSHOT_URL));
                String videoSnapshotMime = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_SNAPSHOT_MIME));

                User owner = null;
                User creator = null;
                // Owner and creator are parsed without an empty check; an empty value makes the
                // JSONObject constructor throw, which is caught, logged, and leaves that user
                // null.
                try {
                    owner = new UserParser().parse(new JSONObject(ownerString));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    creator = new UserParser().parse(new JSONObject(creatorString));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                show.setId(id);
                show.setContactId(contactId);
                show.setMobile(mobile);
                show.setLabel(label);
                show.setImageUrl(imageUrl);
                show.setImageMime(imageMime);
                show.setImageRefId(imageRefid);

                show.setRingtoneTitle(ringtoneTitle);
                show.setRingtoneUrl(ringtoneUrl);
                show.setRingtoneDuration(ringtoneDuration);
                show.setRingtoneMime(ringtoneMime);
                show.setRingtoneRefId(ringtoneRefid);

                show.setOwner(owner);
                show.setCreator(creator);

                show.setCreateTime(createTime);
                show.setUpdateTime(updateTime);
                show.setHistoryCount(historyCount);
                show.setRefId(refId);
                show.setStatus(status);

                show.setGiftTotal(giftTotal);
                show.setGiftMine(giftMine);

                show.setVideoUrl(videoUrl);
                show.setVideoMime(videoMime);
                show.setVideoRefId(videoRefid);
                show.setVideoDuration(videoDuration);
                show.setVideoSnapshotUrl(videoSnapshotUrl);
                show.setVideoSnapshotMime(videoSnapshotMime);

                resShowList.add(show);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return resShowList;
    }

    /**
     * Returns history_count of the first row whose lookup key matches the last nine characters;
     * there is no ORDER BY, so SQLite decides which row that is when several match. Returns 0 for
     * short input, no match, or an error.
     */
    public int getShowHistoryCount(String mobile) {
        int count = 0;
        if (mobile == null || mobile.length() < 9) {
            return count;
        }

        Cursor cur = null;
        try {
            String reversed = new StringBuffer(mobile).reverse().toString();
            String  lookup = reversed.substring(0, 9);
            mDB = MyDatabaseHelper.getInstance();
            String sql = "select history_count from " + TABLE_SHOW
                    + " where " + KEY_SHOW_LOOKUP_KEY + " like ?;";
            cur = mDB.rawQuery(sql, new String[] { lookup + "%" });
            if (cur.moveToNext()) {
                count = cur.getInt(cur.getColumnIndex(KEY_SHOW_HISTORY_COUNT));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return count;
    }
    /**
     * Maps the first nine characters of each contact row's lookup key to the highest history_count
     * among rows sharing that prefix, skipping status 1 rows, is_mine and is_xiaomi rows, and keys
     * shorter than nine characters. Example: keys 10987654321 with count 3 and 1098765432168+ with
     * count 5 both become 109876543, and the entry ends at 5 whichever row is read first.
     */
    public Map<String, Integer> getAllHistoryCount() {
        Map<String, Integer> resMap = new HashMap<String, Integer>();
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from " + TABLE_SHOW);
            sb.append(" where ").append(KEY_SHOW_IS_MINE).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_IS_XIAOMI).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_STATUS).append(" not in(").append(1).append(") ");
            String sql = sb.toString();

            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                String lookupKey = cur.getString(cur.getColumnIndex(KEY_SHOW_LOOKUP_KEY));
                int count = cur.getInt(cur.getColumnIndex(KEY_SHOW_HISTORY_COUNT));
                if (!TextUtils.isEmpty(lookupKey) && lookupKey.length() >= 9) {
                    // Truncating gives the same nine-character form that the LIKE lookups use, so
                    // callers look a number up by its reversed last nine characters.
                    lookupKey = lookupKey.substring(0, 9);
                    if (resMap.containsKey(lookupKey)) {
                        int tmpCount = resMap.get(lookupKey);
                        if (tmpCount < count) {
                            resMap.put(lookupKey, count);
                        }
                    } else {
                        resMap.put(lookupKey, count);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return resMap;
    }

    /**
     * history_count of the first is_mine row SQLite returns, with no ordering; 0 when there is
     * none.
     */
    public int getMyShowHistoryCount() {
        int count = 0;
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String sql = "select history_count from " + TABLE_SHOW + " where is_mine = 1;";
            cur = mDB.rawQuery(sql, null);
            if (cur.moveToNext()) {
                count = cur.getInt(cur.getColumnIndex(KEY_SHOW_HISTORY_COUNT));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return count;
    }

    /**
     * history_count of the first is_xiaomi row SQLite returns, with no ordering; 0 when there is
     * none.
     */
    public int getXiaoMiShowHistoryCount() {
        int count = 0;
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String sql = "select history_count from " + TABLE_SHOW + " where is_xiaomi = 1;";
            cur = mDB.rawQuery(sql, null);
            if (cur.moveToNext()) {
                count = cur.getInt(cur.getColumnIndex(KEY_SHOW_HISTORY_COUNT));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return count;
    }

    /**
     * Writes count into history_count for the user's rows when isMine is set (mobile is then
     * ignored), or else for rows matching the contact's last nine characters. Without forceUpdate
     * only rows whose stored count is lower are changed, so the count can only grow: stored 3 and
     * count 5 becomes 5, while stored 7 and count 5 changes nothing and returns false. Returns
     * true when at least one row changed.
     */
    public boolean updateShowHistoryCount(boolean isMine, String mobile, int count, boolean forceUpdate) {
        int line = 0;
        String lookup = "";
        if (!isMine) {
            if (mobile == null || mobile.length() < 9) {
                // A contact update needs at least nine characters to build the lookup prefix;
                // shorter input returns false before any query.
                return line > 0;
            }
            String reversed = new StringBuffer(mobile).reverse().toString();
            lookup = reversed.substring(0, 9);
        }
        try {
            mDB = MyDatabaseHelper.getInstance();

            ContentValues cv = new ContentValues();
            cv.put(KEY_SHOW_HISTORY_COUNT, count);
            String tempWhereClause = null;
            String[] whereArgs = null;
            if (forceUpdate) {
                if (isMine) {
                    tempWhereClause = " is_mine = 1 ";
                } else {
                    tempWhereClause = KEY_SHOW_LOOKUP_KEY + " like ?";
                    whereArgs = new String[] { lookup + "%" };
                }

            } else {
                if (isMine) {
                    // count is an int concatenated into the SQL, so only the lookup prefix needs a
                    // bound argument.
                    tempWhereClause =  KEY_SHOW_HISTORY_COUNT + " < " + count
                            +  " and is_mine = 1 ";
                } else {
                    tempWhereClause =  KEY_SHOW_HISTORY_COUNT + " < " + count +
                            " and " + KEY_SHOW_LOOKUP_KEY + " like ?";
                    whereArgs = new String[] { lookup + "%" };
                }
            }
            line = mDB.update(TABLE_SHOW, cv, tempWhereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return line > 0;
    }

    /**
     * Subtracts one from history_count on rows with this show_id, but only where the count is
     * above zero, so it stops at 0. Ids below 1 are ignored, and errors are logged, not reported.
     */
    public void reduceShowHistoryCount(long showId) {
        if (showId < 1) return;

        try {
            mDB = MyDatabaseHelper.getInstance();

            String sql = "update " + TABLE_SHOW + " set " + KEY_SHOW_HISTORY_COUNT + " = history_count - 1"
                + " where history_count > 0 and " + KEY_SHOW_ID + " = " + showId + ";";
            mDB.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the distinct files referenced by show images. URLs starting with "http:" or "https:" map to
     * their cached file, named by the MD5 of the URL in the image directory. Any other value is
     * taken to be a local path already and is added as it is.
     */
    public List<String> getAllShowImagePath() {
        List<String> imageList = new ArrayList<String>();
        Cursor cur = null;
        try {
            FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_IMAGE);

            mDB = MyDatabaseHelper.getInstance();
            String sql = "select * from " + TABLE_SHOW;

            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                String imageUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_IMAGE_URL));
                if (TextUtils.isEmpty(imageUrl)) continue;

                // The scheme test lowercases the value, so HTTP: and Https: prefixes also count as
                // remote.
                if (imageUrl.toLowerCase().startsWith("http:") || imageUrl.toLowerCase().startsWith("https:")) {
                    String md5Name = FileToolkit.calculateMd5(imageUrl);
                    String imagePath = ft.getPath(md5Name, "");
                    // contains keeps each path once when several shows point at the same file, at
                    // the cost of a linear scan per row.
                    if (!TextUtils.isEmpty(imagePath) && !imageList.contains(imagePath)) {
                        imageList.add(imagePath);
                    }
                } else {
                    if (!imageList.contains(imageUrl)) {
                        imageList.add(imageUrl);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && ! cur.isClosed()) {
                cur.close();
            }
        }

        return imageList;
    }

    /**
     * Maps every non-empty image value, remote or local, to a file in the blur directory named by
     * the MD5 of that value; unlike getAllShowImagePath, local values are hashed too rather than
     * kept as given. Each path appears once.
     */
    public List<String> getAllShowBlurImagePath() {
        List<String> imageList = new ArrayList<String>();
        Cursor cur = null;
        try {
            FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_BLUR);

            mDB = MyDatabaseHelper.getInstance();
            String sql = "select * from " + TABLE_SHOW;

            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                String imageUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_IMAGE_URL));
                if (TextUtils.isEmpty(imageUrl)) continue;
                String md5Name = FileToolkit.calculateMd5(imageUrl);
                String imagePath = ft.getPath(md5Name, "");
                if (!TextUtils.isEmpty(imagePath) && !imageList.contains(imagePath)) {
                    imageList.add(imagePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && ! cur.isClosed()) {
                cur.close();
            }
        }

        return imageList;
    }

    /**
     * Same rule as getAllShowImagePath applied to video_url and the video directory: remote URLs
     * become their MD5-named cache file, other values are kept as stored, and duplicates are
     * dropped.
     */
    public List<String> getAllShowVideoUrlPath() {
        List<String> videoList = new ArrayList<String>();
        Cursor cur = null;
        try {
            FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_VIDEO);

            mDB = MyDatabaseHelper.getInstance();
            String sql = "select * from " + TABLE_SHOW;

            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                String videoUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_VIDEO_URL));
                if (TextUtils.isEmpty(videoUrl)) continue;

                if (videoUrl.toLowerCase().startsWith("http:") || videoUrl.toLowerCase().startsWith("https:")) {
                    String md5Name = FileToolkit.calculateMd5(videoUrl);
                    String videoPath = ft.getPath(md5Name, "");
                    if (!TextUtils.isEmpty(videoPath) && !videoList.contains(videoPath)) {
                        videoList.add(videoPath);
                    }
                } else {
                    if (!videoList.contains(videoUrl)) {
                        videoList.add(videoUrl);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && ! cur.isClosed()) {
                cur.close();
            }
        }

        return videoList;
    }

    /**
     * Reports whether any show row stores exactly this value as image_url; an empty argument
     * returns false without a query.
     */
    public boolean checkTempImageIsUsed(String imageFilePath) {
        boolean isUsed = false;
        if (TextUtils.isEmpty(imageFilePath)) return isUsed;

        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String sql = "select * from " + TABLE_SHOW + " where " + KEY_SHOW_IMAGE_URL +" = ?";
            String[] selectionArgs = {imageFilePath};
            cur = mDB.rawQuery(sql, selectionArgs);
            if (cur.moveToNext()) {
                isUsed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && ! cur.isClosed()) {
                cur.close();
            }
        }

        return isUsed;
    }

    /**
     * Like the image and video lists, except that the ringtone title is passed along with the MD5
     * name, so the cached path for a remote ringtone depends on both the URL and its title.
     */
    public List<String> getAllShowRingtonePath() {
        List<String> rintonePathList = new ArrayList<String>();
        Cursor cur = null;
        try {
            FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);

            mDB = MyDatabaseHelper.getInstance();
            String sql = "select * from " + TABLE_SHOW;

            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                String ringtoneUrl = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_URL));
                String ringtoneTitle = cur.getString(cur.getColumnIndex(KEY_SHOW_RINGTONE_TITLE));
                // The title is read before this check but only used for remote URLs; local values
                // are added exactly as stored.
                if (TextUtils.isEmpty(ringtoneUrl)) continue;
                if (ringtoneUrl.toLowerCase().startsWith("http:") || ringtoneUrl.toLowerCase().startsWith("https:")) {
                    String md5Name = FileToolkit.calculateMd5(ringtoneUrl);
                    String ringtonePath = ft.getPath(md5Name, ringtoneTitle);
                    if (!TextUtils.isEmpty(ringtonePath) && !rintonePathList.contains(ringtonePath)) {
                        rintonePathList.add(ringtonePath);
                    }
                } else {
                    if (!rintonePathList.contains(ringtoneUrl)) {
                        rintonePathList.add(ringtoneUrl);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && ! cur.isClosed()) {
                cur.close();
            }
        }

        return rintonePathList;
    }

    /**
     * Reports whether any show row stores exactly this value as ringtone_url; an empty argument
     * returns false without a query.
     */
    public boolean checkTempRingtoneIsUsed(String ringtoneFilePath) {
        boolean isUsed = false;
        if (TextUtils.isEmpty(ringtoneFilePath)) return isUsed;

        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String sql = "select * from " + TABLE_SHOW + " where " + KEY_SHOW_RINGTONE_URL +" = ?";
            String[] selectionArgs = {ringtoneFilePath};
            cur = mDB.rawQuery(sql, selectionArgs);
            if (cur.moveToNext()) {
                isUsed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && ! cur.isClosed()) {
                cur.close();
            }
        }

        return isUsed;
    }

    /**
     * Contact rows (is_mine 0, is_xiaomi 0) whose status is not 1, newest update_time first, each
     * read in full through readShowFromCursor. Unlike getAllShow there is no grouping, so one
     * number can appear several times.
     */
    public List<Show> getAllNormalShow() {
        List<Show> resShowList = new ArrayList<Show>();
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from " + TABLE_SHOW);
            sb.append(" where ").append(KEY_SHOW_IS_MINE).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_IS_XIAOMI).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_STATUS).append(" not in(").append(1).append(") ");
            sb.append(" order by update_time desc, id desc;");
            String sql = sb.toString();

            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                Show show = readShowFromCursor(cur);
                resShowList.add(show);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return resShowList;
    }

    /**
     * Keys each show by the first nine characters of its reversed mobile. Rows arrive newest
     * update_time first and only the first show per key is kept, so each key maps to the most
     * recently updated show for that number.
     */
    public Map<String, Show> getAllNormalShowMap() {
        Map<String, Show> resShowMap = new HashMap<String, Show>();
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from " + TABLE_SHOW);
            sb.append(" where ").append(KEY_SHOW_IS_MINE).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_IS_XIAOMI).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_STATUS).append(" not in(").append(1).append(") ");
            sb.append(" order by update_time desc, id desc;");
            String sql = sb.toString();

            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                Show show = readShowFromCursor(cur);
                String mobile = show.getMobile();
                // Here the mobile must be longer than nine characters, so a number of exactly nine
                // characters, which the LIKE lookups accept, is left out of the map.
                if (mobile != null && mobile.length() > 9) {
                    String reversed = new StringBuffer(mobile).reverse().toString();
                    String  lookup = reversed.substring(0, 9);
                    if (!resShowMap.containsKey(lookup)) {
                        resShowMap.put(lookup, show);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return resShowMap;
    }

    /**
     * Uses the same filter and order as getAllNormalShow and reads only the first row, giving the
     * largest update_time among those contact shows, or 0 when there is none or the query fails.
     */
    public long getLatestShowUpdatetime() {
        long updateTime = 0;
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("select update_time from ").append(TABLE_SHOW);
            sb.append(" where ").append(KEY_SHOW_IS_MINE).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_IS_XIAOMI).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_STATUS).append(" not in(").append(1).append(") ");
            sb.append(" order by update_time desc, id desc;");
            String sql = sb.toString();

            cur = mDB.rawQuery(sql, null);
            if (cur.moveToNext()) {
               updateTime = cur.getLong(cur.getColumnIndex(KEY_SHOW_UPDATE_TIME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return updateTime;
    }

    /**
     * Rows with status 1 and show_id 0 or below, excluding is_xiaomi rows but including both the
     * user's and contacts' shows, oldest rowid first so they come back in insertion order.
     */
    public Group<Show> getAllUnpublishedShowList() {
        Group<Show> result = new Group<Show>();
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ").append(TABLE_SHOW).append(" WHERE ");
            sb.append(KEY_SHOW_IS_XIAOMI).append(" = ").append(0);
            sb.append(" AND ").append(KEY_SHOW_STATUS).append(" = ").append(1);
            sb.append(" AND ").append(KEY_SHOW_ID).append(" <= ").append(0);
            sb.append(" ORDER BY rowid ASC;");
            String sql = sb.toString();

            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                Show show = readShowFromCursor(cur);
                result.add(show);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Counts the rows matched by getAllUnpublishedShowList's filter, limited to is_mine = 1; the
     * number comes from Cursor.getCount and no row is read.
     */
    public int getMyUnpublishedCount() {
        int result = 0;
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ").append(TABLE_SHOW).append(" WHERE ");
            sb.append(KEY_SHOW_IS_XIAOMI).append(" = ").append(0);
            sb.append(" AND ").append(KEY_SHOW_STATUS).append(" = ").append(1);
            sb.append(" AND ").append(KEY_SHOW_ID).append(" <= ").append(0);
            sb.append(" AND ").append(KEY_SHOW_IS_MINE).append(" = 1");
            sb.append(" ORDER BY rowid ASC;");
            String sql = sb.toString();

            cur = mDB.rawQuery(sql, null);
            result = cur.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Same filter limited to one contact, but lookup_key is compared with = against the full
     * reversed mobile from getLookupKey, not with the nine-character LIKE prefix. Example:
     * 12345678901 counts rows stored from 12345678901 but not rows stored from +8612345678901.
     */
    public int getContactUnpublishedCount(String mobile) {
        int result = 0;
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ").append(TABLE_SHOW).append(" WHERE ");
            sb.append(KEY_SHOW_IS_XIAOMI).append(" = ").append(0);
            sb.append(" AND ").append(KEY_SHOW_STATUS).append(" = ").append(1);
            sb.append(" AND ").append(KEY_SHOW_ID).append(" <= ").append(0);
            sb.append(" AND ").append(KEY_SHOW_LOOKUP_KEY).append(" = ?");
            sb.append(" ORDER BY rowid ASC;");
            String sql = sb.toString();

            cur = mDB.rawQuery(sql, new String[] { getLookupKey(mobile) });
            result = cur.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Contact rows with status 1 regardless of show_id, grouped so each distinct mobile string
     * appears once, read through readShowFromCursor.
     */
    public List<Show> getUnpublishedShowList() {
        List<Show> resShowList = new ArrayList<Show>();
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from " + TABLE_SHOW);
            sb.append(" where ").append(KEY_SHOW_IS_MINE).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_IS_XIAOMI).append(" = ").append(0);
            sb.append(" and ").append(KEY_SHOW_STATUS).append(" = ").append(1);
            sb.append(" GROUP BY " + KEY_SHOW_MOBILE + " ");
            sb.append(" order by id desc;");
            String sql = sb.toString();

            cur = mDB.rawQuery(sql, null);
            while (cur.moveToNext()) {
                Show show = readShowFromCursor(cur);
                resShowList.add(show);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return resShowList;
    }

    /**
     * True when a status 1 row exists on the same side as show: any is_mine row for the user's
     * show, or an is_mine 0 row whose lookup key matches the last nine characters of a contact
     * show's mobile. A null show, or a contact show whose mobile is null or under nine characters,
     * returns false.
     */
    public boolean hasUnpublishShow(Show show) {
        boolean result = false;
        if (show == null) return result;
        if (!show.isMine()) {
            if (show.getMobile() == null || show.getMobile().length() < 9) {
                return result;
            }
        }

        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from " + TABLE_SHOW);
            String[] whereArgs;
            if (show.isMine()) {
                sb.append(" where is_mine = 1 and status = ? ");
                whereArgs = new String[] { "1" };
            } else {
                sb.append(" where is_mine = 0 and status = ? ");
                sb.append(" and lookup_key like ? ");
                String reversed = new StringBuffer(show.getMobile()).reverse().toString();
                String  lookup = reversed.substring(0, 9);
                String whereLookupkey = lookup + "%";
                whereArgs = new String[] { "1", whereLookupkey };
            }
            String sql = sb.toString();

            cur = mDB.rawQuery(sql, whereArgs);
            if (cur.moveToNext()) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }

        }
        return result;
    }

    /**
     * Returns the whole mobile reversed, with no trimming or truncation; this is the value stored
     * in lookup_key. Example: 12345678901 gives 10987654321, and the LIKE queries cut it to
     * 109876543 themselves.
     */
    public static String getLookupKey(String mobile) {
        if (mobile == null || mobile.length() <= 0) {
            return "";
        }
        return new StringBuffer(mobile).reverse().toString();
    }

    /**
     * Maps every stored Show field to its column for an insert. lookup_key is filled from
     * getLookupKey so the LIKE queries can find the row later, and a null owner or creator is
     * stored as empty text, which readShowFromCursor skips when reading back.
     */
    private ContentValues convertShowToContentValues(final Show show) {
        ContentValues cv  = new ContentValues();
        cv.put(KEY_SHOW_CONTACT_ID, show.getContactId());
        final int is_mine = show.isMine() ? 1 : 0;
        cv.put(KEY_SHOW_ID, show.getId());
        cv.put(KEY_SHOW_IS_MINE, is_mine);
        final int is_xiaomi = show.isXiaoMi()? 1 : 0;
        cv.put(KEY_SHOW_IS_XIAOMI, is_xiaomi);
        cv.put(KEY_SHOW_STATUS, show.getStatus());
        cv.put(KEY_SHOW_MOBILE, show.getMobile());
        cv.put(KEY_SHOW_LABEL, show.getLabel());
        cv.put(KEY_SHOW_CREATE_TIME, show.getCreateTime());
        cv.put(KEY_SHOW_UPDATE_TIME, show.getUpdateTime());

        String mobile = show.getMobile();
        String lookup = getLookupKey(mobile);
        cv.put(KEY_SHOW_LOOKUP_KEY, lookup);

        cv.put(KEY_SHOW_IMAGE_URL, show.getImageUrl());
        cv.put(KEY_SHOW_IMAGE_MIME, show.getImageMime());
        cv.put(KEY_SHOW_IMAGE_REFID, show.getImageRefId());

        cv.put(KEY_SHOW_RINGTONE_TITLE, show.getRingtoneTitle());
        cv.put(KEY_SHOW_RINGTONE_URL, show.getRingtoneUrl());
        cv.put(KEY_SHOW_RINGTONE_DURATION, show.getRingtoneDuration());
        cv.put(KEY_SHOW_RINGTONE_MIME, show.getRingtoneMime());
        cv.put(KEY_SHOW_RINGTONE_REFID, show.getRingtoneRefId());

        final int ringtone_unset = show.isRingtoneUnset() ? 1 : 0;
        cv.put(KEY_SHOW_RINGTONE_UNSET, ringtone_unset);

        cv.put(KEY_SHOW_REFID, show.getRefId());

        cv.put(KEY_SHOW_GIFT_TOTAL, show.getGiftTotal());
        cv.put(KEY_SHOW_GIFT_MINE, show.getGiftMine());

        cv.put(KEY_SHOW_HISTORY_COUNT, show.getHistoryCount());
        cv.put(KEY_SHOW_VIDEO_URL, show.getVideoUrl());
        cv.put(KEY_SHOW_VIDEO_MIME, show.getVideoMime());
        cv.put(KEY_SHOW_VIDEO_REFID, show.getVideoRefId());
        cv.put(KEY_SHOW_VIDEO_DURATION, show.getVideoDuration());
        cv.put(KEY_SHOW_VIDEO_SNAPSHOT_URL, show.getVideoSnapshotUrl());
        cv.put(KEY_SHOW_VIDEO_SNAPSHOT_MIME, show.getVideoSnapshotMime());
        if(show.getShare() != null) {
            try {
                cv.put(KEY_SHOW_SHARE, new ShowShareParser().toJSONObject(show.getShare()).toString());
            } catch (Exception e) {}
        }
        // Only the forwarded id is stored, matching the single field readShowFromCursor reads
        // back.
        if(show.getForwarded() != null) {
            try {
                cv.put(KEY_SHOW_FORWARDED, new JSONObject().put("id",show.getForwarded().getId()).toString());
            } catch (Exception e) {}
        }

        String ownerString = "";
        if (show.getOwner() != null) {
            final User owner = show.getOwner();
            // The owner's new-user flag is set to 0 on the object before it is serialised.
            owner.setNewUser(0);
            try {
                JSONObject jObj = new UserParser().toJSONObject(owner);
                ownerString = jObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cv.put(KEY_SHOW_OWNER, ownerString);

        String creatorString = "";
        if (show.getCreator() != null) {
            try {
                JSONObject jObj = new UserParser().toJSONObject(show.getCreator());
                creatorString = jObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cv.put(KEY_SHOW_CREATOR, creatorString);


        if (show.getShare() != null) {
            try {
                ShowShareParser sp = new ShowShareParser();
                JSONObject jObj = sp.toJSONObject(show.getShare());
                cv.put(KEY_SHOW_SHARE, jObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cv;
    }

    /*
     * 插入或者替换
     */
    public boolean replaceShowByRowid(final Show show) {
        // Rewrites an existing row by inserting the show as a new row and then deleting the old
        // rowid inside one transaction, so the show ends up under a new rowid, which is written
        // back into show. A negative rowid returns false before any write.
        boolean result = true;
        if (show.getRowid() < 0) {
            return result = false;
        }

        Cursor cursor = null;
        try {
            mDB = MyDatabaseHelper.getInstance();

            mDB.beginTransaction();

            ContentValues cv  = convertShowToContentValues(show);
            long rowid = show.getRowid();
            long id = mDB.insert(TABLE_SHOW, null, cv);
            show.setRowid(id);

            String whereClause = "rowid = " + rowid;
            mDB.delete(TABLE_SHOW, whereClause, null);
            // If anything throws before this point, endTransaction runs without success being
            // marked and both the insert and the delete roll back, leaving the old row as it was.
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
            // The transaction is ended here, and finally checks inTransaction again, so
            // endTransaction does not run twice for the same transaction.
            if (mDB.inTransaction()) {
                mDB.endTransaction();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (mDB.inTransaction()) {
                mDB.endTransaction();
            }
        }
        return result;
    }


    /**
     * Stores a show for the user, for the is_xiaomi entry, or for a contact. In one transaction it
     * deletes that scope's existing rows with a positive show_id, keeping rows whose show_id is 0
     * or below, and then inserts show unless a matching show_id 0 row is found. Returns false for
     * a null show, for a show not marked mine whose mobile is under nine characters, and on any
     * exception.
     */
    public boolean replaceShow(final Show show) {
        boolean result = true;

        if (show == null || !show.isMine() && (show.getMobile() == null || show.getMobile().length() <9 )) {
            return result = false;
        }

        Cursor cursor = null;
        String mobile = show.getMobile();
        // reversed.substring(0, 9) below is only reached for shows not marked mine, which the
        // guard above has already required to be at least nine characters long.
        String reversed = mobile == null ? "" : new StringBuffer(mobile).reverse().toString() ;

        try {
            mDB = MyDatabaseHelper.getInstance();

            mDB.beginTransaction();

            //删除本地show
            ContentValues cv  = convertShowToContentValues(show);
            String whereClause;
            // is_mine is tested first, so a show flagged both mine and is_xiaomi replaces the
            // user's rows.
            if (show.isMine()) {
                whereClause = KEY_SHOW_IS_MINE + " = 1 AND "
                        + KEY_SHOW_ID + " > 0" ;
                mDB.delete(TABLE_SHOW, whereClause, null);
            } else if (show.isXiaoMi()) {
                whereClause =  KEY_SHOW_IS_XIAOMI + " = 1";
                // This delete has no show_id condition, so every is_xiaomi row is removed before
                // the insert.
                mDB.delete(TABLE_SHOW, whereClause, null);
            } else {
                whereClause = KEY_SHOW_IS_MINE + " = 0 and "
                        + KEY_SHOW_ID + " > 0"
                        + " and " + KEY_SHOW_LOOKUP_KEY + " like ?";
                mDB.delete(TABLE_SHOW, whereClause, new String[] { reversed.substring(0, 9) + "%" });
            }


            // 本地存在未发布的show时不插入
            int count = 0;
            // The check for a pending local row runs only for a show with a positive id that is
            // the user's or not is_xiaomi. Example: a contact show with id 42 arrives while a
            // contact row with show_id 0 exists for the same last nine characters; count is 1, so
            // the server show is not inserted, although the older server rows were already deleted
            // above.
            if (show.getId() > 0 && (show.isMine() || !show.isXiaoMi())) {
                String sql = "SELECT * from " + TABLE_SHOW
                        + " WHERE "  + KEY_SHOW_IS_MINE + " = " + (show.isMine() ? "1" : "0") + " AND "
                        + KEY_SHOW_IS_XIAOMI + " = 0" + " AND "
                        + KEY_SHOW_ID + " = " + "0";
                String[] selectionArgs = new String[] {};
                if (!show.isMine()) {
                    sql += " AND " + KEY_SHOW_LOOKUP_KEY + " like ?";
                    selectionArgs = new String[] { reversed.substring(0, 9) + "%" };
                }
                sql = sql + ";";
                cursor = mDB.rawQuery(sql, selectionArgs);
                count = cursor.getCount();
            }
            // A show with id 0 or below, or an is_xiaomi show not marked mine, skips the check, so
            // count stays 0 and it is always inserted.
            if (count <= 0) {
                // insert returns the new rowid, which is stored in show so replaceShowByRowid or
                // deleteShowByRowid can address this row later.
                long id = mDB.insert(TABLE_SHOW, null, cv);
                show.setRowid(id);
            }
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
            if (mDB.inTransaction()) {
                mDB.endTransaction();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (mDB.inTransaction()) {
                mDB.endTransaction();
            }
        }
        return result;
    }

    /**
     * True if a row with is_mine = 1 carries this show_id; ids below 1 return false without a
     * query.
     */
    public boolean checkIsMineShow(long showId) {
        boolean isExist = false;
        if (showId < 1) return isExist;
        Cursor cursor = null;
        try {
            mDB = MyDatabaseHelper.getInstance();

            String sql = "select * from " + TABLE_SHOW + " where " + KEY_SHOW_IS_MINE + " = 1 and " +KEY_SHOW_ID + " = ?";
            String[] whereArgs = { "" + showId};
            cursor = mDB.rawQuery(sql, whereArgs);
            if (cursor.moveToNext()) {
                isExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return isExist;
    }

    /**
     * Deletes the row with this rowid; returns true whenever the delete does not throw, including
     * when no row matched. A negative rowid returns false.
     */
    public boolean deleteShowByRowid(long rowid) {
        boolean success = false;
        if (rowid < 0) return success;
        try {
            mDB = MyDatabaseHelper.getInstance();
             String[] whereArgs = { rowid + ""};
            mDB.delete(TABLE_SHOW, "rowid = ?", whereArgs);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Deletes every row of any kind carrying this show_id; returns true unless the id is below 1
     * or the delete throws, whether or not a row existed.
     */
    public boolean deleteShow(long showId) {
        boolean success = false;
        if (showId < 1) return success;
        try {
            mDB = MyDatabaseHelper.getInstance();
             String[] whereArgs = { showId + ""};
            mDB.delete(TABLE_SHOW, "show_id = ?", whereArgs);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Deletes every row whose status is not 1, whatever its is_mine or is_xiaomi value; rows whose
     * status is NULL stay too, because NULL <> 1 is not true in SQL.
     */
    public boolean deleteAllNormalShow() {
        boolean success = true;
        try {
            mDB = MyDatabaseHelper.getInstance();
             String[] whereArgs = { "1" };
            mDB.delete(TABLE_SHOW, "status <> ?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * For the user, deletes all is_mine rows of any status or show_id; for a contact, deletes
     * is_mine 0 rows matching the last nine characters, which also covers an is_xiaomi row whose
     * key matches.
     */
    public boolean deleteShow(boolean isMine, String mobile) {
        boolean success = false;
        if (!isMine && (mobile == null || mobile.length() < 9)) {
            return success;
        }

        try {
            mDB = MyDatabaseHelper.getInstance();
            if (!isMine) {
                String reversed = new StringBuffer(mobile).reverse().toString();
                String  lookup = reversed.substring(0, 9);
                String whereClause = KEY_SHOW_IS_MINE + " = 0 and "
                        + KEY_SHOW_LOOKUP_KEY + " like ?";
                mDB.delete(TABLE_SHOW, whereClause, new String[] { lookup + "%" });
            } else {
                String whereClause = KEY_SHOW_IS_MINE + " = 1";
                mDB.delete(TABLE_SHOW, whereClause, null);
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Records the show as a non-friend history entry.
     */
    public boolean addShowHistory(Show show) {
        return addShowHistory(show, false);
    }

    /**
     * Keeps one show_history row per show_id and is_friend pair: the first call inserts media,
     * label, times, users and gift, and later calls for the same pair only refresh the gift. The
     * JSON shapes written here are the ones getAllShowHistory parses, so keys must change in both
     * places together. Returns false if any step throws.
     */
    public boolean addShowHistory(Show show, boolean isFriend) {
        boolean success = true;
        Cursor cursor = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            // is_friend goes into the SQL as a 1 or 0 literal built from the boolean, so only
            // show_id is bound; the same selectionArgs are reused by the update below.
            String sql = "select * from " + "show_history" + " where show_id = ? AND is_friend = " + (isFriend ? 1 : 0) ;
            String[] selectionArgs = { show.getId() + "" };
            cursor = mDB.rawQuery(sql, selectionArgs);
            if (!cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("show_id", show.getId());

                // Null strings are written as empty values so the ring JSON always carries name,
                // mime and url keys, which getAllShowHistory reads back with optString.
                JSONObject ringJson = new JSONObject();
                if (show.getRingtoneTitle() != null) {
                    ringJson.put("name", show.getRingtoneTitle());
                } else {
                    ringJson.put("name", "");
                }

                if (show.getRingtoneMime() != null) {
                    ringJson.put("mime", show.getRingtoneMime());
                } else {
                    ringJson.put("mime", "");
                }

                if (show.getRingtoneUrl() != null) {
                    ringJson.put("url", show.getRingtoneUrl());
                } else {
                    ringJson.put("url", "");
                }

                ringJson.put("duration", show.getRingtoneDuration());
                ringJson.put("refid", show.getRingtoneRefId());
                cv.put("ring", ringJson.toString());


                // The resulting video JSON has url, mime, refid and duration, plus a nested
                // snapshot object with its own url and mime.
                JSONObject videoJson = new JSONObject();
                String videoUrl = show.getVideoUrl();
                videoUrl = videoUrl == null ? "" : videoUrl;
                String videoMime = show.getVideoMime();
                videoMime = videoMime == null ? "" : videoMime;

                String videoSnapshotUrl = show.getVideoSnapshotUrl();
                videoSnapshotUrl = videoSnapshotUrl == null ? "" : videoSnapshotUrl;
                String videoSnapshotMime = show.getVideoSnapshotMime();
                videoSnapshotMime = videoSnapshotMime == null ? "" : videoSnapshotMime;

                videoJson.put("url", videoUrl);
                videoJson.put("mime", videoMime);
                videoJson.put("refid", show.getVideoRefId());
                videoJson.put("duration", show.getVideoDuration());
                JSONObject snapshotJson = new JSONObject();
                snapshotJson.put("url", videoSnapshotUrl);
                snapshotJson.put("mime", videoSnapshotMime);
                videoJson.put("snapshot", snapshotJson);

                cv.put("video", videoJson.toString());


                JSONObject imageJson = new JSONObject();
                if (show.getImageUrl() != null) {
                    imageJson.put("url", show.getImageUrl());
                } else {
                    imageJson.put("url", "");
                }
                if (show.getImageMime() != null) {
                    imageJson.put("mime", show.getImageMime());
                } else {
                    imageJson.put("mime", "");
                }
                imageJson.put("refid", show.getImageRefId());
                cv.put("image", imageJson.toString());


                String label = show.getLabel();
                cv.put("label", label);
                long refId = show.getRefId();
                cv.put("refid", refId);

                long createTime = show.getCreateTime();
                cv.put("create_time", createTime);
                long updateTime = show.getUpdateTime();
                cv.put("update_time", updateTime);

                String creatorString = "";
                if (show.getCreator() != null) {
                    try {
                        JSONObject jObj = new UserParser().toJSONObject(show.getCreator());
                        creatorString = jObj.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cv.put(KEY_SHOW_CREATOR, creatorString);

                String ownerString = "";
                if (show.getOwner() != null) {
                    try {
                        JSONObject jObj = new UserParser().toJSONObject(show.getOwner());
                        ownerString = jObj.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cv.put(KEY_SHOW_OWNER, ownerString);


                // Gift JSON holds count plus a nested mine object with its own count; for example
                // total 7 and mine 1 give count 7 with mine.count 1. updateGiftCount(long) and
                // getAllShowHistory read this shape.
                JSONObject giftJson = new JSONObject();
                giftJson.put("count", show.getGiftTotal());
                JSONObject mine = new JSONObject();
                mine.put("count", show.getGiftMine());
                giftJson.put("mine", mine);
                cv.put("gift", giftJson.toString());
                cv.put("is_friend", isFriend ? 1 : 0);

                mDB.insert("show_history", null, cv);
            } else {
                // For an existing pair only the gift JSON is rewritten; media, label, times and
                // users keep the values from the first insert.
                ContentValues cv = new ContentValues();
                JSONObject giftJson = new JSONObject();
                giftJson.put("count", show.getGiftTotal());
                JSONObject mine = new JSONObject();
                mine.put("count", show.getGiftMine());
                giftJson.put("mine", mine);
                cv.put("gift", giftJson.toString());
                cv.put("is_friend", isFriend ? 1 : 0);
                mDB.update("show_history", cv, "show_id = ?" + " AND is_friend=" + (isFriend ? 1 : 0), selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return success;
    }
    /**
     * Overwrites the gift JSON with the show's totals on every show_history row with its show_id,
     * for both is_friend values. Returns true unless something throws, even when no row matched.
     */
    public boolean updateGiftCount(Show show) {
        boolean success = false;
        if (show == null) return success;

        Cursor cursor = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String[] selectionArgs = { show.getId() + "" };
            ContentValues cv =  new ContentValues();
            JSONObject giftJson = new JSONObject();
            giftJson.put("count", show.getGiftTotal());
            JSONObject mine = new JSONObject();
            mine.put("count", show.getGiftMine());
            giftJson.put("mine", mine);
            cv.put("gift", giftJson.toString());
            mDB.update("show_history", cv, "show_id = ?", selectionArgs);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return success;
    }
    /**
     * Reads the gift JSON of the first show_history row for showId, counts one more gift, and
     * writes the result to every row with that show_id. Returns true only after a write; no
     * matching row or an empty gift leaves it false.
     */
    public boolean updateGiftCount(long showId) {
        boolean success = false;
        if (showId < 0) return success;

        Cursor cursor = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String[] selectionArgs = { showId + "" };
            String sql = "select gift from show_history where show_id = ?;";
            cursor = mDB.rawQuery(sql, selectionArgs);
            String gift = "";
            if (cursor.moveToNext()) {
                gift = cursor.getString(cursor.getColumnIndex("gift"));
            }
            if (!TextUtils.isEmpty(gift)) {
                JSONObject giftJson = new JSONObject(gift);
                long giftTotal = 0;
                long giftMine = 0;
                if (giftJson != null) {
                    // The stored total is read only when a mine object is present; without one
                    // both counts start from 0, so the write gives total 1 and mine 1.
                    if (giftJson.has("mine")) {
                        JSONObject mine = giftJson.optJSONObject("mine");
                        if (mine != null) {
                            giftMine = mine.optLong("count");
                            giftTotal = giftJson.optLong("count");
                        }
                    }
                    giftTotal ++;
                    giftMine ++;
                    // After the increment, mine is clamped to 0..1 and the total to at least 1.
                    // Example: stored count 7 with mine.count 0 becomes count 8 with mine.count 1;
                    // stored mine.count 1 becomes 2 and is clamped back to 1.
                    giftMine = giftMine < 0 ? 0 : (giftMine > 1 ? 1 : giftMine);
                    giftTotal = giftTotal < 1 ? 1 : giftTotal;

                    ContentValues cv =  new ContentValues();
                    JSONObject giftJson2 = new JSONObject();
                    giftJson2.put("count", giftTotal);
                    JSONObject mine2 = new JSONObject();
                    mine2.put("count", giftMine);
                    giftJson2.put("mine", mine2);
                    String giftString = giftJson2.toString();
                    cv.put("gift", giftString);
                    mDB.update("show_history", cv, "show_id = ?", selectionArgs);
                    success = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Adds one to gift_total and sets gift_mine to 1 for show rows with this show_id in a single
     * UPDATE, so the increment happens inside SQL rather than as a separate read and write. Ids
     * below 1 return false.
     */
    public boolean updateShowGiftCount(long showId) {
        boolean success = false;
        if (showId < 1) return success;

        Cursor cursor = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String[] selectionArgs = { showId + "" };
            String sql = "update " + TABLE_SHOW + " set " + KEY_SHOW_GIFT_TOTAL + " = gift_total + 1, " + KEY_SHOW_GIFT_MINE + " = 1" + " where " + KEY_SHOW_ID + " = ?;";
            mDB.execSQL(sql, selectionArgs);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Copies the show's gift totals into show table rows with its show_id; unlike
     * updateShowGiftCount(long) it writes absolute values rather than incrementing.
     */
    public boolean updateShowGiftCount(Show show) {
        boolean success = false;
        if (show == null) return success;

        Cursor cursor = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String[] selectionArgs = { show.getId() + "" };

            ContentValues cv =  new ContentValues();
            cv.put(KEY_SHOW_GIFT_TOTAL, show.getGiftTotal());
            cv.put(KEY_SHOW_GIFT_MINE, show.getGiftMine());
            mDB.update("show", cv, KEY_SHOW_ID + " = ?", selectionArgs);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return success;
    }

    /* 通讯录ringtone*/
    public List<String> getContactShowMobileByRingtoneUrl(String ringtoneUrl) {
        // Lists the distinct mobiles of contact rows (is_mine 0, is_xiaomi 0) whose ringtone_url
        // equals ringtoneUrl exactly and whose ringtone_unset is 1. setShowRingtone uses the same
        // filter to clear that flag. Empty input returns an empty list.
        List<String> mobileList = new ArrayList<String>();
        if (TextUtils.isEmpty(ringtoneUrl)) return mobileList;

        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            String sql = "select * from " + TABLE_SHOW
                    + " where is_mine = 0 and is_xiaomi = 0 and ringtone_unset = 1"
                    + " and ringtone_url = ?";
            String[] selectionArgs = { ringtoneUrl };
            cur = mDB.rawQuery(sql, selectionArgs);
            while (cur.moveToNext()) {
                String mobile = cur.getString(cur.getColumnIndex(KEY_SHOW_MOBILE));
                if (!TextUtils.isEmpty(mobile) && !mobileList.contains(mobile)) {
                    mobileList.add(mobile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return mobileList;
    }

    /**
     * Sets ringtone_unset to 0 on the rows getContactShowMobileByRingtoneUrl would list for this
     * URL. Returns true when at least one row changed, so a second call for the same URL returns
     * false.
     */
    public boolean setShowRingtone(String ringtoneUrl) {
        int line = 0;
        if (TextUtils.isEmpty(ringtoneUrl)) return line > 0;

        try {
            mDB = MyDatabaseHelper.getInstance();
            String[] whereArgs = {ringtoneUrl};
            ContentValues cv = new ContentValues();
            cv.put("ringtone_unset", 0);
            String whereClause = "is_mine = 0 and is_xiaomi = 0 and ringtone_unset = 1"
                    + " and ringtone_url = ?";
            line = mDB.update("show", cv, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return line > 0;
    }

    /**
     * Loads a page of non-friend history entries.
     */
    public List<Show> getAllShowHistory(long updateTime, int pageSize) {
        return getAllShowHistory(updateTime, pageSize, false);
    }

    /**
     * Pages through show_history rows of one is_friend kind, newest update_time first, rebuilding
     * each Show from the JSON columns addShowHistory writes. Pass 0 for the first page and the
     * update_time of the last show received for the next one; because the comparison is strictly
     * less-than, rows with exactly that update_time are not returned on the next page. A pageSize
     * below 1 becomes 30.
     */
    public List<Show> getAllShowHistory(long updateTime, int pageSize, boolean isFriend) {
        if (pageSize < 1) {
            pageSize = 30;
        }
        List<Show> resShowList = new ArrayList<Show>();
        Cursor cur = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("select * from ").append("show_history");
            sb.append(" WHERE ").append("is_friend = ").append(isFriend ? 1 : 0);
            if (updateTime > 0) {
                sb.append(" AND ").append("update_time < ").append(updateTime);
            }
            sb.append(" order by update_time").append(" desc ").append("limit ").append(pageSize);
            String sql = sb.toString();
            cur = mDB.rawQuery(sql, null);
            Log.i(TAG, "getAllShowHistory() " + cur.getCount());
            while (cur.moveToNext()) {
                Show show = new Show();
                long showId = cur.getLong(cur.getColumnIndex("show_id"));
                show.setId(showId);

                String ring = cur.getString(cur.getColumnIndex("ring"));
                // Ring and image text are parsed without a local catch, so malformed JSON in
                // either ends the loop through the outer catch, and the shows read before it are
                // still returned.
                if (!TextUtils.isEmpty(ring)) {
                    JSONObject ringJson = new JSONObject(ring);
                    String ringtoneName = ringJson.optString("name");
                    String ringtoneMime = ringJson.optString("mime");
                    String ringtoneUrl = ringJson.optString("url");
                    long ringtoneDuration = ringJson.optLong("duration");
                    long ringtoneRefId = ringJson.optLong("refid");

                    show.setRingtoneTitle(ringtoneName);
                    show.setRingtoneMime(ringtoneMime);
                    show.setRingtoneUrl(ringtoneUrl);
                    show.setRingtoneDuration(ringtoneDuration);
                    show.setRingtoneRefId(ringtoneRefId);
                }

                String image = cur.getString(cur.getColumnIndex("image"));
                if (!TextUtils.isEmpty(image)) {
                    JSONObject imageJson = new JSONObject(image);
                    String imageMime = imageJson.optString("mime");
                    String imageUrl = imageJson.optString("url");
                    long imageRefId = imageJson.optLong("refid");
                    show.setImageMime(imageMime);
                    show.setImageUrl(imageUrl);
                    show.setImageRefId(imageRefId);
                }

                String video = cur.getString(cur.getColumnIndex("video"));
                if (!TextUtils.isEmpty(video)) {
                    // Video JSON has its own catch, so a malformed value only leaves this row's
                    // video fields unset.
                    try {
                        JSONObject videoJson = new JSONObject(video);
                        if (videoJson != null) {
                            show.setVideoUrl(videoJson.optString("url"));
                            show.setVideoMime(videoJson.optString("mime"));
                            show.setVideoDuration(videoJson.optLong("duration"));
                            show.setVideoRefId(videoJson.optLong("refid"));
                            JSONObject snapshotJson = videoJson.optJSONObject("snapshot");
                            if (snapshotJson != null){
                                show.setVideoSnapshotUrl(snapshotJson.optString("url"));
                                show.setVideoSnapshotMime(snapshotJson.optString("mime"));
                            }
                        }
                    } catch (JSONException e) {
                    }
                }

                String label = cur.getString(cur.getColumnIndex("label"));
                show.setLabel(label);

                long refId = cur.getLong(cur.getColumnIndex("refid"));
                show.setRefId(refId);

                long createTime = cur.getLong(cur.getColumnIndex("create_time"));
                show.setCreateTime(createTime);
                long updateTime2 = cur.getLong(cur.getColumnIndex("update_time"));
                show.setUpdateTime(updateTime2);

                String ownerString = cur.getString(cur.getColumnIndex(KEY_SHOW_OWNER));
                String creatorString = cur.getString(cur.getColumnIndex(KEY_SHOW_CREATOR));
                User owner = null;
                User creator = null;
                if (!TextUtils.isEmpty(ownerString)) {
                    try {
                        owner = new UserParser().parse(new JSONObject(ownerString));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(creatorString)) {
                    try {
                        creator = new UserParser().parse(new JSONObject(creatorString));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                show.setOwner(owner);
                show.setCreator(creator);

                String gift = cur.getString(cur.getColumnIndex("gift"));
                // The total is set even when the mine object is missing; in that case gift mine
                // keeps the Show default.
                if (!TextUtils.isEmpty(gift)) {
                    try {
                        JSONObject giftJson = new JSONObject(gift);
                        long giftTotal = giftJson.optLong("count");
                        show.setGiftTotal(giftTotal);
                        JSONObject mine = giftJson.optJSONObject("mine");
                        if (mine != null) {
                            long giftMine = mine.optLong("count");
                            show.setGiftMine(giftMine);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                resShowList.add(show);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return resShowList;
    }

    /**
     * Deletes this show_id's history rows of both is_friend kinds; returns true unless the id is
     * below 1 or the delete throws.
     */
    public boolean deleteShowHistory(long showId) {
        boolean success = false;
        if (showId < 1) return success;
        try {
            mDB = MyDatabaseHelper.getInstance();
             String[] whereArgs = { showId + ""};
            mDB.delete("show_history", "show_id = ?", whereArgs);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Clears every is_friend = 1 history row and leaves non-friend entries; returns false only
     * when the delete throws.
     */
    public boolean deleteShowHistoryFriend() {
        boolean success = true;
        try {
            mDB = MyDatabaseHelper.getInstance();
            mDB.delete("show_history", "is_friend = 1", null);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

}
