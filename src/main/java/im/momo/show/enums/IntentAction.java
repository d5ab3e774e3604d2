package im.momo.show.enums;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcast actions sent inside the app when the login state or a show changes.
 */
public class IntentAction {
	public static final String ACTION_LOGIN = "im.momo.show.action.LOGIN";
	public static final String ACTION_LOGOUT = "im.momo.show.action.LOGOUT";
	public static final String ACTION_MY_SHOW_CHANGED = "im.momo.show.action.MY_SHOW_CHANGED";
	public static final String ACTION_CONTACT_SHOW_CHANGED = "im.momo.show.action.CONTACT_SHOW_CHANGED";

	private IntentAction() {
	}

	public static void sendLoginBroadCast(Context context) {
		send(context, ACTION_LOGIN);
	}

	public static void sendLogoutBroadCast(Context context) {
		send(context, ACTION_LOGOUT);
	}

	public static void sendMyShowChangedBroadCast(Context context) {
		send(context, ACTION_MY_SHOW_CHANGED);
	}

	public static void sendContactShowChangedBroadCast(Context context) {
		send(context, ACTION_CONTACT_SHOW_CHANGED);
	}

	private static void send(Context context, String action) {
		if (context != null) {
			Intent intent = new Intent(action);
			// only this app's receivers get it
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}
}
