/*
 * A GridView that can block drag scrolling and calls a load-next-page callback once the last item
 * comes into view. init registers the view as its own scroll listener, so an outside listener has
 * to go through setOnStateScrollListener; the view's own handling runs first, and the outside
 * listener is called after it. After the callback fires, isLoadingNextPage stays true and blocks
 * further calls until stopLoadingNextPage is called.
 */
package im.momo.show.widget.PullToRefreshGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

import im.momo.show.widget.CustomListView;

/**
 * 可设置滑动的GridView 可上拉加载更多
 */
public class CustomGridView extends GridView implements AbsListView.OnScrollListener {

	private boolean mScrollEnable = true;
	private OnScrollListener mOnScrollListener;
	private CustomListView.OnLoadNextPageListener loadNextPageListener;
	private int lastItem;
	private boolean isAbleLoadNextPage = true;
	private boolean isLoadingNextPage = false;
	private int mLastFirstVisibleItem;

	public CustomGridView(Context context) {
		super(context);
		init();

	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * 设置滑动是否可用
	 */
	public void setScrollEnable(boolean scrollEnable) {
		this.mScrollEnable = scrollEnable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 禁止滚动则消费该次触摸事件
		if (!mScrollEnable && ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Only move events are consumed, so the grid never sees a drag; down and up events
			// still go to super.
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void init() {
		// GridView keeps a single scroll listener, so calling setOnScrollListener from outside
		// would replace this one and stop paging.
		this.setOnScrollListener(this);
	}

	/**
	 * OnScrollListener监听接口
	 */
	public CustomGridView setOnStateScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
		return this;
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if (mOnScrollListener != null)
			mOnScrollListener.onScrollStateChanged(absListView, scrollState);
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 滚动到最后一项时加载下一页
		lastItem = firstVisibleItem + visibleItemCount;
		if (lastItem > 0 && loadNextPageListener != null
				&& isAbleLoadNextPage && !isLoadingNextPage) {
			if (lastItem >= totalItemCount - 0) {
				loadNextPageListener.onLoadNextPage();
				// The flag is set so that later scroll events near the bottom do not request the
				// same page again.
				isLoadingNextPage = true;
			}
		}

		// 记录第一个可见Item的位置
		final int currentFirstVisibleItem = getFirstVisiblePosition();
		if (currentFirstVisibleItem > mLastFirstVisibleItem) {

		} else if (currentFirstVisibleItem >= mLastFirstVisibleItem) {

		}

		mLastFirstVisibleItem = currentFirstVisibleItem;

		if (mOnScrollListener != null)
			mOnScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	public void setLoadNextPageListener(
			CustomListView.OnLoadNextPageListener loadNextPageListener) {
		this.loadNextPageListener = loadNextPageListener;
	}

	/**
	 * The caller must call this once a page has loaded, or no further page will ever be requested.
	 */
	public void stopLoadingNextPage() {
		isLoadingNextPage = false;
	}
}
