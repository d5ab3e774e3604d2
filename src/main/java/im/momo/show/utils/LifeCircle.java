package im.momo.show.utils;

public interface LifeCircle {
	/**
	 * Call this in your Activity.onResume()
	 */
	public void onResume();
	
	/**
	 * Call this in your Activity.onCreate()
	 */
	public void onCreate();
	
	/**
	 * Call this in your Activity.onPause()
	 */
	public void onPause();
	
	/**
	 * Call this in your Activity.onDestroy()
	 */
	public void onDestroy();
}
