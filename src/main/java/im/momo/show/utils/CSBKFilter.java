/*
 * Shows a management menu only to devices whose IMSI is on a fixed list. checkAvailable reads the
 * IMSI through DeviceUtil, compares it with that list and sets a static flag, which available()
 * returns. The two dialog methods map each tapped item's position to a call on the shared
 * AsyncMomoShow singleton. setEditorChoice and removeEditorChoice build EditorChoice records for
 * the same addEditorChoice call. None of the dialog or editor-choice methods read the flag
 * themselves.
 */
package im.momo.show.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import im.momo.show.async.AsyncMomoShow;
import im.momo.show.async.AsyncMomoShowFactory;
import im.momo.show.interfaces.types.csbk.EditorChoice;
import im.momo.show.utils.android.DeviceUtil;

/**
 * 用于过滤一些敏感的功能
 */
public class CSBKFilter {

	/**
	 * Starts false and only checkAvailable sets it, always to true; nothing in this class resets
	 * it, so one match keeps it true from then on.
	 */
	private static boolean enabled = false;

	/* 允许使用管理选项的IMSI */
	private final static String[] whiteList = {"460000000000001","460000000000002"};

	/**
	 * Leaves the flag unchanged when the IMSI is null or empty or matches no entry; the loop stops
	 * at the first exact match.
	 */
	public static void checkAvailable(Context context) {
		String imsi = DeviceUtil.getIMSI(context);
		if (!TextUtils.isEmpty(imsi)) {
			for (int i = 0; i < whiteList.length; i++) {
				if (whiteList[i].equals(imsi)) {
					enabled = true;
					break;
				}
			}
		}
	}

	public static boolean available() {
		return enabled;
	}

	/**
	 * The position of each entry in items selects the switch case, so reordering or inserting
	 * entries means the cases must change to match.
	 */
	public static void chooseCsbkOptions(final Context context, final long showID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final CharSequence[] items = {"精选", "取消精选", "设置为模板","设置为好友可见"};
		builder.setTitle("管理选项");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Fetched again on every tap, though only cases 2 and 3 use it.
				AsyncMomoShow momoShow = AsyncMomoShowFactory.getSingleton();
				switch (item) {
					case 0: // 精选
						CSBKFilter.setEditorChoice(context, showID);
						break;
					case 1: // 取消精选
						CSBKFilter.removeEditorChoice(context, showID);
						break;
					case 2: // 设置为模板
						momoShow.addTemplate(showID);
						break;
					case 3: // 设置为好友可见
					    // Sends the device's own IMSI along with access range 1 for this show.
					    momoShow.setAccessControl(showID, DeviceUtil.getIMSI(context), 1);
					    break;
					default:
						break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * A dialog with one entry: position 0 removes the given template, and any other index does
	 * nothing.
	 */
	public static void  removeTemplate(final Context context, final long templateID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final CharSequence[] items = {"取消模板"};
		builder.setTitle("管理选项");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				AsyncMomoShow momoShow = AsyncMomoShowFactory.getSingleton();
				switch (item) {

					case 0: // 删除模板
						momoShow.removeTemplate(templateID);
						break;
					default:
						break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void setEditorChoice(final Context context, final long showID) {
		EditorChoice ec = new EditorChoice();
		ec.setImsi(DeviceUtil.getIMSI(context));
		ec.setId(showID);
		AsyncMomoShow momoShow = AsyncMomoShowFactory.getSingleton();
		momoShow.addEditorChoice(ec);
	}

	/**
	 * Differs from setEditorChoice only by setting the nice coefficient to 0 before making the
	 * same addEditorChoice call.
	 */
	public static void removeEditorChoice(final Context context, final long showID) {
		EditorChoice ec = new EditorChoice();
		ec.setImsi(DeviceUtil.getIMSI(context));
		ec.setId(showID);
		ec.setNiceCoefficient(0);
		AsyncMomoShow momoShow = AsyncMomoShowFactory.getSingleton();
		momoShow.addEditorChoice(ec);
	}

}
