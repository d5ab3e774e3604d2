package im.momo.show.widget.PullToRefreshViewPager.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.momo.show.widget.PullToRefreshViewPager.ILoadingLayout;

/**
 * The strip a pull reveals: an optional icon, a progress spinner while refreshing, the label for
 * the current step and an optional last-updated line.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {
	private final ImageView mImage;
	private final ProgressBar mProgress;
	private final TextView mLabel;
	private final TextView mSubLabel;

	private CharSequence mPullLabel = "";
	private CharSequence mRefreshingLabel = "";
	private CharSequence mReleaseLabel = "";

	public LoadingLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		final int padding = (int) (4 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);

		mImage = new ImageView(context);
		mImage.setVisibility(View.GONE);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setVisibility(View.GONE);
		mLabel = new TextView(context);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		mLabel.setTextColor(Color.GRAY);
		mLabel.setGravity(Gravity.CENTER);
		mSubLabel = new TextView(context);
		mSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		mSubLabel.setTextColor(Color.GRAY);
		mSubLabel.setGravity(Gravity.CENTER);
		mSubLabel.setVisibility(View.GONE);
		addView(mImage);
		addView(mProgress);
		addView(mLabel);
		addView(mSubLabel);
	}

	public void pullToRefresh() {
		mProgress.setVisibility(View.GONE);
		mImage.setVisibility(mImage.getDrawable() == null ? View.GONE : View.VISIBLE);
		mLabel.setText(mPullLabel);
	}

	public void releaseToRefresh() {
		mLabel.setText(mReleaseLabel);
	}

	public void refreshing() {
		mImage.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mLabel.setText(mRefreshingLabel);
	}

	public void reset() {
		pullToRefresh();
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		mImage.setImageDrawable(drawable);
		mImage.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mSubLabel.setText(label);
		mSubLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		mLabel.setTypeface(tf);
		mSubLabel.setTypeface(tf);
	}
}
