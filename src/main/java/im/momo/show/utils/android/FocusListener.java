package im.momo.show.utils.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells when the phone has come to rest after being moved, the moment a camera should focus
 * again. Listens to the accelerometer from construction until pause(); resume() listens again.
 */
public class FocusListener implements SensorEventListener {

	public interface OnFocusListener {
		public void onFocus();
	}

	/** Change of any axis, in m/s², that counts as moving. */
	private static final float MOVE_THRESHOLD = 1.2f;
	/** How long the readings must stay still before focusing. */
	private static final long STEADY_MS = 500;

	private final SensorManager mSensorManager;
	private final Sensor mSensor;
	private OnFocusListener mOnFocusListener;
	private boolean mListening = false;

	private boolean mHasLast = false;
	private float mLastX, mLastY, mLastZ;
	private boolean mMoving = false;
	private long mLastMoveTime;

	public FocusListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager == null ? null
				: mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		resume();
	}

	public void setOnFocusListener(OnFocusListener listener) {
		mOnFocusListener = listener;
	}

	public void resume() {
		if (!mListening && mSensor != null) {
			mHasLast = false;
			mMoving = false;
			mListening = mSensorManager.registerListener(this, mSensor,
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void pause() {
		if (mListening) {
			mSensorManager.unregisterListener(this);
			mListening = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		long now = System.currentTimeMillis();
		if (mHasLast) {
			float change = Math.max(Math.abs(x - mLastX),
					Math.max(Math.abs(y - mLastY), Math.abs(z - mLastZ)));
			if (change > MOVE_THRESHOLD) {
				mMoving = true;
				mLastMoveTime = now;
			} else if (mMoving && now - mLastMoveTime >= STEADY_MS) {
				mMoving = false;
				if (mOnFocusListener != null) {
					mOnFocusListener.onFocus();
				}
			}
		}
		mHasLast = true;
		mLastX = x;
		mLastY = y;
		mLastZ = z;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
