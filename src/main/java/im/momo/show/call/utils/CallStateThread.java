/*
 * Watches the device's radio log on its own thread to infer when an outgoing call is answered, and
 * reports it through CallStateNotify. run prepares a Looper before init and loops it afterwards,
 * so the thread stays alive after init returns. init reads "logcat -v time -b radio" line by line
 * and timestamps DIALING, ALERTING and ACTIVE entries of GET_CURRENT_CALLS. It stops on an
 * inferred answer, an offhook-to-idle change, end of output, an exception or the five-minute
 * limit. The logcat process is destroyed whenever a process was started.
 */
package im.momo.show.call.utils;

import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CallStateThread extends Thread {

	private static final String TAG = "CallStateThread";
	TelephonyManager telManager;
	CallStateNotify callStateNotify;
	
	/**
	 * 
	 * @param telManager 用来读取当前通话状态
	 * @param callStateNotify 用来回调通知通话已接通或已结束
	 */
	public CallStateThread(TelephonyManager telManager, CallStateNotify callStateNotify){
		this.telManager = telManager;
		this.callStateNotify = callStateNotify;
	}
	@Override
	public void run() {
        super.run();
        Looper.prepare();
        init(telManager, callStateNotify); 
        Looper.loop();
     
	}
	/**
	 * callState is sampled once at entry. Only if it was OFFHOOK then does a later IDLE reading
	 * end the loop, and that path also calls onCallAnswered.
	 */
	public static void init(final TelephonyManager telManager, CallStateNotify callStateNotify) {
		int callState = telManager.getCallState();
        Log.i(TAG, "开始.........."+Thread.currentThread().getName()+"callState: "+callState);
        long threadStart = System.currentTimeMillis();
        Process process = null;
        try {
            // 读取 radio 日志来判断对方是否接通
            process = Runtime.getRuntime().exec("logcat -v time -b radio");
            Log.i(TAG, "start to read log: " + (process == null ? "" : process.hashCode()));
            InputStream inputstream = process.getInputStream();
            InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
            String str;

            // Timestamps are in milliseconds, with 0 meaning not seen yet. Once enableVibrator
            // turns true, further ALERTING lines are ignored.
            long dialingStart = 0, lastAlert = 0;
            boolean enableVibrator = false;
            boolean isAlert = false;
            
            Log.i(TAG, "start to loop log: " + (bufferedreader == null ? "" : bufferedreader.hashCode()));
            while ((str = bufferedreader.readLine()) != null) {
            	
                if((callState == TelephonyManager.CALL_STATE_OFFHOOK)
                		&& telManager.getCallState() == TelephonyManager.CALL_STATE_IDLE){
                	Log.w(TAG, "switch from offhook to idle, ending");
                	callStateNotify.onCallAnswered();
                	break;
                }
                 
            	
            	long current = System.currentTimeMillis();
            	
                // Checked only when a line arrives, so without log output the loop can wait past
                // five minutes.
                if (current - threadStart > 5 * 60 * 1000) {
                    // 最多保持 5 分钟
                    break;
                }
            	
                // Once ALERTING has been seen after a dialing start, later DIALING lines are
                // skipped so that dialingStart is not reset by repeated polls.
                if (str.contains("GET_CURRENT_CALLS") && str.contains("DIALING")) {
                    // 接口请求拨打中
                    if (isAlert && dialingStart != 0) {
                        continue;
                    }
                    dialingStart = System.currentTimeMillis();
                    isAlert = false;
                } else if (str.contains("GET_CURRENT_CALLS") && str.contains("ALERTING") && enableVibrator == false) {
                    // 对方响铃中
                    lastAlert = System.currentTimeMillis();
                    long temp = lastAlert - dialingStart;
                    isAlert = true;
                    // Example: DIALING at 10000 and ALERTING at 13000 gives 3000, which enables
                    // it. ALERTING at 11000 (1000) or at 40000 (30000) does not, though lastAlert
                    // and isAlert are still set.
                    if (temp > 1500 && temp < 20 * 1000) {
                        // 拨打后1500~20000毫秒之间的响铃认为有效，之后收到ACTIVE即认为接通
                        enableVibrator = true;
                        Log.i(TAG, "间隔时间....."+temp+"....."+Thread.currentThread().getName());
                    }
                } else if (str.contains("GET_CURRENT_CALLS") && str.contains("ACTIVE")) {
                    // 通话进入ACTIVE状态
                    long lastActive = System.currentTimeMillis();
                    long timeAlert = lastAlert;
                    if (lastAlert == 0) {
                        timeAlert = dialingStart;
                    }
                    // Without an enabled alert, ACTIVE counts as answered when it comes more than
                    // 1500 ms after the last ALERTING, or after DIALING if no ALERTING was seen.
                    // With neither timestamp set, ACTIVE is ignored. Example: ALERTING at 20000
                    // with ACTIVE at 20500 is skipped, while ACTIVE at 22000 reports.
                    if (enableVibrator // 接收到包含ALERTING, 认为是间隔时间
                        || (lastActive - timeAlert > 1500 && timeAlert > 0)) {
                        // 间隔太久的认为是ACTIVE
                        Log.i(TAG, "enableVibrator: " + enableVibrator + "dialing: " + dialingStart + " lastAlert: " + lastAlert + " timeAlert: " + timeAlert + " lastActive: " + lastActive);
        				
                        callStateNotify.onCallAnswered();
                        break;
                    }
                }
            }
            Log.i(TAG, "结束.........."+Thread.currentThread().getName());
        } catch (Exception e) {
            // Any exception, such as exec failing, ends the watch without calling the notifier.
            Log.e(TAG, "read log fail: " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
	}
		
	public interface CallStateNotify {
		public void onCallAnswered();
	}

}
