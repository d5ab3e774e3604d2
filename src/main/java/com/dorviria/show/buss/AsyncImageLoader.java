/*
 * Loads shrunken drawables from file paths on a background thread and caches them by path in soft
 * references, so the garbage collector can reclaim them under memory pressure. loadDrawable
 * returns a cached drawable at once while it is still reachable. Otherwise it returns null, starts
 * a worker thread, and later delivers the drawable through ImageCallback on the caller's thread.
 */
package com.dorviria.show.buss;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.dorviria.show.util.BitmapToolkit;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AsyncImageLoader{
	
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String path);
	}

	/**
	 * Keyed by file path; a soft reference cleared by the collector counts as a miss and causes a
	 * reload.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache;

	public AsyncImageLoader() {
		imageCache = new HashMap<String, SoftReference<Drawable>>();
	}

	public Drawable loadDrawable(final String filePath,
			final ImageCallback imageCallback) {
		if (imageCache.containsKey(filePath)) {
			SoftReference<Drawable> softReference = imageCache.get(filePath);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}

		// A Handler built with no Looper binds to the calling thread's Looper, so the callback
		// runs on the thread that called loadDrawable, and that thread needs a Looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, filePath);
			}
		};
		
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromPath(filePath);
				imageCache.put(filePath, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		// Null means the drawable will arrive later through the callback.
		return null;
	}

	public static Drawable loadImageFromPath(String filePath) {
		Bitmap bitmap = BitmapToolkit.ShrinkBitmap(filePath, 130);
		Drawable drawable = new BitmapDrawable(bitmap);
		return drawable;
	}
}
