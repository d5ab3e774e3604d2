package im.momo.show.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touch events handed to {@link #onTouchEvent(MotionEvent)} into swipes in one of four
 * directions and double taps. A fling counts as a swipe when its length along its main axis lies
 * between the minimum and maximum distance.
 */
public class SimpleGestureFilter {
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	public interface SimpleGestureListener {
		public void onSwipe(int direction);

		public void onDoubleTap();
	}

	private static final int SWIPE_MIN_VELOCITY = 100; // px per second

	private final SimpleGestureListener mListener;
	private final GestureDetector mDetector;
	private int mSwipeMinDistance = 100;
	private int mSwipeMaxDistance = 350;

	public SimpleGestureFilter(View view, SimpleGestureListener listener) {
		mListener = listener;
		mDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}
				final float dx = e2.getX() - e1.getX();
				final float dy = e2.getY() - e1.getY();
				final float distX = Math.abs(dx);
				final float distY = Math.abs(dy);
				if (distY > distX) {
					if (inRange(distY) && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
						mListener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
						return true;
					}
				} else if (inRange(distX) && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
					mListener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
					return true;
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				mListener.onDoubleTap();
				return true;
			}
		});
	}

	private boolean inRange(float distance) {
		return distance >= mSwipeMinDistance && distance <= mSwipeMaxDistance;
	}

	public void setSwipeMinDistance(int distance) {
		mSwipeMinDistance = distance;
	}

	public void setSwipeMaxDistance(int distance) {
		mSwipeMaxDistance = distance;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}
}
