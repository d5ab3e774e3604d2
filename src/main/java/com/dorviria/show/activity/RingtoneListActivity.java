/*
 * Hosts ringtone lists as swipeable pages kept in step with action bar tabs: latest and hot lists
 * always, and a category page plus, for a logged-in user, the user's own ringtones when no tag is
 * passed in. Selecting a tab moves the ViewPager and a swipe selects the matching tab, so tab
 * order must match the adapter's positions. The optional tag is passed to both list fragments and
 * used as the title. A search started from the menu returns its RESULT_OK data straight to this
 * activity's caller.
 */
package com.dorviria.show.activity;

import android.app.Activity;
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
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.util.Utils;

public class RingtoneListActivity extends BaseActivity implements
		TabListener, OnPageChangeListener {
	
	public static final String EXTRA_TAG = "tag";
	private static final int REQUST_CODE_RINGTONE_SEARCH = 1;
	/**
	 * Page positions used by getItem; they match the order in which onCreate adds the tabs.
	 */
	private static final int ITEM_LATEST_LIST = 0;
	private static final int ITEM_TOP_LIST = 1;
	private static final int ITEM_CATEGORY_LIST = 2;
	private static final int ITEM_MINE = 3;
	private FragmentPagerAdapter mHomePagerAdapter;
	private ViewPager mViewPager;
	private String mTag = "";
	/**
	 * Login state is read once at creation, so the tab count and getCount agree for the activity's
	 * life even if the login state changes meanwhile.
	 */
	private boolean mHasLogin=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_list_activity);
		mTag = getIntent().getStringExtra(EXTRA_TAG);
		mHasLogin = GlobalManager.hasLogined();
		mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mHomePagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		actionBar.addTab(actionBar.newTab()
				.setText(getString(R
						.string.latest)).setTabListener(this));
		actionBar.addTab(actionBar.newTab()
				.setText(getString(R.string.top))
				.setTabListener(this));
		// Category and mine tabs appear only without a tag, and mine only when logged in; getCount
		// applies the same rule.
		if (TextUtils.isEmpty(mTag)) {
			actionBar.addTab(actionBar.newTab()
					.setText(getString(R.string.category))
					.setTabListener(this));
			if(mHasLogin){
				actionBar.addTab(actionBar.newTab()
						.setText(R.string.mine_ringtone)
						.setTabListener(this));
			}
		}
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (TextUtils.isEmpty(mTag)) {
			this.getSupportActionBar()
					.setTitle(getString(R.string.ringtone));
		} else {
			getSupportActionBar().setTitle(mTag);
		}
		// A missing network only triggers a toast; the pages are still set up.
		if (HttpToolkit.getActiveNetWorkName(this.getApplicationContext()) == null) {
			Utils.displayToast(
					getString(R.string.unfound_net_work),
					Toast.LENGTH_SHORT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_select_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Search results come back through onActivityResult.
		case R.id.menu_search:
			Intent intent = new Intent(this, RingtoneSearchActivity.class);
			startActivityForResult(intent, REQUST_CODE_RINGTONE_SEARCH);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

	/**
	 * All four fragments are created up front; FragmentPagerAdapter calls getItem only for pages
	 * it has not attached yet.
	 */
	private class HomePagerAdapter extends FragmentPagerAdapter {
		private Fragment mLatestListFragment = new RingtoneListFragment();
		private Fragment mTopListFragment;
		private Fragment mCategoryFragment;
		private Fragment mRingtoneMineFragment;
		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
			// Both list fragments get the same tag and differ only in the "type" argument, latest
			// or hot.
			Bundle mArgs = new Bundle();
			mArgs.putString("type", "latest");
			mArgs.putString("tag", mTag);
			mLatestListFragment.setArguments(mArgs);

			mTopListFragment = new RingtoneListFragment();
			mArgs = new Bundle();
			mArgs.putString("type", "hot");
			mArgs.putString("tag", mTag);
			mTopListFragment.setArguments(mArgs);

			mCategoryFragment = new RingtoneTagListFragment();
			
			mRingtoneMineFragment=new RingtoneMineFragment();

		}

		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			switch (position) {
			case ITEM_LATEST_LIST:
				result = mLatestListFragment;
				break;
			case ITEM_TOP_LIST:
				result = mTopListFragment;
				break;
			case ITEM_CATEGORY_LIST:
				result = mCategoryFragment;
				break;
			case ITEM_MINE:
				result=mRingtoneMineFragment;
				default:
			}
			return result;
		}

		@Override
		public int getCount() {
			// For example, no tag and logged in gives 4 pages, no tag and logged out gives 3, and
			// any tag gives 2.
			return TextUtils.isEmpty(mTag) ? ( mHasLogin?4:3) : 2;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}
	@Override
	public void onPageSelected(int position) {
		// Keeps the selected tab in step with a swipe.
		getSupportActionBar().setSelectedNavigationItem(position);
	}
	@Override
	public void onTabSelected(Tab arg0, FragmentTransaction arg1) {
		mViewPager.setCurrentItem(arg0.getPosition());
	}
	@Override
	public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {

	}
	@Override
	public void onTabReselected(Tab arg0, FragmentTransaction arg1) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUST_CODE_RINGTONE_SEARCH) {
				setResult(Activity.RESULT_OK, data);
				finish();
			} 
		}
	}
}
