package im.momo.show.call.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Tells the devices apart on which the call overlays behave differently.
 */
public class ModelMatcher {

	private static final String MIUI_HOME_PACKAGE = "com.miui.home";

	/**
	 * True on stock Android (Google's own devices), where the full-screen overlay covers the
	 * system call screen without conflicts, so it is the default there.
	 */
	public static final boolean isPerfect = "Google".equalsIgnoreCase(Build.MANUFACTURER)
			|| (Build.MODEL != null && (Build.MODEL.startsWith("Nexus") || Build.MODEL.startsWith("Pixel")));

	/**
	 * Xiaomi's first phone (models "MI-ONE ..."), whose status bar overlaps the top of a
	 * full-screen overlay.
	 */
	public static boolean isMiOne() {
		return Build.MODEL != null && Build.MODEL.toUpperCase().startsWith("MI-ONE");
	}

	/**
	 * True when the MIUI launcher is installed, i.e. the phone runs MIUI.
	 */
	public static boolean isMIUI(Context context) {
		try {
			context.getPackageManager().getPackageInfo(MIUI_HOME_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
