package com.dorviria.show.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads an http(s) address or a local file into an ImageView off the UI thread, sampled down to
 * the requested size. Decoded bitmaps go through the memory cache of the {@link ImageCache} and
 * downloads through its disk folder. While paused (a list flinging) the workers wait.
 */
public class ImageFetcher {
	private static final String TAG = "ImageFetcher";
	private static final int FADE_IN_TIME = 200;
	private static final int HTTP_TIMEOUT = 15 * 1000;
	private static final int IO_BUFFER_SIZE = 8 * 1024;

	/** Own threads, so paused workers never hold up the app's other AsyncTasks. */
	private static final ExecutorService WORKERS = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, TAG);
					t.setPriority(Thread.MIN_PRIORITY);
					return t;
				}
			});
	/** Disk clearing and trimming, one after the other. */
	private static final ExecutorService CACHE_OPS = Executors.newSingleThreadExecutor();

	private final Context mContext;
	private final Resources mResources;
	private int mImageWidth;
	private int mImageHeight;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private int mLoadingResId;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	public ImageFetcher(Context context, int imageSize) {
		mContext = context.getApplicationContext();
		mResources = context.getResources();
		setImageSize(imageSize);
	}

	/** Bitmaps are sampled down until they are no more than needed for this size. */
	public void setImageSize(int size) {
		mImageWidth = size;
		mImageHeight = size;
	}

	/** The image shown while a load is under way. */
	public void setLoadingImage(int resId) {
		if (resId != mLoadingResId || mLoadingBitmap == null) {
			mLoadingResId = resId;
			mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
		}
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Shows the image of the address (http or https) or local path (optionally file://) in the
	 * view: at once when it is in the memory cache, otherwise after a background load, showing the
	 * loading image meanwhile. An older load for the same view is cancelled.
	 */
	public void loadImage(String data, ImageView imageView) {
		if (data == null || data.length() == 0) {
			cancelWork(imageView);
			imageView.setImageBitmap(mLoadingBitmap);
			return;
		}
		BitmapDrawable value = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(data);
		if (value != null) {
			cancelWork(imageView);
			imageView.setImageDrawable(value);
		} else if (cancelPotentialWork(data, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
			task.executeOnExecutor(WORKERS);
		}
	}

	/** While true, workers wait before loading; set it while a list flings. */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/** While true, pending loads finish without loading or showing anything. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/** Empties the memory cache. */
	public void clearCache() {
		if (mImageCache != null) {
			mImageCache.clearMemCache();
		}
	}

	/** Deletes the downloaded files, in the background. */
	public void clearDisk() {
		final ImageCache cache = mImageCache;
		if (cache != null) {
			CACHE_OPS.execute(new Runnable() {
				@Override
				public void run() {
					cache.clearDiskCache();
				}
			});
		}
	}

	/** Trims the disk cache to its size, in the background. */
	public void flushCache() {
		final ImageCache cache = mImageCache;
		if (cache != null) {
			CACHE_OPS.execute(new Runnable() {
				@Override
				public void run() {
					cache.flush();
				}
			});
		}
	}

	/** Trims and stops using the disk cache, in the background; addImageCache opens it again. */
	public void closeCache() {
		final ImageCache cache = mImageCache;
		if (cache != null) {
			CACHE_OPS.execute(new Runnable() {
				@Override
				public void run() {
					cache.close();
				}
			});
		}
	}

	private static void cancelWork(ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

	/**
	 * Cancels the view's running load unless it is for the same data.
	 *
	 * @return false when the same data is already being loaded into the view
	 */
	private static boolean cancelPotentialWork(String data, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			if (data.equals(task.mData)) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	/** Runs on a worker thread. */
	private Bitmap processBitmap(String data) {
		String lower = data.toLowerCase();
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
			String path = lower.startsWith("file://") ? data.substring("file://".length()) : data;
			return decodeSampledBitmapFromFile(path, mImageWidth, mImageHeight);
		}

		File file = mImageCache == null ? null : mImageCache.getDiskCacheFile(data);
		boolean keep = file != null;
		if (keep && file.exists()) {
			file.setLastModified(System.currentTimeMillis());
		} else {
			try {
				if (!keep) {
					file = File.createTempFile("image", ImageCache.TEMP_SUFFIX, mContext.getCacheDir());
				}
				if (!downloadUrlToFile(data, file)) {
					return null;
				}
			} catch (IOException e) {
				Log.w(TAG, "processBitmap - " + e);
				return null;
			}
		}
		Bitmap bitmap = decodeSampledBitmapFromFile(file.getPath(), mImageWidth, mImageHeight);
		// a download that does not decode is dropped, so the next load fetches it again
		if (!keep || bitmap == null) {
			file.delete();
		}
		return bitmap;
	}

	/** Downloads into a temporary file beside the target and renames it when complete. */
	private static boolean downloadUrlToFile(String urlString, File target) {
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		File temp = null;
		try {
			temp = File.createTempFile("download", ImageCache.TEMP_SUFFIX, target.getParentFile());
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setConnectTimeout(HTTP_TIMEOUT);
			connection.setReadTimeout(HTTP_TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "download " + urlString + ": HTTP " + connection.getResponseCode());
				return false;
			}
			in = new BufferedInputStream(connection.getInputStream(), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(new FileOutputStream(temp), IO_BUFFER_SIZE);
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			out = null;
			return temp.renameTo(target);
		} catch (IOException e) {
			Log.w(TAG, "download " + urlString + ": " + e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			closeQuietly(in);
			closeQuietly(out);
			if (temp != null && temp.exists()) {
				temp.delete();
			}
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// already failed or done
			}
		}
	}

	/** Decodes with the largest power-of-two sampling that keeps both sides at least as asked. */
	static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "decode " + path + ": " + e);
			return null;
		}
	}

	private void setImageDrawable(ImageView imageView, Drawable drawable) {
		if (mFadeInBitmap) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), drawable });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
		private final String mData;
		private final WeakReference<ImageView> mImageViewReference;

		BitmapWorkerTask(String data, ImageView imageView) {
			mData = data;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						// checked again by the loop
					}
				}
			}
			Bitmap bitmap = null;
			if (!isCancelled() && !mExitTasksEarly && getAttachedImageView() != null) {
				bitmap = processBitmap(mData);
			}
			if (bitmap == null) {
				return null;
			}
			BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);
			if (mImageCache != null) {
				mImageCache.addBitmapToMemCache(mData, drawable);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable value) {
			if (isCancelled() || mExitTasksEarly) {
				return;
			}
			ImageView imageView = getAttachedImageView();
			if (value != null && imageView != null) {
				setImageDrawable(imageView, value);
			}
		}

		@Override
		protected void onCancelled(BitmapDrawable value) {
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/** The view, as long as it still waits for this task and not a newer one. */
		private ImageView getAttachedImageView() {
			ImageView imageView = mImageViewReference.get();
			return getBitmapWorkerTask(imageView) == this ? imageView : null;
		}
	}

	/** Stands in the view while its task runs, showing the loading image. */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> mTaskReference;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			mTaskReference = new WeakReference<BitmapWorkerTask>(task);
		}

		BitmapWorkerTask getBitmapWorkerTask() {
			return mTaskReference.get();
		}
	}
}
