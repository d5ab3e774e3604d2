/*
 * Turns the results of the pick, record, crop, trim, login and share screens into editing state,
 * and saves the edited show in the background. Each result branch of onActivityResult validates
 * its input and writes fields inherited from EditShowBaseActivity: the image path, the video path
 * and preview, the ringtone fields and the applied template. SaveShowBaseTask later reads those
 * same fields to pick the show's media and ring by a fixed precedence. It then checks that local
 * files exist, writes mShow through ShowManager and hands back an error string. onPostExecute
 * turns that string into a toast, or into an upload plus a finished result on success.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.UploadTaskReceiver;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.VideoInfo;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.enums.RequestCode;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.parsers.json.post.ShowShareParser;
import im.momo.show.interfaces.parsers.json.template.TemplateParser;
import im.momo.show.interfaces.types.MediaImage;
import im.momo.show.interfaces.types.MediaRing;
import im.momo.show.interfaces.types.MediaVideo;
import im.momo.show.interfaces.types.post.ShowShare;
import im.momo.show.utils.ShowUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对新建或编辑秀的数据进行处理的Activity
 */
public abstract class EditShowDataProcessActivity extends EditShowBaseActivity {

    /**
     * Dispatches on requestCode. The share request is handled whatever the resultCode is, and
     * every other non-OK result is dropped before the OK-only branches below, which then read
     * their extras from data. Branches that take a new file delete the show's previous file only
     * when it lies under FileToolkit.DIR_SHOW_TEMP, so files elsewhere on the device are never
     * removed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Tested before resultCode so that a cancelled or failed share still saves the show: with
        // no RESULT_OK, an empty "share" extra or a parse failure, successShare stays false and
        // the show is saved with a null share.
        if (requestCode == ShareActivity.REQUEST_CODE_SHARE_SHOW) { // 分享秀
            boolean successShare = false;
            if (resultCode == Activity.RESULT_OK) {
                String share = data.getStringExtra("share");
                if (!TextUtils.isEmpty(share)) {
                    try {
                        // A JSON or parser exception skips the next line and leaves successShare
                        // false, which sends control to the null-share save below.
                        saveShowWithShare(new ShowShareParser().parse(new JSONObject(share)));
                        successShare = true;
                    } catch (Exception e) {
                    }
                }
            }

            if (!successShare) {
                saveShowWithShare(null);
            }
        } else if (resultCode != Activity.RESULT_OK) {
            // Among non-OK results only a photo-pick request gets a message, chosen by the failure
            // codes defined in VideoRecordActivity. Any other cancellation changes no state.
            if (requestCode == RequestCode.REQUEST_PHOTO_PICK.ordinal()) {
                switch (resultCode) {
                case VideoRecordActivity.RESULT_CAMERA_OPEN_FAIL:
                    Utils.displayToast(R.string.video_camera_open_fail, Toast.LENGTH_LONG);
                    break;
                case VideoRecordActivity.RESULT_FILE_CREATE_FAIL:
                    Utils.displayToast(R.string.video_file_create_fail, Toast.LENGTH_LONG);
                    break;
                }
            }
        } else if (requestCode == RequestCode.REQUEST_LOGIN.ordinal()) {
            // After the login screen returns OK, share options are offered only if the user is now
            // logged in and has a nickname. Otherwise the show is saved without sharing, so the
            // save still happens.
            if (GlobalManager.hasLogined() && GlobalManager.hasNickname()) {
                requestShareOptions();
            } else {
                // 不分享
                saveShowWithoutShare();
            }
        } else if (requestCode == RequestCode.REQUEST_TEMPLATE_PICK.ordinal()) {
            try {
                // The applied media and ring are cleared before parsing so that the template's
                // media and ring replace any earlier picks. If parsing throws JSONException they
                // remain cleared and no template is set.
                resetApplying();
                resetApplyingRing();
                mApplyingTemplate = new TemplateParser().parse(new JSONObject(data.getStringExtra("template")));
                mShowLabel = mApplyingTemplate.getLabel();
                // Rebuilds the editor from mApplyingTemplate. mShowLabel has to be assigned first
                // so the template's label is what gets shown and later saved.
                initShow();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == RequestCode.REQUEST_VIDEO_TAKE.ordinal()) {
            // Clears earlier image or template picks so getVideoInfo takes this recorded video.
            // The preview frame is shown as the cover and later reused as the show's image.
            resetApplying();
            mVideoPath = data.getStringExtra("extras.video.path");
            mVideoPreview = data.getStringExtra("extras.video.preview");
            setImageBmp(BitmapToolkit.loadLocalFileBitmap(mVideoPreview));
            Log.e(TAG, "video recorded: " + mVideoPath);
        } else if (requestCode == RequestCode.REQUEST_SYSTEM_RINGTONE_PICK.ordinal()) {
            // pick a system ringtone
            if (data != null) {
                Uri pickedRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                Log.i(TAG, "pickedRingtoneUri:" + pickedRingtoneUri);
                // The picked content Uri is turned into a real file path, because the trimming
                // screen and the save both work on paths. An empty result counts as a missing file
                // in the check below.
                String ringtoneFilePath = RingtoneToolkit.getAudioFilePath(getApplicationContext(), pickedRingtoneUri);
                Log.i(TAG, "ringtone uri:" + pickedRingtoneUri);
                Log.i(TAG, "ringtone filePath:" + ringtoneFilePath);
                
                // A null or empty path yields no File, so the same nonexistent-file toast covers
                // both an unresolved Uri and a deleted file.
                File ringtoneFile = TextUtils.isEmpty(ringtoneFilePath) ? null : new File(ringtoneFilePath);
                if (null == ringtoneFile || !ringtoneFile.exists()) { // file is nonexistent
                    Utils.displayToast(R.string.select_ringtone_nonexistent, Toast.LENGTH_SHORT);
                } else {
                    // get audio file name
                    String ringtoneName = RingtoneToolkit.getAudioFileName(getApplicationContext(), pickedRingtoneUri);
                    if (TextUtils.isEmpty(ringtoneName)) {
                        // Falls back to the file's own name when the media store gives no title. A
                        // show then always has a non-empty ring name here.
                        ringtoneName = ringtoneFile.getName(); // 使用文件名
                    }
                    
                    // -1 is a sentinel that survives if measuring throws any of the caught
                    // exceptions. The duration < 0 test below then rejects the file as unreadable.
                    int duration = -1;
                    if (!TextUtils.isEmpty(ringtoneFilePath)) {
                        try {
                            duration = RingtoneToolkit.getAudioDuration(ringtoneFilePath);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    if (duration < 0) {
                        Utils.displayToast(R.string.select_ringtone_nonexistent, Toast.LENGTH_SHORT);
                    } else {
                        // Integer division truncates: 10999 ms becomes 10 s and is accepted
                        // directly, while 11000 ms becomes 11 s and goes to the over-10-second
                        // handling.
                        duration /= 1000;    // 毫秒 -> 秒
                        Log.i(TAG, "ringtone duration:" + duration);
                        
                        // Over 10 seconds, a file whose extension ShowUtil.isValidExtension
                        // accepts is sent to the trimming screen and nothing is stored yet. A file
                        // with any other extension cannot be trimmed, so it is accepted whole,
                        // subject to the size cap.
                        if (duration > 10) { // 超过10秒
                            // 5 * 1024 * 1024 = 5,242,880 bytes. The product fits in int before it
                            // is widened to long.
                            long maxSize = 5 * 1024 * 1024;
                            long ringtoneFileSize = ringtoneFile.length();

                            if (ShowUtil.isValidExtension(ringtoneFilePath)) {
                                // 进入铃声裁剪页面
                                ShowUtil.startActivityToEditRingtone(this, ringtoneFilePath, ringtoneName);
                            } else {
                                // Only the long, untrimmable files reach this cap. A 6 MB file of
                                // that kind is refused with the oversize toast and the current
                                // ring is kept.
                                if (ringtoneFileSize > maxSize) {
                                    Utils.displayToast(R.string.select_ringtone_oversize, Toast.LENGTH_SHORT);
                                } else {
                                    // delete old ringtone file of the show
                                    if (!TextUtils.isEmpty(mRingtoneFilePath)
                                            && mRingtoneFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                                        File oldRingtoneFile = new File(mRingtoneFilePath);
                                        if (oldRingtoneFile.exists()) {
                                            try {
                                                oldRingtoneFile.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // mRingtoneUrl is emptied and mRingtoneRefid set to 0 so that
                                    // getMediaRing takes the local-file branch rather than an
                                    // earlier online ring. mChanged marks the edit as unsaved.
                                    mChanged = true;
                                    mRingtoneFilePath = ringtoneFilePath;
                                    mRingtoneUrl = "";
                                    mRingtoneName = ringtoneName;
                                    mRingtoneDuration = duration;
                                    mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                                    mRingtoneRefid = 0;

                                    mTextEditRingtone.setText(mRingtoneName);
                                }
                            }
                        } else {
                            // delete old ringtone file of the show
                            if (!TextUtils.isEmpty(mRingtoneFilePath)
                                    && mRingtoneFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                                File oldRingtoneFile = new File(mRingtoneFilePath);
                                if (oldRingtoneFile.exists()) {
                                    try {
                                        oldRingtoneFile.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            
                            // The same adoption as for untrimmable long files: a ring of 10 s or
                            // less is used as it is, with its duration already in seconds.
                            mChanged = true;
                            mRingtoneFilePath = ringtoneFilePath;
                            mRingtoneUrl = "";
                            mRingtoneName = ringtoneName;
                            mRingtoneDuration = duration;
                            mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                            mRingtoneRefid = 0;

                            mTextEditRingtone.setText(mRingtoneName);
                        }
                    }
                }
            }
        } else if (requestCode == RequestCode.REQUEST_SYSTEM_RINGTONE_EDIT.ordinal()) {
            // 编辑从手机中选择的歌曲后的回调
            String ringtoneFilePath = data.getStringExtra("ringtone_path");
            // Result of the trimming screen. The extras are read without a null check on data, so
            // this branch relies on the trimmer returning an Intent whenever it reports RESULT_OK.
            String ringtoneName = data.getStringExtra("ringtone_name");
            // The int extra is widened to long. A missing extra reads as 0, which makes the code
            // below measure the file again.
            long duration = data.getIntExtra("ringtone_duration", 0);
            boolean is_show_valid = false;
            if (!TextUtils.isEmpty(ringtoneFilePath)) {
                File ringtoneFile = new File(ringtoneFilePath);
                // Requires a regular file at the returned path. Otherwise is_show_valid stays
                // false and the trim-failed toast is shown.
                if (ringtoneFile.exists() && ringtoneFile.isFile()) {
                    // delete old ringtone file of the show
                    if (!TextUtils.isEmpty(mRingtoneFilePath)
                            && mRingtoneFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                        File oldRingtoneFile = new File(mRingtoneFilePath);
                        if (oldRingtoneFile.exists()) {
                            try {
                                oldRingtoneFile.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // 返回的时长无效时重新获取
                    if (duration < 1) {
                        // Milliseconds are converted to seconds, for example 24500 ms to 24. If
                        // measuring throws, duration keeps the value returned by the trimmer,
                        // which may be 0.
                        try {
                            duration = RingtoneToolkit.getAudioDuration(ringtoneFile) / 1000;    // 毫秒 -> 秒
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    mChanged = true;
                    mRingtoneFilePath = ringtoneFilePath;
                    mRingtoneUrl = "";
                    mRingtoneName = ringtoneName;
                    mRingtoneDuration = duration;
                    mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                    mRingtoneRefid = 0;

                    mTextEditRingtone.setText(mRingtoneName);
                    // Set only after the state update, so the toast below appears for an empty
                    // path, a missing file or a path that is not a file.
                    is_show_valid = true;
                }
            }
            //  如果裁剪失败，弹出一个toast提示裁剪失败
            if (!is_show_valid) {
                Utils.displayToast(R.string.select_ringtone_to_clip_failed, Toast.LENGTH_SHORT);
            }
                
        } else if (requestCode == RequestCode.REQUEST_CAMERA_PICK.ordinal()) {
            // 优先使用拍照的临时文件，否则使用返回的Uri
            try {
                // The camera writes to a fixed temp file, TEMP_FILE_NAME in DIR_SHOW_TEMP. That
                // file is preferred, and the Uri in data is only a fallback.
                mTempCameraFile = new File(FileToolkit.DIR_SHOW_TEMP, TEMP_FILE_NAME);
                String imagePath = "";
                int imageWidthOfGallery = 0;
                
                if (mTempCameraFile != null && mTempCameraFile.exists() && mTempCameraFile.isFile()) {
                    imagePath = mTempCameraFile.getAbsolutePath();
                    // The value from BitmapToolkit.MinWidthOrHeightOfBitmap drives every decision
                    // below: under 1 means unreadable, under 120 means too small, and anything
                    // else goes on to cropping.
                    imageWidthOfGallery = BitmapToolkit.MinWidthOrHeightOfBitmap(imagePath);
                }

                // The temp file was missing or unreadable, so the returned Uri is queried for the
                // MediaStore "_data" column, which holds the file path.
                if (imageWidthOfGallery < 1) { // 没有获取到缓存文件的图
                    if (data.getData() == null) {
                        Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
                    } else {
                        // 如果返回Uri，则认定为返回的是文件Uri
                        Uri originalUri = data.getData();
                        ContentResolver cr = this.getContentResolver();
                        Cursor cursor = cr.query(originalUri, null, null, null, null);
                        // The cursor is positioned before the column lookup. A missing row and a
                        // missing column both give the failure toast, and the cursor is closed on
                        // both paths.
                        boolean hasRow = cursor.moveToFirst();

                        int column_index = cursor.getColumnIndex("_data");

                        if (column_index < 0 || !hasRow) {
                            Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        } else {
                            String pickedImagePath = cursor.getString(column_index);
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }

                            if (!TextUtils.isEmpty(pickedImagePath)) {
                                imageWidthOfGallery = BitmapToolkit.MinWidthOrHeightOfBitmap(pickedImagePath);                               
                            }

                            // Worked cases for the gallery path: a value of 0 gives the failure
                            // toast, 100 gives the size tip, and 640 opens the crop screen on
                            // pickedImagePath.
                            if (imageWidthOfGallery < 1) { // 从图库返回的图片也无法解析
                                Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
                            } else if (imageWidthOfGallery < 120) {
                                Utils.displayToast(R.string.select_image_limit_tip, Toast.LENGTH_SHORT);
                            } else {
                                ShowUtil.startActivityToCropImage(this, pickedImagePath);
                            }
                        }
                    }
                } else {
                    // The temp file was readable. Below 120 only the tip is shown; otherwise it
                    // goes to cropping, and the crop result comes back through the crop branch.
                    if (imageWidthOfGallery < 120) { // 照片质量过低
                        Utils.displayToast(R.string.select_image_limit_tip, Toast.LENGTH_SHORT);
                    } else {
                        // 进入裁剪页面
                        imagePath = mTempCameraFile.getAbsolutePath();
                        ShowUtil.startActivityToCropImage(this, imagePath);
                    }
                }
            } catch (Exception ex) {
                // Any exception, including one from a null cursor or a null data Intent, ends in
                // deleting the camera temp file so a stale photo cannot be taken up by a later
                // camera result.
                ex.printStackTrace();
                Log.e(TAG, ex.getMessage());
                if (mTempCameraFile != null) {
                    mTempCameraFile.delete();
                }
            }
        } else if (requestCode == RequestCode.REQUEST_PHOTO_PICK.ordinal()) {
            // 在本地图库选择了图片，接下来进入裁剪页面
            Uri photoUri = data.getData();

            // A null Uri is ignored without a message.
            if (photoUri != null) {
                Log.i(TAG, "photoUri:" + photoUri);

                // Content Uris with this gallery authority prefix are refused with a toast before
                // any lookup, because no local path is taken from them here.
                if (photoUri.toString().startsWith("content://com.google.android.gallery3d")) {
                    Utils.displayToast(R.string.can_not_get_picasa_image, Toast.LENGTH_SHORT);
                } else {
                    String path = "";

                    // 获取图片路径
                    String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
                    // First attempt: the MediaStore DATA column of the Uri's first row. The cursor
                    // is closed whether or not a row was found.
                    Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), photoUri, projection);
                    if (cursor != null && cursor.moveToNext()) {
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    // 上面查询没有获取到数据，进入解析方法二
                    if (TextUtils.isEmpty(path)) {
                        // Second attempt for Uris the media store could not resolve: read the Uri
                        // as a file URI. java.io.File(URI) throws IllegalArgumentException for
                        // non-file schemes, and that exception is caught, leaving path empty.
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

                    Log.i(TAG, "photoUri path:" + path);
                    
                    if (!TextUtils.isEmpty(path)) {
                        boolean isImageExist = false;
                        File tempFile = new File(path);
                        if (tempFile != null && tempFile.exists()) {
                            isImageExist = true;
                        }
                    
                        if (isImageExist) {
                            // A failed GIF check counts as "not a GIF", so the file goes through
                            // the normal size check and cropping.
                            boolean isGifImage = false;
                            
                            try {
                                // 判断是否为gif图
                                isGifImage = FileToolkit.isGifImage(path); 
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                            Log.i(TAG, "is gif:" + isGifImage);
                            
                            Bitmap gifImageBmp = null;
                            if (isGifImage) { // gif图
                                // GIFs skip the size check and cropping. One frame is decoded,
                                // bounded to 320 by 480, and used only as the preview.
                                // OutOfMemoryError is caught on its own line because it is an
                                // Error and not an Exception.
                                try {
                                    // 读取一帧gif
                                    gifImageBmp = BitmapToolkit.ShrinkBitmap(path, 320, 480);
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }   
                            } else { // 非gif图
                                // A non-GIF is measured before cropping. Both early returns leave
                                // the current cover and the editing state unchanged.
                                int imageWidth = BitmapToolkit.MinWidthOrHeightOfBitmap(path);
                                if (imageWidth < 1) { // 无法获取图片大小 
                                    Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
                                    return;
                                } else if (imageWidth < 120) {
                                    Utils.displayToast(R.string.select_image_limit_tip, Toast.LENGTH_SHORT);
                                    return;
                                }
                            }
                            
                            Log.i(TAG, "load bmp completed");

                            if (isGifImage) {
                                if (gifImageBmp == null) {
                                    Utils.displayToast(R.string.load_image_failed, Toast.LENGTH_SHORT);
                                } else {
                                    // The original GIF path is stored rather than the decoded
                                    // frame, so the saved show points at the GIF file. The
                                    // previous cover file is not deleted on this path.
                                    setImageBmp(gifImageBmp);
                                    
                                    resetApplying();

                                    mImageFilePath = path;
                                    mImagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            } else {
                                ShowUtil.startActivityToCropImage(this, path);
                            }
                        } else {
                            Utils.displayToast(R.string.select_image_nonexistent, Toast.LENGTH_SHORT);
                        }
                    } else {
                        Utils.displayToast(R.string.select_image_failed, Toast.LENGTH_SHORT);
                    }
                }
            }
        } else if (requestCode == RequestCode.REQUEST_PHOTO_CROP.ordinal()) {
            // 裁剪图片完毕，显示
            if (data != null) {
                // The crop screen returns the path of the cropped file. An empty path or a failed
                // decode leaves the current cover unchanged without a toast.
                String croppedImagePath = data.getStringExtra("image_path");

                if (!TextUtils.isEmpty(croppedImagePath)) {

                    Bitmap bmp = null;
                    try {
                        // Decoded within 320 by 480 for the preview only; the saved show uses
                        // croppedImagePath at full size.
                        bmp = BitmapToolkit.ShrinkBitmap(croppedImagePath, 320, 480) ;
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The old temp cover is deleted only after the new one decodes, so a failed
                    // crop never loses the existing image.
                    if (bmp != null) {
                        // delete old cover file of the show
                        if (!TextUtils.isEmpty(mImageFilePath)
                                && mImageFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                            File oldCoverFile = new File(mImageFilePath);
                            if (oldCoverFile.exists()) {
                                try {
                                    oldCoverFile.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Clears the video and template media so getVideoInfo picks mImageFilePath
                        // on save.
                        resetApplying();

                        mImageFilePath = croppedImagePath;
                        mImagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        setImageBmp(bmp);
                    }
                }
            }
        } else if (requestCode == RequestCode.REQUEST_ONLINE_RIGTONE_PICK.ordinal()) {
            // pick a online ringtone
            if (data != null) {
                // Two kinds of result share this request code, told apart by the extra they carry:
                // "ringtone" holds an online ring with a remote URL, while the music-search extra
                // holds a file that is already local.
                if (data.hasExtra("ringtone")) {
                    RingtoneInfo ringtoneInfo = null;
                    String ringtoneInfoString = data.getStringExtra("ringtone");
                    try {
                        ringtoneInfo = new RingtoneInfoParser().parse(new JSONObject(ringtoneInfoString));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A parse failure and a ring with no URL give the same failure toast and keep
                    // the current ring.
                    if (ringtoneInfo == null || TextUtils.isEmpty(ringtoneInfo.getUrl())) {
                        Utils.displayToast(R.string.select_ringtone_failed, Toast.LENGTH_SHORT);
                    } else {
                        mChanged = true;

                        // The local path is cleared so getMediaRing takes the URL branch, which
                        // also keeps this ring's server id in mRingtoneRefid.
                        mRingtoneFilePath = "";
                        mRingtoneUrl = ringtoneInfo.getUrl();
                        mRingtoneName = ringtoneInfo.getName();
                        mRingtoneDuration = ringtoneInfo.getDuration();
                        mRingtoneMime = ringtoneInfo.getMime();
                        mRingtoneRefid = ringtoneInfo. getId();

                        mTextEditRingtone.setText(ringtoneInfo.getName());

                        // 下载铃声
                        FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
                        // The cache file name is the MD5 of the ring URL. A download is started
                        // only when that name with this ring name is not yet in DIR_SHOW_AUDIO, so
                        // picking the same ring twice downloads it once.
                        String storageName = FileToolkit.calculateMd5(mRingtoneUrl);
                        // 判断是否存在于用户的音频目录中
                        if (!ft.isExist(storageName, mRingtoneName)) {
                            ShowUtil.startServiceToDownloadRing(
                                    (MediaRing)new MediaRing().setName(mRingtoneName).setUrl(mRingtoneUrl).setMime(mRingtoneMime),
                                    getApplicationContext());
                        }   
                    }
                } else if (data.hasExtra(BaiduMusicSearchActivity.EXTRA_BAIDU_MUSIC)) {
                    RingtoneInfo ringtoneInfo = null;
                    String ringtoneInfoString = data.getStringExtra(BaiduMusicSearchActivity.EXTRA_BAIDU_MUSIC);
                    try {
                        ringtoneInfo = new RingtoneInfoParser().parse(new JSONObject(ringtoneInfoString));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (ringtoneInfo == null || TextUtils.isEmpty(ringtoneInfo.getUrl())) {
                        Utils.displayToast(R.string.download_baidu_music_failed, Toast.LENGTH_SHORT);
                    } else {
                        // For this extra the parsed "url" is a local file path, which is why it is
                        // opened as a File below.
                        String ringtoneFilePath = ringtoneInfo.getUrl();
                        String ringtoneName = ringtoneInfo.getName();
                        Log.i(TAG, "ringtone filePath:" + ringtoneFilePath);
                        Log.i(TAG, "ringtone fileName:" + ringtoneName);
                        
                        File ringtoneFile = new File(ringtoneFilePath);                       
                        if (!ringtoneFile.exists()) { // file is nonexistent
                            Utils.displayToast(R.string.download_baidu_music_failed, Toast.LENGTH_SHORT);
                        } else {
                            int duration = -1;
                            if (!TextUtils.isEmpty(ringtoneFilePath)) {
                                // 获取文件时长
                                try {
                                    duration = RingtoneToolkit.getAudioDuration(ringtoneFilePath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            
                            // An unreadable file is reported as exceptional audio and deleted, so
                            // it does not stay in storage unused.
                            if (duration < 0) {
                                Utils.displayToast(R.string.audio_exceptional, Toast.LENGTH_SHORT);
                                ringtoneFile.delete();
                            } else {                             
                                duration /= 1000;    // 毫秒 -> 秒
                                Log.i(TAG, "ringtone duration:" + duration);
                                
                                // Over 60 seconds the ring goes to the trimming screen, with the
                                // extra true argument, and nothing is stored yet. 75000 ms gives
                                // 75 s and is trimmed; 60999 ms gives 60 s and is adopted as it
                                // is.
                                if (duration > 60) { // 超过60秒
                                    // 进入铃声裁剪页面
                                    ShowUtil.startActivityToEditRingtone(this, ringtoneFilePath, ringtoneName, true);
                                } else {
                                    // delete old ringtone file of the show
                                    if (!TextUtils.isEmpty(mRingtoneFilePath)
                                            && mRingtoneFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                                        File oldRingtoneFile = new File(mRingtoneFilePath);
                                        if (oldRingtoneFile.exists()) {
                                            try {
                                                oldRingtoneFile.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    
                                    mChanged = true;
                                    mRingtoneFilePath = ringtoneFilePath;
                                    mRingtoneUrl = "";
                                    mRingtoneName = ringtoneName;
                                    mRingtoneDuration = duration;
                                    mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                                    mRingtoneRefid = 0;

                                    mTextEditRingtone.setText(mRingtoneName);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // An OK result for any other request code only removes the camera temp file, when one
            // was created.
            if (mTempCameraFile != null) {
                mTempCameraFile.delete(); // 删除缓存文件
            }
        }
    }

    /**
     * Carries the media chosen by getVideoInfo to doInBackground: an optional video and the image
     * URL with its MIME type. The setters return this so the three values can be set in one chain.
     * It is an inner class, so each instance holds a reference to the activity.
     */
    public class ImageAndVideo{
        VideoInfo videoInfo;
        String imageUrl;
        String imageMime;

        public VideoInfo getVideoInfo() {
            return videoInfo;
        }

        public ImageAndVideo setVideoInfo(VideoInfo videoInfo) {
            this.videoInfo = videoInfo;
            return this;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public ImageAndVideo setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public String getImageMime() {
            return imageMime;
        }

        public ImageAndVideo setImageMime(String imageMime) {
            this.imageMime = imageMime;
            return this;
        }
    }

    /**
     * 保存我的秀的后台任务
     */
    abstract class SaveShowBaseTask extends AsyncTask<String, Void, String> {
        /**
         * The share data passed to the constructor. It is written into mShow as it is, and may be
         * null when the user did not share.
         */
        private ShowShare share;
        /**
         * Created in onPreExecute only while the activity is alive. It may therefore still be null
         * in onPostExecute, which checks for that.
         */
        private ProgressDialog mProgressDlg = null;

        public SaveShowBaseTask(ShowShare share) {
            this.share = share;
        }

        /**
         * Supplies the nickname that doInBackground passes to onShowCreate.
         */
        protected abstract String getNickname();

        /**
         * Chooses the show's image and video. For a new show: recorded video, then picked image,
         * then template, then getDefaultMedia, which leaves the image URL empty. For an edit with
         * no new video or image: the new template, else the show's existing media. Otherwise the
         * new video wins over the new image. A recorded video carries only its URL and snapshot;
         * its MIME type and duration stay unset.
         */
        protected ImageAndVideo getVideoInfo() throws ShowException {
            String imageUrl = "";
            String imageMime = "";
            VideoInfo videoInfo = null;

            if (mShow == null) {
                // 新建
                if (!TextUtils.isEmpty(mVideoPath)) {
                    // 拍摄的视频
                    videoInfo = new VideoInfo();
                    videoInfo.setUrl(mVideoPath);
                    videoInfo.setSnapshotUrl(mVideoPreview);

                    // The recording's preview frame is also used as the show's image, so a video
                    // show still has a cover.
                    imageUrl = mVideoPreview;
                    imageMime = FileToolkit.getMimeType(imageUrl);
                } else if (!TextUtils.isEmpty(mImageFilePath)) {
                    // 选择的背景图
                    imageUrl = mImageFilePath;
                    imageMime = FileToolkit.getMimeType(imageUrl);
                } else if (mApplyingTemplate != null) {
                    // 应用模版
                    if (mApplyingTemplate.getVideo() != null) {
                        videoInfo = new VideoInfo();

                        MediaVideo templateVideo = mApplyingTemplate.getVideo();
                        videoInfo.setUrl(templateVideo.getUrl());
                        videoInfo.setDuration(templateVideo.getDuration());
                        videoInfo.setMime(templateVideo.getMime());
                        videoInfo.setSnapshotMime(templateVideo.getSnapshot().getMime());
                        videoInfo.setSnapshotUrl(templateVideo.getSnapshot().getUrl());
                    }
                    // The template's image is read even when the template has a video, so both the
                    // cover and the snapshot come from the template.
                    MediaImage templateImage = mApplyingTemplate.getImage();
                    imageUrl = templateImage.getUrl();
                    imageMime = templateImage.getMime();
                } else {
                    // 使用默认的媒体
                    videoInfo = getDefaultMedia();
                }
            } else {
                // 编辑
                if (TextUtils.isEmpty(mImageFilePath) && TextUtils.isEmpty(mVideoPath)) {
                    // 没拍摄视频，也没选择新的背景图
                    if (mApplyingTemplate != null) {
                        // 使用了新模版
                        if (mApplyingTemplate.getVideo() != null) {
                            videoInfo = new VideoInfo();

                            MediaVideo templateVideo = mApplyingTemplate.getVideo();
                            videoInfo.setUrl(templateVideo.getUrl());
                            videoInfo.setDuration(templateVideo.getDuration());
                            videoInfo.setMime(templateVideo.getMime());
                            videoInfo.setSnapshotMime(templateVideo.getSnapshot().getMime());
                            videoInfo.setSnapshotUrl(templateVideo.getSnapshot().getUrl());
                        }
                        MediaImage templateImage = mApplyingTemplate.getImage();
                        imageUrl = templateImage.getUrl();
                        imageMime = templateImage.getMime();
                    } else {
                        // 没有使用新模版，则为原来的视频和图片

                        if (!TextUtils.isEmpty(mShow.getVideoUrl())) {
                            // The existing video is copied field by field, including its server
                            // id, only when the show has a video URL. Otherwise videoInfo stays
                            // null and doInBackground clears the show's video fields.
                            videoInfo = new VideoInfo();
                            videoInfo.setId(mShow.getVideoRefId());
                            videoInfo.setUrl(mShow.getVideoUrl());
                            videoInfo.setMime(mShow.getVideoMime());
                            videoInfo.setDuration(mShow.getVideoDuration());
                            videoInfo.setSnapshotUrl(mShow.getVideoSnapshotUrl());
                            videoInfo.setSnapshotMime(mShow.getVideoSnapshotMime());
                        }

                        // With no stored image and no video, imageUrl stays empty and
                        // checkMediaAndRing stops the save with the set-image tip.
                        if (!TextUtils.isEmpty(mShow.getImageUrl())) {
                            imageUrl = mShow.getImageUrl();
                            imageMime = mShow.getImageMime();
                        }
                    }
                } else {
                    // 拍摄了视频
                    if (!TextUtils.isEmpty(mVideoPath)) {
                        videoInfo = new VideoInfo();
                        videoInfo.setUrl(mVideoPath);
                        videoInfo.setSnapshotUrl(mVideoPreview);

                        imageUrl = mVideoPreview;
                        imageMime = FileToolkit.getMimeType(imageUrl);
                    } else {
                        // 选择或拍摄了图片

                        imageUrl = mImageFilePath;
                        imageMime = FileToolkit.getMimeType(imageUrl);
                    }
                }
            }

            return new ImageAndVideo().setVideoInfo(videoInfo).setImageMime(imageMime).setImageUrl(imageUrl);
        }
        
        /**
         * Chooses the ring. An online URL wins, then a locally picked file, then the template's
         * ring. After that a new show gets getDefaultRing and an edit keeps its existing ring.
         * Only the online ring and the existing ring carry a non-zero refid.
         */
        protected MediaRing getMediaRing() throws ShowException {
            String ringtoneUrl;
            String ringtoneMime;
            String ringtoneName;
            long ringtoneDuration;
            long ringtoneRefId = 0;

            if (mShow == null) {
                // 新建
                if (TextUtils.isEmpty(mRingtoneUrl)) {
                    if (!TextUtils.isEmpty(mRingtoneFilePath)) {
                        // 自选铃声
                        ringtoneUrl = mRingtoneFilePath;
                        ringtoneMime = mRingtoneMime;
                        ringtoneName = mRingtoneName;
                        ringtoneDuration = mRingtoneDuration;
                        ringtoneRefId = 0;                        
                    } else {
                        if (mApplyingTemplate != null) {
                            // 使用了新模版
                            MediaRing templateRing = mApplyingTemplate.getRing();
                            ringtoneUrl = templateRing.getUrl();
                            ringtoneMime = templateRing.getMime();
                            ringtoneName = templateRing.getName();
                            ringtoneDuration = templateRing.getDuration();
                        } else {
                            // The default ring is returned as it is and skips the MediaRing built
                            // at the end.
                            return getDefaultRing();
                        }
                    }
                } else {
                    ringtoneUrl = mRingtoneUrl;
                    ringtoneName = mRingtoneName;
                    ringtoneDuration = mRingtoneDuration;
                    ringtoneMime = mRingtoneMime;
                    ringtoneRefId = mRingtoneRefid;
                }
            } else {
                // 编辑
                if (TextUtils.isEmpty(mRingtoneUrl)) {
                    if (!TextUtils.isEmpty(mRingtoneFilePath)) {
                        // 自选铃声
                        ringtoneUrl = mRingtoneFilePath;
                        ringtoneMime = mRingtoneMime;
                        ringtoneName = mRingtoneName;
                        ringtoneRefId = 0;
                        
                        try {
                        	// When editing, a local ring is measured again, for example 32500 ms
                        	// to 32 s. If that throws, the duration stored when the ring was
                        	// picked is used.
                        	ringtoneDuration = RingtoneToolkit.getAudioDuration(mRingtoneFilePath) / 1000;
                        } catch (Exception e) {
                        	e.printStackTrace();
                        	ringtoneDuration = mRingtoneDuration;
                        }
                    } else {
                        if (mApplyingTemplate != null) {
                            // 使用了新模版
                            MediaRing templateRing = mApplyingTemplate.getRing();
                            ringtoneUrl = templateRing.getUrl();
                            ringtoneMime = templateRing.getMime();
                            ringtoneName = templateRing.getName();
                            ringtoneDuration = templateRing.getDuration();
                        } else {
                            // 没有选择新铃声，则使用原来的铃声
                            ringtoneUrl = mShow.getRingtoneUrl();
                            ringtoneName = mShow.getRingtoneTitle();
                            ringtoneDuration = mShow.getRingtoneDuration();
                            ringtoneMime = mShow.getRingtoneMime();
                            ringtoneRefId = mShow.getRingtoneRefId();
                        }
                    }
                } else {
                    ringtoneUrl = mRingtoneUrl;
                    ringtoneName = mRingtoneName;
                    ringtoneMime = mRingtoneMime;
                    ringtoneDuration = mRingtoneDuration;
                    ringtoneRefId = mRingtoneRefid;
                }
            }
            // The cast is needed because the chained setters return a base type.
            return (MediaRing) new MediaRing().setName(ringtoneName).setDuration(ringtoneDuration).setMime(ringtoneMime).setRefid(ringtoneRefId).setUrl(ringtoneUrl);
        }

        /**
         * Checks run in a fixed order: video or image first, then the ring. Every path out of this
         * method but a show without a ring is an exception, so callers must catch both types to
         * read the result.
         */
        private void checkMediaAndRing(ImageAndVideo imageAndVideo, MediaRing ring) throws ShowException, NeedSetRingException {
            if (imageAndVideo.getVideoInfo() != null) {
                // The check applies to the video URL only. Only a URL equal to "default_show.mp4",
                // in any letter case, is exempt from the existence check; a path with folders in
                // front is not exempt.
                if (!imageAndVideo.getVideoInfo().getUrl().toLowerCase().equals("default_show.mp4") && ShowUtil.isLocalFileButNotExist(imageAndVideo.getVideoInfo().getUrl())) {
                    String error = Utils.getContext().getString(R.string.show_video_not_exist);
                    throw new ShowException(error);
                }
            } else {
                // The image is required only when there is no video, so a show with only a video
                // may have an empty image URL.
                if (TextUtils.isEmpty(imageAndVideo.getImageUrl())) {
                    String error = Utils.getContext().getString(R.string.set_image_tip);
                    throw new ShowException(error);

                } else if (ShowUtil.isLocalFileButNotExist(imageAndVideo.getImageUrl())) {
                    String error = Utils.getContext().getString(R.string.image_file_no_exist_tip);
                    throw new ShowException(error);
                }
            }

            if (TextUtils.isEmpty(ring.getUrl())) {
                // No ring (my show on a phone whose default ringtone has no file): saved without one.
                return;
            } else if (ShowUtil.isLocalFileButNotExist(ring.getUrl())) {
                String error = Utils.getContext().getString(R.string.ringtone_file_no_exist_tip);
                throw new ShowException(error);
            } else {
                // A ring that exists, or is not a local file, leaves through this exception, which
                // carries its URL for saveRing.
                throw new NeedSetRingException(ring.getUrl());
            }
        }


        /**
         * Runs off the UI thread. It returns the empty string on success and the first error
         * message otherwise; onPostExecute relies on that difference. Media is resolved first,
         * then the ring, then both are checked, and the show is written only after all three pass.
         */
        @Override
        protected String doInBackground(String... params) {
            String error = "";

            ImageAndVideo imageAndVideo = null;
            try {
                // A ShowException from choosing the media ends the task before anything is
                // written.
                imageAndVideo = getVideoInfo();
            } catch (ShowException e1) {
                e1.printStackTrace();
                error = e1.getMessage();
                return error;
            }
            VideoInfo videoInfo = imageAndVideo.getVideoInfo();
            String imageUrl = imageAndVideo.getImageUrl();
            String imageMime = imageAndVideo.getImageMime();

            MediaRing ring = null;
            try {
                ring = getMediaRing();
            } catch (ShowException e1) {
                e1.printStackTrace();
                error = e1.getMessage();
                return error;
            }
            String ringtoneUrl = ring.getUrl();
            String ringtoneName = ring.getName();
            String ringtoneMime = ring.getMime();
            long ringtoneRefId = ring.getRefid();
            long ringtoneDuration = ring.getDuration();

            String ringtoneTempLocalPath = "";

            try {
                // A ShowException here stops the save and returns its message; NeedSetRingException
                // gives ringtoneTempLocalPath the ring path carried in its
                // message.
                checkMediaAndRing(imageAndVideo, ring);
            } catch (ShowException e1) {
                e1.printStackTrace();
                error = e1.getMessage();
                return error;
            } catch (NeedSetRingException e1) {
                e1.printStackTrace();
                ringtoneTempLocalPath = e1.getMessage();
            }

            // beforeShowCreate is called before onShowCreate, and its count is stored as the
            // history count below. mShow is used right after onShowCreate, so it must be non-null
            // once onShowCreate returns.
            int historyCount = beforeShowCreate();
            onShowCreate(getNickname());

            // The share is set for every save; a null share clears share data that the show held
            // before.
            mShow.setShare(share);

            mShow.setRingtoneUrl(ringtoneUrl);
            mShow.setRingtoneTitle(ringtoneName);
            mShow.setRingtoneDuration(ringtoneDuration);
            mShow.setRingtoneMime(ringtoneMime);
            mShow.setRingtoneRefId(ringtoneRefId);

            mShow.setImageUrl(imageUrl);
            mShow.setImageMime(imageMime);

            if (videoInfo != null) {
                mShow.setVideoUrl(videoInfo.getUrl());
                mShow.setVideoMime(videoInfo.getMime());
                mShow.setVideoRefId(videoInfo.getId());
                mShow.setVideoDuration(videoInfo.getDuration());
                mShow.setVideoSnapshotUrl(videoInfo.getSnapshotUrl());
                mShow.setVideoSnapshotMime(videoInfo.getSnapshotMime());
            } else {
                // Without a video every video field is reset, so an edit that switches from a
                // video to an image drops the old video.
                mShow.setVideoUrl("");
                mShow.setVideoMime("");
                mShow.setVideoRefId(0);
                mShow.setVideoDuration(0);
                mShow.setVideoSnapshotUrl("");
                mShow.setVideoSnapshotMime("");
            }

            mShow.setLabel(mShowLabel);
            // Status 1 is set on every save, new or edited.
            mShow.setStatus(1);
            mShow.setHistoryCount(historyCount); // 覆盖保存

            // The template's id is recorded as the forwarded source only when a template was
            // applied; otherwise the show's forwarded value is left as it was.
            if (mApplyingTemplate != null) {
                Show.Forwarded forwarded = new Show.Forwarded();
                forwarded.setId(mApplyingTemplate.getRefID());
                mShow.setForwarded(forwarded);
            }

            // A show that already has a row id replaces that row; a new show goes through
            // replaceShow.
            if (mShow.getRowid() > 0) {
                ShowManager.GetInstance().replaceShowByRowid(mShow);
            } else {
                ShowManager.GetInstance().replaceShow(mShow);
            }

            // Runs after the show is stored. ringtoneTempLocalPath is empty when the ring had no
            // URL, and otherwise holds the ring URL taken from NeedSetRingException.
            saveBlur(imageUrl);
            saveRing(ring, ringtoneTempLocalPath);
            return error;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isActivityDestroyed() && mProgressDlg != null) {
                mProgressDlg.dismiss();
            }
            if (!TextUtils.isEmpty(result)) {
                if (!isActivityDestroyed()) {
                    Utils.displayToast(result, Toast.LENGTH_SHORT);
                }
            } else {
                // 保存到本地成功

                // 已登录则上传到服务器
                StatisticsUtils.logEvent(Utils.getContext(), getSaveAction());
                Utils.displayToast(getShowSavedSuccessHint(), Toast.LENGTH_SHORT);
                boolean logined = GlobalManager.hasLogined();
                if (logined) {
                    // The upload task is sent only when the user is logged in; otherwise the show
                    // stays only in local storage.
                    UploadTaskReceiver.sendTask(Utils.getContext(), mShow);
                }

                if (!isActivityDestroyed()) {
                    Intent data = new Intent();
                    try {
                        // The saved show goes back to the caller as JSON. If serialising fails,
                        // the activity still finishes with RESULT_OK, but without the "show"
                        // extra.
                        data.putExtra("show", new ShowParser().toJSONObject(mShow)
                                .toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so the user cannot leave while the save is
            // running.
            if (!isActivityDestroyed()) {
                mProgressDlg = ProgressDialog.show(EditShowDataProcessActivity.this, getActivityTitle(),
                        getString(R.string.save_my_show_to_local_waiting));
                mProgressDlg.setCancelable(false); // 设置不可取消
            }
        }

        /**
         * Used as a signal and not as an error: it passes the ring URL out of checkMediaAndRing.
         * getMessage is overridden because the constructor gives the parent no message.
         */
        class NeedSetRingException extends Exception{
            private String ringPath;

            public NeedSetRingException (String ringPath) {
                this.ringPath = ringPath;
            }

            @Override
            public String getMessage () {
                return ringPath;
            }
        }
    }
}
