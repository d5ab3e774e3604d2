package com.dorviria.show.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import im.momo.show.call.overlay.CallOverlayFull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The app's cache folders on external storage and the file helpers around them. A cached file is
 * named by an id (usually the MD5 of its URL, see calculateMd5) followed by an optional name, so
 * getPath(fid, name) is the folder path + fid + name.
 */
public class FileToolkit {
	private static final String TAG = "FileToolkit";

	private static final String DIR_SHOW_ROOT = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/momoshow/";
	public static final String DIR_SHOW_IMAGE = DIR_SHOW_ROOT + "image/";
	public static final String DIR_SHOW_VIDEO = DIR_SHOW_ROOT + "video/";
	public static final String DIR_SHOW_AUDIO = DIR_SHOW_ROOT + "audio/";
	public static final String DIR_SHOW_TEMP = DIR_SHOW_ROOT + "temp/";
	public static final String DIR_SHOW_BLUR = DIR_SHOW_ROOT + "blur/";
	public static final String DIR_SHOW_PROFILE = DIR_SHOW_ROOT + "profile/";

	/** Below this many free bytes the storage counts as full. */
	private static final long MIN_FREE_SPACE = 5L * 1024 * 1024;
	private static final String PROFILE_GUID_FILE = "guid.ini";
	private static final String PROFILE_GUID_KEY = "guid";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("amr", "audio/amr");
		MIME_TYPES.put("wav", "audio/x-wav");
		MIME_TYPES.put("m4a", "audio/mp4");
		MIME_TYPES.put("aac", "audio/aac");
		MIME_TYPES.put("ogg", "audio/ogg");
		MIME_TYPES.put("mid", "audio/midi");
		MIME_TYPES.put("midi", "audio/midi");
		MIME_TYPES.put("wma", "audio/x-ms-wma");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("bmp", "image/bmp");
		MIME_TYPES.put("webp", "image/webp");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("apk", "application/vnd.android.package-archive");
	}

	private final String mDir;

	/**
	 * dir is one of the DIR_SHOW_* folders; it is created when missing.
	 */
	public FileToolkit(String dir) {
		mDir = dir.endsWith(File.separator) ? dir : dir + File.separator;
		new File(mDir).mkdirs();
	}

	public String getPath(String fid, String name) {
		return mDir + safeName(fid) + safeName(name);
	}

	/**
	 * True when the cached file is there and not empty.
	 */
	public boolean isExist(String fid, String name) {
		File file = new File(getPath(fid, name));
		return file.isFile() && file.length() > 0;
	}

	/**
	 * The last path segment of the URL, decoded and without query; "" when there is none.
	 */
	public String getFileName(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		int fragment = path.indexOf('#');
		if (fragment >= 0) {
			path = path.substring(0, fragment);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			name = URLDecoder.decode(name, "UTF-8");
		} catch (Exception e) {
			// keep the raw name
		}
		return name;
	}

	public boolean downloadFile(String url, String fid, String name, Handler handler, int what) {
		return downloadFile(url, getPath(fid, name), handler, what);
	}

	/**
	 * Downloads url to path and reports progress (0 to 100) to handler, when given, as message
	 * what with the int "progress" in its data. The file appears at path only once complete.
	 */
	public boolean downloadFile(String url, String path, Handler handler, int what) {
		File target = new File(path);
		File part = new File(path + ".part");
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "download failed, http " + code + ": " + url);
				return false;
			}
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new BufferedOutputStream(new FileOutputStream(part), 8192);
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastProgress = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				if (total > 0) {
					int progress = (int) (done * 100 / total);
					if (progress != lastProgress) {
						lastProgress = progress;
						sendProgress(handler, what, progress);
					}
				}
			}
			out.flush();
			out.close();
			out = null;
			if (done == 0 || (total > 0 && done < total)) {
				part.delete();
				return false;
			}
			if (target.exists()) {
				target.delete();
			}
			if (!part.renameTo(target)) {
				part.delete();
				return false;
			}
			if (lastProgress != 100) {
				sendProgress(handler, what, 100);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "download error: " + url, e);
			part.delete();
			return false;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void sendProgress(Handler handler, int what, int progress) {
		if (handler == null) {
			return;
		}
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putInt("progress", progress);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * The device guid kept in this folder (use DIR_SHOW_PROFILE), or "" when none was saved.
	 */
	public String getProfileGuid() {
		return readProperty(new File(mDir, PROFILE_GUID_FILE), PROFILE_GUID_KEY);
	}

	public boolean setProfileGuid(String guid) {
		return writeProperty(new File(mDir, PROFILE_GUID_FILE), PROFILE_GUID_KEY, guid);
	}

	/**
	 * Reads key from the small settings file fileName in the app's files folder; "" when absent.
	 */
	public static String getProfile(Context context, String fileName, String key) {
		return readProperty(new File(context.getFilesDir(), fileName), key);
	}

	public static boolean setProfile(Context context, String fileName, String key, String value) {
		return writeProperty(new File(context.getFilesDir(), fileName), key, value);
	}

	private static String readProperty(File file, String key) {
		if (!file.isFile()) {
			return "";
		}
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
			return props.getProperty(key, "");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			closeQuietly(in);
		}
	}

	private static boolean writeProperty(File file, String key, String value) {
		Properties props = new Properties();
		InputStream in = null;
		try {
			if (file.isFile()) {
				in = new FileInputStream(file);
				props.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
		}
		props.setProperty(key, value == null ? "" : value);
		OutputStream out = null;
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			props.store(out, null);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Lowercase hex MD5 of the text; "" for null.
	 */
	public static String calculateMd5(String text) {
		if (text == null) {
			return "";
		}
		return Utils.stringToMD5(text);
	}

	/**
	 * The MIME type for the file's extension, or "" when unknown.
	 */
	public static String getMimeType(String path) {
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		int slash = path.lastIndexOf('/');
		if (dot < 0 || dot < slash) {
			return "";
		}
		String ext = path.substring(dot + 1).toLowerCase(Locale.US);
		String mime = MIME_TYPES.get(ext);
		if (mime == null) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return mime == null ? "" : mime;
	}

	/**
	 * Looks at the file's header ("GIF87a" or "GIF89a"), not its name.
	 */
	public static boolean isGifImage(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] header = new byte[6];
			int read = 0;
			while (read < header.length) {
				int n = in.read(header, read, header.length - read);
				if (n < 0) {
					return false;
				}
				read += n;
			}
			String magic = new String(header, "US-ASCII");
			return magic.equals("GIF87a") || magic.equals("GIF89a");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	public static boolean available() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isFullStorage() {
		return Environment.getExternalStorageDirectory().getUsableSpace() < MIN_FREE_SPACE;
	}

	public static boolean checkFileIsExist(File file) {
		return file != null && file.isFile();
	}

	public static boolean copyFile(String fromPath, String toPath) {
		return copyFile(new File(fromPath), new File(toPath), true);
	}

	/**
	 * Copies fromFile over toFile. Without rewrite an existing toFile is kept and false returned.
	 */
	public static boolean copyFile(File fromFile, File toFile, boolean rewrite) {
		if (fromFile == null || !fromFile.isFile() || toFile == null) {
			return false;
		}
		if (toFile.exists()) {
			if (!rewrite) {
				return false;
			}
			toFile.delete();
		}
		try {
			return InputStreamToFile(new FileInputStream(fromFile), toFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the whole stream to file and closes the stream. A failed copy leaves no file.
	 */
	public static boolean InputStreamToFile(InputStream in, File file) {
		if (in == null || file == null) {
			closeQuietly(in);
			return false;
		}
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file), 8192);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(out);
			out = null;
			file.delete();
			return false;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
	}

	/**
	 * An intent that opens the file with the app registered for its type (an .apk installs).
	 */
	public static Intent openFile(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String mime = getMimeType(path);
		if (TextUtils.isEmpty(mime)) {
			mime = "*/*";
		}
		intent.setDataAndType(Uri.fromFile(new File(path)), mime);
		return intent;
	}

	/**
	 * The cached blurred copy of the image at url, or "" when none was saved.
	 */
	public static String GetBlurFilePath(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		File file = new File(getBlurPath(url));
		return file.isFile() && file.length() > 0 ? file.getAbsolutePath() : "";
	}

	/**
	 * Blurs the image at url (a local path, or a remote image already cached in DIR_SHOW_IMAGE)
	 * and caches the result for GetBlurFilePath.
	 */
	public static boolean SaveBlurImage(String url, Context context) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		Bitmap blur = CallOverlayFull.getBlurBitmap(url, context);
		if (blur == null) {
			return false;
		}
		try {
			return SaveBlurImage(url, blur);
		} finally {
			blur.recycle();
		}
	}

	/**
	 * Writes an already blurred bitmap as the cached blur of url. The bitmap is not recycled.
	 */
	public static boolean SaveBlurImage(String url, Bitmap blur) {
		if (TextUtils.isEmpty(url) || blur == null || blur.isRecycled()) {
			return false;
		}
		File file = new File(getBlurPath(url));
		file.getParentFile().mkdirs();
		File part = new File(file.getAbsolutePath() + ".part");
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(part), 8192);
			boolean ok = blur.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			out = null;
			if (ok) {
				if (file.exists()) {
					file.delete();
				}
				ok = part.renameTo(file);
			}
			if (!ok) {
				part.delete();
			}
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			part.delete();
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	private static String getBlurPath(String url) {
		return DIR_SHOW_BLUR + calculateMd5(url);
	}

	private static String safeName(String s) {
		if (s == null) {
			return "";
		}
		return s.replace('/', '_').replace('\\', '_');
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
