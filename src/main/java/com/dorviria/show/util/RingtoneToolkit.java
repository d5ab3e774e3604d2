/*
 * Registers audio files in the external media store and assigns them as the device default
 * ringtone or as a contact's custom ringtone, using RingtoneManager and the contacts provider.
 * checkRingtone picks the owner path (checkMyRingtone) when the show owner's id equals
 * GlobalManager.getUid(), and the contact path (checkContactRingtone) otherwise. Both paths assign
 * a ringtone only when the current one is missing or has an empty title. They locate the file in
 * FileToolkit's show audio directory, keyed by the MD5 of the ringtone URL plus its title. Both
 * setters go through addAudio, which reuses or inserts a media store row and returns its content
 * URI; other helpers read paths, titles, durations and MIME types, or cut a 40-second copy with
 * CheapSoundFile.
 */
package com.dorviria.show.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dorviria.show.R;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.types.Show;
import com.ringdroid.soundfile.CheapSoundFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RingtoneToolkit {

	private static String TAG = "RingtoneToolkit";

	/**
	 * Any failure while resolving the default URI or loading the ringtone is swallowed, so callers
	 * must treat null as "no usable default".
	 */
	public static Ringtone getDefaultRingtone(Context c) {
		Ringtone ringtone = null;
		try{
			ringtone = RingtoneManager.getRingtone(c, getDefaultRingtoneUri(c));
		}catch (Exception e){
		}
		return ringtone;
	}

	public static Uri getDefaultRingtoneUri(Context c) {
		return RingtoneManager.getActualDefaultRingtoneUri(c,
				RingtoneManager.TYPE_RINGTONE);
	}

	/** Given a URI, returns the path of the audio file */
	public static String getAudioFilePath(Context c, Uri uri) {
		// An empty string covers a null uri, a query with no rows and any exception; only the
		// first row's DATA column is read.
		String path = "";
		if (uri != null) {
			Cursor cursor = null ;
			try {
				String[] proj = { MediaStore.Audio.Media.DATA };
				cursor = c.getContentResolver().query(uri, proj, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					path = cursor.getString(column_index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block closes the cursor even when the query or the column lookup
				// throws.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

		}
		return path;
	}

	/** Given a URI, returns the name of the audio file */
	public static String getAudioFileName(Context c, Uri uri) {
		// Same lookup as getAudioFilePath but on the TITLE column; exceptions from the query or
		// the column lookup are not caught here and reach the caller.
		String filename = "";
		if (uri != null) {
			String[] proj = { MediaStore.Audio.Media.TITLE };
			Cursor cursor = c.getContentResolver().query(uri, proj, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
				filename = cursor.getString(column_index);
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return filename;
	}

	/**
	 * The value comes from MediaPlayer.getDuration, so it is in milliseconds, e.g. 40000 for a
	 * 40-second clip.
	 */
	public static int getAudioDuration(String filePath) throws IOException {
		int duration = getAudioDuration(new File(filePath));
		Log.i(TAG, "ringtone duration source:" + duration);
		return duration;
	}

	public static int getAudioDuration(File file) throws IOException {
		int duration = 0;
		MediaPlayer tmpMediaPlayer = new MediaPlayer();
		FileInputStream fis = null;
		try {
			// The stream and the player are closed and released once the duration is read.
			tmpMediaPlayer.reset();
			// Passing the descriptor with offset 0 and the full file length makes the player read
			// the whole file.
			fis = new FileInputStream(file.getAbsoluteFile());
			tmpMediaPlayer.setDataSource(fis.getFD(), 0, file.length());
			tmpMediaPlayer.prepare();
			duration = tmpMediaPlayer.getDuration();
			tmpMediaPlayer.stop();
		} catch (IOException e) {
			throw e;
		} catch (IllegalStateException e) {
			throw e;
		} finally {
			tmpMediaPlayer.release();
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return duration;
	}

	/**
	 * Returns false when addAudio yields no URI (missing file, directory, failed insert) or when
	 * writing the default setting throws.
	 */
	public static boolean setSystemDefaultRingtone(Context c, String filePath, String mime, String displayName) {
		boolean success = false;
		File file = new File(filePath);
		Uri uri = addAudio(c, file, mime, displayName);
		if (uri != null) {
			try{
				RingtoneManager.setActualDefaultRingtoneUri(c, RingtoneManager.TYPE_RINGTONE, uri);
				success = true;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Add the audio to the media database.
	 */
	public static Uri addAudio(Context mContext, File file, String mime, String displayName) {
		// Directories and missing paths are rejected before any provider query.
		if(file == null || !file.exists() || !file.isFile()){
			return null;
		}
		Uri uri = null;
		ContentResolver contentResolver = mContext.getContentResolver();
		String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_RINGTONE };
		String selection = "_data=? ";
		String[] selctionArg = { file.getAbsolutePath() };
		// The lookup matches on the absolute path, so the same file reached through a different
		// path string is not found.
		Cursor cursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI, projection, selection, selctionArg, null);
		int isRingtone = 0;
		// When several rows share the path, only the first one is used.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
			int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			long audioId = cursor.getLong(columnIndex);
			uri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, ""+ audioId);
			int index = cursor.getColumnIndex(Media.IS_RINGTONE);
			isRingtone = cursor.getInt(index);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// A new row is inserted when no row matches or the matching row's IS_RINGTONE is not 1.
		// For example, a file already indexed as music gets a second row flagged as a ringtone. A
		// row already flagged 1 is returned unchanged.
		if (uri == null || (uri != null && isRingtone != 1)) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Audio.Media.TITLE, displayName);
			v.put(MediaStore.Audio.Media.MIME_TYPE, mime);
			v.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			v.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			v.put(MediaStore.Audio.Media.IS_ALARM, false);
			v.put(MediaStore.Audio.Media.IS_MUSIC, false);
			v.put(MediaStore.Audio.Media.ALBUM, "MoMoShow");
			MediaPlayer mPlayer = new MediaPlayer();
			FileInputStream fis = null;
			try {
				try {
					// Opening by path is tried first; on IOException the player is pointed at the
					// file descriptor instead.
					mPlayer.setDataSource(file.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
					fis = new FileInputStream(file.getAbsoluteFile());
					mPlayer.setDataSource(fis.getFD(), 0, file.length());
				}
				// Any failure here only drops the DURATION column.
				mPlayer.prepare();
				int dur = mPlayer.getDuration();
				v.put(MediaStore.Audio.Media.DURATION, dur);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mPlayer.release();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			v.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
			// Stored in seconds, as the media store expects.
			v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			v.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			v.put(MediaStore.MediaColumns.SIZE, file.length());
			try {
				// If insert throws, uri keeps the value from the lookup, which may be a
				// non-ringtone row or null. If insert returns null, the result is null.
				uri = contentResolver.insert(Media.EXTERNAL_CONTENT_URI, v);
			} catch (UnsupportedOperationException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return uri;
	}

	/**
	 * The extension comes from MimeTypeMap, e.g. "/a/b.mp3" gives "mp3" and then "audio/mpeg".
	 * Unknown or missing extensions give "" instead of null.
	 */
	public static String getMimeType(String filePath) {
		String mime = "";
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
		if (extension != null) {
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			mime = mimeTypeMap.getMimeTypeFromExtension(extension);
		}
		if (mime == null) {
			mime = "";
		}
		return mime;
	}

	public static void checkContactRingtone(Context c, Show show) {
		// The contact is found by the show owner's phone number; an id of 0 or less means no
		// match, and nothing is changed.
		String mobile = show.getOwner().getPhone();
		ContactManager contactManager = ContactManager.GetInstance();
		long cid = contactManager.getContactIdByMobile(c, mobile);
		if (cid <= 0) {
			Log.w(TAG, "no contact found: " + mobile);
			return;
		}
		Ringtone mRingtone = RingtoneToolkit.getContactRingtone(c, cid);
		boolean needSetRingtone = false;
		if (mRingtone == null) {
			needSetRingtone = true;
		}
		Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ""+cid);
		if (!needSetRingtone) {
			// A ringtone whose title is empty is treated like a missing one and gets replaced.
			String ringtoneTitle = mRingtone.getTitle(c);
			if (TextUtils.isEmpty(ringtoneTitle)) {
				needSetRingtone = true;
				Log.w(TAG, "current ring contact not set: " + ringtoneTitle);
			}
		}else{
			Log.i(TAG, "no ring found");
		}
		if (needSetRingtone) {
			FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
			// The path is derived as in checkMyRingtone, so the audio must already be saved under
			// that name in the show audio directory, or addAudio returns null and nothing is set.
			String fileTag = FileToolkit.calculateMd5(show.getRingtoneUrl());
			String ringtoneFilePath = ft.getPath(fileTag,
					show.getRingtoneTitle());
			RingtoneToolkit.setContactRingtone(c, cid, ringtoneFilePath,
					show.getRingtoneMime(), show.getRingtoneTitle());
			Log.i(TAG, "ringtone set" + show.getRingtoneTitle());
		}
	}

	public static void checkMyRingtone(Context c, Show show) {
		// The owner check is repeated here, so calling this directly for another user's show does
		// nothing.
		if (show.getOwner().getId() == GlobalManager.getUid()) {
			Ringtone mRingtone = RingtoneToolkit.getDefaultRingtone(c);
			// The default is replaced only when none loads or its title is empty; an existing
			// valid default is kept.
			if (mRingtone == null || TextUtils.isEmpty(mRingtone.getTitle(c))) {
				FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
				String fileTag = FileToolkit.calculateMd5(show.getRingtoneUrl());
				String ringtoneFilePath = ft.getPath(fileTag, show.getRingtoneTitle());
				setSystemDefaultRingtone(c, ringtoneFilePath, show.getRingtoneMime(), show.getRingtoneTitle());
			}
		}
	}

	public static void checkRingtone(Context c, Show show) {
		// Owner shows change the device default; all other shows change the matching contact's
		// ringtone.
		if (show.getOwner().getId() == GlobalManager.getUid()) {
			checkMyRingtone(c, show);
		}else{
			checkContactRingtone(c, show);
		}
	}

	public static Ringtone getContactRingtone(Context context, long contactId) {
		Uri contactUri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_URI, "" + contactId);
		String ringtoneUri = null;
		// Only the CUSTOM_RINGTONE column of the contact row is read; a missing row or an empty
		// value yields null.
		Cursor cursor = context.getContentResolver().query(contactUri,
				new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ringtoneUri = cursor.getString(0);
			}
			cursor.close();
		}
		if (TextUtils.isEmpty(ringtoneUri)) {
			return null;
		}
		return RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
	}

	public static boolean setContactRingtone(Context context, long contactId,
			String filePath, String mime, String displayName) {
		boolean success = false;
		// Contact ids below 1 and null or empty paths are rejected before the media store is
		// touched.
		if (contactId < 1 || filePath == null || filePath.length() < 1) {
			return success;
		}
		File file = new File(filePath);
		Uri uri = addAudio(context, file, mime, displayName);
		if (uri != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
			Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ""+contactId);
			try {
				int result = context.getContentResolver().update(contactUri,
						values, null, null);
				// Success requires the provider to report at least one updated contact row.
				if (result > 0) {
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	public static List<String> getAllRingtoneFilePath(Context context)
	{
		// Every external audio row is scanned, not only ringtones. Empty paths are skipped, and
		// duplicates are dropped by a list contains check, which keeps first-seen order.
		List<String> filePathList = new ArrayList<String>();
		String[] proj = { MediaStore.Audio.Media.DATA };
		Cursor cursor = context.getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
		if(cursor != null && cursor.getCount() > 0){
			while( cursor.moveToNext() ){
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				String filePath = cursor.getString(column_index);
				if (!TextUtils.isEmpty(filePath)) {
					if (!filePathList.contains(filePath)) {
						filePathList.add(filePath);
					}
				}
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return filePathList;
	}

	public static Uri getRingtoneUri(Context c, String filePath)
	{
		Uri uri = null;
		if (!TextUtils.isEmpty(filePath)){
			Cursor cursor = null;
			ContentResolver contentResolver = c.getContentResolver();
			String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_RINGTONE };
			// Unlike addAudio, this matches only rows already flagged as ringtones and never
			// inserts; null means no flagged row has that exact path.
			String selection = "_data=? and is_ringtone=?";
			String[] selctionArg = { filePath, "1" };
			cursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI, projection, selection, selctionArg, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToNext()) {
					int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
					long audioId = cursor.getLong(columnIndex);
					uri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "" + audioId);
				}
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return uri;
	}

	public static boolean updateRingtoneFilePath(Context c, Uri uri, String filePath) {
		boolean ret = false;
		if (uri != null && !TextUtils.isEmpty(filePath)){
			File file = new File(filePath);
			// The new path must point to an existing regular file; the row's other columns are
			// left untouched.
			if(file == null || !file.exists() || !file.isFile()){
				return ret;
			}
			ContentResolver contentResolver = c.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, filePath);
			// The result is true only when at least one row was rewritten.
			int line = contentResolver.update(uri, values, null, null);
			if(line > 0){
				ret = true;
			}
		}
		return ret;
	}

	public static String CropFirst40SecondsSection(Context c, String inputPath, String ringtoneTitle){
		// Returns the path of a new temp file holding the first 40 seconds of the input, or "" on
		// any failure. That includes an unsupported format, no SD card, full storage, a write
		// error, or a copy whose duration is not positive.
		boolean success = false;
		String outPath = "";
		if(!TextUtils.isEmpty(inputPath)){
			File file = new File(inputPath);
			if(file == null || !file.exists() || !file.isFile()){
				return outPath;
			}
			try{
				//提取后缀名
				String suffix = "";
				if(!TextUtils.isEmpty(file.getName()))
				{
					String temp = file.getName();
					int lastIndexOf = temp.lastIndexOf('.');
					if(lastIndexOf > -1)
					{
						// The suffix keeps its dot, e.g. "song.mp3" gives ".mp3"; a name without a
						// dot gives "".
						suffix = temp.substring(lastIndexOf, temp.length());
					}
				}

				//裁剪文件
				CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {
					public boolean reportProgress(double frac) {
						return true;
					}
				} ;
				// create returns null for formats it cannot parse; that case is only logged,
				// success stays false, and "" is returned.
				CheapSoundFile mSoundFile = CheapSoundFile.create(file.getAbsolutePath(), listener);
				if(mSoundFile == null){
					String err = "";
					String name = file.getName().toLowerCase();
					String[] components = name.split("\\.");
					if (components.length < 2) {
						err = c.getString(R.string.no_extension_error);
					} else {
						err = c.getString(R.string.bad_extension_error) + " " + components[components.length - 1];
					}
					Log.i(TAG, "load ringtone file error:" + err);

				}else{
					boolean hasSd = FileToolkit.available();
					boolean fullStorage = FileToolkit.isFullStorage();
					if(!hasSd){
						String err = c.getString(R.string.sd_card_not_found);
						Log.i(TAG, "load ringtone file error:" + err);
						return "";
					}else if(fullStorage){
						String err = c.getString(R.string.storage_full);
						Log.i(TAG, "load ringtone file error:" + err);
						return "";
					}

					String fileUUID = FileToolkit.calculateMd5(UUID.randomUUID().toString());
					// The name is the temp directory, then the title, then the MD5 of a random
					// UUID, then the suffix. Repeated crops of the same title get distinct files.
					outPath = FileToolkit.DIR_SHOW_TEMP + ringtoneTitle + fileUUID + suffix;
					File tempOutFile = new File(outPath);
					if (!tempOutFile.getParentFile().exists()) {
						tempOutFile.getParentFile().mkdirs();
					}
					// Any file already at the generated path is deleted before writing.
					if (tempOutFile.exists()) {
						tempOutFile.delete();
					}

					double startTime = 0;
					double endTime = 40.0;

					// Convert seconds to frames, rounded to the nearest frame
					int startFrame = (int) (startTime * mSoundFile.getSampleRate() / mSoundFile.getSamplesPerFrame() + 0.5);
					// For example, at 44100 Hz with 1152 samples per frame, 40 seconds is
					// 40*44100/1152 = 1531.25, and adding 0.5 truncates to 1531. The start frame
					// is 0, so 1531 frames are written.
					int endFrame = (int) (endTime * mSoundFile.getSampleRate() / mSoundFile.getSamplesPerFrame() + 0.5);
					int duration = endFrame - startFrame;

					try {
						// WriteFile takes a start frame and a frame count, so duration here is in
						// frames, not seconds. Reopening the written file makes any parse error
						// return "".
						mSoundFile.WriteFile(tempOutFile, startFrame, duration);
						CheapSoundFile newSoundFile2 = CheapSoundFile.create(outPath, listener);
					} catch (final Exception e) {
						e.printStackTrace();
						String err = e.getMessage();
						Log.i(TAG, "load ringtone file Exception:" + err);
						return "";
					}

					File newFile = new File(outPath);
					if(newFile != null && newFile.exists() && newFile.isFile())
					{
						try {
							// The copy counts as valid only if MediaPlayer can prepare it and
							// reports a positive duration in milliseconds.
							long durationMiles = getAudioDuration(outPath);
							if(durationMiles > 0)
							{
								long seconds = durationMiles / 1000;
								success = true;
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				String err = c.getString(R.string.read_error);
				Log.i(TAG, "load ringtone file Exception:" + err);
				success = false;
			}
			// outPath is set only after the storage checks pass, so an early failure always ends
			// in "".
			if(success && !TextUtils.isEmpty(outPath)){
				return outPath;
			}
		}
		return "";
	}

}
