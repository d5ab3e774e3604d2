/*
 * Sets up process-wide state when the application starts. It keeps itself in a static for
 * getApplication, then initializes the main and crash databases, the phone location database,
 * GlobalManager, the Utils context and the crash handler. It loads the default show background on
 * a separate thread and opens an analytics session, which onTerminate closes.
 */
package com.dorviria.show.activity;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.dorviria.show.buss.CrashHandler;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.db.CrashDatabaseHelper;
import com.dorviria.show.db.MyDatabaseHelper;
import com.dorviria.show.util.PhoneNumberLocation;
import com.dorviria.show.util.Utils;

import im.momo.show.call.overlay.CallOverlayFull;
import im.momo.show.utils.CSBKFilter;

/**
 * 应用入口，初始化全局组件
 * 
 * 
 */
public class MyApplication extends Application {
	protected static final String TAG = "MyApplication";
	private static MyApplication sMyApp = null;
	public static BitmapDrawable sDefaultShowBG = null;

	@Override
	public void onCreate() {

		super.onCreate();
		Log.d(TAG, "onCreate");
		// Assigned before any other setup, so getApplication returns null only before onCreate
		// runs.
		sMyApp = this;

		// 初始化数据库帮助类
		MyDatabaseHelper.initDatabase(getApplicationContext());

		// 初始化崩溃记录数据库
		CrashDatabaseHelper.initDatabase(getApplicationContext());
		
		Context c = getApplicationContext();

		PhoneNumberLocation.initPhoneDb(this);
		
		GlobalManager.setAppContext(c);
		GlobalManager.init(c);
		
		Utils.saveGlobleContext(c);

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		
		// 后台加载默认秀背景
		new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Built off the main thread, so sDefaultShowBG stays null until this thread
                // finishes, and readers must handle that case.
                sDefaultShowBG = new BitmapDrawable(getResources(), CallOverlayFull
                        .getDefaultBitmap(getResources(), MyApplication.this));
            }
        }).start();
		
		// Opens the analytics session that onTerminate ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		CSBKFilter.checkAvailable(this);
	}
	
	@Override
	public void onTerminate() {
	    super.onTerminate();
	    
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	}

	/**
	 * Returns the instance stored in onCreate, or null if it is called before onCreate.
	 */
	public static synchronized MyApplication getApplication() {
		return sMyApp;
	}
}
