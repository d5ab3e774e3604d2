/*
 * Keeps the signed-in user's profile and credentials in static fields, mirrored to ConfigHelper so
 * they outlive the process. Each getter reloads its field from config when the in-memory copy is
 * empty. Each setter writes memory and config together. The class also derives a device
 * identifier, tracks SMS send/verify and first-run flags in profile files and config, and checks
 * whether the two third-party weibo tokens are still valid. Most methods use mAppContext, so
 * setAppContext must run before them.
 */
package com.dorviria.show.buss;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.tencent.TencentAuthoSharePreference;
import com.dorviria.show.util.weibo.AuthoSharePreference;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalManager {
	private static final String TAG = "GlobalManager";
	public static final int CLIENT_ID = 1;
	public static final int APP_ID = 29;
	public static final boolean UPGRADE_IS_BETA = false;
	public static final String UPGRADE_INSTALL_ID = "momo";
	public static final String FLURRY_STRING = "FLURRY_API_KEY_PLACEHOLDER";

	public static final String XIAOMI_PHONE = "13612345678";

	/**
	 * Unlike the other cached fields, getMobile does not reload this from config. It is filled
	 * only by init, setMobile or setOauthInfo.
	 */
	private static String mMobile = "";

	/**
	 * Used by ConfigHelper.getInstance and getSystemService in most methods here. It stays null
	 * until setAppContext is called.
	 */
	public static Context mAppContext = null;

	/**
	 * Zero here, and "" in the string fields below, mean "not loaded yet". The matching getter
	 * takes that as the cue to read config again.
	 */
	private static long mUid = 0;
	private static String mName = "";
	private static String mNickName = "";
	private static String mAvatar = "";
	private static String mOauthToken = "";
	private static String mOauthTokenSecret = "";
	private static String mQName = "";

	public static final String DEFAULT_ZONE_CODE = "86";

	public static String getMobile() {
		return mMobile;
	}

	/**
	 * Updates memory first and then persists, so a later reload from config returns the same
	 * value.
	 */
	public static void setMobile(String mMobile) {
		GlobalManager.mMobile = mMobile;
		ConfigHelper cHelper = ConfigHelper.getInstance(mAppContext);
		cHelper.saveKey(ConfigHelper.CONFIG_KEY_MOBILE, GlobalManager.mMobile);
	}

	/**
	 * Lazy reload, so a fresh process still sees the last saved name. The nickname, avatar, token,
	 * secret and qname getters follow the same pattern.
	 */
	public static String getName() {
		if (TextUtils.isEmpty(mName)) {
			final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
			mName = ch.loadKey(ConfigHelper.CONFIG_KEY_NAME);
		}

		return mName;
	}

	public static void setName(String name) {
		GlobalManager.mName = name;
		ConfigHelper cHelper = ConfigHelper.getInstance(mAppContext);
		cHelper.saveKey(ConfigHelper.CONFIG_KEY_NAME, GlobalManager.mName);
	}

	public static String getNickname() {
		if (TextUtils.isEmpty(mNickName)) {
			final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
			mNickName = ch.loadKey(ConfigHelper.CONFIG_KEY_NICK_NAME);
		}

		return mNickName;
	}

	public static void setNickname(String nickname) {
		GlobalManager.mNickName = nickname;
		ConfigHelper cHelper = ConfigHelper.getInstance(mAppContext);
		cHelper.saveKey(ConfigHelper.CONFIG_KEY_NICK_NAME, GlobalManager.mNickName);
	}

	/**
	 * Any value below 1 counts as unloaded. If nothing is stored, the default of 0 keeps the uid
	 * unloaded, so hasLogined stays false.
	 */
	public static long getUid() {
		if (mUid < 1) {
			final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
			mUid = ch.loadLongKey(ConfigHelper.CONFIG_KEY_UID, 0);
		}

		return mUid;
	}

	public static void setUid(long uid) {
		GlobalManager.mUid = uid;
		ConfigHelper cHelper = ConfigHelper.getInstance(mAppContext);
		cHelper.saveLongKey(ConfigHelper.CONFIG_KEY_UID, GlobalManager.mUid);
	}

	public static String getAvatar() {
		if (TextUtils.isEmpty(mAvatar)) {
			final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
			mAvatar = ch.loadKey(ConfigHelper.CONFIG_KEY_AVATAR);
		}

		return mAvatar;
	}

	public static void setAvatar(String avatar) {
		GlobalManager.mAvatar = avatar;
		ConfigHelper cHelper = ConfigHelper.getInstance(mAppContext);
		cHelper.saveKey(ConfigHelper.CONFIG_KEY_AVATAR, GlobalManager.mAvatar);
	}

	public static void setOauthToken(String oauthToken) {
		GlobalManager.mOauthToken = oauthToken;
		ConfigHelper cHelper = ConfigHelper.getInstance(mAppContext);
		cHelper.saveKey(ConfigHelper.CONFIG_KEY_OAUTH_TOKEN, GlobalManager.mOauthToken);
	}

	public static String getOauthToken() {
		if (TextUtils.isEmpty(mOauthToken)) {
			final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
			mOauthToken = ch.loadKey(ConfigHelper.CONFIG_KEY_OAUTH_TOKEN);
		}

		return mOauthToken;
	}

	public static void setOauthTokenSecret(String oauthTokenSecret) {
		GlobalManager.mOauthTokenSecret = oauthTokenSecret;
		ConfigHelper cHelper = ConfigHelper.getInstance(mAppContext);
		cHelper.saveKey(ConfigHelper.CONFIG_KEY_OAUTH_TOKEN_SECRET,
				GlobalManager.mOauthTokenSecret);
	}

	public static String getOauthTokenSecret() {
		if (TextUtils.isEmpty(mOauthTokenSecret)) {
			final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
			mOauthTokenSecret = ch.loadKey(ConfigHelper.CONFIG_KEY_OAUTH_TOKEN_SECRET);
		}

		return mOauthTokenSecret;
	}

	public static void setQName(String qname) {
		GlobalManager.mQName = qname;
		ConfigHelper cHelper = ConfigHelper.getInstance(mAppContext);
		cHelper.saveKey(ConfigHelper.CONFIG_KEY_QUEUE_NAME, GlobalManager.mQName);
	}

	public static String getQName() {
		if (TextUtils.isEmpty(mQName)) {
			final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
			mQName = ch.loadKey(ConfigHelper.CONFIG_KEY_QUEUE_NAME);
		}

		return mQName;
	}

	/**
	 * All three must hold: a uid of at least 1, a non-empty token and a non-empty secret. Each
	 * getter may read config on this call.
	 */
	public static boolean hasLogined() {
		return getUid() >= 1 && !TextUtils.isEmpty(getOauthToken())
				&& !TextUtils.isEmpty(getOauthTokenSecret());
	}

	public static boolean hasNickname() {
		return !TextUtils.isEmpty(getNickname());
	}

	/**
	 * Reuses the guid already stored in the profile file. Otherwise it builds one from the device
	 * IDs, or falls back to a random one.
	 */
	public static String getGuid() {
		final FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_PROFILE);
		// 已经存在的
		String guid = ft.getProfileGuid();
		if (TextUtils.isEmpty(guid)) {
			final String imsi = getDeviceIMSI();
			final String imei = getDeviceIMEI();
			final String mac = getMacAddress();
			// The hash needs the IMSI plus at least one of IMEI or MAC. The input looks like
			// "c_1_m_<md5 mac>_e_<md5 imei>_s<md5 imsi>", and the MD5 of that whole string is the
			// guid.
			if (!TextUtils.isEmpty(imsi)
					&& (!TextUtils.isEmpty(imei) || !TextUtils.isEmpty(mac))) {
				final StringBuilder sb = new StringBuilder();
				sb.append("c_").append(CLIENT_ID);
				sb.append("_m_").append(FileToolkit.calculateMd5(mac));
				sb.append("_e_").append(FileToolkit.calculateMd5(imei));
				sb.append("_s").append(FileToolkit.calculateMd5(imsi));
				guid = FileToolkit.calculateMd5(sb.toString());
			} else {
				// 不得已的办法
				guid = CLIENT_ID + "_" + UUID.randomUUID().toString();
			}

			// A failed save is only logged; the guid just built is still returned.
			final boolean success = ft.setProfileGuid(guid);
			if (!success) {
				Log.e(TAG, "create uuid failed");
			}
		}

		return guid;
	}

	public static String getSmsGuidWithoutFix(Context context) {
		final String guid = FileToolkit.getProfile(context, "sms_guid.ini",
				"guid");
		return guid;
	}

	public static String getSmsGuid(Context context) {
		String guid = FileToolkit.getProfile(context, "sms_guid.ini", "guid");
		if (TextUtils.isEmpty(guid)) {
		}

		return guid;
	}

	public static String getSmsImsi(Context context) {
		final String guid = FileToolkit.getProfile(context, "sms_imsi.ini",
				"imsi");
		return guid;
	}

	/**
	 * Any non-empty stored value counts as sent; the content is not checked.
	 */
	public static boolean isSendSms(Context context) {
		final String sendSms = FileToolkit.getProfile(context, "sms.ini",
				"send_sms");
		return !TextUtils.isEmpty(sendSms);
	}

	/**
	 * Marks the SMS as sent in the profile file, records the send time and clears the verified
	 * flag. From then on needVerifySms reports true until setVerifySms runs.
	 */
	public static void setSendSms(Context context) {
		// 文本里记录
		// 是否发送了短信
		// 验证超时时间
		// 是否需验证过
		final String hadSendSms = "1";
		FileToolkit.setProfile(context, "sms.ini", "send_sms", hadSendSms);

		// The send time starts the 180-second window that needVerifySms checks after verification.
		final long nowTime = System.currentTimeMillis();
		final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
		ch.saveLongKey(ConfigHelper.CONFIG_KEY_SMS_TIME, nowTime);
		ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_SMS_VERIFY, false);
	}

	public static void setFirstLaunched(Context context) {
		FileToolkit.setProfile(context, "first_launch.ini",
				ConfigHelper.CONFIG_KEY_IS_FIRST_RUN, "0");
		final ConfigHelper ch = ConfigHelper.getInstance(context);
		ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_IS_FIRST_RUN, false);
	}

	/**
	 * A stored "0" in the file decides false. Otherwise the config flag is used, defaulting to
	 * true, so a device with neither record counts as a first launch.
	 */
	public static boolean isFirstLauncher(Context context) {
		final String firstLauncher = FileToolkit.getProfile(context,
				"first_launch.ini", ConfigHelper.CONFIG_KEY_IS_FIRST_RUN);
		if (TextUtils.isEmpty(firstLauncher) || !firstLauncher.equals("0")) {
			final ConfigHelper ch = ConfigHelper.getInstance(context);
			return ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_IS_FIRST_RUN, true);
		}

		return false;
	}

	public static boolean setSmsImsi(Context context, String imsi) {
		return FileToolkit.setProfile(context, "sms_imsi.ini", "imsi", imsi);
	}

	public static boolean setSmsGuid(Context context, String guid) {
		return FileToolkit.setProfile(context, "sms_guid.ini", "guid", guid);
	}

	/**
	 * No send flag gives false, and sent but unverified gives true. Once verified, it is true only
	 * within 180 s of the send time. Example: sent at t, verified, checked at t+200000 ms; 200000
	 * > 180000, so false.
	 */
	public static boolean needVerifySms(Context context) {
		final String sendSms = FileToolkit.getProfile(context, "sms.ini",
				"send_sms");
		if (!TextUtils.isEmpty(sendSms)) {
			final ConfigHelper ch = ConfigHelper.getInstance(context);
			// 是否已经验证
			final boolean isVerify = ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_SMS_VERIFY,
					false);
			if (!isVerify) {
				// 未验证
				return true;
			}
			// 验证后超时，
			final long sendTime = ch.loadLongKey(ConfigHelper.CONFIG_KEY_SMS_TIME, 0);
			final long nowTime = System.currentTimeMillis();
			final long gapTime = 180 * 1000;
			if (nowTime - sendTime > gapTime) {
				return false;
			}
			return true;
		}

		return false;
	}

	public static void setVerifySms(Context context) {
		final ConfigHelper ch = ConfigHelper.getInstance(context);
		ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_SMS_VERIFY, true);
	}

	/**
	 * Reads the config cache first, then TelephonyManager. Only a non-empty result is saved, so an
	 * empty one is looked up again on each call.
	 */
	public static String getDeviceIMEI() {
		final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
		String imei = ch.loadKey(ConfigHelper.CONFIG_KEY_IMEI);
		if (TextUtils.isEmpty(imei)) {
			final TelephonyManager tm = (TelephonyManager) mAppContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			if (!TextUtils.isEmpty(imei)) {
				ch.saveKey(ConfigHelper.CONFIG_KEY_IMEI, imei);
			}
		}

		return imei;
	}

	/**
	 * Same cache-then-system lookup as getDeviceIMEI, using the subscriber id.
	 */
	public static String getDeviceIMSI() {
		final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
		String imsi = ch.loadKey(ConfigHelper.CONFIG_KEY_IMSI);
		if (TextUtils.isEmpty(imsi)) {
			final TelephonyManager tm = (TelephonyManager) mAppContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();
			if (!TextUtils.isEmpty(imsi)) {
				ch.saveKey(ConfigHelper.CONFIG_KEY_IMSI, imsi);
			}
		}

		return imsi;
	}

	/**
	 * Same cache-then-system lookup, taking the MAC from the current Wi-Fi connection info.
	 */
	public static String getMacAddress() {
		final ConfigHelper ch = ConfigHelper.getInstance(mAppContext);
		String mac = ch.loadKey(ConfigHelper.CONFIG_KEY_MAC);
		if (TextUtils.isEmpty(mac)) {
			WifiManager wifi = (WifiManager) mAppContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();

			mac = info.getMacAddress();
			if (!TextUtils.isEmpty(mac)) {
				ch.saveKey(ConfigHelper.CONFIG_KEY_MAC, mac);
			}
		}

		return mac;
	}

	public static boolean logout(Context context) {
		Log.d(TAG, "logout");
		Log.d(TAG, "logout step1");
		final ConfigHelper ch = ConfigHelper.getInstance(context);

		// remove static values
		mUid = 0;
		mName = "";
		mNickName = "";
		mAvatar = "";
		mOauthToken = "";
		mOauthTokenSecret = "";
		mQName = "";
		mMobile = "";

		ch.removeKey(ConfigHelper.CONFIG_KEY_UID);
		ch.removeKey(ConfigHelper.CONFIG_KEY_NAME);
		ch.removeKey(ConfigHelper.CONFIG_KEY_NICK_NAME);
		ch.removeKey(ConfigHelper.CONFIG_KEY_AVATAR);
		ch.removeKey(ConfigHelper.CONFIG_KEY_OAUTH_TOKEN);
		ch.removeKey(ConfigHelper.CONFIG_KEY_OAUTH_TOKEN_SECRET);
		ch.removeKey(ConfigHelper.CONFIG_KEY_QUEUE_NAME);
		ch.removeKey(ConfigHelper.CONFIG_KEY_MOBILE);
		Log.d(TAG, "logout step2");

		Log.d(TAG, "logout step3");
		// Device IDs, the profile guid and the SMS sent/first-run flags are kept; only the SMS
		// guid is blanked. The method always returns true.
		setSmsGuid(context, "");

		return true;
	}

	public static void setAppContext(Context c) {
		// Keeps the application context, not the one passed in, so the static field does not hold
		// an Activity.
		mAppContext = c.getApplicationContext();
	}

	/**
	 * Preloads every cached field using the given context rather than mAppContext.
	 */
	public static void init(Context context) {
		ConfigHelper cHelper = ConfigHelper.getInstance(context);
		mUid = cHelper.loadLongKey(ConfigHelper.CONFIG_KEY_UID, 0);
		mName = cHelper.loadKey(ConfigHelper.CONFIG_KEY_NAME);
		mNickName = cHelper.loadKey(ConfigHelper.CONFIG_KEY_NICK_NAME);
		mAvatar = cHelper.loadKey(ConfigHelper.CONFIG_KEY_AVATAR);
		mOauthToken = cHelper.loadKey(ConfigHelper.CONFIG_KEY_OAUTH_TOKEN);
		mOauthTokenSecret = cHelper.loadKey(ConfigHelper.CONFIG_KEY_OAUTH_TOKEN_SECRET);
		mQName = cHelper.loadKey(ConfigHelper.CONFIG_KEY_QUEUE_NAME);
		mMobile = cHelper.loadKey(ConfigHelper.CONFIG_KEY_MOBILE);
	}

	/**
	 * getLong/getString throw JSONException if uid, name, nickname, avatar, oauth_token or
	 * oauth_token_secret is missing, and nothing is saved in that case. qname and mobile are
	 * optional and give "" when absent.
	 */
	public static void parseLoginInfo(String response, String mobile)
			throws JSONException {
		JSONObject j = new JSONObject(response);
		long uid = j.getLong("uid");
		String name = j.getString("name");
		String nickname = j.getString("nickname");
		String avatar = j.getString("avatar");
		String oauthToken = j
				.getString("oauth_token");
		String oauthTokenSecret = j
				.getString("oauth_token_secret");
		String qname = j.optString("qname");

		String mobileString = j.optString("mobile");
		// A non-empty mobile in the response overrides the argument.
		if (!TextUtils.isEmpty(mobileString)) {
			mobile = mobileString;
		}
		GlobalManager.setOauthInfo(uid, name, nickname, avatar, oauthToken,
				oauthTokenSecret, qname, mobile);

	}

	/**
	 * Each setter persists on its own, in this order, so an exception midway leaves the earlier
	 * fields saved.
	 */
	public static void setOauthInfo(long uid, String name, String nickname,
			String avatar, String oauthToken, String oauthTokenSecret,
			String qname, String mobile) {
		GlobalManager.setUid(uid);
		GlobalManager.setName(name);
		GlobalManager.setNickname(nickname);
		GlobalManager.setAvatar(avatar);
		GlobalManager.setOauthToken(oauthToken);
		GlobalManager.setOauthTokenSecret(oauthTokenSecret);
		GlobalManager.setQName(qname);
		GlobalManager.setMobile(mobile);
	}

	/**
	 * Returns the "error" field, or "" if the field is absent. If the response is not JSON, the
	 * raw text is returned instead; null or empty input gives "".
	 */
	public static String parseErrorString(String response) {
		String error = "";
		try {
			JSONObject jsonObj = new JSONObject(response);
			error = jsonObj.optString("error");

		} catch (Exception e) {
			e.printStackTrace();

			if (response != null && response.length() > 0) {
				error = response;
			}
		}
		return error;
	}

	/**
	 * Bound means a non-empty token and now < expires seconds × 1000 + start ms. Example: expires
	 * "3600" and start 1000000 give a deadline of 4600000 ms. Missing values default to 0, which
	 * makes the deadline 0 and the result false.
	 */
	public static boolean isBindSinaWeibo(Context context) {
		final String sinaToken = AuthoSharePreference.getToken(context);
		final String sinaExpriesInString = AuthoSharePreference
				.getExpires(context);
		final String sinaExpriesStartString = AuthoSharePreference
				.getExpiresStart(context);
		long sinaExpriesIn = 0;
		if (sinaExpriesInString != null && sinaExpriesInString.length() > 0) {
			// Long.valueOf throws NumberFormatException on non-numeric text. It is not caught
			// here, unlike in the Tencent variant.
			sinaExpriesIn = Long.valueOf(sinaExpriesInString);
		}

		long sinaExpriesStart = 0;
		if (sinaExpriesStartString != null && sinaExpriesStartString.length() > 0) {
			sinaExpriesStart = Long.valueOf(sinaExpriesStartString);
		}

		final boolean isExpries = !TextUtils.isEmpty(sinaToken)
				&& (System.currentTimeMillis() < (sinaExpriesIn * 1000L + sinaExpriesStart));
		return isExpries;
	}

	/**
	 * Same expiry rule as the Sina check, but any exception, such as a non-numeric stored value,
	 * yields false.
	 */
	public static boolean isBindTencentWeibo(Context context) {
		try {
			final String tencentToken = TencentAuthoSharePreference
					.getToken(context);
			final String tencentExpriesInString = TencentAuthoSharePreference
					.getExpires(context);
			final String tencentExpriesStartString = TencentAuthoSharePreference
					.getExpiresStart(context);
			long tencentExpriesIn = 0;
			if (tencentExpriesInString != null
					&& tencentExpriesInString.length() > 0) {
				tencentExpriesIn = Long.valueOf(tencentExpriesInString);
			}

			long tencentExpriesStart = 0;
			if (tencentExpriesStartString != null
					&& tencentExpriesStartString.length() > 0) {
				tencentExpriesStart = Long.valueOf(tencentExpriesStartString);
			}

			final boolean isExpries = !TextUtils.isEmpty(tencentToken)
					&& (System.currentTimeMillis() < (tencentExpriesIn * 1000L + tencentExpriesStart));
			return isExpries;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
