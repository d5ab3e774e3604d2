/*
 * A GlowPadView answer control whose targets come from incoming_call_targets. When a target is
 * triggered, its drawable resource id is matched to call answer or decline on the callback. A
 * Timer pings the glow every second, and the ping is posted through a Handler. destroying cancels
 * the timer and drops the callback, so the owner has to call it to stop the pings.
 */
package im.momo.show.widget.answer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.fima.glowpadview.GlowPadView;
import com.dorviria.show.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 向内拖拽页面 
 * 
 * @see GlowPadView
 * */
public class GlowPadAnswerView extends GlowPadView implements IAnswerAble {

	public GlowPadAnswerView(Context context) {
		super(context);
		init();
	}

	public GlowPadAnswerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private Timer glowTimer = null;
	private IAnswerOrDecline callback = null;

	private void init() {
		setShowTargetsOnIdle(true);
		setTargetResources(R.array.incoming_call_targets);
		final GlowPadView.OnTriggerListener onTrigger = new GlowPadView.OnTriggerListener() {
			@Override
			public void onGrabbed(View v, int handle) {
			}

			@Override
			public void onReleased(View v, int handle) {
				// Pings on release so the glow restarts once the handle is let go.
				GlowPadAnswerView.this.ping();
			}

			@Override
			public void onTrigger(View v, int target) {
				final int resId = GlowPadAnswerView.this
						.getResourceIdForTarget(target);
				// Targets are matched by drawable id, so the order of the targets in the array
				// does not matter.
				switch (resId) {
				case R.drawable.ic_item_decline:
					if (callback != null)
						callback.onDecline(v.getContext());
					break;
				case R.drawable.ic_item_answer:
					if (callback != null)
						callback.onAnswer(v.getContext());
					break;
				}
			}

			@Override
			public void onGrabbedStateChange(View v, int handle) {
			}

			@Override
			public void onFinishFinalAnimation() {
			}
		};
		setOnTriggerListener(onTrigger);
		glowTimer = new Timer();
		// The Handler belongs to the thread that built the view, so ping runs there instead of on
		// the Timer's thread.
		final Handler handler = new Handler();
		glowTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						GlowPadAnswerView.this.ping();
					}
				});
			}
		}, 300l, 1000l);
	}

	@Override
	public IAnswerAble setOnAnswerListener(IAnswerOrDecline callback) {
		this.callback = callback;
		return this;
	}

	@Override
	public void destroying() {
		// The null check and reset mean a second call does nothing.
		if (glowTimer != null) {
			glowTimer.cancel();
			glowTimer = null;
		}
		callback = null;
	}
}
