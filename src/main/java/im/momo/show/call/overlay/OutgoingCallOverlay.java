/*
 * Builds the full-screen call overlay for outgoing calls and, through showAlertInfo with
 * isOutgoing false, for a calling state. It wires a toolbar with hang-up, dialpad and speaker
 * buttons and runs an elapsed-time display that updates once a second. For outgoing calls, when
 * isLogReadable is true, readLog starts a CallStateThread; its answer callback vibrates if that
 * setting is enabled and then starts the timer. Non-outgoing calls start the timer at once. The
 * static isOut and mHandler fields keep the state of the last showAlertInfo call, and
 * hide(Context) reads them. The LogTool implementations choose the statistics event names.
 */
package im.momo.show.call.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.cache.Utils;
import com.dorviria.show.util.BroadcastUtils;
import com.dorviria.show.util.CallUtils;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.DateFormater;
import com.dorviria.show.util.StatisticsUtils;

import im.momo.show.call.utils.CallStateThread;

public class OutgoingCallOverlay extends CallOverlayFull {
    private static final String TAG = "OutgoingCallActivity";

    /**
     * Holds the isOutgoing flag of the most recent showAlertInfo call. Because hide(Context) reads
     * it, a later show of the other kind changes which removal path an earlier overlay takes.
     */
    private static boolean isOut = true;
    /**
     * Set by showAlertInfo and cleared by hide(Context) after it schedules removal, so repeated
     * hide(Context) calls do nothing.
     */
    private static Handler mHandler = null;
    
    /**
     * Reposts itself every 1000 ms while CallUtils.isCalling is true for the view's context.
     * Example: with callStart at T, the run at T+1000 shows the formatted 1000 ms and then posts
     * again. A null view, isCalling returning false, or an exception during the update stops the
     * chain, because nothing is reposted.
     */
    private static void showTimer(final Handler handler, final TextView timerView, final long callStart) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timerView != null && CallUtils.isCalling(timerView.getContext())) {
                    try {
                        long now = System.currentTimeMillis();
                        timerView.setText(DateFormater.milliSecondsToDefaultTimer(now - callStart));
                        showTimer(handler, timerView, callStart);
                    } catch (Exception e) { }
                }
            }
        }, 1000);
    }
    
    /**
     * The answer callback is posted to a Handler created on the calling thread, so that thread
     * needs a Looper. With a null overlay only the vibration happens; otherwise text_timer counts
     * from the moment the callback runs.
     */
    public static void readLog(final Context context, final ViewGroup overlay) {
        final Handler handler = new Handler();

        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CallStateThread callStateThread = new CallStateThread(telManager, new CallStateThread.CallStateNotify() {
            @Override
            public void onCallAnswered() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConfigHelper ch = ConfigHelper.getInstance(context);
                        boolean outgoingCallVibrate = ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_OUTGOING_CALL_VIBRATE, true);
                        if (outgoingCallVibrate) {
                            // A single 200 ms vibration.
                            vibrator.vibrate(200);
                        }
                        
                        if (overlay != null) {
                            TextView timerView = (TextView) overlay.findViewById(R.id.text_timer);
                            long callStart = System.currentTimeMillis();
                            showTimer(handler, timerView, callStart);
                        }
                    }
                });
            }
        });
        callStateThread.start();
    }

    /**
     * show the out call view
     * @param context app context
     * @param number the number of dialing
     */
    public static void show(final Context context, final String number) {
        showAlertInfo(context, number, true);
    }

    
    /**
     * show the call alert
     * @param context app context
     * @param number the number to call
     * @param isOutgoing alert info will be shown by out or income
     */
    public static void showAlertInfo(final Context context, final String number, final boolean isOutgoing) {
        
        // Written before the disabled-setting check, so the early-return path also updates the
        // shared flag.
        isOut = isOutgoing;
        
        /**
         * 先检测一下用户是否关闭了拨出界面的显示
         * 这种情形下应该直接到系统原有界面
         */
        if (isOut) {
            boolean needAlert = ConfigHelper.getInstance(context).loadBooleanKey(ConfigHelper.CONFIG_KEY_OUTGOING_CALL, true);
            if (!needAlert) {
                Log.w(TAG, "outgoing disable by user.");
                StatisticsUtils.logEvent(context, "call_outgoing_show_disabled");
                // The answer watcher still starts when the outgoing overlay is disabled. With a
                // null overlay it can only vibrate.
                readLog(context, null); // only vibrator
                return;
            }
        }

        // OutLogTool records call_outgoing_ events and CallLogTool records call_calling_ events.
        // The same instance is later handed to the toolbar for the hang-up and dialpad events.
        synchronized (monitor) {
            final LogTool tool;
            if (isOut) {
                tool = new OutLogTool(context);
            } else {
                tool = new CallLogTool(context);
            }
            tool.logShow();
            
            final Handler handler = new Handler();
            // Replaces any earlier handler; hide(Context) schedules removal on whichever handler
            // was stored last.
            mHandler = handler;
            
            // The returned overlay is where text_timer and the toolbar buttons are looked up
            // below.
            final ViewGroup overlay = init(context, number, handler, R.layout.outgoing_call_activity, isOut);
            
            // Outgoing calls start the timer only when readLog reports an answer, and only if
            // isLogReadable is true. Non-outgoing calls start it immediately below.
            if (isOut && isLogReadable()) {
                readLog(context, overlay);
            }
            
            if (!isOut) {
                TextView timerView = (TextView) overlay.findViewById(R.id.text_timer);
                long callStart = System.currentTimeMillis();
                showTimer(handler, timerView, callStart);
            }
            
            setupToolbar(context, number, overlay, handler, tool, isOut);
        }
    }

	/**
	 * True only when Utils.hasJellyBean() returns false, so the radio-log watcher is skipped
	 * wherever that call returns true.
	 */
	public static boolean isLogReadable() {
		return !Utils.hasJellyBean();
	}

    /**
     * Sets the speaker button pair from the current speaker state so that one of the two is
     * visible. Then one shared click listener is attached to all four buttons.
     */
    private static void setupToolbar(final Context context, final String number, 
    		final ViewGroup overlay, final Handler handler,  
    		final LogTool logTool,final boolean isOut) {
        final View speakerOn = overlay.findViewById(R.id.btn_speaker_on);
        final View speakerOff = overlay.findViewById(R.id.btn_speaker_off);

        if (CallUtils.isSpeakerOn(context)) {
            speakerOn.setVisibility(View.GONE);
            speakerOff.setVisibility(View.VISIBLE);
        } else {
            speakerOff.setVisibility(View.GONE);
            speakerOn.setVisibility(View.VISIBLE);
        }
        
        final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                Log.i(TAG, "onClick: " + id);
                // Hang-up and dialpad send their broadcast, record the event with the given
                // LogTool, and schedule overlay removal. The speaker buttons swap visibility only
                // when CallUtils reports success, but they log the event either way.
                switch (id) {
                    case R.id.btn_hangup:
                    	BroadcastUtils.sendEndcallBroadcastWhenCalling(context);
                    	logTool.logEndCall();
                    	removeOverlayLater(context, overlay, handler, isOut);
                        break;
                    case R.id.btn_dialpad:
                    	BroadcastUtils.sendDialpadBroadcast(context);
                    	logTool.logDialpad();
                    	removeOverlayLater(context, overlay, handler, isOut);
                        break;
                    case R.id.btn_speaker_on:
                        if (CallUtils.setSpeakerOn(v.getContext())) {
                            speakerOn.setVisibility(View.GONE);
                            speakerOff.setVisibility(View.VISIBLE);
                        }
                        StatisticsUtils.logEvent(v.getContext(), "call_speaker_on");
                        break;
                    case R.id.btn_speaker_off:
                        if (CallUtils.setSpeakerOff(v.getContext())) {
                            speakerOn.setVisibility(View.VISIBLE);
                            speakerOff.setVisibility(View.GONE);
                        }
                        StatisticsUtils.logEvent(v.getContext(), "call_speaker_off");
                        break;
                }
            }
        };

        View dialpad = overlay.findViewById(R.id.btn_dialpad);
        dialpad.setOnClickListener(mOnClickListener);

        View hangup = overlay.findViewById(R.id.btn_hangup);
        hangup.setOnClickListener(mOnClickListener);

        speakerOn.setOnClickListener(mOnClickListener);
        speakerOff.setOnClickListener(mOnClickListener);
    }

    /**
     * Removes the overlay DELAY_REMOVE ms later on the given handler; mOverlayLater records which overlay
     * is pending removal.
     */
    private static void removeOverlayLater(final Context context, final ViewGroup overlay, final Handler handler, final boolean isOut) {
        // The isOut passed here is captured when removal is scheduled, so the delayed hide uses
        // the kind of overlay the toolbar was built for.
        mOverlayLater = overlay;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide(context, overlay, isOut);
            }
        }, DELAY_REMOVE);
    }

    /**
     * Works on the static mOverlay, mHandler and isOut. Clearing mHandler after scheduling makes
     * further calls do nothing until showAlertInfo runs again.
     */
    public static void hide(final Context context) {
        if (mHandler != null) {
            removeOverlayLater(context, mOverlay, mHandler, isOut);
            mHandler = null;
        }
    }
    
    /**
     * Runs under monitor. For a non-outgoing overlay it first calls
     * IncomingCallOverlay.showAlertToUser; if that throws, the method returns and the overlay
     * stays in the window. A null overlay is only logged.
     */
    public static void hide(final Context context, final ViewGroup overlay, final boolean isOut) {
        Log.i(TAG, "removeOverlayWindow" + (overlay == null ? "" : overlay.hashCode()));
        synchronized (monitor) {
            if (overlay != null) {
                if (!isOut) {
                    try {
                        IncomingCallOverlay.showAlertToUser(overlay.getContext());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
                LogTool tool;
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    // Recycling is done before removeView; any exception, including from removal,
                    // skips the hide statistics and is logged.
                    recycleIfPossible(overlay);
                    wm.removeView(overlay);
                    if (isOut) {
                        tool = new OutLogTool(context);
                    } else {
                        tool = new CallLogTool(context);
                    }
                    tool.logHide();
                } catch (Exception ex) {
                    Log.e(TAG, "remove overlay window failed", ex);
                }
            }
        }
    }
    
    /**
     * Lets show, hide and the toolbar record events without branching on outgoing versus calling.
     * logShow and logHide bracket a timed event with onEventBegin and onEventEnd.
     */
    interface LogTool {
        public void logShow();
        public void logHide();
        public void logEndCall();
        public void logDialpad();
    }
    
    /**
     * Events for the non-outgoing overlay. Each instance keeps only the context.
     */
    static class CallLogTool implements LogTool {
        private Context context = null;
        public CallLogTool(Context context) {
            this.context = context;
        }
        @Override
        public void logShow() {
            StatisticsUtils.onEventBegin(context, "call_calling_show");
        }
        @Override
        public void logHide() {
            StatisticsUtils.onEventEnd(context, "call_calling_show");
            StatisticsUtils.logEvent(context, "call_calling_hide");
        }
        @Override
        public void logEndCall() {
            StatisticsUtils.logEvent(context, "call_calling_endcall");
        }
        @Override
        public void logDialpad() {
            StatisticsUtils.logEvent(context, "call_calling_dialpad");
        }
    }
    
    /**
     * The same four events under the call_outgoing_ names.
     */
    static class OutLogTool implements LogTool {
        private Context context = null;
        public OutLogTool(Context context) {
            this.context = context;
        }
        @Override
        public void logShow() {
            StatisticsUtils.onEventBegin(context, "call_outgoing_show");
        }
        @Override
        public void logHide() {
            StatisticsUtils.onEventEnd(context, "call_outgoing_show");
            StatisticsUtils.logEvent(context, "call_outgoing_hide");
        }
        @Override
        public void logEndCall() {
            StatisticsUtils.logEvent(context, "call_outgoing_endcall");
        }
        @Override
        public void logDialpad() {
            StatisticsUtils.logEvent(context, "call_outgoing_dialpad");
        }
    }
}
