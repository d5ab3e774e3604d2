/*
 * Shows the incoming-call overlay unless the user has turned it off, adds the configured answer
 * control and wires its answer and decline callbacks. Both callbacks, and the public hide,
 * schedule removal through removeOverlayLater. It waits DELAY_REMOVE ms on the Handler created in
 * show, then the private hide recycles the background, removes the window and calls destroying on
 * the control. show and the private hide both hold monitor, so building and tearing down an
 * overlay do not run at the same time.
 */
package im.momo.show.call.overlay;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dorviria.show.R;
import com.dorviria.show.util.BroadcastUtils;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.StatisticsUtils;
import com.fima.glowpadview.GlowPadView;

import im.momo.show.widget.answer.GlowPadAnswerView;
import im.momo.show.widget.answer.IAnswerAble;
import im.momo.show.widget.answer.IAnswerOrDecline;
import im.momo.show.widget.answer.SlideToUnlockView;

/**
 * Incoming-call overlay with the chosen control (slide or glow pad) to answer or decline. State
 * is static, so only one overlay is tracked at a time.
 */
public class IncomingCallOverlay extends CallOverlayFull{

	private static final String TAG = "IncomingCallActivity";
	
	/**
	 * The control of the current overlay, passed to the delayed hide by the public hide.
	 */
	private static IAnswerAble mAnswerAble = null;
	/**
	 * Set to true when the user answers.
	 */
	public static boolean isAnswerClicked = false;
	public static void show(final Context context, String number) {
		// Enabled by default when the setting has never been stored.
		boolean isEnableAlert = ConfigHelper.getInstance(context).loadBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_CALL, true);
		if(!isEnableAlert) {
			Log.w(TAG, "incoming disable by user.");
			StatisticsUtils.logEvent(context, "call_incoming_show_disabled");
			return;
		}
		
		synchronized (monitor) {
			StatisticsUtils.onEventBegin(context, "call_incoming_show");
			
			final Handler handler = new Handler();
			// Stored so the public hide can schedule removal on this same handler.
			mHandler = handler;
			Log.i(TAG, "number:" + number);
			final ViewGroup overlay = init(context, number, handler , R.layout.incoming_call_activity, false);
			
			setAnswerViews(context, number, handler, overlay);
		}
	}
	
	private static void setAnswerViews(final Context context, final String number, final Handler handler, final ViewGroup overlay) {
		final FrameLayout.LayoutParams paramsAnswer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
		// The answer style chosen in UnlockSelectorActivity, saved as the class of its widget.
		final IAnswerAble answerAble = GlowPadView.class.toString().equals(ConfigHelper.getInstance(context).loadKey(ConfigHelper.CONFIG_KEY_INCOMING_UNLOCK_WAY))
				? new GlowPadAnswerView(context) : new SlideToUnlockView(context);
		final View answerView = (View) answerAble;
		// The density is multiplied before the cast to int, so the margin is 45 density-independent
		// pixels. Example: density 1.5 gives 67.
		paramsAnswer.bottomMargin = (int) (context.getResources().getDisplayMetrics().density * 45);
		overlay.addView(answerView, paramsAnswer);
		mAnswerAble = answerAble;
		
		
		IAnswerOrDecline answerCallback = new IAnswerOrDecline() {

			@Override
			public void onDecline(Context appContext) {
				// Removal is scheduled first, then the end-call broadcast is sent.
				removeOverlayLater(context, overlay, answerAble, handler);
				BroadcastUtils.sendEndcallBroadcastWhenRinging(context);
				
				StatisticsUtils.logEvent(context, "call_incoming_decline");
			}

			@Override
			public void onAnswer(Context appContext) {
				// Answering sends the answer broadcast, schedules removal and then shows the
				// outgoing-call info overlay for the same number.
				isAnswerClicked = true;
				
				BroadcastUtils.sendAnswerBroadcast(context);
				
				StatisticsUtils.logEvent(context, "call_incoming_answer");
				removeOverlayLater(context, overlay, answerAble, handler);
				OutgoingCallOverlay.showAlertInfo(context, number, false);
			}

		};
		
		answerAble.setOnAnswerListener(answerCallback);
	}
	
	/**
	 * The posted runnable captures the overlay and control it was given, so a later show does not
	 * change what this post removes.
	 */
	private static void removeOverlayLater(final Context context, final ViewGroup overlay, final IAnswerAble answerAble, final Handler handler) {
		Log.i(TAG, "removeOverlayLater" + (overlay == null ? "" : overlay.hashCode()));
		mOverlayLater = overlay;
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				IncomingCallOverlay.hide(context, overlay, answerAble);
			}
		}, DELAY_REMOVE);
	}
	
	public static void showAlertToUser(Context appContext) {
		
	}
	
	private static Handler mHandler = null;
	
	/**
	 * Clearing mHandler makes a second call before the next show do nothing, so removal is
	 * scheduled at most once per show.
	 */
	public static void hide(Context context) {
		if(mHandler != null) {
			removeOverlayLater(context, mOverlay, mAnswerAble, mHandler);
			mHandler = null;
		}
	}
	
	private static void hide(Context context, final ViewGroup overlay, IAnswerAble answerView) {
		Log.i(TAG, "removeOverlayWindow" + (overlay == null ? "" : overlay.hashCode()));
		synchronized(monitor) {
			try {
				// Exceptions from removing the window are caught, so destroying still runs on the
				// control afterwards.
				if (null != overlay) {
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					// The background is released before the view leaves the window manager.
					recycleIfPossible(overlay);
					wm.removeView(overlay);
					StatisticsUtils.onEventEnd(context, "call_incoming_show");
					StatisticsUtils.logEvent(context, "call_incoming_hide");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			if(answerView != null) {
				answerView.destroying();
			}
		}
	}
}
