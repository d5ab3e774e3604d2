package com.dorviria.show.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.util.ConfigHelper;

import im.momo.show.call.overlay.CallOverlayHalf;

/**
 * Sets the height of the half-screen incoming show, as a percentage of the screen's longer side
 * (CONFIG_KEY_INCOMING_CALL_HALF_SIZE, read by CallOverlayHalf.getProgress). A block at the top of
 * the screen previews the height while the bar is dragged; the value is saved when it is let go.
 */
public class IncomingHalfResizeActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Stored 0 means the default, so the bar starts above it; 100 is the whole longer side.
	 */
	private static final int MIN_PROGRESS = 20;
	private static final int MAX_PROGRESS = 100;

	private View mViewPreview = null;
	private TextView mTextSize = null;
	private SeekBar mSeekBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incoming_half_resize);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.incoming_half_resize_title);

		mViewPreview = findViewById(R.id.view_half_preview);
		mTextSize = (TextView) findViewById(R.id.text_half_size);
		mSeekBar = (SeekBar) findViewById(R.id.seekbar_half_size);

		int progress = CallOverlayHalf.getProgress(this);
		progress = Math.max(MIN_PROGRESS, Math.min(MAX_PROGRESS, progress));
		mSeekBar.setMax(MAX_PROGRESS - MIN_PROGRESS);
		mSeekBar.setProgress(progress - MIN_PROGRESS);
		mSeekBar.setOnSeekBarChangeListener(this);
		showSize(progress);
	}

	/**
	 * The preview is the overlay's real height, drawn from the top of the screen as the overlay
	 * is.
	 */
	private void showSize(int progress) {
		mTextSize.setText(getString(R.string.incoming_half_resize_size, progress));
		ViewGroup.LayoutParams params = mViewPreview.getLayoutParams();
		params.height = CallOverlayHalf.getLarger(this) * progress / 100;
		mViewPreview.setLayoutParams(params);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showSize(progress + MIN_PROGRESS);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		ConfigHelper.getInstance(getApplicationContext()).saveIntKey(
				ConfigHelper.CONFIG_KEY_INCOMING_CALL_HALF_SIZE, seekBar.getProgress() + MIN_PROGRESS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
