package im.momo.show.call.overlay;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Shared state of the call overlays. mOverlay is the overlay window last put on screen, or null
 * once it is gone; mOverlayLater is the one a subclass has scheduled for removal. Subclasses take
 * monitor while they add or remove a window.
 */
public abstract class CallOverlay {

	private static final String TAG = "CallOverlay";

	protected static final Object monitor = new Object();

	public static ViewGroup mOverlay = null;

	protected static ViewGroup mOverlayLater = null;

	/**
	 * Inflates the layout, adds it as a window with the given params and makes it the overlay on
	 * screen.
	 */
	protected static ViewGroup init(Context context, String number, Handler handler, int layoutResId,
			WindowManager.LayoutParams params) {
		Log.i(TAG, "init: " + number);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(layoutResId, null);
		root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// Whoever removed the window, the shared references stop pointing at it.
				synchronized (monitor) {
					if (mOverlay == v) {
						mOverlay = null;
					}
					if (mOverlayLater == v) {
						mOverlayLater = null;
					}
				}
			}
		});
		wm.addView(root, params);
		synchronized (monitor) {
			mOverlay = root;
		}
		return root;
	}
}
