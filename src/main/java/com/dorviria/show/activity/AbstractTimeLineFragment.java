package com.dorviria.show.activity;

import android.support.v4.app.Fragment;

import com.dorviria.show.types.Group;
import com.dorviria.show.types.Show;

import im.momo.show.interfaces.ShowException;

/**
 * Base of the timeline pages: a subclass says where a page of shows comes from and whether the
 * shows it gets are kept in the local history.
 */
public abstract class AbstractTimeLineFragment extends Fragment {

	/**
	 * Loads up to limit shows. A start timestamp asks for shows older than it, an end timestamp
	 * for shows newer than it, and both 0 for the latest page.
	 */
	protected abstract Group<Show> loadShowList(long startTimestamp, long endTimestamp, int limit)
			throws ShowException;

	/**
	 * True when loaded shows are stored in, and first shown from, the local show history.
	 */
	protected abstract boolean needCache();
}
