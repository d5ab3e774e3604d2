/*
 * Lets the user choose one of two incoming-call unlock styles, shown as two action bar tabs paired
 * with a ViewPager of preview images. The tabs and pages share indexes, so swiping a page selects
 * the matching tab and selecting a tab moves the pager. Every tab selection stores the chosen
 * style in ConfigHelper as the string form of the unlock view's class. On start that stored string
 * is read back to choose the page shown first.
 */
package com.dorviria.show.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fima.glowpadview.GlowPadView;
import com.dorviria.show.R;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.Utils;

import im.momo.show.widget.answer.SlideToUnlockView;

public class UnlockSelectorActivity extends BaseActivity implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener {
    protected static final String TAG = "UnlockSelectorActivity";

    /**
     * These values are both tab positions and page positions, because the tabs are added in this
     * order.
     */
    private static final int ITEM_FOUR_DIRECTION = 0;
    private static final int ITEM_SLIDE_BOTH = 1;
    
    /**
     * Must match the number of tabs added in onCreate, or pages and tabs stop lining up.
     */
    private static final int ITEM_COUNT = 2;

    
    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.unlock_selector);
        setContentView(R.layout.unlock_selector_activity);
        
        // The value may be absent on first use; it then matches neither class and the slide-both
        // page is shown.
        String unlockWay = ConfigHelper.getInstance(this).loadKey(ConfigHelper.CONFIG_KEY_INCOMING_UNLOCK_WAY);
        Log.i(TAG, "unlock way: " + unlockWay);
        
        
        mViewPager = (ViewPager) findViewById(R.id.pager);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        actionBar.addTab(actionBar.newTab().setText(getItemText(ITEM_FOUR_DIRECTION)).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(getItemText(ITEM_SLIDE_BOTH)).setTabListener(this));

        mPagerAdapter = new UnlockAdapter();

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        
        // the saved unlock way is the class name of the chosen unlock view
        if (GlowPadView.class.toString().equals(unlockWay)) {
        	mViewPager.setCurrentItem(ITEM_FOUR_DIRECTION);
        } else if (SlideToUnlockView.class.toString().equals(unlockWay)) {
        	mViewPager.setCurrentItem(ITEM_SLIDE_BOTH);
        } else {
        	// Any unknown or missing value falls back to the slide-both page.
        	mViewPager.setCurrentItem(ITEM_SLIDE_BOTH);
        }
        
    }
    
    /**
     * Maps an item index to its label resource; an index outside the two items returns 0.
     */
    private int getItemText(int which) {
        int resId = 0;
        switch (which) {
            case ITEM_FOUR_DIRECTION:
                resId = R.string.unlock_four_direction;
                break;
            case ITEM_SLIDE_BOTH:
                resId = R.string.unlock_slide_both;
                break;
        }
        return resId;
    }
    
    class UnlockAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return ITEM_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView, as returned by instantiateItem.
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new full-size image of the unlock style for that position.
            ImageView image = new ImageView(UnlockSelectorActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            
            switch (position) {
                case ITEM_FOUR_DIRECTION:
                    image.setImageResource(R.drawable.unlock_four_direction);
                    break;

                case ITEM_SLIDE_BOTH:
                    image.setImageResource(R.drawable.unlock_slide_both);
                    break;
                    
            }
            
            container.addView(image, params);
            
            // The 30dp padding is set on the pager container itself, each time a page is built.
            int pad = Utils.dipToPx(container.getContext(), 30);
            container.setPadding(pad, pad, pad, pad);
            
            return image;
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
        // Keeps the tab in step with swipes; this in turn calls onTabSelected, so a swipe also
        // saves the choice.
        getSupportActionBar().setSelectedNavigationItem(position);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        final int pos = tab.getPosition();
        
        Log.i(TAG, "onTabSelected: " + pos);
        mViewPager.setCurrentItem(pos);

        switch (pos) {

            case ITEM_FOUR_DIRECTION:
                // The saved text is the class's toString form, the same form onCreate compares
                // against.
                ConfigHelper.getInstance(this).saveKey(ConfigHelper.CONFIG_KEY_INCOMING_UNLOCK_WAY, GlowPadView.class.toString());
                break;

            case ITEM_SLIDE_BOTH:
            	ConfigHelper.getInstance(this).saveKey(ConfigHelper.CONFIG_KEY_INCOMING_UNLOCK_WAY, SlideToUnlockView.class.toString());
            	break;
                
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
    
}
