package im.momo.show.widget.PullToRefreshViewPager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that can be pulled past its last page to load more.
 */
public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {
	/**
	 * Fragment pager adapters add their pages by the pager's id, which must differ from this
	 * wrapper's id and stay the same across process restarts. It lies below the resource ids and
	 * far above the ids that View.generateViewId() hands out counting up from 1.
	 */
	private static final int PAGER_ID = 0x00FFFF01;

	public PullToRefreshViewPager(Context context) {
		super(context);
	}

	public PullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
		ViewPager viewPager = new ViewPager(context);
		viewPager.setId(PAGER_ID);
		return viewPager;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ViewPager viewPager = getRefreshableView();
		PagerAdapter adapter = viewPager.getAdapter();
		return adapter != null && adapter.getCount() > 0
				&& viewPager.getCurrentItem() == adapter.getCount() - 1;
	}
}
