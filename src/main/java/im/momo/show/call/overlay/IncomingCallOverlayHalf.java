/*
 * Shows a half-screen incoming-call overlay when the incoming-alert setting is on (it defaults to
 * true), and removes it through the WindowManager. show stores the Handler it creates in mHandler.
 * The single-argument hide uses that field as a one-shot flag, then passes the inherited mOverlay
 * to the two-argument hide. show and the removal path both lock on the inherited monitor. The show
 * timing event begins in show and ends only after removeView succeeds.
 */
package im.momo.show.call.overlay;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dorviria.show.R;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.StatisticsUtils;

public class IncomingCallOverlayHalf extends CallOverlayHalf {
    private static final String TAG = "CallOverlayHalf";

    /**
     * Set by show and cleared by hide(Context), so a second hide(Context) with no show in between
     * does nothing.
     */
    public static Handler mHandler = null;
    
    public static void show(final Context context, final String number) {
        boolean needAlert = ConfigHelper.getInstance(context).loadBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_CALL, true);
        if (!needAlert) {
            Log.w(TAG, "incoming disable by user.");
            StatisticsUtils.logEvent(context, "call_incoming_show_disabled");
        } else {
            synchronized (monitor) {
                StatisticsUtils.onEventBegin(context, "call_incoming_show");
                
                Handler handler = new Handler();
                mHandler = handler;
                
                Log.i(TAG, "number:" + number);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                Log.i(TAG, "blank: " + imm.isAcceptingText());
                if (imm.isAcceptingText()) { // writing
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                init(context, number, handler, R.layout.incoming_call_overlay_half, true);
            }
        }
    }

    public static void hide(final Context context) {
        if (mHandler != null) {
            mHandler = null;
            hide(context, mOverlay);
        }
    }
    
    /**
     * A null overlay is only logged. Removal runs under the same monitor that show holds while it
     * builds the overlay.
     */
    public static void hide(final Context context, final ViewGroup overlay) {
        Log.i(TAG, "removeOverlayWindow" + (overlay == null ? "" : overlay.hashCode()));
        synchronized (monitor) {
            if (overlay != null) {
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    // If removeView throws, for example because the view is not attached, the
                    // stack trace is printed and both statistics calls are skipped.
                    wm.removeView(overlay);
                    StatisticsUtils.onEventEnd(context, "call_incoming_show");
                    StatisticsUtils.logEvent(context, "call_incoming_hide");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
