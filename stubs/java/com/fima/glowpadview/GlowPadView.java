package com.fima.glowpadview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for com.fima.glowpadview.GlowPadView, which is not served by any registry (it was only
 * published as library source). A small answer widget: a handle sits in the centre and the targets
 * lie on a ring around it, drawn as plain circles with their icons. The user drags the handle out
 * to a target; letting go on it fires {@link OnTriggerListener#onTrigger} with that target's
 * index. The targets come from an array resource of drawables, given with
 * {@link #setTargetResources(int)}; an empty (@null) item leaves its place on the ring empty.
 * Target i lies at i * 360 / count degrees, counter-clockwise from the right.
 */
public class GlowPadView extends View {

	/** The handle argument of the listener calls when nothing is held. */
	public static final int NO_HANDLE = 0;
	/** The handle argument of the listener calls for the centre handle. */
	public static final int CENTER_HANDLE = 1;

	public interface OnTriggerListener {
		void onGrabbed(View v, int handle);

		void onReleased(View v, int handle);

		void onTrigger(View v, int target);

		void onGrabbedStateChange(View v, int handle);

		void onFinishFinalAnimation();
	}

	private static final int DEFAULT_SIZE_DP = 280;
	private static final long PING_DURATION = 800;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private final float mHandleRadius;
	private final float mTargetRadius;

	private OnTriggerListener mOnTriggerListener;
	private int[] mTargetResIds = new int[0];
	private Drawable[] mTargetDrawables = new Drawable[0];
	private boolean mShowTargetsOnIdle;

	private boolean mGrabbed;
	private float mHandleX;
	private float mHandleY;
	private int mActiveTarget = -1;

	private ValueAnimator mPingAnimator;
	private float mPingFraction = -1f;

	public GlowPadView(Context context) {
		this(context, null);
	}

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mHandleRadius = 32 * mDensity;
		mTargetRadius = 28 * mDensity;
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		mOnTriggerListener = listener;
	}

	/**
	 * Whether the targets are drawn while the handle is not held; they are always drawn while it
	 * is.
	 */
	public void setShowTargetsOnIdle(boolean show) {
		mShowTargetsOnIdle = show;
		invalidate();
	}

	/**
	 * Takes the targets from an array resource whose items are drawable resources.
	 */
	@SuppressWarnings("deprecation")
	public void setTargetResources(int resourceId) {
		TypedArray array = getResources().obtainTypedArray(resourceId);
		try {
			int count = array.length();
			mTargetResIds = new int[count];
			mTargetDrawables = new Drawable[count];
			for (int i = 0; i < count; i++) {
				int resId = array.getResourceId(i, 0);
				mTargetResIds[i] = resId;
				if (resId != 0) {
					Drawable d = getResources().getDrawable(resId);
					mTargetDrawables[i] = d;
				}
			}
		} finally {
			array.recycle();
		}
		invalidate();
	}

	/**
	 * The drawable resource of the target at index, or 0 when there is none.
	 */
	public int getResourceIdForTarget(int index) {
		return index >= 0 && index < mTargetResIds.length ? mTargetResIds[index] : 0;
	}

	/**
	 * Sends one ring out from the idle handle towards the targets, to invite a drag.
	 */
	public void ping() {
		if (mGrabbed || (mPingAnimator != null && mPingAnimator.isRunning())) {
			return;
		}
		mPingAnimator = ValueAnimator.ofFloat(0f, 1f);
		mPingAnimator.setDuration(PING_DURATION);
		mPingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPingFraction = animation.getAnimatedFraction() < 1f
						? (Float) animation.getAnimatedValue() : -1f;
				invalidate();
			}
		});
		mPingAnimator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopPing();
	}

	private void stopPing() {
		if (mPingAnimator != null) {
			mPingAnimator.cancel();
			mPingAnimator = null;
		}
		mPingFraction = -1f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (DEFAULT_SIZE_DP * mDensity);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	private float centerX() {
		return getWidth() / 2f;
	}

	private float centerY() {
		return getHeight() / 2f;
	}

	/** Distance from the centre to the middle of each target. */
	private float ringRadius() {
		return Math.max(mHandleRadius, Math.min(getWidth(), getHeight()) / 2f - mTargetRadius);
	}

	private float targetX(int index) {
		double angle = 2 * Math.PI * index / mTargetResIds.length;
		return centerX() + (float) (ringRadius() * Math.cos(angle));
	}

	private float targetY(int index) {
		double angle = 2 * Math.PI * index / mTargetResIds.length;
		return centerY() - (float) (ringRadius() * Math.sin(angle));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = centerX();
		float cy = centerY();

		if (mPingFraction >= 0f) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * mDensity);
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha((int) (255 * (1f - mPingFraction)));
			canvas.drawCircle(cx, cy, mHandleRadius + (ringRadius() - mHandleRadius) * mPingFraction, mPaint);
		}

		if (mGrabbed || mShowTargetsOnIdle) {
			for (int i = 0; i < mTargetResIds.length; i++) {
				if (mTargetResIds[i] == 0) {
					continue;
				}
				float tx = targetX(i);
				float ty = targetY(i);
				boolean active = i == mActiveTarget;
				mPaint.setStyle(active ? Paint.Style.FILL : Paint.Style.STROKE);
				mPaint.setStrokeWidth(2 * mDensity);
				mPaint.setColor(Color.WHITE);
				mPaint.setAlpha(active ? 160 : 200);
				canvas.drawCircle(tx, ty, mTargetRadius, mPaint);
				Drawable d = mTargetDrawables[i];
				if (d != null) {
					int half = (int) (mTargetRadius * 0.7f);
					d.setBounds((int) tx - half, (int) ty - half, (int) tx + half, (int) ty + half);
					d.draw(canvas);
				}
			}
		}

		float hx = mGrabbed ? mHandleX : cx;
		float hy = mGrabbed ? mHandleY : cy;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(mGrabbed ? 220 : 180);
		canvas.drawCircle(hx, hy, mGrabbed ? mHandleRadius * 0.6f : mHandleRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!isEnabled() || Math.hypot(x - centerX(), y - centerY()) > mHandleRadius) {
				return false;
			}
			stopPing();
			mGrabbed = true;
			moveHandle(x, y);
			if (mOnTriggerListener != null) {
				mOnTriggerListener.onGrabbed(this, CENTER_HANDLE);
				mOnTriggerListener.onGrabbedStateChange(this, CENTER_HANDLE);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mGrabbed) {
				moveHandle(x, y);
			}
			return mGrabbed;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mGrabbed) {
				return false;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				moveHandle(x, y);
			} else {
				mActiveTarget = -1;
			}
			release();
			return true;
		}
		return false;
	}

	/**
	 * Moves the held handle to the finger, no further out than the ring, and marks the target it
	 * is over.
	 */
	private void moveHandle(float x, float y) {
		float dx = x - centerX();
		float dy = y - centerY();
		float dist = (float) Math.hypot(dx, dy);
		float max = ringRadius();
		if (dist > max) {
			dx = dx * max / dist;
			dy = dy * max / dist;
		}
		mHandleX = centerX() + dx;
		mHandleY = centerY() + dy;

		mActiveTarget = -1;
		for (int i = 0; i < mTargetResIds.length; i++) {
			if (mTargetResIds[i] != 0
					&& Math.hypot(mHandleX - targetX(i), mHandleY - targetY(i)) <= mTargetRadius) {
				mActiveTarget = i;
				break;
			}
		}
		invalidate();
	}

	private void release() {
		int target = mActiveTarget;
		mGrabbed = false;
		mActiveTarget = -1;
		invalidate();
		OnTriggerListener listener = mOnTriggerListener;
		if (listener == null) {
			return;
		}
		listener.onReleased(this, CENTER_HANDLE);
		if (target >= 0) {
			listener.onTrigger(this, target);
		}
		listener.onGrabbedStateChange(this, NO_HANDLE);
		if (target >= 0) {
			listener.onFinishFinalAnimation();
		}
	}
}
