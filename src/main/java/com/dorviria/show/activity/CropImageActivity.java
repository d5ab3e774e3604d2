/*
 * Lets the user pick a crop region of a local image, optionally rotate it in quarter turns, then
 * either save the crop to a temporary JPEG or hand the crop off to a preview screen. onCreate
 * starts a background load of a shrunken bitmap. Worker threads report back only through mHandler,
 * which dismisses the shared progress dialog and, on a successful load, builds the CropView in
 * init. The menu save action and the preview button read the CropView's fractional selection and
 * pass it, with the accumulated rotation in mRotate, to code that crops the full-size source file.
 * Either path ends by returning a file path as EXTRA_IMAGE_PATH with RESULT_OK.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.Utils;

import im.momo.show.widget.CropView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * The caller starts this activity with EXTRA_IMAGE_PATH, and on RESULT_OK reads the cropped file
 * path back from the same key.
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {

	// image path extra key
	public static final String EXTRA_IMAGE_PATH = "image_path";
	
	private static final String TAG = "CropImageActivity";
	
	private ProgressDialog mProgressDlg = null;
	
	private CropView mCropView = null;
	
	// image local file path
	private String mImagePath = "";
	private Bitmap mImageBitmap = null;
	private Bitmap mCroppedBitmap = null;
	
	private LinearLayout mImageFrame = null;
	
	private ImageButton mBtnLeftRotate = null;
	private ImageButton mBtnRightRotate = null;
	private ImageButton mBtnPreview = null;
	
	private LinearLayout mLayoutOption = null;
	/**
	 * 画布最大宽度
	 */
	private int mMaxWidth = 0;
	/**
	 * 画布最大高度
	 */
	private int mMaxHeight = 0;
	
	/**
	 * Message codes sent from worker threads to mHandler; only the handler touches views, so every
	 * worker outcome must map to one of these.
	 */
	private final int MSG_LOAD_IMAGE_SUCCESS = 1;
	private final int MSG_LOAD_IMAGE_FAILED = 2;
	private final int MSG_CROP_IMAGE_SUCCESS = 3;
	private final int MSG_CROP_IMAGE_FAILED = 4;
	
	/**
	 * Total clockwise rotation in degrees, seeded from the file by BitmapToolkit.getDegree and
	 * kept in 0..359 by the rotate buttons; the save and preview paths pass it so the crop is
	 * taken from the file in its on-screen orientation.
	 */
	private int mRotate = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_activity);
		
		getSupportActionBar().setTitle(getString(R.string.edit_image));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//get image path
		mImagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
		// A missing or empty path leaves nothing to crop, so the activity closes without setting a
		// result.
		if (TextUtils.isEmpty(mImagePath)) {
			finish();
		} else {
			loadImage();
		}
	}

	
	private void loadImage() {
		// The dialog is non-cancelable and stays up until mHandler receives the worker's message
		// and dismisses it.
		mProgressDlg = ProgressDialog.show(this, getString(R.string.edit_image),
				getString(R.string.edit_image_loading));
		mProgressDlg.setCancelable(false);
		
		new Thread() {
			@Override
			public void run() {
				mRotate = BitmapToolkit.getDegree(mImagePath);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Decode width is capped by screen size, e.g. a 720-pixel-wide display gets 640
				// and a 480-pixel one gets 480, which keeps the on-screen bitmap small.
				int cropMaxWidth = 480;
				if (dm.widthPixels > 480) {
					cropMaxWidth = 640;
				}
				
				// A positive stored rotation decodes through the rotating variant so the displayed
				// bitmap already matches mRotate.
				if (mRotate > 0) {
					mImageBitmap = BitmapToolkit.ShrinkCropBitmapWithRotate(mImagePath, mRotate, cropMaxWidth);
				} else {
					mImageBitmap = BitmapToolkit.ShrinkCropBitmap(mImagePath, cropMaxWidth);
				}
				// A null bitmap means decoding failed; the handler then shows an error dialog
				// instead of building the crop view.
				if (mImageBitmap == null) {
					mHandler.sendEmptyMessage(MSG_LOAD_IMAGE_FAILED);
				} else {
					mHandler.sendEmptyMessage(MSG_LOAD_IMAGE_SUCCESS);
				}
			}
		}.start();
	}
	
	/**
	 * All four arguments are fractions of the image (checked to lie in 0..1 by the caller), so the
	 * crop can be applied to the full-size file rather than to the shrunken display bitmap.
	 */
	private void saveImage(final float xRatio, final float yRatio, 
			final float widthRatio, final float heightRatio) {
		mProgressDlg = ProgressDialog.show(this, getString(R.string.edit_image),
				getString(R.string.edit_image_saving));
		mProgressDlg.setCancelable(false);
		
		new Thread() {
			@Override
			public void run() {
				mCroppedBitmap = BitmapToolkit.cropLocalFileBitmapWithRotate(
						mImagePath, mRotate, xRatio, yRatio, widthRatio, heightRatio);
				
				if (mCroppedBitmap == null) {
					mHandler.sendEmptyMessage(MSG_CROP_IMAGE_FAILED);
				} else {
					FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
					// Hashing a random UUID gives a fresh file name in the temp directory for each
					// save.
					String md5 = FileToolkit.calculateMd5(
							UUID.randomUUID().toString());
					String toFilePath = ft.getPath(md5, "");
					File toFile = new File(toFilePath);
					// The parent directory is created first, otherwise opening the
					// FileOutputStream would throw.
					if (!toFile.getParentFile().exists()) {
						toFile.getParentFile().mkdirs();
					}
					if (toFile.exists()) {
						toFile.delete();
					}
					BufferedOutputStream bos = null;
					try {
						bos = new BufferedOutputStream(
								new FileOutputStream(toFile), 8192);
						// Quality 100 keeps the saved crop as close to the source as JPEG allows.
						mCroppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
						bos.close();

						// The path travels in the message Bundle under "crop_file_path", the same
						// text as mCropImageFilePath, which is the key the handler checks.
						Message msg = new Message();
						msg.what = MSG_CROP_IMAGE_SUCCESS;
						Bundle data = new Bundle();
						data.putString("crop_file_path", toFilePath);
						msg.setData(data);
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						Log.e(TAG, "crop bitmap error:" + e.toString());
						if (bos != null) {
							try {
								bos.close();
							} catch (Exception ignored) {
							}
						}
						mHandler.sendEmptyMessage(MSG_CROP_IMAGE_FAILED);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Bundle key shared between the worker threads and mHandler for the saved file path.
	 */
	private final String mCropImageFilePath = "crop_file_path";

	
	/**
	 * Works like saveImage but loads the whole file turned by degree with no crop, writes JPEG at
	 * quality 80, and reports through the same success and failure messages.
	 */
	private void rotateImage(final int degree) {
		mProgressDlg = ProgressDialog.show(this, getString(R.string.edit_image),
				getString(R.string.edit_image_saving));
		mProgressDlg.setCancelable(false);
		
		new Thread() {
			@Override
			public void run() {
				mCroppedBitmap = BitmapToolkit.loadLocalFileBitmapWithRotate(
						mImagePath, degree);
				
				if (mCroppedBitmap == null) {
					mHandler.sendEmptyMessage(MSG_CROP_IMAGE_FAILED);
				} else {
					FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
					String md5 = FileToolkit.calculateMd5(
							UUID.randomUUID().toString());
					String toFilePath = ft.getPath(md5, "");
					File toFile = new File(toFilePath);
					if (!toFile.getParentFile().exists()) {
						toFile.getParentFile().mkdirs();
					}
					if (toFile.exists()) {
						toFile.delete();
					}
					try {
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(toFile), 8192);
						mCroppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						bos.flush();
						bos.close();

						Message msg = new Message();
						msg.what = MSG_CROP_IMAGE_SUCCESS;
						Bundle data = new Bundle();
						data.putString(mCropImageFilePath, toFilePath);
						msg.setData(data);
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						Log.e(TAG, "crop bitmap error:" + e.toString());
						mHandler.sendEmptyMessage(MSG_CROP_IMAGE_FAILED);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Created on the UI thread in a field initializer, so handleMessage runs on the main looper
	 * and may safely touch views and dialogs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message ends the current background task, so the one shared progress dialog is
			// dismissed before dispatching.
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}
			switch(msg.what) {
			// The root layout stays hidden until a bitmap exists, and init must run only after
			// mImageBitmap is set.
			case MSG_LOAD_IMAGE_SUCCESS: {
				findViewById(R.id.layout_root).setVisibility(View.VISIBLE);
				
				init();
			}
			break;
			case MSG_LOAD_IMAGE_FAILED: {
				String msgContent = getString(R.string.edit_image_loading_failed);
				Utils.showMessageDialog(CropImageActivity.this, 
						getString(R.string.edit_image), msgContent, getString(R.string.ok));
			}
			break;
			
			case MSG_CROP_IMAGE_SUCCESS: {
				// Without the path in the Bundle there is no file to return, so this falls back to
				// the save-failed dialog.
				if (msg.getData() != null && msg.getData().containsKey(mCropImageFilePath)) {
					String filePath = msg.getData().getString(mCropImageFilePath);
					Intent intent = new Intent();
					intent.putExtra(EXTRA_IMAGE_PATH, filePath);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					String msgContent = getString(R.string.edit_image_saving_failed);
					Utils.showMessageDialog(CropImageActivity.this, 
							getString(R.string.edit_image), msgContent, getString(R.string.ok));
				}
			}
			break;
			
			// The cropped bitmap is recycled here because a failed write leaves it with no further
			// use.
			case MSG_CROP_IMAGE_FAILED: {
				if (mCroppedBitmap != null && !mCroppedBitmap.isRecycled()) {
					mCroppedBitmap.recycle();
				}
				String msgContent = getString(R.string.edit_image_saving_failed);
				Utils.showMessageDialog(CropImageActivity.this, 
						getString(R.string.edit_image), msgContent, getString(R.string.ok));
			}
			break;
			}
		}
	};
	
	/**
	 * Runs once after a successful load: it wires the rotate and preview buttons, then sizes the
	 * CropView to the space left on screen.
	 */
	private void init() {
		mLayoutOption = (LinearLayout) findViewById(R.id.layout_option);
		mImageFrame = (LinearLayout) findViewById(R.id.layout_container);
		mBtnLeftRotate = (ImageButton) findViewById(R.id.btn_left_rotate);
		mBtnRightRotate = (ImageButton) findViewById(R.id.btn_right_rotate);
		mBtnPreview = (ImageButton) findViewById(R.id.btn_preview);
		
		mBtnLeftRotate.setOnClickListener(this);
		mBtnRightRotate.setOnClickListener(this);
		mBtnPreview.setOnClickListener(this);
		
		mCropView = new CropView(this);
		mImageFrame.addView(mCropView);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		
		int padding = getResources().getDimensionPixelSize(R.dimen.crop_image_padding);
		Log.i(TAG, "widthPixels:" + dm.widthPixels + " padding:" + padding);
		// Width available to the crop canvas, e.g. 720 pixels with 20 pixels of padding gives 680.
		mMaxWidth = widthPixels - 2*padding;
		Log.i(TAG, "mMaxWidth:" + mMaxWidth);
		// Measuring with UNSPECIFIED specs yields the option bar's natural size before any layout
		// pass has run.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mLayoutOption.measure(w, h);
		int optionLayoutwidth = mLayoutOption.getMeasuredWidth();
		int optionViewHeight = mLayoutOption.getMeasuredHeight();
		Log.i(TAG, "width:" + optionLayoutwidth + " height:" + optionViewHeight);

		
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		Log.i(TAG, "statusBarHeight:" + statusBarHeight);
		// Before the window is laid out the visible frame can report a zero top, so a dimension
		// resource stands in for the status bar height.
		if (statusBarHeight < 1) {
			statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
			Log.i(TAG, "config statusBarHeight:" + statusBarHeight);
		}
		int titleHeight = getSupportActionBar().getHeight();
		Log.i(TAG, "titleHeight:" + titleHeight);

		// Height left after the status bar, action bar, option bar and three paddings, e.g. 1280 -
		// 50 - 96 - 120 - 60 = 954.
		mMaxHeight = heightPixels - statusBarHeight - titleHeight - optionViewHeight - 3*padding;
		Log.i(TAG, "maxHeight:" + mMaxHeight);
		// The limits must be set before setBitmap, the same order onClick uses when it rebuilds
		// the view.
		mCropView.setMaxWH(mMaxWidth, mMaxHeight);
		
		mImageFrame.setVisibility(View.VISIBLE);
		mCropView.setCropping(true);
		mCropView.setBitmap(mImageBitmap);
		mCropView.setCropFrame(1, 1);
	}
	
	/**
	 * Request code matched in onActivityResult to recognise the preview's result.
	 */
	private final int REQUEST_CODE_PREVIEW_IMAGE = 1;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_my_show_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			showBackConfirmDialog();
			break;
		case R.id.menu_save:
			if (mCropView == null) {
				break;
			}
			float xRatio = mCropView.getXRatio();
			float yRatio = mCropView.getYRatio();
			float widthRatio = mCropView.getWidthRatio();
			float heightRatio = mCropView.getHeightRatio();
			
			// Width and height fractions slightly above 1 are clamped rather than rejected, e.g.
			// 1.02 becomes 1.
			if (widthRatio > 1) {
				widthRatio = 1;
			}
			if (heightRatio > 1) {
				heightRatio = 1;
			}
			Log.i(TAG, "xRatio:" + xRatio + " yRatio:" + yRatio + " widthRatio:"
					+ widthRatio + " heightRatio:" + heightRatio);
			// Offsets outside 0..1 or an empty selection cannot be mapped onto the file, so only a
			// toast is shown.
			if (xRatio < 0 || xRatio > 1 
					|| yRatio < 0 || yRatio > 1
					|| widthRatio <= 0 || heightRatio <= 0) {
				Utils.displayToast("获取选中区域图片失败", Toast.LENGTH_SHORT);
			} else {
				// Storage is checked before starting the worker, because the crop is written to
				// the temp directory.
				boolean sdCardAvailable = FileToolkit.available();
				boolean storageFull = FileToolkit.isFullStorage();
				if (!sdCardAvailable) {
					Utils.displayToast(getString(R.string.sd_card_not_found), Toast.LENGTH_SHORT);
				} else if (storageFull) {
					Utils.displayToast(getString(R.string.storage_full), Toast.LENGTH_SHORT);
				} else {
					saveImage(xRatio, yRatio, widthRatio, heightRatio);	
				}
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left_rotate:
			// Nothing happens until the load succeeded and mImageBitmap exists.
			if (mImageBitmap != null) {
				mImageBitmap = BitmapToolkit.rotateBitmap(mImageBitmap, 270);
				// Adding 270 is a quarter turn counterclockwise; the modulo keeps the sum in
				// range, e.g. 90 + 270 = 360 becomes 0.
				mRotate += 270;
				mRotate = mRotate % 360;
				//释放原view资源
				if (mCropView != null) {
					mCropView.recycle();
				}
				mImageFrame.removeAllViews();
				mCropView = new CropView(this);
				mImageFrame.addView(mCropView);
				mCropView.setMaxWH(mMaxWidth, mMaxHeight);
				mCropView.setBitmap(mImageBitmap);
				mCropView.setCropFrame(1, 1);
			}
			break;
		case R.id.btn_right_rotate:
			if (mImageBitmap != null) {
				mImageBitmap = BitmapToolkit.rotateBitmap(mImageBitmap, 90);
				mRotate += 90;
				mRotate = mRotate % 360;
				//释放原view资源
				if (mCropView != null) {
					mCropView.recycle();
				}
				mImageFrame.removeAllViews();
				mCropView = new CropView(this);
				mImageFrame.addView(mCropView);
				mCropView.setMaxWH(mMaxWidth, mMaxHeight);
				mCropView.setBitmap(mImageBitmap);
				mCropView.setCropFrame(1, 1);
			}
			break;
		case R.id.btn_preview:
			// The receiving activity has to read these exact extra keys, including the mixed-case
			// ratio keys below.
			Intent intent = new Intent(CropImageActivity.this, ImagePreviewActivity.class);
			intent.putExtra("image_path", mImagePath);
			intent.putExtra("rotate_degree", mRotate);
			// Always true here, so the ratios are validated and attached on every preview.
			boolean isCroping = true;
			intent.putExtra("is_crop", isCroping);
			if (isCroping) {
				float xRatio = mCropView.getXRatio();
				float yRatio = mCropView.getYRatio();
				float widthRatio = mCropView.getWidthRatio();
				float heightRatio = mCropView.getHeightRatio();
				
				if (widthRatio > 1) {
					widthRatio = 1;
				}
				if (heightRatio > 1) {
					heightRatio = 1;
				}
				Log.i(TAG, "xRatio:" + xRatio + " yRatio:" + yRatio + " widthRatio:"
						+ widthRatio + " heightRatio:" + heightRatio);
				if (xRatio < 0 || xRatio > 1 
						|| yRatio < 0 || yRatio > 1
						|| widthRatio <= 0 || heightRatio <= 0) {
					Utils.displayToast("获取选中区域图片失败", Toast.LENGTH_SHORT);
					// Each failed check returns early, so the preview starts only with a valid
					// selection and usable storage.
					return;
				}
				boolean sdCardAvailable = FileToolkit.available();
				boolean storageFull = FileToolkit.isFullStorage();
				if (!sdCardAvailable) {
					Utils.displayToast(getString(R.string.sd_card_not_found), Toast.LENGTH_SHORT);
					return;
				} else if (storageFull) {
					Utils.displayToast(getString(R.string.storage_full), Toast.LENGTH_SHORT);
					return;
				}
				
				intent.putExtra("x_ratio", xRatio);
				intent.putExtra("y_Ratio", yRatio);
				intent.putExtra("width_Ratio", widthRatio);
				intent.putExtra("height_Ratio", heightRatio);
			}
			// If the preview returns RESULT_OK, onActivityResult passes its result straight
			// through as this activity's result.
			startActivityForResult(intent, REQUEST_CODE_PREVIEW_IMAGE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Both leaving paths, the up button and the back key, go through this dialog, and only the
	 * positive button finishes.
	 */
	private void showBackConfirmDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		String title = getString(R.string.prompt);
		String message = getString(R.string.crop_image_back_tip);
		b.setTitle(title);
		b.setMessage(message);
		b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		b.show();
	}
	
	@Override
	public void onBackPressed() {
		showBackConfirmDialog();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The preview's result Intent is forwarded unchanged, so it carries whatever path extra
		// the preview set; other results keep this screen open.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PREVIEW_IMAGE) {
			setResult(Activity.RESULT_OK, intent);
			finish();
		} 
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed first so it is not left attached to a window that is going away.
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}
		if (mCropView != null) {
			mCropView.recycle();
		}
		// Both bitmaps are recycled and nulled so their pixel memory is released as the activity
		// is destroyed.
		if (mImageBitmap != null) {
			mImageBitmap.recycle();
			mImageBitmap = null;
		}
		if (mCroppedBitmap != null) {
			mCroppedBitmap.recycle();
			mCroppedBitmap = null;
		}
		super.onDestroy();
	}
}
