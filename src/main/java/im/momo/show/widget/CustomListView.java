package im.momo.show.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with a pull-down header that asks for a refresh, and a footer that asks for the next
 * page when it comes into view. Paging stops once setAbleLoadNextPage(false) marks the last page;
 * after each page the caller calls setNotLoadingNextpage(). The header is the list's one header
 * view, so click positions count it.
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		public void onRefresh(boolean needToast);
	}

	public interface OnLoadNextPageListener {
		public void onLoadNextPage();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** Finger distance per pixel the header moves. */
	private static final float RATIO = 2f;

	private static final String LABEL_PULL = "下拉刷新";
	private static final String LABEL_RELEASE = "松开刷新";
	private static final String LABEL_REFRESHING = "正在刷新...";

	private LinearLayout mHeaderView;
	private TextView mHeaderText;
	private ProgressBar mHeaderProgress;
	private int mHeaderHeight;

	private LinearLayout mFooterView;
	private TextView mFooterText;
	private ProgressBar mFooterProgress;

	private int mState = DONE;
	private boolean mTracking = false;
	/** The gesture moves the header, so the list must not take it as a scroll or a click. */
	private boolean mPulling = false;
	private float mStartY;

	private OnRefreshListener mRefreshListener;
	private OnLoadNextPageListener mLoadNextPageListener;
	private OnScrollListener mOnScrollListener;
	private boolean mAbleLoadNextPage = true;
	private boolean mLoadingNextPage = false;

	public CustomListView(Context context) {
		super(context);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		final int padding = (int) (10 * getResources().getDisplayMetrics().density);

		mHeaderView = newRow(context, padding);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText = newLabel(context, padding);
		mHeaderText.setText(LABEL_PULL);
		mHeaderView.addView(mHeaderProgress);
		mHeaderView.addView(mHeaderText);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		setHeaderPadding(-mHeaderHeight);
		addHeaderView(mHeaderView, null, false);

		mFooterView = newRow(context, 0);
		mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFooterProgress.setVisibility(View.GONE);
		mFooterText = newLabel(context, padding);
		mFooterText.setVisibility(View.GONE);
		mFooterView.addView(mFooterProgress);
		mFooterView.addView(mFooterText);
		addFooterView(mFooterView, null, false);

		// The list listens to itself to find its end; outside listeners go through
		// setOnStateScrollListener.
		super.setOnScrollListener(this);
	}

	private static LinearLayout newRow(Context context, int padding) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		row.setPadding(0, padding, 0, padding);
		row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		return row;
	}

	private static TextView newLabel(Context context, int padding) {
		TextView label = new TextView(context);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		label.setTextColor(Color.GRAY);
		label.setPadding(padding, 0, padding, 0);
		return label;
	}

	private void setHeaderPadding(int top) {
		mHeaderView.setPadding(mHeaderView.getPaddingLeft(), top, mHeaderView.getPaddingRight(),
				0);
	}

	public CustomListView setOnStateScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
		return this;
	}

	/** A null listener turns pulling off. */
	public void setonRefreshListener(OnRefreshListener l) {
		mRefreshListener = l;
	}

	public void setOnLoadNextPageListener(OnLoadNextPageListener l) {
		mLoadNextPageListener = l;
	}

	/** False once the last page is in, so the end of the list asks for nothing more. */
	public void setAbleLoadNextPage(boolean able) {
		mAbleLoadNextPage = able;
	}

	/** Call when a page request has ended, whatever its outcome. */
	public void setNotLoadingNextpage() {
		mLoadingNextPage = false;
		mFooterProgress.setVisibility(View.GONE);
	}

	/** Text shown in the footer; an empty text hides it. */
	public void setFooterText(String text) {
		mFooterText.setText(text);
		mFooterText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	/** Shows the header as refreshing and asks the listener for a refresh. */
	public void forceRefresh(boolean needToast) {
		setState(REFRESHING);
		setSelection(0);
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh(needToast);
		}
	}

	/** Hides the header again once a refresh has ended. */
	public void onRefreshComplete() {
		setState(DONE);
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case PULL_TO_REFRESH:
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderText.setText(LABEL_PULL);
			break;
		case RELEASE_TO_REFRESH:
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderText.setText(LABEL_RELEASE);
			break;
		case REFRESHING:
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderText.setText(LABEL_REFRESHING);
			setHeaderPadding(0);
			break;
		default:
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderText.setText(LABEL_PULL);
			setHeaderPadding(-mHeaderHeight);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshListener != null && mState != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTracking = getFirstVisiblePosition() == 0;
				mPulling = false;
				mStartY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mTracking && getFirstVisiblePosition() == 0) {
					mTracking = true;
					mStartY = ev.getY();
				}
				if (mTracking) {
					int pulled = (int) ((ev.getY() - mStartY) / RATIO);
					if (pulled > 0 && getFirstVisiblePosition() == 0) {
						if (!mPulling) {
							mPulling = true;
							cancelListTouch(ev);
						}
						setState(pulled >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						setHeaderPadding(pulled - mHeaderHeight);
						setSelection(0);
						return true;
					} else if (mState != DONE) {
						setState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				if (mState == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					mRefreshListener.onRefresh(true);
				} else if (mState == PULL_TO_REFRESH) {
					setState(DONE);
				}
				if (mPulling) {
					mPulling = false;
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	/** Ends the list's own handling of the gesture, so no item stays pressed or gets clicked. */
	private void cancelListTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// Asks once the footer is in view, and only for a list that holds items.
		int items = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
		if (mLoadNextPageListener != null && mAbleLoadNextPage && !mLoadingNextPage && items > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			mLoadingNextPage = true;
			mFooterProgress.setVisibility(View.VISIBLE);
			mLoadNextPageListener.onLoadNextPage();
		}
	}
}
