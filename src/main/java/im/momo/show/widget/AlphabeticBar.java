package im.momo.show.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical bar of index letters, A to Z then #. Touching or sliding over it reports the letter
 * under the finger whenever it changes, and reports when the touch starts and ends.
 */
public class AlphabeticBar extends View {

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);

		public void onChangeIsTouch(boolean isTouch);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private static final int TOUCHED_BACKGROUND = 0x40000000;

	private OnTouchingLetterChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mChoose = -1;
	private boolean mTouching = false;

	public AlphabeticBar(Context context) {
		super(context);
		init();
	}

	public AlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
		mListener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTouching) {
			canvas.drawColor(TOUCHED_BACKGROUND);
		}
		final int height = getHeight() - getPaddingTop() - getPaddingBottom();
		final float slot = height / (float) LETTERS.length;
		final float density = getResources().getDisplayMetrics().scaledDensity;
		mPaint.setTextSize(Math.min(slot * 0.8f, 13 * density));
		final float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		final Paint.FontMetrics fm = mPaint.getFontMetrics();
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.rgb(0x33, 0x99, 0xFF) : Color.GRAY);
			mPaint.setFakeBoldText(i == mChoose);
			float centerY = getPaddingTop() + slot * i + slot / 2;
			canvas.drawText(LETTERS[i], x, centerY - (fm.ascent + fm.descent) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int index = height <= 0 ? -1
				: (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			if (mListener != null) {
				mListener.onChangeIsTouch(true);
			}
			choose(index);
			break;
		case MotionEvent.ACTION_MOVE:
			choose(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouching = false;
			mChoose = -1;
			if (mListener != null) {
				mListener.onChangeIsTouch(false);
			}
			invalidate();
			break;
		}
		return true;
	}

	private void choose(int index) {
		if (index != mChoose) {
			mChoose = index;
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
		}
		invalidate();
	}
}
