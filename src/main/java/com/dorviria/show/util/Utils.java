package com.dorviria.show.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide helpers: the global application context, toasts, dialogs, the soft keyboard, and
 * string, size, date and digest formatting.
 */
public class Utils {

	/**
	 * Called with the button that closed a dialog from showMessageDialog.
	 */
	public interface OnDialogDismissListener {
		void onOk();
	}

	private static Context sContext;
	private static ProgressDialog sWaitDialog;
	private static Handler sMainHandler;

	/** Longest display name shown before it is cut with an ellipsis. */
	private static final int MAX_DISPLAY_NAME_LENGTH = 10;

	public static void saveGlobleContext(Context c) {
		sContext = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	public static Context getContext() {
		return sContext;
	}

	public static void displayToast(String text) {
		displayToast(text, Toast.LENGTH_SHORT);
	}

	public static void displayToast(int resId, int duration) {
		if (sContext == null) {
			return;
		}
		displayToast(sContext.getString(resId), duration);
	}

	/**
	 * Safe from any thread: the toast is posted to the main looper when called elsewhere.
	 */
	public static void displayToast(final String text, final int duration) {
		if (sContext == null || text == null) {
			return;
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(sContext, text, duration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			synchronized (Utils.class) {
				if (sMainHandler == null) {
					sMainHandler = new Handler(Looper.getMainLooper());
				}
			}
			sMainHandler.post(show);
		}
	}

	public static void showMessageDialog(Context context, String title, String message, String ok) {
		showMessageDialog(context, title, message, ok, null, null, null);
	}

	/**
	 * A null cancel text shows only the ok button. Either listener may be null.
	 */
	public static void showMessageDialog(Context context, String title, String message, String ok,
			String cancel, final OnDialogDismissListener okListener,
			final OnDialogDismissListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (okListener != null) {
					okListener.onOk();
				}
			}
		});
		if (cancel != null) {
			builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (cancelListener != null) {
						cancelListener.onOk();
					}
				}
			});
		}
		builder.show();
	}

	/**
	 * Only one wait dialog is kept; a new one replaces any still showing.
	 */
	public static void showWaitDialog(String message, Context context) {
		hideWaitDialog();
		sWaitDialog = ProgressDialog.show(context, null, message, true, false);
	}

	public static void hideWaitDialog() {
		if (sWaitDialog != null) {
			try {
				if (sWaitDialog.isShowing()) {
					sWaitDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// the window it belonged to is already gone
				e.printStackTrace();
			}
			sWaitDialog = null;
		}
	}

	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			view.requestFocus();
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Anything that is not an http(s) URL is a local path, as in ShowUtil.isLocalFile.
	 */
	public static boolean isLocalUrl(String url) {
		return !isEmpty(url) && !url.toLowerCase(Locale.US).startsWith("http");
	}

	public static String setStringToBlankIfNull(String s) {
		return s == null ? "" : s;
	}

	public static int dipToPx(Context context, float dip) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()) + 0.5f);
	}

	/**
	 * Removes spaces, tabs and line breaks.
	 */
	public static String ReplaceBlank(String s) {
		if (s == null) {
			return "";
		}
		return s.replaceAll("\\s", "");
	}

	public static String CutDisplayName(String name) {
		return CutString(name, MAX_DISPLAY_NAME_LENGTH);
	}

	/**
	 * Keeps the first length characters and marks the cut with "...".
	 */
	public static String CutString(String s, int length) {
		if (s == null || s.length() <= length) {
			return s;
		}
		return s.substring(0, length) + "...";
	}

	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * For example 1536 gives "1.5KB" and 3145728 gives "3MB".
	 */
	public static String formatSize2String(long size) {
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * Takes milliseconds as text. A non-numeric value throws NumberFormatException.
	 */
	public static String formatDateToNormalRead(String millis) {
		long time = Long.parseLong(millis.trim());
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * Duration in milliseconds, or 0 when the file cannot be read.
	 */
	public static long getVideoDuration(File file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getAbsolutePath());
			return parseDuration(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return 0;
		} finally {
			release(retriever);
		}
	}

	public static long getVideoDuration(AssetFileDescriptor afd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return parseDuration(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return 0;
		} finally {
			release(retriever);
		}
	}

	private static long parseDuration(MediaMetadataRetriever retriever) {
		String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (isEmpty(duration)) {
			return 0;
		}
		try {
			return Long.parseLong(duration.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lowercase hex MD5 of the file's bytes, or null when it cannot be read.
	 */
	public static String getFileMD5(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return getFileMD5(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static String getFileMD5(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return toHex(digest.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes.
	 */
	public static String stringToMD5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return toHex(digest.digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
