/*
 * Wraps the legacy android.hardware.Camera to feed preview frames to an ISink. The static block
 * records which camera indices face front and back when the class loads. open selects and opens a
 * camera, releasing any other one. run sets the preview size, format and rate, attaches the
 * surface, registers this object as preview callback and reads back the real output size.
 * onPreviewFrame then forwards each frame with those values, so open must come before run.
 * switchCamera, forceSmall and resume repeat open and run on the remembered surface.
 */
package im.momo.show.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Method;
import java.util.List;

public class Camera2 implements PreviewCallback {

    public static interface ISink {

        public void onCameraOutput(byte[] data, int width, int height, int format);
    }

    public static final boolean DEFAULT_FRONT = false;

    static final String TAG = "Camera2";

    /**
     * Stays -1 when no front camera is found; with several cameras of one facing, the highest
     * index wins.
     */
    static int FrontIndex = -1;

    static int BackIndex = -1;

    /**
     * True only when both a front and a back index were found; set once when the class loads.
     */
    static boolean SwitchAble = false;

    /**
     * Static, so it outlives each instance and lets runDefault reopen the facing that was last
     * opened successfully.
     */
    static int INDEX_LAST = -1;

    Camera mCamera;

    /**
     * -1 means closed; open, close and isFront all rely on this marker.
     */
    int mIndex = -1;

    /**
     * Null until run succeeds, and onPreviewFrame reads it on every frame.
     */
    Size mOutputSize;

    int mOutputFormat = ImageFormat.NV21;

    int mOutputFrameRate = 0;

    ISink mSink;

    /**
     * Stored by run so later restarts can reuse the same surface without the caller passing it
     * again.
     */
    SurfaceView mSurfaceView;

    public Camera2(ISink sink) {
        mSink = sink;
    }

    public static boolean isSwitchable() {
        return SwitchAble;
    }

    public boolean isOpened() {
        return mIndex != -1;
    }

    static {
        check();
        SwitchAble = (FrontIndex != -1 && BackIndex != -1);
    }

    static void check() {
        // Older platforms have no per-index camera query, so no front camera is assumed and the
        // back one is taken as index 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            FrontIndex = -1;

            // assume back as 0
            BackIndex = 0;
        } else {
            checkCameraInfo();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    static void checkCameraInfo() {
        CameraInfo ci = new CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == CameraInfo.CAMERA_FACING_FRONT) {
                FrontIndex = i;
            } else if (ci.facing == CameraInfo.CAMERA_FACING_BACK) {
                BackIndex = i;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean setCameraDisplayOrientation(Activity activity) {
        if (mIndex == -1) {
            return false;
        }

        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(mIndex, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);

        return true;
    }

    /**
     * A missing facing falls back to index 0, and reopening the already open index returns true
     * with no reconfiguration. If opening by index throws, Camera.open() is tried and index 0
     * recorded.
     */
    public boolean open(boolean front) {
        int index = front ? FrontIndex : BackIndex;
        if (index == -1) {
            index = 0;
        }

        if (mIndex != -1) {
            if (mIndex == index) {
                return true;
            } else {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                mIndex = -1;
            }
        }

        assert mCamera == null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                mCamera = Camera.open();
            } else {
                try {
                    mCamera = openIndex(index);
                } catch (Exception ex) {
                    index = 0;
                    mCamera = Camera.open();
                    ex.printStackTrace();
                }
            }

            // Camera.open() can return null when the device has no back-facing camera.
            if (mCamera == null) {
                return false;
            }
            mIndex = index;
            INDEX_LAST = mIndex;
            // A fixed 90 degree rotation is applied here, not the value
            // setCameraDisplayOrientation would compute.
            setDisplayOrientation(mCamera, 90);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private Camera openIndex(int index) {
        return Camera.open(index);
    }

    /**
     * Toggles only when both facings exist; when closed, mIndex matches neither and false is
     * returned. A successful switch restarts preview at 640x480 and 10 fps.
     */
    public boolean switchCamera() {
        if (FrontIndex == -1 || BackIndex == -1) {
            return false;
        }

        boolean ok = false;
        if (mIndex == FrontIndex) {
            ok = open(false);
        } else if (mIndex == BackIndex) {
            ok = open(true);
        }

        if (ok) {
            run(640, 480, 10, mSurfaceView);
        }

        return ok;
    }

    public void autoFocus() {
        mCamera.autoFocus(null);
    }

    public void close() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mIndex = -1;
        }
    }

    public boolean isFront() {
        return isFront(mIndex);
    }

    boolean isFront(int index) {
        return index != -1 && index == FrontIndex;
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        // Passes the size and format read back after startPreview, not the requested ones.
        mSink.onCameraOutput(data, mOutputSize.width, mOutputSize.height, mOutputFormat);
    }

    /**
     * Mutates the given Parameters before pushing them, so a failed call leaves its size and rate
     * in p for the next attempt.
     */
    public boolean setFormat(Parameters p, int width, int height, int format, int framerate) {
        try {
            p.setPreviewSize(width, height);
            p.setPictureSize(width, height);
            p.setPreviewFormat(format);
            // A rate the camera does not list would make setParameters fail, so only a listed one is set.
            List<Integer> rates = p.getSupportedPreviewFrameRates();
            if (rates != null && rates.contains(framerate)) {
                p.setPreviewFrameRate(framerate);
            }
            mCamera.setParameters(p);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    public boolean run(int width, int height, int framerate, SurfaceView surf) {
        mSurfaceView = surf;

        if (mCamera == null) {
            return false;
        }

        Parameters p = mCamera.getParameters();
        SurfaceHolder holder = null;
        if (surf != null) {
            holder = surf.getHolder();
            // Camera preview surfaces on older platforms need the push-buffer type.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            holder.setFormat(ImageFormat.NV21);
        }

        // The second call runs only if the first throws; it requests NV16 instead of NV21 with the
        // same preview and picture size and frame rate, the rate only where the camera lists it.
        if (setFormat(p, width, height, ImageFormat.NV21, framerate)
            || setFormat(p, width, height, ImageFormat.NV16, framerate)) {
            Log.e(TAG, "success: " + mCamera.getParameters().getPictureSize().height);
        }

        try {
            if (holder != null) {
                mCamera.setPreviewDisplay(holder);
            }

            mCamera.setPreviewCallback(this);
            setDisplayOrientation(mCamera, 90);
            mCamera.startPreview();

            // Read back after startPreview because the camera keeps its own values when both
            // format attempts failed.
            mOutputSize = mCamera.getParameters().getPreviewSize();
            mOutputFormat = mCamera.getParameters().getPreviewFormat();
            mOutputFrameRate = mCamera.getParameters().getPreviewFrameRate();
            Log.i(TAG, "frame rate is: " + mOutputFrameRate);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void setDisplayOrientation() {
        if (mCamera != null) {
            setDisplayOrientation(mCamera, 90);
        }
    }

    /**
     * Looked up by reflection so the call still compiles and runs on platforms without the method;
     * any failure is silently ignored.
     */
    protected void setDisplayOrientation(Camera camera, int angle) {
        final String methodName = "setDisplayOrientation";

        try {
            Method downPolymorphic;
            downPolymorphic = camera.getClass().getMethod(methodName, new Class[] { int.class });
            if (downPolymorphic != null) {
                downPolymorphic.invoke(camera, new Object[] { angle });
            }
        } catch (Exception e1) {
        }
    }

    public boolean runDefault(SurfaceView surf) {
        // The first use opens the back camera, and later uses reopen the facing of the last opened
        // camera. Only the result of open is returned, not that of run.
        final boolean front = INDEX_LAST == -1 ? DEFAULT_FRONT : isFront(INDEX_LAST);
        boolean ok = open(front);

        final int width = 640;
        final int height = 480;
        run(width, height, 10, surf);

        return ok;
    }

    public void forceSmall() {
        final int width = 320;
        final int height = 240;

        final boolean front = isFront();
        // Closing first stops open from returning early on the same index, so the camera is fully
        // reconfigured at 320x240.
        close();
        open(front);
        run(width, height, 10, mSurfaceView);
    }

    public int getRotateDegree() {
        // Matches the fixed 90 degree orientation; a mirrored front sensor needs 270 instead.
        return isFront() ? 270 : 90;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void pause() {
        close();
    }

    public void resume() {
        // Reopens through runDefault, so the facing comes from INDEX_LAST and the size is back to
        // 640x480.
        runDefault(mSurfaceView);
    }
}
