/*
 * Loads a picture from the path in the starting intent and shrinks it on a background thread. The
 * user can then rotate it and mark a region in a CropView. That region is cut from the source
 * file, written as a JPEG in the temp directory, and its path is returned as EXTRA_IMAGE_PATH with
 * RESULT_OK. Worker threads never touch views; they post MSG_* codes to mHandler, which acts on
 * the main thread. mRotate is shared by the loader, the rotate button and the saver, so the cut
 * uses the same rotation the user sees.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;
import com.umeng.analytics.MobclickAgent;

import im.momo.show.widget.CropView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class GuideCropImageActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CropImageActivity" ;

    /**
     * Key used both for the incoming source path and for the outgoing cropped-file path.
     */
    public static final String EXTRA_IMAGE_PATH = "image_path";

    private ProgressDialog mProgressDlg = null;
    private CropView mCropView = null;
    private String mImagePath = "";
    private Bitmap mImageBitmap = null;
    private Bitmap mCroppedBitmap = null; 
    private LinearLayout mImageFrame = null;
    private ImageView mBtnLeftRotate = null;
    private Button mBtnBack = null;
    private Button mBtnCrop = null;
    private LinearLayout mLayoutOption = null;

    /**
     * Upper bounds for the crop view, computed in init from the screen size; they stay 0 until the
     * image has loaded.
     */
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;

    private final int MSG_LOAD_IMAGE_SUCCESS= 1;
    private final int MSG_LOAD_IMAGE_FAILED= 2;
    private final int MSG_CROP_IMAGE_SUCCESS= 3;
    private final int MSG_CROP_IMAGE_FAILED= 4;
    /**
     * Rotation in degrees applied to the source. It starts as the file's orientation from
     * BitmapToolkit.getDegree and grows by 270, reduced modulo 360, on each rotate-button press.
     * The saver reads it.
     */
    private int mRotate=0;
    /**
     * Bundle key under which a worker passes the saved file's path to the handler.
     */
    private final String mCropImageFilePath = "crop_file_path";
    private final int REQUEST_CODE_PREVIEW_IMAGE = 1;

    /**
     * Created on the main thread, so handleMessage runs there and may touch views; for every
     * message the progress dialog is dismissed first, whatever the outcome.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String errorMsg = "";
            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }
            switch (msg.what) {
                case MSG_LOAD_IMAGE_SUCCESS:{
                    // The root layout is shown and the views are wired only once a bitmap exists,
                    // since init hands mImageBitmap to the crop view.
                    findViewById(R.id.layout_root).setVisibility(View.VISIBLE);
                    init();
                    break;
                }  
                case MSG_LOAD_IMAGE_FAILED: {
                    errorMsg = getString(R.string.edit_image_loading_failed);
                    Utils.showMessageDialog(GuideCropImageActivity.this, getString(R.string.edit_image), errorMsg, getString(R.string.ok));
                    break;
                }
                case MSG_CROP_IMAGE_SUCCESS: {
                    // A success message without the path key is treated as a save failure rather
                    // than returning an empty result.
                    if (msg.getData() != null && msg.getData().containsKey(mCropImageFilePath)) {
                        String filePath = msg.getData().getString(mCropImageFilePath);
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_IMAGE_PATH, filePath);
                        setResult(RESULT_OK, intent);                            
                        finish();
                    } else {
                        errorMsg = getString(R.string.edit_image_saving_failed);
                        Utils.showMessageDialog(GuideCropImageActivity.this, getString(R.string.edit_image), errorMsg, getString(R.string.ok));
                    }
                    break;
                }
                case MSG_CROP_IMAGE_FAILED: {
                    // Any cropped bitmap is freed before the error dialog; the isRecycled check
                    // keeps it from being recycled twice.
                    if (mCroppedBitmap != null && !mCroppedBitmap.isRecycled()) {
                        mCroppedBitmap.recycle();
                    }
                    errorMsg = getString(R.string.edit_image_saving_failed);
                    Utils.showMessageDialog(GuideCropImageActivity.this, getString(R.string.edit_image), errorMsg, getString(R.string.ok));
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_crop_image_activity);

        // Without a source path there is nothing to crop, so the activity closes at once with no
        // result set, which the caller receives as RESULT_CANCELED.
        mImagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (TextUtils.isEmpty(mImagePath)) {
            finish();
        } else {
            StatisticsUtils.logEvent(Utils.getContext(), "guide_crop_select_image");
            loadImage();
        }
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

    
    private void loadImage() {
        // The dialog cannot be cancelled, so the user cannot act while the worker runs; mHandler
        // dismisses it.
        mProgressDlg = ProgressDialog.show(this, getString(R.string.edit_image), getString(R.string.edit_image_loading));
        mProgressDlg.setCancelable(false);

        new Thread() {
            @Override
            public void run() {
                mRotate = BitmapToolkit.getDegree(mImagePath);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int widthPixels = dm.widthPixels;
                // Decode width limit is 480 px, or 640 px on screens wider than 480. For example,
                // a 720 px screen gives 640, while a 480 px screen stays at 480.
                int cropMaxWidth = 480;
                if (widthPixels > 480) {
                    cropMaxWidth = 640;
                }
                // A positive orientation is applied during decoding; otherwise the plain shrinking
                // decoder is used.
                if(mRotate > 0) {
                    mImageBitmap = BitmapToolkit.ShrinkCropBitmapWithRotate(mImagePath,mRotate,cropMaxWidth);
                }else{
                    mImageBitmap = BitmapToolkit.ShrinkCropBitmap(mImagePath, cropMaxWidth);
                }
                // A null bitmap is the only failure signal from the decoders, and it becomes
                // MSG_LOAD_IMAGE_FAILED.
                if (mImageBitmap == null) {
                    mHandler.sendEmptyMessage(MSG_LOAD_IMAGE_FAILED);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_IMAGE_SUCCESS);
                }
            }
        }.start();
    }

    /**
     * Ratios are fractions of the image in 0..1, checked by onClick. The cut is made from the
     * source file with mRotate applied, not from the shrunk preview bitmap.
     */
    private void saveImage(final float xRatio, final float yRatio,
    		final float widthRatio, final float heightRatio) {
    	mProgressDlg = ProgressDialog.show(this, getString(R.string.edit_image), getString(R.string.edit_image_saving));
        mProgressDlg.setCancelable(false);

    	new Thread() {
    		@Override
    		public void run() {
    			mCroppedBitmap = BitmapToolkit.cropLocalFileBitmapWithRotate(mImagePath, mRotate, xRatio,
    					yRatio, widthRatio, heightRatio);
                if (mCroppedBitmap == null) {
                    mHandler.sendEmptyMessage(MSG_CROP_IMAGE_FAILED);
                } else {
                    
                    FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
                    // The file name is the MD5 of a random UUID with an empty extension, so each
                    // save gets a new name in the temp directory.
                    String md5 = FileToolkit.calculateMd5(UUID.randomUUID().toString());
                    String toFilePath = ft.getPath(md5, "");
                    File toFile = new File(toFilePath);
                    // The temp directory is created on demand, and a leftover file with the same
                    // name is removed before writing.
                    if (!toFile.getParentFile().exists()) {
                        toFile.getParentFile().mkdirs();
                    }

                    if (toFile.exists()) {
                        toFile.delete();
                    }
                    
                    try {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toFile),8192);
                        try {
                            // Written as JPEG at quality 100 through an 8 KB buffer.
                            mCroppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                        } finally {
                            // Closed on every path; if compress or flush throws, the stream is
                            // still closed and the failure message is sent.
                            bos.close();
                        }
                        
                        // The path travels in the message's Bundle; the handler returns it to the
                        // caller as EXTRA_IMAGE_PATH.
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
     * Writes the whole source file rotated by degree as a quality-80 JPEG. It reports through the
     * same crop success and failure messages as saveImage, so the handler treats both alike.
     */
    private void rotateImage(final int degree) {
    	mProgressDlg = ProgressDialog.show(this, getString(R.string.edit_image), getString(R.string.edit_image_saving));
        mProgressDlg.setCancelable(false);

    	new Thread() {
    		@Override
    		public void run() {
    			mCroppedBitmap = BitmapToolkit.loadLocalFileBitmapWithRotate(mImagePath, degree);
                if (mCroppedBitmap == null) {
                    mHandler.sendEmptyMessage(MSG_CROP_IMAGE_FAILED);
                } else {
                	FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
                    String md5 = FileToolkit.calculateMd5(UUID.randomUUID().toString());
                    String toFilePath = ft.getPath(md5, "");
                    File toFile = new File(toFilePath);
                    if (!toFile.getParentFile().exists()) {
                        toFile.getParentFile().mkdirs();
                    }

                    if (toFile.exists()) {
                        toFile.delete();
                    }

                    try {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toFile),8192);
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
     * Runs after a successful load: wires the buttons, adds a fresh CropView and sizes it to the
     * space the screen leaves.
     */
    private void init() {
        mLayoutOption = (LinearLayout) this.findViewById(R.id.layout_option);
        mImageFrame = (LinearLayout) this.findViewById(R.id.layout_container);
        mBtnLeftRotate = (ImageView) this.findViewById(R.id.btn_left_rotate);
        mBtnBack = (Button) this.findViewById(R.id.btn_back);
        mBtnCrop = (Button) this.findViewById(R.id.btn_crop);
        mBtnLeftRotate.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
        mBtnCrop.setOnClickListener(this);

        mCropView = new CropView(this);
        mImageFrame.addView(mCropView);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        int padding = this.getResources().getDimensionPixelSize(R.dimen.crop_image_padding);
        Log.i(TAG, "widthPixels:"+dm.widthPixels+" padding:"+padding);
        // Allowed width is the screen width minus padding on both sides; for example, 720 − 2×20 =
        // 680.
        mMaxWidth = widthPixels - padding * 2;
        Log.i(TAG, "mMaxWidth:"+mMaxWidth);

        //弹窗口远小于窗口大小的情况,如果这个值未计算出来,则为0
        int w=View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        int h=View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED specs gives the option bar's natural height before layout,
        // which is subtracted from the height below.
        mLayoutOption.measure(w, h);
        int optionLayoutwidth = mLayoutOption.getMeasuredWidth();
        int optionViewHeight = mLayoutOption.getMeasuredHeight();
        Log.i(TAG, "width:"+optionLayoutwidth+" height:"+optionViewHeight);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        Log.i(TAG, "statusBarHeight:"+statusBarHeight);
        // Before the window is laid out the visible frame can report a top of 0, so a configured
        // status-bar height is used instead.
        if(statusBarHeight < 1) {
            statusBarHeight = this.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
            Log.i(TAG, "config statusBarHeight:"+statusBarHeight);
        }
        // For example, a 1280 px screen with a 50 px status bar, a 100 px option bar and 20 px
        // padding gives 1280 − 50 − 100 − 60 = 1070.
        mMaxHeight = heightPixels - statusBarHeight - optionViewHeight - padding*3;
        Log.i(TAG, "maxHeight:"+mMaxHeight);

        //设置图像截取对象参数
        mCropView.setMaxWH(mMaxWidth,mMaxHeight);    //设置可截取的最大宽高
        mImageFrame.setVisibility(View.VISIBLE);
        mCropView.setCropping(true);
        mCropView.setBitmap(mImageBitmap);
        mCropView.setCropFrame(1, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_rotate:
                if (mImageBitmap != null) {
                    // Only the displayed bitmap is rotated; the file is untouched, and mRotate
                    // records the turn for saveImage. Starting from 90, mRotate goes 90 → 0 → 270
                    // → 180 → 90 over four presses.
                    mImageBitmap = BitmapToolkit.rotateBitmap(mImageBitmap, 270);

                    mRotate += 270;
                    mRotate = mRotate%360;
                    if (mCropView != null) {
                        // The old CropView is recycled and replaced rather than reused, then given
                        // the same limits and the rotated bitmap.
                        mCropView.recycle();
                    }
                    mImageFrame.removeAllViews();
                    mCropView = new CropView(GuideCropImageActivity.this);
                    mImageFrame.addView(mCropView);
                    //设置图像截取对象参数
                    mCropView.setMaxWH(mMaxWidth,mMaxHeight);    //设置可截取的最大宽高
                    mCropView.setBitmap(mImageBitmap);
                    mCropView.setCropFrame(1, 1);
                }
                break;

            case R.id.btn_back:
                showBackConfirmDialog();
                break;

            case R.id.btn_crop:
                float xRatio = mCropView.getXRatio();
                float yRatio = mCropView.getYRatio();
                float widthRatio = mCropView.getWidthRatio();
                float heightRatio = mCropView.getHeightRatio();

                // Width and height ratios slightly above 1 are clamped, so 1.02 becomes 1.0.
                // Positions outside 0..1 and sizes of zero or less are rejected below with a
                // toast.
                if (widthRatio > 1f) {
                    widthRatio = 1f;
                }
                if (heightRatio > 1f) {
                    heightRatio = 1f;
                }
                Log.i(TAG, "xRatio:"+xRatio+" yRatio:"+yRatio+" widthRatio:"+widthRatio+" heightRatio:"+heightRatio);
                if (xRatio < 0f || xRatio > 1f
                      || yRatio < 0f || yRatio > 1f
                      || widthRatio <= 0f || heightRatio <= 0f) {
                    Utils.displayToast("获取选中区域图片失败", Toast.LENGTH_SHORT);
                    break;
                }
                // Storage is checked before the worker starts, so a missing or full card gives a
                // toast instead of a failed save.
                boolean sdCardAvailable = FileToolkit.available();
                boolean storageFull = FileToolkit.isFullStorage();
                if (!sdCardAvailable) {
                    Utils.displayToast(getString(R.string.sd_card_not_found), Toast.LENGTH_SHORT);
                } else if (storageFull) {
                    Utils.displayToast(getString(R.string.storage_full), Toast.LENGTH_SHORT);
                } else {
                    saveImage(xRatio, yRatio, widthRatio, heightRatio);
                }
                break;

            default:
                break;
        }

    }

    private void showBackConfirmDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        String title = getString(R.string.prompt);
        String message = getString(R.string.crop_image_back_tip);
        b.setTitle(title);
        b.setMessage(message);
        // Confirming closes without setting a result, so the caller receives RESULT_CANCELED; the
        // cancel button just dismisses the dialog.
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GuideCropImageActivity.this.finish();
            }
        });
        b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        b.show();
    }

    /**
     * Back always asks for confirmation instead of leaving directly.
     */
    @Override
    public void onBackPressed() {
        showBackConfirmDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A successful preview result is passed through unchanged to this activity's caller; other
        // results are ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PREVIEW_IMAGE) {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from staying attached to a destroyed window while a
        // worker is still running.
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
        // The crop view and both bitmaps are recycled, and the bitmap fields are cleared, so their
        // memory is released with the activity.
        if (mCropView !=null) {
            mCropView.recycle();
        }
        if (mImageBitmap !=null) {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }
        if (mCroppedBitmap !=null) {
            mCroppedBitmap.recycle();
            mCroppedBitmap = null;
        }
        super.onDestroy();
    }
}
