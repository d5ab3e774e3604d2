package im.momo.show.widget.PullToRefreshGridView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical container for a grid (or any AdapterView) that adds a header above it. Pulling down
 * while the grid is scrolled to its top shows the header; releasing it once fully shown asks the
 * listener for a refresh, until onHeaderRefreshComplete() hides it again.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		/**
		 * @param view the view that refreshes
		 * @param value false for a refresh the user pulled, otherwise what forceRefresh was given
		 */
		public void onHeaderRefresh(PullToRefreshView view, boolean value);
	}

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	/** Finger distance per pixel the header moves. */
	private static final float RATIO = 2f;

	private static final String LABEL_PULL = "下拉刷新";
	private static final String LABEL_RELEASE = "松开刷新";
	private static final String LABEL_REFRESHING = "正在刷新...";

	private final LinearLayout mHeaderView;
	private final TextView mHeaderText;
	private final ProgressBar mHeaderProgress;
	private final int mHeaderHeight;
	private final int mTouchSlop;

	private AdapterView<?> mAdapterView;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private int mState = PULL_TO_REFRESH;
	private float mStartY;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		final int padding = (int) (10 * getResources().getDisplayMetrics().density);
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(HORIZONTAL);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setPadding(0, padding, 0, padding);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText = new TextView(context);
		mHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mHeaderText.setTextColor(Color.GRAY);
		mHeaderText.setPadding(padding, 0, padding, 0);
		mHeaderText.setText(LABEL_PULL);
		mHeaderView.addView(mHeaderProgress);
		mHeaderView.addView(mHeaderText);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		params.topMargin = -mHeaderHeight;
		// added before the children of the layout file, so it is always the first one
		addView(mHeaderView, params);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		mOnHeaderRefreshListener = l;
	}

	/** Shows the header as refreshing and asks the listener for a refresh with the value. */
	public void forceRefresh(boolean value) {
		setState(REFRESHING);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this, value);
		}
	}

	/** Hides the header again once a refresh has ended. */
	public void onHeaderRefreshComplete() {
		setState(PULL_TO_REFRESH);
		setHeaderTopMargin(-mHeaderHeight);
	}

	private void setState(int state) {
		mState = state;
		mHeaderProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mHeaderText.setText(state == REFRESHING ? LABEL_REFRESHING
				: state == RELEASE_TO_REFRESH ? LABEL_RELEASE : LABEL_PULL);
		if (state == REFRESHING) {
			setHeaderTopMargin(0);
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		if (params.topMargin != topMargin) {
			params.topMargin = topMargin;
			mHeaderView.setLayoutParams(params);
		}
	}

	private AdapterView<?> getAdapterView() {
		if (mAdapterView == null) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof AdapterView) {
					mAdapterView = (AdapterView<?>) getChildAt(i);
					break;
				}
			}
		}
		return mAdapterView;
	}

	/** True when the grid is empty or shows its first row from the top. */
	private boolean isContentAtTop() {
		AdapterView<?> view = getAdapterView();
		if (view == null || view.getChildCount() == 0) {
			return true;
		}
		return view.getFirstVisiblePosition() == 0
				&& view.getChildAt(0).getTop() >= view.getPaddingTop();
	}

	private boolean canPull() {
		return mOnHeaderRefreshListener != null && mState != REFRESHING;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (canPull() && e.getY() - mStartY > mTouchSlop && isContentAtTop()) {
				mStartY = e.getY();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!canPull()) {
			return false;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = e.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			int pulled = (int) ((e.getY() - mStartY) / RATIO);
			int topMargin = Math.max(-mHeaderHeight, pulled - mHeaderHeight);
			setHeaderTopMargin(topMargin);
			int state = topMargin >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
			if (state != mState) {
				setState(state);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mState == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				mOnHeaderRefreshListener.onHeaderRefresh(this, false);
			} else {
				setHeaderTopMargin(-mHeaderHeight);
			}
			return true;
		}
		return false;
	}
}
