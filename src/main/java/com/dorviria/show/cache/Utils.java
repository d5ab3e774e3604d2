package com.dorviria.show.cache;

import android.os.Build;

import java.util.Locale;

/**
 * Platform checks: the running API level and Meizu/Flyme builds.
 */
public class Utils {

	private Utils() {
	}

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	public static boolean hasIceCream() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isMeizu() {
		return contains(Build.MANUFACTURER, "meizu") || contains(Build.BRAND, "meizu");
	}

	/**
	 * Flyme is Meizu's system; its builds name it in the display id.
	 */
	public static boolean isFlyme() {
		return contains(Build.DISPLAY, "flyme");
	}

	private static boolean contains(String value, String part) {
		return value != null && value.toLowerCase(Locale.US).contains(part);
	}
}
