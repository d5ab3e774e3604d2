/*
 * Two setters for an empty view, a public one and an internal one.
 */
package im.momo.show.widget.PullToRefreshViewPager.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
	public abstract void setEmptyView(View emptyView);
	
	public abstract void setEmptyViewInternal(View emptyView);
}
