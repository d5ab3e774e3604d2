/*
 * Ties an ImageFetcher's caches to an Activity's lifecycle through LifeCircle. The constructor
 * calls onCreate itself, and that wipes the disk cache whenever Wi-Fi is connected. onPause stops
 * pending tasks early and flushes the cache, onResume lets tasks run again, and onDestroy clears
 * and closes the cache.
 */
package im.momo.show.utils;

import android.content.Context;

import com.dorviria.show.cache.ImageFetcher;
import com.dorviria.show.cache.Utils;

import im.momo.show.utils.android.DeviceUtil;

public class CacheLife implements LifeCircle{
	private ImageFetcher mImageFetcher;
    private Context mContext;

    public CacheLife(ImageFetcher imageFetcher,Context mContext) {
        mImageFetcher = imageFetcher;
        this.mContext = mContext;
        this.onCreate();
    }

    @Override
    public void onResume() {
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onCreate() {
        if (DeviceUtil.isWifiConnected(mContext)) {
            mImageFetcher.clearDisk();
        }
    }

    @Override
    public void onPause() {
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        // On devices older than Honeycomb, clearCache also runs on every pause, after the flush.
        if (!Utils.hasHoneycomb()) {
            mImageFetcher.clearCache();
        }
    }

    @Override
    public void onDestroy() {
        mImageFetcher.clearCache();
        mImageFetcher.closeCache();
    }
    
    public void onPauseWork(boolean pauseWork){
        mImageFetcher.setPauseWork(pauseWork);
    }
}
