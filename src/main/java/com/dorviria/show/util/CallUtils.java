/*
 * Answers, ends and detects phone calls, shows the in-call dialpad, places calls and switches the
 * speakerphone. Most actions are tried on three telephony back ends in turn: the default telephony
 * service, the service registered as "phone2" and the "phone_msim" multi-SIM service. It reaches
 * the internal ITelephony or ITelephonyMSim binder by calling a hidden getter through reflection.
 * The public answer and hang-up methods first check the ringing or off-hook state through the same
 * three back ends and return early when it does not apply. Answering then also sends a faked
 * headset-button press.
 */
package com.dorviria.show.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.ITelephonyMSim;
import com.dorviria.show.cache.Utils;

import java.lang.reflect.Method;

/**
 * Holds no state; the log tag and the two service names are the only values its static methods
 * share.
 */
public class CallUtils {
    private static final String TAG = "CallUtils";

    /**
     * Service name passed to getSystemService by every method with a 2 suffix and by hasPhone2;
     * where no such service exists the lookup yields null and those methods do nothing.
     */
    public static final String MOTO_TELEPHONY_SERVICE = "phone2";

    /**
     * Service name of the multi-SIM back end, whose binder takes a slot index; the methods here
     * only ever use slots 0 and 1.
     */
    public static final String MSIM_TELEPHONY_SERVICE = "phone_msim";

    /**
     * Does nothing unless isRinging finds a ringing call on some back end. It then fires the three
     * binder answers without looking at their results and still sends a media-button press
     * afterwards, so the broadcast goes out even when a binder call already answered.
     */
    public static void answerRingingCall(Context context) {
        if (!isRinging(context)) {
            Log.w(TAG, "it is not ringing, dunt need to answerRingCall");
            return;
        }
        Log.i(TAG, "answerRingingCall");
        answerRingingCallWithTelephony(context);
        answerRingingCallWithTelephony2(context);
        answerRingingCallWithTelephonyMSim(context);
        if (Utils.hasGingerbread()) {
            // With Utils.hasIceCream() true and the device either not matched by Utils.isMeizu()
            // or matched by Utils.isFlyme(), one hook-key up event is broadcast; otherwise the
            // headset path runs.
            if (Utils.hasIceCream() && (!Utils.isMeizu() || Utils.isFlyme())) {
                answerRingingCallWithMediaButton(context);
            } else {
                answerRingingCallWithHeadSet(context);
            }
        }
    }

    /**
     * Returns null instead of throwing when the lookup fails, including the ClassCastException
     * raised when the named service is not a TelephonyManager, so callers need only a null check.
     */
    private static TelephonyManager getTelephonyManager(Context context, String name) {
        TelephonyManager telMgr = null;
        try {
            telMgr = (TelephonyManager) context.getSystemService(name);
        } catch (Exception ex) {
        }
        return telMgr;
    }

    /**
     * Calls answerRingingCall on the binder from TelephonyManager's hidden getITelephony. Errors
     * are caught as well as exceptions, so a device lacking the method or binder class logs the
     * failure instead of crashing answerRingingCall.
     */
    private static boolean answerRingingCallWithTelephony(Context context) {
        Log.w(TAG, "start to answer call.");
        TelephonyManager telMgr = getTelephonyManager(context, Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            Class c = TelephonyManager.class;
            try {
                // getDeclaredMethod also finds private members, which getMethod would not, and
                // setAccessible lets invoke call the hidden getter.
                Method getITelephonyMethod = c.getDeclaredMethod("getITelephony",
                        new Class[] {});
                getITelephonyMethod.setAccessible(true);
                ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(telMgr,
                        new Object[] {});
                iTelephony.answerRingingCall();
            } catch (Exception e) {
                Log.e(TAG, "Fail to answer call." + e.getMessage());
                return true;
            } catch (Error e) {
                Log.e(TAG, "Fail to answer call." + e.getMessage());
                return true;
            }
        }
        return false;
    }

    /**
     * Same reflective answer path on the "phone2" service, but only Exception is caught, so an
     * Error here escapes to answerRingingCall and the later back ends and broadcasts are skipped.
     */
    private static boolean answerRingingCallWithTelephony2(Context context) {
        Log.w(TAG, "start to answer call2.");
        TelephonyManager telMgr = getTelephonyManager(context, MOTO_TELEPHONY_SERVICE);
        if (telMgr != null) {
            Class c = TelephonyManager.class;
            try {
                Method getITelephonyMethod = c.getDeclaredMethod("getITelephony",
                        new Class[] {});
                getITelephonyMethod.setAccessible(true);
                ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(telMgr,
                        new Object[] {});
                iTelephony.answerRingingCall();
            } catch (Exception e) {
                Log.e(TAG, "Fail to answer call2." + e.getMessage());
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up getITelephonyMSim on the runtime class of the multi-SIM manager and answers on slot
     * 0 and then slot 1.
     */
    public static void answerRingingCallWithTelephonyMSim(Context context) {
        TelephonyManager telMgr = getTelephonyManager(context, MSIM_TELEPHONY_SERVICE);
        if (telMgr != null) {
            try {
                Method getITelephonyMethod = telMgr.getClass().getDeclaredMethod("getITelephonyMSim");
                getITelephonyMethod.setAccessible(true);
                ITelephonyMSim iTelephony = (ITelephonyMSim) getITelephonyMethod.invoke(telMgr, new Object[]{});
                iTelephony.answerRingingCall(0);
                // If slot 0 throws, the catch ends the method and slot 1 is never tried.
                iTelephony.answerRingingCall(1);
            } catch (Exception ex) {
                Log.e(TAG, ex.getClass().toString() + "Fail to answer call MSim. " + ex.getMessage());
            }
        }
    }

    /**
     * When a wired headset is reported, one ordered hook-key up broadcast is sent with no receiver
     * permission; otherwise the faked plug, press and unplug sequence runs and anything it throws
     * is swallowed without logging.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void answerRingingCallWithHeadSet(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.isWiredHeadsetOn()) {
            Intent meidaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
            meidaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            context.sendOrderedBroadcast(meidaButtonIntent, null);
        } else {
            try {
                answerRingingCallWithHeadSetAll(context);
            } catch (Exception e) {
            }
        }
    }

    // Simulates plugging in a headset, pressing its hook button and unplugging it again.
    private static void answerRingingCallWithHeadSetAll(Context context) {
        Log.i(TAG, "answerRingingCallWithHeadSet");
        Intent localIntent1 = new Intent(Intent.ACTION_HEADSET_PLUG);
        // With FLAG_RECEIVER_REGISTERED_ONLY only receivers registered at runtime get this plug
        // broadcast and no manifest receiver is started for it.
        localIntent1.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // state, microphone and name are the extras ACTION_HEADSET_PLUG receivers read; state 1
        // means plugged in and microphone 1 means the headset has a mic.
        localIntent1.putExtra("state", 1);
        localIntent1.putExtra("microphone", 1);
        localIntent1.putExtra("name", "Headset");
        // Each broadcast reaches only receivers holding CALL_PRIVILEGED. sendOrderedBroadcast
        // returns at once, so the four steps are queued in order rather than awaited.
        context.sendOrderedBroadcast(localIntent1, "android.permission.CALL_PRIVILEGED");

        Intent localIntent2 = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The arguments are downTime 0, eventTime now, the action and the key code, then zero
        // repeat, meta state, device id, scan code and flags.
        // Together with the up event below, this makes one full press of the headset button.
        KeyEvent localKeyEvent1 = new KeyEvent(0L, System.currentTimeMillis(), KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_HEADSETHOOK, 0, 0, 0, 0, 0);
        localIntent2.putExtra(Intent.EXTRA_KEY_EVENT, localKeyEvent1);
        context.sendOrderedBroadcast(localIntent2, "android.permission.CALL_PRIVILEGED");

        Intent localIntent3 = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // This is the same hook key with ACTION_UP. It is sent after the down event, so
        // receivers see a complete press in order.
        KeyEvent localKeyEvent2 = new KeyEvent(0L, System.currentTimeMillis(), KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_HEADSETHOOK, 0, 0, 0, 0, 0);
        localIntent3.putExtra(Intent.EXTRA_KEY_EVENT, localKeyEvent2);
        context.sendOrderedBroadcast(localIntent3, "android.permission.CALL_PRIVILEGED");

        Intent localIntent4 = new Intent(Intent.ACTION_HEADSET_PLUG);
        localIntent4.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // state 0 reports the headset unplugged again, undoing the first broadcast so receivers
        // stop treating a headset as present.
        localIntent4.putExtra("state", 0);
        localIntent4.putExtra("microphone", 1);
        localIntent4.putExtra("name", "Headset");
        context.sendOrderedBroadcast(localIntent4, "android.permission.CALL_PRIVILEGED");
    }

    /**
     * Sends a lone hook-key up with no preceding down event and no receiver permission, and unlike
     * the headset path it neither checks for nor fakes a headset.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void answerRingingCallWithMediaButton(Context context) {
        Log.i(TAG, "answerRingingCallWithMediaButton");
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(mediaButtonIntent, null);
    }

    /**
     * Dials number through the binder's call method on the default service only, with no
     * call-state check; a failure is only logged and the number is passed through unchanged.
     */
    public static void callPhone(Context context, String number) {
        Log.w(TAG, "start to callPhone.");
        TelephonyManager telMgr = getTelephonyManager(context, Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            Class c = TelephonyManager.class;
            try {
                Method getITelephonyMethod = c.getDeclaredMethod("getITelephony",
                        new Class[] {});
                getITelephonyMethod.setAccessible(true);
                ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(telMgr,
                        new Object[] {});
                iTelephony.call(number);
            } catch (Exception e) {
                Log.e(TAG, "Fail to callPhone." + e.getMessage());
            }
        }
    }

    /**
     * Asks each back end in turn to show the in-call screen with its dialpad; each catches both
     * Exception and Error, so one failing does not stop the next.
     */
    public static void showDialPad(Context context) {
        showDialPadWithTelephony(context);
        showDialPadWithTelephony2(context);
        showDialWithTelephonyMSim(context);
    }

    public static void showDialPadWithTelephony(Context context) {
        Log.w(TAG, "showDialPadWithTelephony.");
        TelephonyManager telMgr = getTelephonyManager(context, Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            Class c = TelephonyManager.class;
            try {
                Method getITelephonyMethod = c.getDeclaredMethod("getITelephony",
                        new Class[] {});
                getITelephonyMethod.setAccessible(true);
                ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(telMgr,new Object[] {});
                iTelephony.showCallScreenWithDialpad(true);
            } catch (Exception | Error e) {
                Log.e(TAG, "Fail to showDialPadWithTelephony." + e.getMessage());
            }
        }
    }

    /**
     * Unlike the default variant, getITelephony is looked up on telMgr's runtime class, so it must
     * be declared on that exact class; an inherited one raises NoSuchMethodException, which is
     * logged.
     */
    public static void showDialPadWithTelephony2(Context context) {
        Log.w(TAG, "showDialPadWithTelephony2.");
        TelephonyManager telMgr = getTelephonyManager(context, MOTO_TELEPHONY_SERVICE);
        if (telMgr != null) {
            try {
                Method getITelephonyMethod = telMgr.getClass().getDeclaredMethod("getITelephony",
                        new Class[] {});
                getITelephonyMethod.setAccessible(true);
                ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(telMgr,
                        new Object[] {});
                iTelephony.showCallScreenWithDialpad(true);
            } catch (Exception | Error e) {
                Log.e(TAG, "Fail to showDialPadWithTelephony2." + e.getMessage());
            }
        }
    }
    
    public static void showDialWithTelephonyMSim(Context context) {
        TelephonyManager telMgr = getTelephonyManager(context, MSIM_TELEPHONY_SERVICE);
        if(telMgr != null) {
            try {
                Method getITelephonyMethod = telMgr.getClass()
                        .getDeclaredMethod("getITelephonyMSim");
                getITelephonyMethod.setAccessible(true);
                ITelephonyMSim iTelephony = (ITelephonyMSim) getITelephonyMethod.invoke(telMgr,
                        new Object[] {});
                // The result is only logged; showDialPad receives nothing back.
                boolean result = iTelephony.showCallScreenWithDialpad(true);
                Log.i(TAG, "show dial result msim: " + result);
            } catch (Exception | Error ex) {
                Log.e(TAG, ex.getClass().toString() + "Fail to showDialWithTelephonyMSim. " + ex.getMessage());
            }
        }
    }

    public static void endCallWhenCalling(Context context) {
        endCall(context, true);
    }

    public static void endCallWhenRinging(Context context) {
        endCall(context, false);
    }

    /**
     * isCalling chooses the precondition: true needs an off-hook call on some back end, false
     * needs a ringing one. When it holds, the three hang-up back ends are tried in order.
     */
    private static void endCall(Context context, boolean isCalling) {
        if (isCalling) {
            if(!isCalling(context)) {
                Log.w(TAG, "it is not ringing or calling, dunt need to endCall");
                return;
            }
        } else {
            if (!isRinging(context)) {
                Log.w(TAG, "it is not ringing or calling, dunt need to endCall");
                return;
            }
        }
        Log.w(TAG, "start to end call.");
        endCallWithTelephony(context);
        endCallWithTelephony2(context);
        endCallWithTelephonyMSim(context);
    }

    public static void endCallWithTelephony(Context context) {
        TelephonyManager telMgr = getTelephonyManager(context, Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            // Logs the raw call state, where 0 is idle, 1 ringing and 2 off-hook, before the
            // hang-up attempt.
            Log.i(TAG, "call state: " + telMgr.getCallState());
            Class c = TelephonyManager.class;
            try {
                Method getITelephonyMethod = c.getDeclaredMethod("getITelephony",
                        new Class[] {});
                getITelephonyMethod.setAccessible(true);
                ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(
                        telMgr, new Object[] {});
                // The binder's boolean is only logged, not returned to endCall.
                boolean result = iTelephony.endCall();
                Log.i(TAG, "hangup result: " + result);
            } catch (Exception | Error e) {
                Log.e(TAG, "Fail to end call." + e.getMessage());
            }
        }
    }
    
    public static void endCallWithTelephony2(Context context) {
        TelephonyManager telMgr = getTelephonyManager(context, MOTO_TELEPHONY_SERVICE);
        if (telMgr != null) {
            Log.i(TAG, "call state2: " + telMgr.getCallState());
            Class c = TelephonyManager.class;
            try {
                Method getITelephonyMethod = c.getDeclaredMethod("getITelephony",
                        new Class[] {});
                getITelephonyMethod.setAccessible(true);
                ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(
                        telMgr, new Object[] {});
                boolean result = iTelephony.endCall();
                Log.i(TAG, "hangup result2: " + result);
            } catch (Exception e) {
                Log.e(TAG, "Fail to end call2." + e.getMessage());
            }
        }
    }
    
    public static void endCallWithTelephonyMSim(Context context) {
        TelephonyManager telMgr = getTelephonyManager(context, MSIM_TELEPHONY_SERVICE);
        if(telMgr != null) {
            try {
                Method getITelephonyMethod = telMgr.getClass()
                        .getDeclaredMethod("getITelephonyMSim");
                getITelephonyMethod.setAccessible(true);
                ITelephonyMSim iTelephony = (ITelephonyMSim) getITelephonyMethod.invoke(telMgr,
                        new Object[] {});
                // Both slot 0 and slot 1 are ended here on the multi-SIM service.
                boolean result = iTelephony.endCall(0);
                // The two hang-ups are separate statements, so both run; |= keeps true if either
                // slot reported success, e.g. false from slot 0 and true from slot 1 logs true.
                result |= iTelephony.endCall(1);
                Log.i(TAG, "hangup result msim: " + result);
            } catch (Exception ex) {
                Log.e(TAG, ex.getClass().toString() + "Fail to end call MSim. " + ex.getMessage());
            }
        }
    }

    public static boolean isRinging(Context context) {
        // || short-circuits, so a later back end is queried only while the earlier ones report no
        // ringing; a ringing default service means "phone2" and "phone_msim" are never looked up.
        return isRingingWithTelephony(context) || isRinging2(context) || isRingingMSim(context);
    }

    public static boolean isRingingWithTelephony(Context context) {
        boolean isRinging = false;
        TelephonyManager telMgr = getTelephonyManager(context, Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            isRinging = (telMgr.getCallState() == TelephonyManager.CALL_STATE_RINGING);
            Log.i(TAG, "isRinging? " + isRinging);
        }
        return isRinging;
    }

    /**
     * True only when getSystemService returns a TelephonyManager for "phone2"; a missing service,
     * a different type or a thrown exception gives false.
     */
    public static boolean hasPhone2(Context context) {
        TelephonyManager telMgr = getTelephonyManager(context, MOTO_TELEPHONY_SERVICE);
        return telMgr != null;
    }

    public static boolean isRinging2(Context context) {
        boolean isRinging = false;
        TelephonyManager telMgr = getTelephonyManager(context, MOTO_TELEPHONY_SERVICE);
        if (telMgr != null) {
            isRinging = (telMgr.getCallState() == TelephonyManager.CALL_STATE_RINGING);
            Log.i(TAG, "isRinging2? " + isRinging);
        }
        return isRinging;
    }

    public static boolean isRingingMSim(Context context) {
        TelephonyManager telMgr = getTelephonyManager(context, MSIM_TELEPHONY_SERVICE);
        if(telMgr != null) {
            try {
                Method getITelephonyMethod = telMgr.getClass()
                        .getDeclaredMethod("getITelephonyMSim");
                getITelephonyMethod.setAccessible(true);
                ITelephonyMSim iTelephony = (ITelephonyMSim) getITelephonyMethod.invoke(telMgr,
                        new Object[] {});
                // Slot 1 is read only when slot 0 is not ringing; either slot ringing makes the
                // result true.
                boolean isRinging = (iTelephony.getCallState(0) == TelephonyManager.CALL_STATE_RINGING
                        || iTelephony.getCallState(1) == TelephonyManager.CALL_STATE_RINGING);
                Log.i(TAG, "isRinging msim? " + isRinging);
                return isRinging;
            } catch (Exception ex) {
                // Any exception while reflecting or reading a slot falls through to false, the
                // same answer as no ringing call.
                Log.e(TAG, ex.getClass().toString() + "Fail to isRinging MSim. " + ex.getMessage());
            }
        }
        return false;
    }

    public static boolean isCalling(Context context) {
        // Off-hook means at least one call is dialing, active or on hold; as with isRinging, the
        // first back end that reports it ends the search.
        return isCallingWithTelephony(context) || isCalling2(context) || isCallingMSim(context);
    }

    public static boolean isCallingWithTelephony(Context context) {
        boolean isCalling = false;
        TelephonyManager telMgr = getTelephonyManager(context, Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            isCalling = (telMgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
        }
        return isCalling;
    }

    public static boolean isCalling2(Context context) {
        boolean isCalling = false;
        TelephonyManager telMgr = getTelephonyManager(context, MOTO_TELEPHONY_SERVICE);
        if (telMgr != null) {
            isCalling = (telMgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
        }
        return isCalling;
    }
    
    public static boolean isCallingMSim(Context context) {
        TelephonyManager telMgr = getTelephonyManager(context, MSIM_TELEPHONY_SERVICE);
        if(telMgr != null) {
            try {
                Method getITelephonyMethod = telMgr.getClass()
                        .getDeclaredMethod("getITelephonyMSim");
                getITelephonyMethod.setAccessible(true);
                ITelephonyMSim iTelephony = (ITelephonyMSim) getITelephonyMethod.invoke(telMgr,
                        new Object[] {});
                // Either slot off-hook counts as calling, and an exception falls through to false
                // below, so endCallWhenCalling returns early on failure.
                boolean isCalling = (iTelephony.getCallState(0) == TelephonyManager.CALL_STATE_OFFHOOK ||
                        iTelephony.getCallState(1) == TelephonyManager.CALL_STATE_OFFHOOK);
                return isCalling;
            } catch (Exception ex) {
                Log.e(TAG, ex.getClass().toString() + "Fail to isCalling MSim. " + ex.getMessage());
            }
        }
        return false;
    }

    public static boolean isSpeakerOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Reports the speakerphone routing as AudioManager currently sees it.
        return audioManager.isSpeakerphoneOn();
    }

    public static boolean setSpeakerOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The state is read back right after the request, so a false return means the speaker did
        // not read as on.
        audioManager.setSpeakerphoneOn(true);
        return audioManager.isSpeakerphoneOn();
    }

    public static boolean setSpeakerOff(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        // The negation makes true mean the speaker reads as off, so both setters return true when
        // the request took effect.
        return !audioManager.isSpeakerphoneOn();
    }
}
