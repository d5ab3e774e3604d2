package com.dorviria.show.buss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.db.MyDatabaseHelper;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.types.Contact;
import com.dorviria.show.types.ContactBrief;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.PinyinUtils;
import com.dorviria.show.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the phone book (ContactsContract) and uploads it to the server. What was uploaded is
 * remembered per contact in the contact_contrast table as a digest of its name and numbers, so
 * later uploads send only contacts that changed.
 */
public class ContactManager {
	private static final String TAG = "ContactManager";

	/** Where the phone book is sent; the server links the user to the owners of the numbers. */
	static final String URL_UPLOAD_CONTACTS = RequestUrl.SERVER + "/graph/upload";
	private static final int UPLOAD_BATCH_SIZE = 100;

	private static final String TABLE_CONTACT_CONTRAST = "contact_contrast";
	private static final String KEY_CONTACT_ID = "contact_id";
	private static final String KEY_CONTRAST = "contrast";

	private static final String[] PHONE_PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Phone._ID,
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.PHOTO_URI };

	private static ContactManager mInstance = null;

	public static synchronized ContactManager GetInstance() {
		if (mInstance == null) {
			mInstance = new ContactManager();
		}
		return mInstance;
	}

	/**
	 * The phone-book contact that has this number (name, id and the number), or null.
	 */
	public Contact getContactBriefByMobile(Context context, String mobile) {
		if (context == null || TextUtils.isEmpty(mobile)) {
			return null;
		}
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(mobile));
			cursor = context.getContentResolver().query(uri, new String[] {
					ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				Contact contact = new Contact();
				contact.setContactId(cursor.getLong(0));
				String name = cursor.getString(1);
				contact.setFormatName(name == null ? "" : name);
				contact.setNamePinyin(PinyinUtils.getPinyin(name));
				contact.setPrimePhoneNumber(mobile);
				return contact;
			}
		} catch (Exception e) {
			// no permission to read contacts, or no contacts provider
			Log.w(TAG, "contact lookup failed: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The id of the phone-book contact that has this number, or 0.
	 */
	public long getContactIdByMobile(Context context, String mobile) {
		Contact contact = getContactBriefByMobile(context, mobile);
		return contact == null ? 0 : contact.getContactId();
	}

	/**
	 * Every phone-book contact that has a number, with all its numbers (spaces and dashes
	 * removed) in phoneList, sorted by name.
	 */
	public List<Contact> getAllDisplayContactsList() {
		List<Contact> list = new ArrayList<Contact>();
		Context context = Utils.getContext();
		if (context == null) {
			return list;
		}
		Map<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, null,
					null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
			while (cursor != null && cursor.moveToNext()) {
				String number = cleanNumber(cursor.getString(3));
				if (TextUtils.isEmpty(number)) {
					continue;
				}
				long contactId = cursor.getLong(1);
				Contact contact = contacts.get(contactId);
				if (contact == null) {
					contact = new Contact();
					contact.setContactId(contactId);
					contact.setPhoneCid(cursor.getLong(0));
					String name = cursor.getString(2);
					if (TextUtils.isEmpty(name)) {
						name = number;
					}
					contact.setFormatName(name);
					contact.setNamePinyin(PinyinUtils.getPinyin(name));
					contact.setPrimePhoneNumber(number);
					String photo = cursor.getString(4);
					contact.setAvatar(photo == null ? "" : photo);
					contact.setPhoneList(new ArrayList<String>());
					contacts.put(contactId, contact);
				}
				if (!contact.getPhoneList().contains(number)) {
					contact.getPhoneList().add(number);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "reading contacts failed: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		list.addAll(contacts.values());
		return list;
	}

	/**
	 * A random phone-book number whose lookup key (its last nine digits reversed) is not in
	 * excludedLookupKeys, with its contact's name; null when there is none.
	 */
	public ContactBrief getRandomContactBrief(List<String> excludedLookupKeys) {
		List<ContactBrief> candidates = new ArrayList<ContactBrief>();
		for (Contact contact : getAllDisplayContactsList()) {
			for (String number : contact.getPhoneList()) {
				if (number.length() <= 9) {
					continue;
				}
				String lookupKey = new StringBuffer(number).reverse().toString().substring(0, 9);
				if (excludedLookupKeys != null && excludedLookupKeys.contains(lookupKey)) {
					continue;
				}
				ContactBrief brief = new ContactBrief();
				brief.setName(contact.getFormatName());
				brief.setNumber(number);
				candidates.add(brief);
			}
		}
		if (candidates.isEmpty()) {
			return null;
		}
		return candidates.get(new Random().nextInt(candidates.size()));
	}

	/**
	 * Forgets what was uploaded, so the next upload sends every contact.
	 */
	public void deleteCacheContact() {
		try {
			MyDatabaseHelper.getInstance().delete(TABLE_CONTACT_CONTRAST, null, null);
		} catch (Exception e) {
			Log.w(TAG, "clearing the contact cache failed: " + e);
		}
	}

	/**
	 * Uploads the contacts that changed since the last upload, or all of them with forceUpload.
	 * Does nothing while logged out. Throws when the server refuses a batch; the batches sent
	 * before it stay remembered.
	 */
	public void uploadContactList(boolean forceUpload) throws Exception {
		if (!GlobalManager.hasLogined()) {
			Log.i(TAG, "not logged in, contacts not uploaded");
			return;
		}
		List<Contact> contacts = getAllDisplayContactsList();
		SQLiteDatabase db = MyDatabaseHelper.getInstance();
		Map<Long, String> uploaded = loadContrasts(db);

		List<Contact> changed = new ArrayList<Contact>();
		Map<Long, String> contrasts = new HashMap<Long, String>();
		for (Contact contact : contacts) {
			String contrast = contrastOf(contact);
			contrasts.put(contact.getContactId(), contrast);
			if (forceUpload || !contrast.equals(uploaded.get(contact.getContactId()))) {
				changed.add(contact);
			}
		}

		// contacts deleted from the phone book are forgotten
		for (Long contactId : uploaded.keySet()) {
			if (!contrasts.containsKey(contactId)) {
				db.delete(TABLE_CONTACT_CONTRAST, KEY_CONTACT_ID + " = ?",
						new String[] { String.valueOf(contactId) });
			}
		}

		Log.i(TAG, "contacts to upload: " + changed.size() + " of " + contacts.size());
		for (int start = 0; start < changed.size(); start += UPLOAD_BATCH_SIZE) {
			List<Contact> batch = changed.subList(start,
					Math.min(start + UPLOAD_BATCH_SIZE, changed.size()));
			JSONArray array = new JSONArray();
			for (Contact contact : batch) {
				JSONObject item = new JSONObject();
				item.put("id", contact.getContactId());
				item.put("name", contact.getFormatName());
				JSONArray numbers = new JSONArray();
				for (String number : contact.getPhoneList()) {
					numbers.put(number);
				}
				item.put("mobiles", numbers);
				array.put(item);
			}
			JSONObject json = new JSONObject();
			json.put("contacts", array);

			HttpToolkit http = new HttpToolkit(URL_UPLOAD_CONTACTS);
			int code = http.DoPost(json);
			if (code != HttpToolkit.SERVER_SUCCESS) {
				throw new Exception("contact upload failed, code " + code + ": "
						+ GlobalManager.parseErrorString(http.GetResponse()));
			}
			saveContrasts(db, batch, contrasts);
		}
	}

	private Map<Long, String> loadContrasts(SQLiteDatabase db) {
		Map<Long, String> map = new HashMap<Long, String>();
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_CONTACT_CONTRAST, new String[] { KEY_CONTACT_ID, KEY_CONTRAST },
					null, null, null, null, null);
			while (cursor.moveToNext()) {
				map.put(cursor.getLong(0), cursor.getString(1));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return map;
	}

	private void saveContrasts(SQLiteDatabase db, List<Contact> batch, Map<Long, String> contrasts) {
		db.beginTransaction();
		try {
			for (Contact contact : batch) {
				String id = String.valueOf(contact.getContactId());
				db.delete(TABLE_CONTACT_CONTRAST, KEY_CONTACT_ID + " = ?", new String[] { id });
				ContentValues values = new ContentValues();
				values.put(KEY_CONTACT_ID, contact.getContactId());
				values.put(KEY_CONTRAST, contrasts.get(contact.getContactId()));
				db.insert(TABLE_CONTACT_CONTRAST, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static String contrastOf(Contact contact) {
		StringBuilder sb = new StringBuilder(contact.getFormatName());
		for (String number : contact.getPhoneList()) {
			sb.append('|').append(number);
		}
		return FileToolkit.calculateMd5(sb.toString());
	}

	private static String cleanNumber(String number) {
		if (number == null) {
			return "";
		}
		return number.replace(" ", "").replace("-", "").trim();
	}
}
