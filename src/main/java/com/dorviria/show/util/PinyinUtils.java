package com.dorviria.show.util;

import android.os.Handler;
import android.os.Message;

import com.dorviria.show.types.Contact;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pinyin for contact names, and the sorting and searching of contacts by it. A name's pinyin is
 * its syllables in lowercase without tones, separated by spaces ("张三" gives "zhang san");
 * characters that are not Chinese are kept, lowercased, as words of their own.
 */
public class PinyinUtils {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	private PinyinUtils() {
	}

	/**
	 * The pinyin of name as described above; "" for null. A character with several readings
	 * takes the first.
	 */
	public static String getPinyin(String name) {
		if (name == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean inWord = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String syllable = toPinyin(c);
			if (syllable != null) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(syllable);
				inWord = false;
			} else if (Character.isWhitespace(c)) {
				inWord = false;
			} else {
				if (!inWord && sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(Character.toLowerCase(c));
				inWord = true;
			}
		}
		return sb.toString();
	}

	private static String toPinyin(char c) {
		if (c < 0x80) {
			return null;
		}
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (readings != null && readings.length > 0) {
				return readings[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String pinyinOf(Contact contact) {
		String pinyin = contact.getNamePinyin();
		if (pinyin == null || pinyin.length() == 0) {
			pinyin = getPinyin(contact.getFormatName());
		}
		return pinyin;
	}

	/**
	 * Orders contacts by pinyin, A to Z; names that do not start with a letter come last.
	 */
	public static class PinYinComparator implements Comparator<Contact> {
		private static final PinYinComparator INSTANCE = new PinYinComparator();

		public static PinYinComparator getInstance() {
			return INSTANCE;
		}

		@Override
		public int compare(Contact lhs, Contact rhs) {
			String p1 = pinyinOf(lhs);
			String p2 = pinyinOf(rhs);
			boolean letter1 = startsWithLetter(p1);
			boolean letter2 = startsWithLetter(p2);
			if (letter1 != letter2) {
				return letter1 ? -1 : 1;
			}
			int result = p1.compareTo(p2);
			if (result == 0) {
				result = nullToEmpty(lhs.getFormatName()).compareTo(nullToEmpty(rhs.getFormatName()));
			}
			if (result == 0) {
				result = nullToEmpty(lhs.getPrimePhoneNumber()).compareTo(
						nullToEmpty(rhs.getPrimePhoneNumber()));
			}
			return result;
		}

		private static boolean startsWithLetter(String s) {
			if (s.length() == 0) {
				return false;
			}
			char c = s.charAt(0);
			return c >= 'a' && c <= 'z';
		}
	}

	/**
	 * Searches the contact list set with setToBeFilteredContactsList. A contact matches when its
	 * name or number contains the text, or when the text spells its pinyin initials ("zs" for
	 * "张三"); with full pinyin supported, syllables may also be typed in full or in part
	 * ("zhangs", "zhsan").
	 */
	public static class ContactFilter {
		/** Message what for the result list sent to the handler. */
		public static final int MSG_FILTER_RESULT = 1;

		private static List<Contact> sContacts = new ArrayList<Contact>();
		private static boolean sQuanpinSupported = false;
		private static Handler sHandler = null;

		public static synchronized void setToBeFilteredContactsList(List<Contact> contacts) {
			sContacts = contacts != null ? contacts : new ArrayList<Contact>();
		}

		public static synchronized void setQuanpinSupported(boolean supported) {
			sQuanpinSupported = supported;
		}

		/**
		 * When set, every result of doFilter is also sent there as message MSG_FILTER_RESULT.
		 */
		public static synchronized void setHandler(Handler handler) {
			sHandler = handler;
		}

		/**
		 * The matching contacts in list order; all of them for empty text.
		 */
		public static List<Contact> doFilter(String text) {
			List<Contact> contacts;
			boolean quanpin;
			Handler handler;
			synchronized (ContactFilter.class) {
				contacts = sContacts;
				quanpin = sQuanpinSupported;
				handler = sHandler;
			}
			List<Contact> result = new ArrayList<Contact>();
			String key = text == null ? "" : text.trim().toLowerCase(Locale.US);
			if (key.length() == 0) {
				result.addAll(contacts);
			} else {
				String compactKey = key.replace(" ", "");
				for (Contact contact : contacts) {
					if (matches(contact, key, compactKey, quanpin)) {
						result.add(contact);
					}
				}
			}
			if (handler != null) {
				Message msg = handler.obtainMessage(MSG_FILTER_RESULT, Collections.unmodifiableList(result));
				handler.sendMessage(msg);
			}
			return result;
		}

		private static boolean matches(Contact contact, String key, String compactKey,
				boolean quanpin) {
			String name = nullToEmpty(contact.getFormatName()).toLowerCase(Locale.US);
			if (name.contains(key)) {
				return true;
			}
			String number = nullToEmpty(contact.getPrimePhoneNumber());
			if (number.contains(compactKey)) {
				return true;
			}
			String pinyin = pinyinOf(contact);
			if (pinyin.length() == 0) {
				return false;
			}
			String[] syllables = pinyin.split(" ");
			StringBuilder initials = new StringBuilder();
			for (String s : syllables) {
				if (s.length() > 0) {
					initials.append(s.charAt(0));
				}
			}
			if (initials.indexOf(compactKey) >= 0) {
				return true;
			}
			if (!quanpin) {
				return false;
			}
			if (pinyin.replace(" ", "").contains(compactKey)) {
				return true;
			}
			for (int start = 0; start < syllables.length; start++) {
				if (matchSyllables(syllables, start, compactKey, 0)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Whether key, from pos on, is spelt by prefixes of consecutive syllables from index on.
		 */
		private static boolean matchSyllables(String[] syllables, int index, String key, int pos) {
			if (pos == key.length()) {
				return true;
			}
			if (index >= syllables.length) {
				return false;
			}
			String syllable = syllables[index];
			int max = Math.min(syllable.length(), key.length() - pos);
			for (int len = max; len >= 1; len--) {
				if (key.regionMatches(pos, syllable, 0, len)
						&& matchSyllables(syllables, index + 1, key, pos + len)) {
					return true;
				}
			}
			return false;
		}
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
