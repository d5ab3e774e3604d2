/*
 * Shows the timeline of one user, whose id comes from the launching intent. The activity builds a
 * bare FrameLayout and puts a UserTimeLineFragment in it. The fragment loads each batch of shows
 * through the shared MomoShow instance, using the "user" list type and the host's uid, and keeps
 * no cache.
 */
package com.dorviria.show.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dorviria.show.types.Group;
import com.dorviria.show.types.Show;

import im.momo.show.interfaces.MomoShow;
import im.momo.show.interfaces.MomoShowFactory;
import im.momo.show.interfaces.ShowException;

public class UserTimeLineActivity extends BaseActivity {

    public static final String EXTRA_UID = "uid";

    /**
     * Id given to the frame so the fragment transaction can place the fragment inside it.
     */
    private static final int CONTENT_VIEW_ID = 10101010;
    
    MomoShow momoShow = MomoShowFactory.getSingleton();
    
    /**
     * Stays 0 when the intent has no uid; it is passed on unchanged.
     */
    long uid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.uid = getIntent().getLongExtra(EXTRA_UID, 0);
        

        FrameLayout frame = new FrameLayout(this);
        frame.setId(CONTENT_VIEW_ID);

        setContentView(frame, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // A fresh fragment is added only on first creation; after a configuration change the
            // restored one is kept.
            transaction.add(CONTENT_VIEW_ID, new UserTimeLineFragment()).commit();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public static class UserTimeLineFragment extends TimeLineFragment {

        @Override
        protected Group<Show> loadShowList(long startTimestamp, long endTimestamp, int limit)
                throws ShowException {
            // The fragment relies on being attached to this activity, since it reads the uid and
            // the MomoShow instance from it.
            UserTimeLineActivity host = (UserTimeLineActivity) getActivity();
            return host.momoShow.getShowList("user", startTimestamp, endTimestamp, limit, host.uid);
        }

        @Override
        protected boolean needCache() {
            // User timelines are always loaded fresh, never from a cache.
            return false;
        }
        
    }

}
