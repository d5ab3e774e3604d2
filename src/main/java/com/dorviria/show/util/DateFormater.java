package com.dorviria.show.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Text for timestamps and durations shown in lists, timers and players.
 */
public class DateFormater {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	/** Server times come in seconds; anything below this is taken as seconds, not millis. */
	private static final long SECONDS_LIMIT = 100000000000L;

	/**
	 * A relative time for recent moments ("刚刚", "5分钟前", "3小时前", "昨天 08:30"), else the
	 * date. Accepts seconds or milliseconds since the epoch; 0 gives "".
	 */
	public static String getTime(long time) {
		if (time <= 0) {
			return "";
		}
		long millis = time < SECONDS_LIMIT ? time * 1000L : time;
		long now = System.currentTimeMillis();
		long diff = now - millis;
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return (diff / MINUTE) + "分钟前";
		}

		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		Date date = new Date(millis);
		if (isSameDay(then, today)) {
			return (diff / HOUR) + "小时前";
		}
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(then, yesterday)) {
			return "昨天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		}
		if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
	}

	/**
	 * A timer display: "mm:ss", or "h:mm:ss" from one hour on. For example 65000 gives "01:05".
	 */
	public static String milliSecondsToDefaultTimer(long millis) {
		if (millis < 0) {
			millis = 0;
		}
		long totalSeconds = millis / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/**
	 * A length for reading: for example 65000 gives "1分05秒" and 30000 gives "30秒".
	 */
	public static String milliSecondsToDisplayTime(long millis) {
		if (millis < 0) {
			millis = 0;
		}
		long totalSeconds = millis / 1000;
		long minutes = totalSeconds / 60;
		long seconds = totalSeconds % 60;
		if (minutes > 0) {
			return String.format(Locale.US, "%d分%02d秒", minutes, seconds);
		}
		return seconds + "秒";
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
