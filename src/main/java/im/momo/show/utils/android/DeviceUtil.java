package im.momo.show.utils.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Network state and device identifiers. Identifiers the app may not read come back as "".
 */
public class DeviceUtil {
	private static final String TAG = "DeviceUtil";

	private DeviceUtil() {
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getIMSI(Context context) {
		TelephonyManager tm = getTelephonyManager(context);
		if (tm == null) {
			return "";
		}
		try {
			return nullToEmpty(tm.getSubscriberId());
		} catch (SecurityException e) {
			Log.w(TAG, "no permission to read the IMSI");
			return "";
		}
	}

	public static String getDeviceID(Context context) {
		TelephonyManager tm = getTelephonyManager(context);
		if (tm == null) {
			return "";
		}
		try {
			return nullToEmpty(tm.getDeviceId());
		} catch (SecurityException e) {
			Log.w(TAG, "no permission to read the device id");
			return "";
		}
	}

	public static String getMac(Context context) {
		if (context == null) {
			return "";
		}
		Context app = context.getApplicationContext();
		WifiManager wifi = (WifiManager) (app != null ? app : context)
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return "";
		}
		try {
			WifiInfo info = wifi.getConnectionInfo();
			return info == null ? "" : nullToEmpty(info.getMacAddress());
		} catch (SecurityException e) {
			Log.w(TAG, "no permission to read the MAC address");
			return "";
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		if (context == null) {
			return null;
		}
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
