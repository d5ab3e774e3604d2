/*
 * The callback that answer views call when the user answers or declines, passing the view's
 * context.
 */
package im.momo.show.widget.answer;

import android.content.Context;

public interface IAnswerOrDecline {
	/**
	 * 接听
	 */
	void onAnswer(Context context);

	/**
	 * 挂断
	 */
	void onDecline(Context context);
}
