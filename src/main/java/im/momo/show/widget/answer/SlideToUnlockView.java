/*
 * A FrameLayout that builds its SlidingTab child in code, with answer resources on the left tab
 * and decline resources on the right, so no layout is needed. Each trigger is logged and then
 * turned into a callback call. Grab-state changes are only logged. destroying does nothing, so the
 * callback stays referenced until it is replaced.
 */
package im.momo.show.widget.answer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.dorviria.show.R;

/**
 * 向外拖拽页面 
 * 
 * @see SlidingTab
 * */
public class SlideToUnlockView extends FrameLayout implements IAnswerAble {
	private static final String TAG = "SlideToUnlockView"; 
	
	public SlideToUnlockView(Context context) {
		super(context);
		init();
	}

	public SlideToUnlockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlideToUnlockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The tab uses this view's context, and its transparent background lets this frame's own
		// background show through.
		final SlidingTab slidingTabView = new SlidingTab(this.getContext());
		slidingTabView.setBackgroundColor(Color.TRANSPARENT);
		slidingTabView.setLeftTabResources(R.drawable.ic_jog_dial_answer,
				R.drawable.jog_tab_target_green,
				R.drawable.jog_tab_bar_left_answer,
				R.drawable.jog_tab_left_answer);
		slidingTabView.setRightTabResources(R.drawable.ic_jog_dial_decline,
				R.drawable.jog_tab_target_red,
				R.drawable.jog_tab_bar_right_decline,
				R.drawable.jog_tab_right_decline);
		this.addView(slidingTabView);
		slidingTabView.setOnTriggerListener(new SlidingTab.OnTriggerListener() {
			@Override
			public void onTrigger(View v, int whichHandle) {
				// The handle value is logged before the switch, so values the switch ignores still
				// appear in the log.
				Log.i(TAG, "onTrigger: " + whichHandle);
				// The left handle answers and the right handle declines; other values are ignored.
				switch (whichHandle) {
				case SlidingTab.LEFT_HANDLE: // 左侧：接听
					if (callback != null)
						callback.onAnswer(v.getContext());
					break;
				case SlidingTab.RIGHT_HANDLE: // 右侧：挂断
					if (callback != null)
						callback.onDecline(v.getContext());
					break;
				}
			}

			@Override
			public void onGrabbedStateChange(View v, int grabbedState) { 
				Log.i(TAG, "onGrabbedStateChange: " + grabbedState);
			}
		});
	}

	/**
	 * The callback stays null until setOnAnswerListener is called, so triggers before then are
	 * only logged. It is read at trigger time, so setting it after construction works.
	 */
	private IAnswerOrDecline callback = null;

	@Override
	public IAnswerAble setOnAnswerListener(IAnswerOrDecline callback) {
		// This only stores the callback; the tab and its listener were already set up in init.
		this.callback = callback;
		return this;
	}

	@Override
	public void destroying() { 
	}
}
