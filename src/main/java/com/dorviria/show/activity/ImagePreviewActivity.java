package com.dorviria.show.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Shows the picture CropImageActivity is about to make: the image at "image_path" turned by
 * "rotate_degree" and, when "is_crop" is set, cut to the fractions "x_ratio", "y_Ratio",
 * "width_Ratio" and "height_Ratio". Saving writes it to the temp folder and returns its path with
 * RESULT_OK under CropImageActivity.EXTRA_IMAGE_PATH, which the crop screen hands on to its own
 * caller; going back returns to the crop screen.
 */
public class ImagePreviewActivity extends BaseActivity {

	private static final String TAG = "ImagePreviewActivity";

	private static final int MSG_LOAD_SUCCESS = 1;
	private static final int MSG_LOAD_FAILED = 2;
	private static final int MSG_SAVE_SUCCESS = 3;
	private static final int MSG_SAVE_FAILED = 4;

	private static final String KEY_FILE_PATH = "file_path";

	private String mImagePath = "";
	private int mRotate = 0;
	private boolean mIsCrop = false;
	private float mXRatio = 0;
	private float mYRatio = 0;
	private float mWidthRatio = 1;
	private float mHeightRatio = 1;

	private ImageView mImagePreview = null;
	private Bitmap mBitmap = null;
	private ProgressDialog mProgressDlg = null;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			switch (msg.what) {
			case MSG_LOAD_SUCCESS:
				mImagePreview.setImageBitmap(mBitmap);
				break;
			case MSG_LOAD_FAILED:
				Utils.showMessageDialog(ImagePreviewActivity.this, getString(R.string.edit_image),
						getString(R.string.edit_image_loading_failed), getString(R.string.ok));
				break;
			case MSG_SAVE_SUCCESS: {
				Intent intent = new Intent();
				intent.putExtra(CropImageActivity.EXTRA_IMAGE_PATH, msg.getData().getString(KEY_FILE_PATH));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
				break;
			case MSG_SAVE_FAILED:
				Utils.showMessageDialog(ImagePreviewActivity.this, getString(R.string.edit_image),
						getString(R.string.edit_image_saving_failed), getString(R.string.ok));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.image_preview_title));

		mImagePreview = (ImageView) findViewById(R.id.image_preview);

		Intent intent = getIntent();
		mImagePath = intent.getStringExtra(CropImageActivity.EXTRA_IMAGE_PATH);
		mRotate = intent.getIntExtra("rotate_degree", 0);
		mIsCrop = intent.getBooleanExtra("is_crop", false);
		if (mIsCrop) {
			mXRatio = intent.getFloatExtra("x_ratio", 0);
			mYRatio = intent.getFloatExtra("y_Ratio", 0);
			mWidthRatio = intent.getFloatExtra("width_Ratio", 1);
			mHeightRatio = intent.getFloatExtra("height_Ratio", 1);
		}
		if (TextUtils.isEmpty(mImagePath)) {
			finish();
			return;
		}
		loadImage();
	}

	/** Makes the picture from the full-size file off the UI thread. */
	private void loadImage() {
		mProgressDlg = ProgressDialog.show(this, getString(R.string.edit_image),
				getString(R.string.edit_image_loading));
		mProgressDlg.setCancelable(false);
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap;
				if (mIsCrop) {
					bitmap = BitmapToolkit.cropLocalFileBitmapWithRotate(mImagePath, mRotate,
							mXRatio, mYRatio, mWidthRatio, mHeightRatio);
				} else {
					bitmap = BitmapToolkit.loadLocalFileBitmapWithRotate(mImagePath, mRotate);
				}
				mBitmap = bitmap;
				mHandler.sendEmptyMessage(bitmap == null ? MSG_LOAD_FAILED : MSG_LOAD_SUCCESS);
			}
		}.start();
	}

	/** Writes the picture as a JPEG in the temp folder, off the UI thread. */
	private void saveImage() {
		if (mBitmap == null) {
			return;
		}
		if (!FileToolkit.available()) {
			Utils.displayToast(getString(R.string.sd_card_not_found), Toast.LENGTH_SHORT);
			return;
		}
		if (FileToolkit.isFullStorage()) {
			Utils.displayToast(getString(R.string.storage_full), Toast.LENGTH_SHORT);
			return;
		}
		mProgressDlg = ProgressDialog.show(this, getString(R.string.edit_image),
				getString(R.string.edit_image_saving));
		mProgressDlg.setCancelable(false);
		final Bitmap bitmap = mBitmap;
		new Thread() {
			@Override
			public void run() {
				FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
				String toFilePath = ft.getPath(FileToolkit.calculateMd5(UUID.randomUUID().toString()), "");
				File toFile = new File(toFilePath);
				try {
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toFile), 8192);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
					} finally {
						bos.close();
					}
					Message msg = mHandler.obtainMessage(MSG_SAVE_SUCCESS);
					msg.getData().putString(KEY_FILE_PATH, toFilePath);
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "save bitmap error:" + e);
					toFile.delete();
					mHandler.sendEmptyMessage(MSG_SAVE_FAILED);
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_my_show_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_save:
			saveImage();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void dismissProgress() {
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}
		mProgressDlg = null;
	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		mHandler.removeCallbacksAndMessages(null);
		if (mImagePreview != null) {
			mImagePreview.setImageDrawable(null);
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}
}
