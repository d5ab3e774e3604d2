package im.momo.show.widget.PullToRefreshViewPager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import im.momo.show.widget.PullToRefreshViewPager.internal.LoadingLayout;

/**
 * Wraps a horizontally scrolling view that can be pulled past its end: dragging on toward the
 * left once the view is at its end reveals a loading strip at the right edge, and releasing it
 * when fully shown asks the listener for a refresh. onRefreshComplete() slides the strip away;
 * isRefreshing() stays true until it has gone.
 *
 * @param <T> the wrapped view
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2.0f;
	private static final int SMOOTH_SCROLL_DURATION_MS = 200;
	private static final int LOADING_SIZE_DP = 64;

	private static final int STATE_RESET = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private final T mRefreshableView;
	private final LoadingLayout mLoadingLayout;
	private final int mLoadingSize;
	private final int mTouchSlop;

	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mPullToRefreshEnabled = true;
	private int mState = STATE_RESET;
	private boolean mIsBeingDragged = false;
	private float mInitialX;
	private float mInitialY;
	/** How far the content is pulled to the left, as a negative offset. */
	private float mPull = 0;
	private ValueAnimator mScrollAnimator;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLoadingSize = (int) (LOADING_SIZE_DP * getResources().getDisplayMetrics().density);

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		mLoadingLayout = new LoadingLayout(context);
		mLoadingLayout.setPullLabel("继续拖动\n加载更多");
		mLoadingLayout.setReleaseLabel("松开\n加载更多");
		mLoadingLayout.setRefreshingLabel("正在加载...");
		mLoadingLayout.reset();
		addView(mLoadingLayout, new LayoutParams(mLoadingSize, LayoutParams.MATCH_PARENT,
				Gravity.RIGHT));
		applyPull(0);
	}

	/** Builds the wrapped view; called once from the constructor. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the wrapped view shows its end, so a further pull reveals the strip. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** While false, pulls are ignored; a running refresh still completes. */
	public void setPullToRefreshEnabled(boolean enable) {
		mPullToRefreshEnabled = enable;
	}

	public final boolean isRefreshing() {
		return mState == STATE_REFRESHING;
	}

	/** Ends the refresh: the strip slides away, then the view is back at rest. */
	public final void onRefreshComplete() {
		if (isRefreshing()) {
			smoothScrollTo(0, true);
		}
	}

	private void applyPull(float pull) {
		mPull = pull;
		mRefreshableView.setTranslationX(pull);
		mLoadingLayout.setTranslationX(mLoadingSize + pull);
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case STATE_PULL_TO_REFRESH:
			mLoadingLayout.pullToRefresh();
			break;
		case STATE_RELEASE_TO_REFRESH:
			mLoadingLayout.releaseToRefresh();
			break;
		case STATE_REFRESHING:
			mLoadingLayout.refreshing();
			break;
		default:
			mLoadingLayout.reset();
			break;
		}
	}

	private void smoothScrollTo(float pull, final boolean resetAtEnd) {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		mScrollAnimator = ValueAnimator.ofFloat(mPull, pull);
		mScrollAnimator.setDuration(SMOOTH_SCROLL_DURATION_MS);
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyPull((Float) animation.getAnimatedValue());
			}
		});
		if (resetAtEnd) {
			mScrollAnimator.addListener(new AnimatorListenerAdapter() {
				private boolean mCancelled = false;

				@Override
				public void onAnimationCancel(Animator animation) {
					mCancelled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (!mCancelled) {
						setState(STATE_RESET);
					}
				}
			});
		}
		mScrollAnimator.start();
	}

	private boolean canPull() {
		return mPullToRefreshEnabled && mState != STATE_REFRESHING;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!canPull()) {
			mIsBeingDragged = false;
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialX = event.getX();
			mInitialY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && isReadyForPullEnd()) {
				final float dx = event.getX() - mInitialX;
				final float dy = event.getY() - mInitialY;
				if (dx < -mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
					mInitialX = event.getX();
					mIsBeingDragged = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsBeingDragged) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mScrollAnimator != null) {
				mScrollAnimator.cancel();
			}
			applyPull(Math.min(0, (event.getX() - mInitialX) / FRICTION));
			int state = -mPull >= mLoadingSize ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
			if (state != mState) {
				setState(state);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			if (mState == STATE_RELEASE_TO_REFRESH && mOnRefreshListener != null) {
				setState(STATE_REFRESHING);
				smoothScrollTo(-mLoadingSize, false);
				mOnRefreshListener.onRefresh(this);
			} else {
				setState(STATE_RESET);
				smoothScrollTo(0, false);
			}
			return true;
		}
		return true;
	}
}
