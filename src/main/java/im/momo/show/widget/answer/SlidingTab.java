package im.momo.show.widget.answer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Two tabs at the ends of a horizontal bar. A tab grabbed and dragged two thirds of the way
 * toward the other end triggers: handle 1 for the left tab, 2 for the right one. While a tab is
 * held, its bar stretches behind it and its target shows where it triggers.
 */
public class SlidingTab extends ViewGroup {
	public static final int NO_HANDLE = 0;
	public static final int LEFT_HANDLE = 1;
	public static final int RIGHT_HANDLE = 2;

	private static final float THRESHOLD = 2.0f / 3.0f;

	public interface OnTriggerListener {
		public void onTrigger(View v, int whichHandle);

		public void onGrabbedStateChange(View v, int grabbedState);
	}

	private final Slider mLeftSlider;
	private final Slider mRightSlider;
	private Slider mCurrentSlider;
	private OnTriggerListener mListener;
	private int mGrabbedState = NO_HANDLE;
	private float mDownX;
	private final Rect mHitRect = new Rect();

	/** One side: the tab that is dragged, the bar behind it and the target it is dragged to. */
	private class Slider {
		final int handle;
		final ImageView tab;
		final ImageView target;
		final View bar;
		int offset;

		Slider(Context context, int handle) {
			this.handle = handle;
			bar = new View(context);
			bar.setVisibility(View.INVISIBLE);
			target = new ImageView(context);
			target.setVisibility(View.INVISIBLE);
			tab = new ImageView(context);
			tab.setScaleType(ImageView.ScaleType.CENTER);
			addView(bar);
			addView(target);
			addView(tab);
		}

		void setResources(int iconId, int targetId, int barId, int tabId) {
			tab.setImageResource(iconId);
			tab.setBackgroundResource(tabId);
			target.setImageResource(targetId);
			bar.setBackgroundResource(barId);
			requestLayout();
		}

		boolean isLeft() {
			return handle == LEFT_HANDLE;
		}

		/** How far the tab must travel to trigger. */
		int triggerDistance() {
			return (int) ((getWidth() - tab.getMeasuredWidth()) * THRESHOLD);
		}

		void layout() {
			final int width = getWidth();
			final int height = getHeight();
			final int tw = tab.getMeasuredWidth();
			final int th = tab.getMeasuredHeight();
			final int top = (height - th) / 2;
			final int restLeft = isLeft() ? 0 : width - tw;
			final int left = restLeft + offset;
			tab.layout(left, top, left + tw, top + th);
			if (isLeft()) {
				bar.layout(0, top, left + tw, top + th);
			} else {
				bar.layout(left, top, width, top + th);
			}
			final int gw = target.getMeasuredWidth();
			final int gh = target.getMeasuredHeight();
			final int targetCenter = restLeft + tw / 2 + (isLeft() ? 1 : -1) * triggerDistance();
			final int gt = (height - gh) / 2;
			target.layout(targetCenter - gw / 2, gt, targetCenter - gw / 2 + gw, gt + gh);
		}

		void grab() {
			tab.setPressed(true);
			bar.setVisibility(View.VISIBLE);
			target.setVisibility(View.VISIBLE);
		}

		void reset() {
			offset = 0;
			tab.setPressed(false);
			tab.setVisibility(View.VISIBLE);
			bar.setVisibility(View.INVISIBLE);
			target.setVisibility(View.INVISIBLE);
			layout();
		}
	}

	public SlidingTab(Context context) {
		this(context, null);
	}

	public SlidingTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLeftSlider = new Slider(context, LEFT_HANDLE);
		mRightSlider = new Slider(context, RIGHT_HANDLE);
	}

	/**
	 * @param iconId icon on the tab
	 * @param targetId image of the target
	 * @param barId background of the bar that follows the tab
	 * @param tabId background of the tab
	 */
	public void setLeftTabResources(int iconId, int targetId, int barId, int tabId) {
		mLeftSlider.setResources(iconId, targetId, barId, tabId);
	}

	public void setRightTabResources(int iconId, int targetId, int barId, int tabId) {
		mRightSlider.setResources(iconId, targetId, barId, tabId);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int contentHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(unspecified, unspecified);
			contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mLeftSlider.layout();
		mRightSlider.layout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mCurrentSlider = null;
			mLeftSlider.tab.getHitRect(mHitRect);
			if (mHitRect.contains((int) x, (int) y)) {
				mCurrentSlider = mLeftSlider;
			} else {
				mRightSlider.tab.getHitRect(mHitRect);
				if (mHitRect.contains((int) x, (int) y)) {
					mCurrentSlider = mRightSlider;
				}
			}
			if (mCurrentSlider == null) {
				return false;
			}
			mDownX = x;
			mCurrentSlider.grab();
			otherSlider(mCurrentSlider).tab.setVisibility(View.INVISIBLE);
			setGrabbedState(mCurrentSlider.handle);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mCurrentSlider != null) {
				final Slider slider = mCurrentSlider;
				final int travel = getWidth() - slider.tab.getMeasuredWidth();
				int offset = (int) (x - mDownX);
				offset = slider.isLeft() ? Math.max(0, Math.min(travel, offset))
						: Math.max(-travel, Math.min(0, offset));
				slider.offset = offset;
				slider.layout();
				if (Math.abs(offset) >= slider.triggerDistance()) {
					endTracking();
					if (mListener != null) {
						mListener.onTrigger(this, slider.handle);
					}
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mCurrentSlider != null) {
				endTracking();
				return true;
			}
			break;
		}
		return mCurrentSlider != null;
	}

	private Slider otherSlider(Slider slider) {
		return slider == mLeftSlider ? mRightSlider : mLeftSlider;
	}

	private void endTracking() {
		mCurrentSlider = null;
		mLeftSlider.reset();
		mRightSlider.reset();
		setGrabbedState(NO_HANDLE);
	}

	private void setGrabbedState(int state) {
		if (state != mGrabbedState) {
			mGrabbedState = state;
			if (mListener != null) {
				mListener.onGrabbedStateChange(this, state);
			}
		}
	}
}
