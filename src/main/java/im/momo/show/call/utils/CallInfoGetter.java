/*
 * Looks up a contact's formatted name and a location string for a phone number and hands both to a
 * CallInfoWatcher in one CallInfoHolder. The callback runs on whatever thread executes run, so a
 * watcher must switch threads itself before touching views.
 */
package im.momo.show.call.utils;

import android.content.Context;
import android.util.Log;

import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.types.Contact;
import com.dorviria.show.util.PhoneNumberLocation;

public class CallInfoGetter implements Runnable {
	private static final String TAG = "CallInfoGetter";
	public static class CallInfoHolder {
		/**
		 * Empty string when no contact matches the number.
		 */
		public String name;
		/**
		 * Concatenation of the first two location entries, or null when fewer than two are
		 * returned.
		 */
		public String where;
	}
	
	/**
	 * 通过实现此接口回调返回值
	 * 建议实现方自己post到handler里面，降低调用方的限制
	 *
	 */
	public interface CallInfoWatcher {
		public void onCallInfoGot(CallInfoHolder holder);
	}
	
	private Context context;
	private String number;
	private CallInfoWatcher watcher;
	public CallInfoGetter(CallInfoWatcher watcher,Context context,String number) {
		this.watcher = watcher;
		this.context = context;
		this.number = number;
	}
	
	@Override
	public void run() {
		Contact contact = ContactManager.GetInstance().getContactBriefByMobile(context, number);
		// 1. get name
		String name = "";
		if (contact != null) {
		    name = contact.getFormatName();
		}
		// 2. get the location information
		String[] locationInfos = PhoneNumberLocation.getInfo(number);
		Log.i(TAG, "location info got");
		String s = null;
		// Example: entries A and B give "AB". A null array or a single entry leaves the value
		// null, and entries after the second are ignored.
		if (locationInfos != null && locationInfos.length >= 2) {
			s = locationInfos[0] + locationInfos[1];
		}
		CallInfoHolder holder = new CallInfoHolder();
		holder.name = name;
		holder.where = s;
		watcher.onCallInfoGot(holder);
	}

}
