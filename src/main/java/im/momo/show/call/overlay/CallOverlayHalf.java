/*
 * Builds the half-height call overlay and supplies the screen-size helpers that the full overlay
 * also uses. init sizes the window to a stored percentage of the screen's longer side, offsets it
 * by that height and attaches a gesture filter. A swipe up or a double tap starts disapearHandler,
 * which shrinks the window and its image every 50 ms over 500 ms and, for incoming calls, then
 * hides the overlay. Screen sizes come from Display.getSize when hasHoneycombMR2 is true, and from
 * the deprecated width and height otherwise.
 */
package im.momo.show.call.overlay;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorviria.show.R;
import com.dorviria.show.cache.Utils;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.StatisticsUtils;

import im.momo.show.call.utils.CallInfoRenderer;
import im.momo.show.widget.SimpleGestureFilter;

public class CallOverlayHalf extends CallOverlay{

	private static final String TAG = "CallOverlayHalf";
	
	protected static ViewGroup init(final Context context, String number, final Handler handler, int layoutResId, boolean isIncoming) {
		final WindowManager.LayoutParams params = CallOverlayHalf.getCallingParams();
		
		int h = CallOverlayHalf.getHeight(context);
		// Example: a 1280-pixel longer side with the default 66 percent gives h = 844, so y is
		// -844.
		params.y = -h;
		params.height = h;
		
		final ViewGroup root = init(context, number, handler, layoutResId, params);
		
		CallInfoRenderer.setInfo(context, number, handler, root, false);
		
		
		View imageHalf = root.findViewById(R.id.image_gif_surf);
		detectGesture(root, imageHalf, number, params, isIncoming);
		return root;
	}
	
	public static WindowManager.LayoutParams getCallingParams() {
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.format = PixelFormat.RGBA_8888;
		params.gravity = 18;
		params.flags = 7274792;
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		return params;
	}
	
	@SuppressWarnings("deprecation")
	public static int getHeight(final Context context) {
		// Multiplying before dividing keeps precision in integer math: 1280 * 66 / 100 = 844, with
		// the fraction .8 truncated.
		return getLarger(context)  * getProgress(context) / 100;
	}
	
	@SuppressWarnings("deprecation")
	public static int getLarger(final Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int output;
		if(com.dorviria.show.cache.Utils.hasHoneycombMR2()) {
			output = getLarger(display);
		}else {
			if (display.getHeight() > display.getWidth()) {
				output = display.getHeight();
			}else {
				output = display.getWidth();
			}
		}
		Log.i(TAG, "getLarger: " + output);
		return output;
	}
	
	@SuppressWarnings("deprecation")
	public static int getSmaller(final Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int output;
		if(com.dorviria.show.cache.Utils.hasHoneycombMR2()) {
			output = getSmaller(display);
		}else {
			if (display.getHeight() > display.getWidth()) {
				output = display.getWidth();
			}else {
				output = display.getHeight();
			}
		}
		Log.i(TAG, "getSmaller: " + output);
		return output;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static int getLarger(final Display display) {
		Point size = new Point();
		display.getSize(size);
		return size.y > size.x ? size.y:size.x;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static int getSmaller(final Display display) {
		Point size = new Point();
		display.getSize(size);
		return size.y > size.x ? size.x:size.y;
	}
	
	public static int getProgress(final Context context) {
		// A stored 0, or no stored value, falls back to the default of 66 percent.
		int ret = ConfigHelper.getInstance(context).loadIntKey(ConfigHelper.CONFIG_KEY_INCOMING_CALL_HALF_SIZE, 0);
		if(ret == 0) {
			ret = getDefaultProgress();
		}
		Log.i(TAG, "progress: " + ret);
		return ret;
	}
	
	public static int getDefaultProgress() {
		return 66;
	}
	
	private static void detectGesture(final View overlay, final View imageAlpha, final String number, final WindowManager.LayoutParams params, final boolean isIncoming) {
		SimpleGestureFilter detector = new SimpleGestureFilter(overlay, new SimpleGestureFilter.SimpleGestureListener() {

			@Override
			public void onSwipe(int direction) {
				Log.i(TAG, "onSwipe" + direction);
				if(direction == SimpleGestureFilter.SWIPE_UP) {
					disapearHandler(overlay, imageAlpha, params, number, System.currentTimeMillis(), isIncoming);
				}
			}

			@Override
			public void onDoubleTap() {
				Log.i(TAG, "onDoubleTap");
				disapearHandler(overlay, imageAlpha, params, number, System.currentTimeMillis(), isIncoming);
			}

		});
		
		detector.setSwipeMaxDistance(1000);
		detector.setSwipeMinDistance(200);
		
		overlay.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the overlay's own touch handling run after the filter has
				// seen the event.
				detector.onTouchEvent(event);
				
				return false;
			}
		});
		
	}
	
	/**
	 * Each call computes the fraction of the 500 ms that has passed since startTime, capped at 1.
	 * It applies that fraction to the current height, not the starting one, and takes the same
	 * pixel amount off the image view. Example: at 100 ms the fraction is 0.2, so an 844-pixel
	 * window becomes int(675.2) = 675 and the image loses 169. A call at or after 500 ms uses 1
	 * and sets the height to 0.
	 */
	public static void disapearHandler(final View overlay, final View imageAlpha, final WindowManager.LayoutParams params, final String number, final long startTime, final boolean isIncoming) {
		final long time = 500;
		final float dist = 1;
		
		long timeNow = System.currentTimeMillis();
		float shouldMoved = (timeNow - startTime) / (float) time * dist;
		if(shouldMoved >= dist) shouldMoved = dist;
		
		int old = params.height;
		params.height = (int) (params.height - params.height * shouldMoved);
		int diff = old - params.height;
		
		ViewGroup.LayoutParams layoutParams = imageAlpha.getLayoutParams();
		layoutParams.height = imageAlpha.getHeight() - diff;
		imageAlpha.setLayoutParams(layoutParams);
		
		WindowManager wm = (WindowManager) overlay.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.updateViewLayout(overlay, params);
		
		if (timeNow - startTime < time) {
			// A new Handler binds to the calling thread's looper, so each step of the animation
			// runs on the thread that received the gesture.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					disapearHandler(overlay, imageAlpha, params, number, startTime, isIncoming);
				}
			}, 50);
		} else {
			// Only incoming calls hide the overlay once the animation ends; otherwise the window
			// stays at height 0.
			if(isIncoming) {			
				IncomingCallOverlayHalf.hide(overlay.getContext());
				StatisticsUtils.logEvent(overlay.getContext(), "call_incoming_half_hide");
			}
		}
	}
}
