package im.momo.show.widget.answer;

/**
 * 所有的接听界面
 * 
 * @see GlowPadAnswerView
 * @see ButtonsDefaultAnswerView
 * @see SlideToUnlockView
 * */
public interface IAnswerAble {
	/**
	 * 按键的回调
	 * */
	IAnswerAble setOnAnswerListener(IAnswerOrDecline callback);

	/**
	 * 销毁并且退出 防止内存泄露
	 * */
	void destroying();
}
