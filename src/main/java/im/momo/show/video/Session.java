/*
 * Declares the native recording and video-sending calls and loads the three native libraries
 * behind them. Calling any static member, including Init, triggers the load first.
 */
package im.momo.show.video;

import android.util.Log;

public class Session {

    static final String TAG = "session";

    public static final int MIC_BUFFER_SIZE = 200;

    public static final int AUDIO_FREQ = 16000;

    static {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("x264");
        System.loadLibrary("session");
    }

    public static void Init() {
        // Only logs, but calling it forces class initialization and with it the library loading.
        Log.i(TAG, "build: 2013-01-10 09:49");
    }

    public static native void PauseRecord();

    public static native boolean StartRecord(String appDir, int roomId, int userId);

    public static native void StopRecord();

    public static native void ResumeRecord();

    public static native void SendVideo(byte[] data, int width, int height, int type, int degree);

    public static native byte[] GetPreviewPicture();
}
