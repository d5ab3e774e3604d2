/*
 * Runs one step of a guided setup. Its buttons start a video recorder or the system image picker,
 * and onActivityResult routes each returned result by request code to checks and then the next
 * screen. A picked image is resolved to a file path and checked to exist and to measure at least
 * 120 by the BitmapToolkit size check before it goes to cropping; the cropped file is checked
 * again before moving on. Three fields read in onCreate from the launching intent set the tip
 * text, the back handling, and whether the next screen's result is awaited or this screen
 * finishes.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Guide step where the user picks a picture or records a video. Images go through a crop step
 * and GuideSelectRingtoneActivity first, while GIFs and videos go straight to GuideSettingActivity. Back navigation is blocked
 * unless the caller passed EXTRA_BACK_ENABLE.
 */
public class GuideSelectImageActivity extends Activity implements OnClickListener {
	
	private static String TAG = GuideSelectImageActivity.class.getSimpleName();
	
	private static String TEMP_FILE_NAME = "camera_temp.jpg";
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the returning flows
	 * apart by these values, so each must stay distinct.
	 */
	private static int CAMERA_PICKED_WITH_DATA = 1;
	private static int PHOTO_PICKED_WITH_DATA = 2;
	private static int PHOTO_CROP = 3;
	private static final int REQUEST_CODE_VIDEO_TAKE = 4;
	private static final int REQUEST_CODE_SETTING_AND_SHARE = 5;
	

	private TextView mTextSetImageTip = null;
	private Button mBtnCamera = null;
	private Button mBttAlbum = null;
	
	private File mTempCameraFile = null;
	private boolean mBackEnable = false;
	private boolean mMakeContactShow = false;
	private String mContactName = "";
	/**
	 * Kept so its extras can be copied onto the next screen's intent when going back is allowed.
	 */
	private Intent mIntentOrigin = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the platform rejects the
		// request once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_select_image_activity);
		mIntentOrigin = getIntent();
		mMakeContactShow = false;
		mContactName = "";
		if (mIntentOrigin != null) {
			mBackEnable = mIntentOrigin.getBooleanExtra(GuideSettingActivity.EXTRA_BACK_ENABLE, false);
			mMakeContactShow = mIntentOrigin.getBooleanExtra(GuideSettingActivity.EXTRA_MAKE_CONTACT_SHOW, false);
			// getStringExtra gives null when the extra is absent, and the empty check below covers
			// that case.
			mContactName = mIntentOrigin.getStringExtra(GuideSettingActivity.EXTRA_CONTACT_NAME);
		}
		mTextSetImageTip = (TextView) findViewById(R.id.text_set_image_tip);
		String tip = null;
		if (mMakeContactShow) {
			String name = mContactName;
			// An empty or missing contact name falls back to "TA", and a name longer than 20
			// characters is shortened with Utils.CutString before it is formatted into the tip.
			if (TextUtils.isEmpty(name)) name = "TA";
			if (name.length() > 20) {
				name = Utils.CutString(name, 20);
			}
			tip = String.format(getString(R.string.guide_set_contact_show_image_tip), name);
		} else {
			tip = getString(R.string.guide_set_my_show_image_tip);
		}
		mTextSetImageTip.setText(tip);
		mBtnCamera = (Button) findViewById(R.id.btn_camera);
		mBtnCamera.setOnClickListener(this);
		mBttAlbum = (Button) findViewById(R.id.btn_album);
		mBttAlbum.setOnClickListener(this);
		StatisticsUtils.logEvent(Utils.getContext(), "guide_select_image");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_camera: {
			StatisticsUtils.logEvent(Utils.getContext(), "guide_select_image_from_video");
			Intent intent = new Intent();
			FileToolkit ftk = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
			// Both output paths are in the show temp directory and are named from the current time
			// in milliseconds; the recorder receives them as extras and hands them back in its
			// result.
			String mp4 = ftk.getPath("", System.currentTimeMillis() + ".mp4");
			String mp4preview = ftk.getPath("", System.currentTimeMillis() + ".jpg");
			intent.putExtra("extras.video.path", mp4);
			intent.putExtra("extras.video.preview", mp4preview);
			intent.setClass(this, VideoRecordActivity.class);
			startActivityForResult(intent, REQUEST_CODE_VIDEO_TAKE );
		} break;
		case R.id.btn_album: {
			StatisticsUtils.logEvent(Utils.getContext(), "guide_select_image_from_album");
			Intent intent = new Intent(Intent.ACTION_PICK);
			// Limits the picker to images in external media storage; the chosen item comes back as
			// a URI in the result data.
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} break;
		default : break;
		}
	}

	@Override
	public void onBackPressed() {
		if (mBackEnable) {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so onBackPressed is not reached; when mBackEnable
		// is set, the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (mBackEnable) {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, including a cancelled next screen, which leaves
		// this activity open for another pick.
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == CAMERA_PICKED_WITH_DATA) {
			try {
				int minSide = 0;
				// If the temp capture file is absent, minSide stays 0; any value below 1 makes the
				// code try the path behind the URI in the result data instead.
				mTempCameraFile = new File(FileToolkit.DIR_SHOW_TEMP, TEMP_FILE_NAME);
				if (mTempCameraFile != null && mTempCameraFile.exists() && mTempCameraFile.isFile()) {
					minSide = BitmapToolkit.MinWidthOrHeightOfBitmap(mTempCameraFile.getAbsolutePath());
				}
				if (minSide < 1) {
					if (data.getData() == null) {
						Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
					} else {
						Uri mImageCaptureUri = data.getData();
						Cursor c = getContentResolver().query(mImageCaptureUri, null, null, null, null);
						boolean hasRow = c.moveToFirst();
						int idx = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
						// A missing DATA column and an empty cursor both stop the flow with a
						// toast, and the cursor is closed before returning.
						if (idx < 0 || !hasRow) {
							Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
							if (c != null && !c.isClosed()) {
								c.close();
							}
							return;
						}
						String picPath = c.getString(idx);
						if (c != null && !c.isClosed()) {
							c.close();
						}
						if (!TextUtils.isEmpty(picPath)) {
							minSide = BitmapToolkit.MinWidthOrHeightOfBitmap(picPath);
						}
						// Uses the same thresholds as the other paths: below 1 is unreadable and
						// below 120 is too small, so a result of 90 shows the limit tip while 120
						// goes on to cropping.
						if (minSide < 1) {
							Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
						} else if (minSide < 120) {
							Utils.displayToast(R.string.select_image_limit_tip, Toast.LENGTH_SHORT);
						} else {
							Intent intent = new Intent(GuideSelectImageActivity.this, GuideCropImageActivity.class);
							intent.putExtra("image_path", picPath);
							startActivityForResult(intent, PHOTO_CROP);
						}
					}
				} else if (minSide < 120) {
					Utils.displayToast(R.string.select_image_limit_tip, Toast.LENGTH_SHORT);
				} else {
					String picPath = mTempCameraFile.getAbsolutePath();
					Intent intent = new Intent(GuideSelectImageActivity.this, GuideCropImageActivity.class);
					intent.putExtra("image_path", picPath);
					startActivityForResult(intent, PHOTO_CROP);
				}
			} catch (Exception e) {
				// Any failure while measuring or querying deletes the temp capture file and
				// reports a failed selection.
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
				if (mTempCameraFile != null) {
					mTempCameraFile.delete();
				}
				Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
			}
		} else if (requestCode == PHOTO_PICKED_WITH_DATA) {
			Uri photoUri = data.getData();
			if (photoUri != null) {
				Log.i(TAG, "photoUri:" + photoUri);
				// URIs from this gallery provider are rejected with a toast and are not looked up
				// further.
				if (photoUri.toString().startsWith(
						"content://com.google.android.gallery3d")) {
					Utils.displayToast(R.string.can_not_get_picasa_image, Toast.LENGTH_SHORT);
				}else{
					String path = "";
					String[] projection = { MediaStore.Images.ImageColumns._ID,
							MediaStore.Images.ImageColumns.DATA,
							MediaStore.Images.ImageColumns.SIZE };
					// The file path is read from the MediaStore DATA column of the first row; if
					// no row is found, the path stays empty.
					Cursor cursor = MediaStore.Images.Media.query(
							getContentResolver(), photoUri, projection);
					if (cursor != null && cursor.moveToNext()) {
						path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
					}
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					// Fallback for file URIs. new URI throws URISyntaxException on a malformed
					// string, and new File(URI) throws IllegalArgumentException for a non-file
					// scheme; both are caught and leave the path empty.
					if (TextUtils.isEmpty(path)) {
						try {
							File file = new File(new URI(photoUri.toString()));
							if (file != null && file.exists() && file.isFile()) {
								path = file.getAbsolutePath();
							}
						} catch (URISyntaxException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
					Log.i(TAG , "photoUri path:" +  path);
					boolean exist = false;
					boolean isGif = false;
					if (!TextUtils.isEmpty(path)) {
						// checkout if the path file is existence.
						File file = new File(path);
						if (file != null && file.exists()) {
							exist = true;
						}

						if (exist) {
							try {
								// If the GIF check throws, the file is treated as not a GIF and
								// goes through the size checks and cropping.
								isGif = FileToolkit.isGifImage(path);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.i(TAG , "is gif:" +  isGif);

							// Only non-GIF images are measured; a GIF is passed on without any
							// size check.
							if (!isGif) {
								int minWidth = BitmapToolkit.MinWidthOrHeightOfBitmap(path);
								if (minWidth < 1) {
									Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
									return;
								} else if (minWidth < 120) {
									Utils.displayToast(R.string.select_image_limit_tip, Toast.LENGTH_SHORT);
									return;
								}
							}
							Log.i(TAG , "load bmp completed");
							if (isGif) {
								// gif images skip cropping and go straight to the setting activity.
								Intent intent = new Intent(GuideSelectImageActivity.this, GuideSettingActivity.class);
								intent.putExtra("image_path", path);
								String mime = FileToolkit.getMimeType(path);
								intent.putExtra("image_mime", mime);
								// With back enabled, the original intent's extras are added and
								// the result is awaited under REQUEST_CODE_SETTING_AND_SHARE,
								// which keeps this screen on the stack. Otherwise this screen
								// finishes, so back cannot return to it.
								if (mBackEnable) {
									intent.putExtras(mIntentOrigin);
									startActivityForResult(intent, REQUEST_CODE_SETTING_AND_SHARE);
								} else {
									startActivity(intent);
									finish();
								}
							} else {
								Intent intent = new Intent(GuideSelectImageActivity.this, GuideCropImageActivity.class);
								intent.putExtra("image_path", path); // just send the image path to crop image activity.
								startActivityForResult(intent, PHOTO_CROP);
							}
						} else {
							Utils.displayToast(R.string.select_image_nonexistent, Toast.LENGTH_SHORT);
						}
					} else {
						Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
					}
				}
			}
		} else if (requestCode == PHOTO_CROP) {
			if (data != null) {
				// The crop screen returns the cropped file under the same "image_path" key. Null
				// data, an empty path, a missing file or a measure below 1 each show the crop
				// failure toast, and no 120 minimum is applied here.
				String path = data.getStringExtra("image_path"); // get the cropped image path.
				if (!TextUtils.isEmpty(path)) {
					boolean exist = false;
					File file = new File(path);
					if (file != null && file.exists()) {
						exist = true;
					}
					if (!exist) {
						Utils.displayToast(R.string.crop_image_failed, Toast.LENGTH_SHORT);
					} else {
						int minWidth = BitmapToolkit.MinWidthOrHeightOfBitmap(path);
						if (minWidth < 1) {
							Utils.displayToast(R.string.crop_image_failed, Toast.LENGTH_SHORT);
						} else {
							Intent intent = new Intent(GuideSelectImageActivity.this, GuideSelectRingtoneActivity.class);
							intent.putExtra(GuideSelectRingtoneActivity.EXTRA_IMAGE_PATH, path);
							// The MIME type is computed by FileToolkit.getMimeType from the path
							// and passed along with the image.
							String mime = FileToolkit.getMimeType(path);
							intent.putExtra("image_mime", mime);
							if (mBackEnable) {
								intent.putExtras(mIntentOrigin);
								startActivityForResult(intent, REQUEST_CODE_SETTING_AND_SHARE);
							} else {
								startActivity(intent);
								finish();
							}
						}
					}
				} else {
					Utils.displayToast(R.string.crop_image_failed, Toast.LENGTH_SHORT);
				}
			} else {
				Utils.displayToast(R.string.crop_image_failed, Toast.LENGTH_SHORT);
			}
		}
		else if (requestCode == REQUEST_CODE_VIDEO_TAKE) 
		{
			// The recorder returns the same extra keys this activity sent it, and their values are
			// forwarded under the video keys.
			String path = data.getStringExtra("extras.video.path");
			String preview = data.getStringExtra("extras.video.preview");

			Intent intent = new Intent(GuideSelectImageActivity.this, GuideSettingActivity.class);
			intent.putExtra("video_path", path);
			intent.putExtra("video_preview", preview);
			if (mBackEnable) {
				intent.putExtras(mIntentOrigin);
				startActivityForResult(intent, REQUEST_CODE_SETTING_AND_SHARE);
			} else {
				startActivity(intent);
				finish();
			}
		}
		else if (requestCode == REQUEST_CODE_SETTING_AND_SHARE)
		{
			// Passes the next screen's result data object back to this activity's caller with
			// RESULT_OK, then closes.
			this.setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
