package com.dorviria.show.cache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Two levels of image cache: decoded bitmaps in a memory LruCache, and the downloaded files in a
 * cache folder, one file per address, named by the MD5 of the address.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB, in KB
	private static final long DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
	static final String TEMP_SUFFIX = ".tmp";

	private final ImageCacheParams mParams;
	private final LruCache<String, BitmapDrawable> mMemoryCache;
	private volatile boolean mDiskCacheOpen = false;

	private ImageCache(ImageCacheParams params) {
		mParams = params;
		mMemoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				int bytes = value.getBitmap() == null ? 0 : value.getBitmap().getByteCount();
				return Math.max(1, bytes / 1024);
			}
		};
	}

	/**
	 * Returns the cache kept by a retained, view-less fragment of the given manager, so the memory
	 * cache survives configuration changes; one cache per disk folder name.
	 */
	static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		final String tag = TAG + ":" + params.uniqueName;
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
		}
		ImageCache imageCache = retainFragment.imageCache;
		if (imageCache == null) {
			imageCache = new ImageCache(params);
			retainFragment.imageCache = imageCache;
		}
		imageCache.openDiskCache();
		return imageCache;
	}

	/** Makes the cache folder usable again, also after {@link #close()}. */
	void openDiskCache() {
		File dir = mParams.diskCacheDir;
		mDiskCacheOpen = dir != null && (dir.isDirectory() || dir.mkdirs());
		if (!mDiskCacheOpen) {
			Log.w(TAG, "no disk cache at " + dir);
		}
	}

	BitmapDrawable getBitmapFromMemCache(String data) {
		return data == null ? null : mMemoryCache.get(data);
	}

	void addBitmapToMemCache(String data, BitmapDrawable value) {
		if (data != null && value != null) {
			mMemoryCache.put(data, value);
		}
	}

	/**
	 * The file that holds (or is to hold) the download of the address, or null while the disk
	 * cache is closed.
	 */
	File getDiskCacheFile(String data) {
		if (!mDiskCacheOpen) {
			return null;
		}
		return new File(mParams.diskCacheDir, hashKeyForDisk(data));
	}

	void clearMemCache() {
		mMemoryCache.evictAll();
	}

	/** Deletes the finished files; downloads still being written are left alone. */
	void clearDiskCache() {
		File[] files = mParams.diskCacheDir == null ? null : mParams.diskCacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && !file.getName().endsWith(TEMP_SUFFIX)) {
				file.delete();
			}
		}
	}

	/** Brings the cache folder back under its size, removing the least recently used files. */
	void flush() {
		File[] files = mParams.diskCacheDir == null ? null : mParams.diskCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		if (total <= mParams.diskCacheSize) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				long diff = a.lastModified() - b.lastModified();
				return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
			}
		});
		for (File file : files) {
			if (total <= mParams.diskCacheSize) {
				break;
			}
			if (!file.getName().endsWith(TEMP_SUFFIX)) {
				long length = file.length();
				if (file.delete()) {
					total -= length;
				}
			}
		}
	}

	/** Flushes, then stops using the disk until the cache is opened again. */
	void close() {
		flush();
		mDiskCacheOpen = false;
	}

	static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(key.hashCode());
		}
	}

	/**
	 * What a cache is built from: the folder name under the app's cache folder, and the sizes.
	 */
	public static class ImageCacheParams {
		final String uniqueName;
		final File diskCacheDir;
		int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
		long diskCacheSize = DEFAULT_DISK_CACHE_SIZE;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			uniqueName = diskCacheDirectoryName;
			diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
		}

		/**
		 * Sizes the memory cache as a share of the memory the app may use, e.g. 0.25f for a
		 * quarter.
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
						+ "between 0.01 and 0.8 (inclusive)");
			}
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}

		/** The external cache folder when storage is mounted, else the internal one. */
		private static File getDiskCacheDir(Context context, String uniqueName) {
			File cacheDir = null;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				cacheDir = context.getExternalCacheDir();
			}
			if (cacheDir == null) {
				cacheDir = context.getCacheDir();
			}
			return new File(cacheDir, uniqueName);
		}
	}

	/** Holds an ImageCache across configuration changes. */
	public static class RetainFragment extends Fragment {
		ImageCache imageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
