package im.momo.show.utils.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the phone, found from how fast the accelerometer readings change. Listens
 * from construction until pause(); resume() listens again. One shake is reported at most once a
 * second.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		public void onShake();
	}

	/** Change of the summed acceleration, in (m/s²) per 10 s, that counts as a shake. */
	private static final int SPEED_THRESHOLD = 2500;
	private static final int UPDATE_INTERVAL_MS = 70;
	private static final int SHAKE_GAP_MS = 1000;

	private final SensorManager mSensorManager;
	private final Sensor mSensor;
	private OnShakeListener mOnShakeListener;
	private boolean mListening = false;

	private long mLastUpdateTime;
	private long mLastShakeTime;
	private float mLastX, mLastY, mLastZ;

	public ShakeListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager == null ? null
				: mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		resume();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mOnShakeListener = listener;
	}

	public void resume() {
		if (!mListening && mSensor != null) {
			mLastUpdateTime = 0;
			mListening = mSensorManager.registerListener(this, mSensor,
					SensorManager.SENSOR_DELAY_GAME);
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
		long now = System.currentTimeMillis();
		long interval = now - mLastUpdateTime;
		if (interval < UPDATE_INTERVAL_MS) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		boolean first = mLastUpdateTime == 0;
		mLastUpdateTime = now;
		float dx = x - mLastX;
		float dy = y - mLastY;
		float dz = z - mLastZ;
		mLastX = x;
		mLastY = y;
		mLastZ = z;
		if (first) {
			return;
		}
		double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
		if (speed >= SPEED_THRESHOLD && now - mLastShakeTime >= SHAKE_GAP_MS) {
			mLastShakeTime = now;
			if (mOnShakeListener != null) {
				mOnShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
