package com.dorviria.show.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a panel open (type 0) or shut (type 1) by animating its bottom margin between minus its
 * height and 0, so the views below it move with it. The panel is made visible when the animation
 * is created and gone when a collapse ends. The animation may run on any view; it changes the
 * panel given here.
 */
public class ExpandCollapseAnimation extends Animation {
	public static final int EXPAND = 0;
	public static final int COLLAPSE = 1;

	private final View mAnimatedView;
	private final ViewGroup.MarginLayoutParams mLayoutParams;
	private final int mType;
	private final int mHeight;

	public ExpandCollapseAnimation(View view, int duration, int type) {
		setDuration(duration);
		mAnimatedView = view;
		mType = type;
		mLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		mHeight = measureHeight(view);
		mLayoutParams.bottomMargin = type == EXPAND ? -mHeight : 0;
		view.setVisibility(View.VISIBLE);
		view.requestLayout();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			int shown = (int) (mHeight * interpolatedTime);
			mLayoutParams.bottomMargin = mType == EXPAND ? -mHeight + shown : -shown;
			mAnimatedView.requestLayout();
		} else {
			if (mType == EXPAND) {
				mLayoutParams.bottomMargin = 0;
			} else {
				mLayoutParams.bottomMargin = -mHeight;
				mAnimatedView.setVisibility(View.GONE);
			}
			mAnimatedView.requestLayout();
		}
	}

	/**
	 * A gone panel has not been measured yet, so it is measured against its parent's width.
	 */
	private static int measureHeight(View view) {
		int width = view.getWidth();
		if (width <= 0 && view.getParent() instanceof View) {
			width = ((View) view.getParent()).getWidth();
		}
		int widthSpec = width > 0
				? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}
}
