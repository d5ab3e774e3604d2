package com.dorviria.show.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dorviria.show.R;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.service.FileService;

/**
 * The launcher screen. On the first launch it hands over to the guide, which comes back here
 * through GuideSettingActivity. Otherwise it shows the contacts, my show, timeline and resource
 * pages as swipeable pages kept in step with action bar tabs, and its menu opens the events and
 * the settings.
 */
public class MainActivity extends BaseActivity implements TabListener, OnPageChangeListener {

	/**
	 * Page positions; they match the order in which onCreate adds the tabs.
	 */
	private static final int ITEM_CONTACT_LIST = 0;
	private static final int ITEM_MY_SHOW = 1;
	private static final int ITEM_TIME_LINE = 2;
	private static final int ITEM_RESOURCE = 3;
	private static final int ITEM_COUNT = 4;

	private HomePagerAdapter mHomePagerAdapter;
	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The guide is shown once: the flag is cleared before it starts, so the guide's own
		// return to this activity shows the tabs.
		if (GlobalManager.isFirstLauncher(this)) {
			GlobalManager.setFirstLaunched(this);
			startActivity(new Intent(this, GuideActivity.class));
			finish();
			return;
		}
		// Crashes recorded by CrashHandler in earlier runs go up in the background.
		startService(new Intent(this, FileService.class).setAction(FileService.ACTION_UPLOAD_CRASH));
		setContentView(R.layout.activity_main);
		mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mHomePagerAdapter);
		mViewPager.setOnPageChangeListener(this);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.title_contact).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_my_show).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_time_line).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_resource).setTabListener(this));
	}

	/**
	 * Shows the my show page, as after the user's own show was edited from the resource page.
	 */
	public void switchMyShowFragment() {
		mViewPager.setCurrentItem(ITEM_MY_SHOW);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_events:
			startActivity(new Intent(this, EventListActivity.class));
			break;
		case R.id.menu_option:
			startActivity(new Intent(this, OptionActivity.class));
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Back first goes back in the resource page's web history while that page is shown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mViewPager != null && mViewPager.getCurrentItem() == ITEM_RESOURCE) {
			Fragment fragment = mHomePagerAdapter.getShownItem(ITEM_RESOURCE);
			if (fragment instanceof ResourceFragment
					&& ((ResourceFragment) fragment).onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps the fragments the pager really shows, including the ones the fragment manager
	 * restores after the activity is recreated.
	 */
	private class HomePagerAdapter extends FragmentPagerAdapter {
		private final Fragment[] mShownItems = new Fragment[ITEM_COUNT];

		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			switch (position) {
			case ITEM_CONTACT_LIST:
				result = new ContactListFragment();
				break;
			case ITEM_MY_SHOW:
				result = new MyShowFragment();
				break;
			case ITEM_TIME_LINE:
				result = new TimeLineFragment();
				break;
			case ITEM_RESOURCE:
				result = new ResourceFragment();
				break;
			default:
			}
			return result;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			mShownItems[position] = (Fragment) item;
			return item;
		}

		public Fragment getShownItem(int position) {
			return mShownItems[position];
		}

		@Override
		public int getCount() {
			return ITEM_COUNT;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the selected tab in step with a swipe.
		getSupportActionBar().setSelectedNavigationItem(position);
		if (position == ITEM_TIME_LINE) {
			Fragment fragment = mHomePagerAdapter.getShownItem(ITEM_TIME_LINE);
			// Reloads the timeline only when it is still empty, e.g. after a failed first load.
			if (fragment instanceof TimeLineFragment && fragment.getView() != null) {
				((TimeLineFragment) fragment).attempToRefresh();
			}
		}
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}
}
