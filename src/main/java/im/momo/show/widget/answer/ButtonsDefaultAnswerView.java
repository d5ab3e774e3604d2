/*
 * A LinearLayout whose child buttons btn_answer and btn_hangup call onAnswer or onDecline on the
 * callback.
 */
package im.momo.show.widget.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dorviria.show.R;

/**
 * 默认的照片接听按钮界面
 * @see IAnswerAble
 * @see IAnswerOrDecline
 * */
public class ButtonsDefaultAnswerView extends LinearLayout implements IAnswerAble{

	public ButtonsDefaultAnswerView(Context context) {
		super(context);
	}
	
	public ButtonsDefaultAnswerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 
	
	/**
	 * Only setOnAnswerListener runs this, not the constructors, so both buttons must already be in
	 * the view before then; otherwise findViewById returns null.
	 */
	private void init() {
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final int id = v.getId();
				switch (id) {
				// The callback is read at click time, so a callback replaced later still takes
				// effect.
				case R.id.btn_hangup: if (callback != null) callback.onDecline(v.getContext()); break;
				case R.id.btn_answer: if (callback != null) callback.onAnswer(v.getContext()); break;
				}
			}
		};
		findViewById(R.id.btn_answer).setOnClickListener(listener);
		findViewById(R.id.btn_hangup).setOnClickListener(listener);	
	}
	
	private IAnswerOrDecline callback = null;
	
	@Override
	public IAnswerAble setOnAnswerListener(IAnswerOrDecline callback) {
		init();
		this.callback = callback; 
		return this;
	}

	@Override
	public void destroying() {
	}
}
