/*
 * Static helpers for a show, a record that ties a ringtone to a video or image. Their main job is
 * to upload a show's local media, then point it at the remote copies. prepare() deep-copies the
 * show and uploads each local ringtone, video or image, rewriting URLs on the copy; each upload is
 * gated by continueJob(). The caller then runs mvShowFileIfNeed() and
 * replaceLocalUrlWithRemoteUrl() with the original and the prepared copy to move the files into
 * remote-keyed caches and update stored records. The other methods build intents for the show's
 * screens, start download services and pick default images or labels.
 */
package im.momo.show.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.activity.BaseActivity;
import com.dorviria.show.activity.CropImageActivity;
import com.dorviria.show.activity.EditMyShowActivity;
import com.dorviria.show.activity.EditShowActivity;
import com.dorviria.show.activity.PreviewActivity;
import com.dorviria.show.activity.RingtoneEditActivity;
import com.dorviria.show.activity.ShareActivity;
import com.dorviria.show.activity.TemplateListActivity;
import com.dorviria.show.activity.UserTimeLineActivity;
import com.dorviria.show.activity.VideoRecordActivity;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.buss.UploadFileManager;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.GalleryInfo;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.User;
import com.dorviria.show.types.VideoInfo;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.async.AsyncMomoShow;
import im.momo.show.async.AsyncMomoShowFactory;
import im.momo.show.async.MomoShowAdapter;
import im.momo.show.async.MomoShowMethod;
import im.momo.show.enums.IntentAction;
import im.momo.show.enums.RequestCode;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.parsers.json.template.TemplateParser;
import im.momo.show.interfaces.types.MediaImage;
import im.momo.show.interfaces.types.MediaRing;
import im.momo.show.interfaces.types.template.Template;
import im.momo.show.utils.android.DeviceUtil;
import im.momo.show.widget.RoundImageView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class ShowUtil {
    protected static final String TAG = "ShowUtil";
    public static boolean isLocalFile(String url) {
        return !TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("http");
    }
    
    public static boolean isNotLocalFile(String url) {
        return !isLocalFile(url);
    }
    
    /**
     * True only when the string is local and names a regular file that exists; a local path to a
     * directory gives false.
     */
    public static boolean isLocalFileAndExist(String url) {
        boolean local = isLocalFile(url);
        if (local) {
            File file = new File(url);
            return (file.exists() && file.isFile());
        }
        return false;
    }
    
    /**
     * True for a local-looking path with no regular file behind it, such as a deleted temp
     * recording; remote and empty URLs give false.
     */
    public static boolean isLocalFileButNotExist(String url) {
        return isLocalFile(url) && !isLocalFileAndExist(url);
    }

    /**
     * Callback for prepare(). onSuccess gets the untouched original plus the upload-rewritten
     * copy. isForced() lets uploads run off Wi-Fi; it is checked once per upload step.
     */
    static public interface OnPrepared {
        public void onSuccess(Show orig, Show prepared);
        public void onFailure(Show orig);
        public boolean isForced();
    }

    /**
     * Runs without a callback, so uploads stop as soon as Wi-Fi is not connected and the outcome
     * is only logged.
     */
    public static void prepare(Show orig) {
        prepare(orig, null);
    }

    /**
     * Runs its uploads synchronously on the calling thread, so the caller has to keep it off the
     * UI thread.
     */
    public static void prepare(Show orig, OnPrepared onPrepared) {
        ShowParser parser = new ShowParser();
        Show show = null;
        // A JSON round trip through ShowParser gives a separate copy, so the rewrites below never
        // touch orig. If parsing throws, show stays null and the first getter below throws, which
        // the outer catch reports as failure.
        try {
            show = parser.parse(parser.toJSONObject(orig));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The ringtone is uploaded first. If continueJob throws at a later step, the ringtone
            // upload already done is not undone and onFailure still gets only orig.
            if (isLocalFile(show.getRingtoneUrl()) && continueJob(onPrepared)) {
                uploadRingtone(show);
            }
            // Video and image are alternatives: a non-empty video URL takes precedence, and the
            // image is only uploaded when the video URL is empty. A local image next to a video is
            // left as is.
            if (!TextUtils.isEmpty(show.getVideoUrl())) {
                if (isLocalFile(show.getVideoUrl()) && continueJob(onPrepared)) {
                    uploadVideo(show);
                }
            } else if (!TextUtils.isEmpty(show.getImageUrl()) && isLocalFile(show.getImageUrl()) && continueJob(onPrepared)) {
                uploadImage(show);
            }
            if (onPrepared != null) {
                onPrepared.onSuccess(orig, show);
            }
        } catch (Exception e) {
            if (onPrepared != null) {
                onPrepared.onFailure(orig);
            }
            Log.e(TAG, "Prepare fail: " + e.getMessage());
        }
    }

    /**
     * Returns true or throws, never false, so one failed check aborts the whole prepare() through
     * its catch block. Passing requires Wi-Fi, or a non-null callback whose isForced() is true.
     */
    private static boolean continueJob(OnPrepared onPrepared) throws ShowException {
        boolean result = DeviceUtil.isWifiConnected(Utils.getContext()) || (onPrepared != null && onPrepared.isForced());
        if (result) {
            return result;
        } else {
            throw new ShowException("force stoped for network changed");
        }
    }

    /**
     * Swaps the local ringtone path for the uploaded URL. Duration, MIME type and title from the
     * upload replace the show's values only when they are positive or non-empty. The ref id is
     * reset to 0 in every case.
     */
    protected static void uploadRingtone(Show show) throws Exception {
        Log.i(TAG, "uploadRingtone: " + show.getRingtoneUrl());
        RingtoneInfo info = UploadFileManager.GetInstance().uploadFile(new File(show.getRingtoneUrl()));
        if (info.getDuration() > 0) {
            show.setRingtoneDuration(info.getDuration());
        }
        if (!TextUtils.isEmpty(info.getMime())) {
            show.setRingtoneMime(info.getMime());
        }
        show.setRingtoneRefId(0);
        if (!TextUtils.isEmpty(info.getName())) {
            show.setRingtoneTitle(info.getName());
        }
        show.setRingtoneUrl(info.getUrl());
    }

    protected static void uploadVideo(Show show) throws Exception {
        Log.i(TAG, "uploadVideo: " + show.getVideoUrl());
        VideoInfo info;
        String videoUrlLowerCase = show.getVideoUrl().toLowerCase();
        // The name "default_show.mp4" matches in any case and means the video and snapshot bundled
        // in assets. It is sent through the asset manager because it is not a real file path.
        if (videoUrlLowerCase.equals("default_show.mp4")) {
            /*
                use default video and snapshot file from assets
            */
            AssetManager am = Utils.getContext().getAssets();
            info = UploadFileManager.GetInstance().uploadDefaultVideoFile(am);
        } else {
            info = UploadFileManager.GetInstance().uploadVideoFile(new File(show.getVideoUrl()));
        }
        if (info.getDuration() > 0) {
            show.setVideoDuration(info.getDuration());
        }
        if (!TextUtils.isEmpty(info.getMime())) {
            show.setVideoMime(info.getMime());
        }
        if (!TextUtils.isEmpty(info.getSnapshotMime())) {
            show.setVideoSnapshotMime(info.getSnapshotMime());
        }
        // Snapshot URL and video URL are always overwritten, even if the upload result leaves them
        // empty; the ref id is reset to 0 as for the ringtone.
        show.setVideoRefId(0);
        show.setVideoSnapshotUrl(info.getSnapshotUrl());
        show.setVideoUrl(info.getUrl());
    }

    /**
     * Unlike the ringtone and video paths, the image URL is replaced before the MIME check, and no
     * duration applies.
     */
    protected static void uploadImage(Show show) throws Exception {
        Log.i(TAG, "uploadImage: " + show.getImageUrl());
        GalleryInfo info = UploadFileManager.GetInstance().uploadImageFile(new File(show.getImageUrl()));
        show.setImageUrl(info.getUrl());
        if (!TextUtils.isEmpty(info.getMime())) {
            show.setImageMime(info.getMime());
        }
        show.setImageRefId(0);
    }

    /**
     * Uses orig for the local paths and result for the remote URLs, so it must follow a successful
     * prepare(). Each local file is moved into a cache path derived from its remote URL, so later
     * lookups by that URL find it without downloading.
     */
    public static void mvShowFileIfNeed(Show orig, Show result) {
        String localUrl = orig.getRingtoneUrl();
        String netUrl = result.getRingtoneUrl();
        if (isLocalFile(localUrl)) {
            // The cache key is the MD5 of the remote URL, and the file name comes from the title.
            // startServiceToDownloadRing uses the same key scheme for downloaded ringtones.
            String md5 = FileToolkit.calculateMd5(netUrl);
            FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
            String cachePath = ft.getPath(md5, result.getRingtoneTitle());
            // Files in the app's temp directory are moved; a user's own file elsewhere is copied
            // so the source stays in place. The return value of renameTo is not checked.
            if (localUrl.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                new File(localUrl).renameTo(new File(cachePath));
            } else {
                Log.i(TAG, "mv ringtone not temp: " + localUrl);
                FileToolkit.copyFile(localUrl, cachePath);
            }
            // Your own show becomes the system default ringtone. Someone else's show is set as
            // that contact's ringtone, looked up by the owner's phone when no contact id is
            // stored. If no contact is found, the ringtone is cached but not assigned.
            if (orig.isMine()) {
                RingtoneToolkit.setSystemDefaultRingtone(Utils.getContext(), cachePath, result.getRingtoneMime(),
                        result.getRingtoneTitle());
            } else {
                long contactId = orig.getContactId();
                if (contactId <= 0) {
                    contactId = ContactManager.GetInstance().getContactIdByMobile(Utils.getContext(), orig.getOwner().getPhone());
                }
                if (contactId > 0) {
                    RingtoneToolkit.setContactRingtone(Utils.getContext(), contactId, cachePath, result.getRingtoneMime(),
                            result.getRingtoneTitle());
                }
            }
            Log.i(TAG, "mvShowFile: ringtone: " + cachePath + " from: " + localUrl);
        }
        localUrl = orig.getVideoUrl();
        if (isLocalFile(localUrl)) {
            Log.i(TAG, "mvShowFile: video");
            netUrl = result.getVideoUrl();
            // Video and image files are always moved, never copied, to the path BitmapToolkit
            // gives for the remote URL in the matching cache directory.
            BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_SHOW_VIDEO, netUrl, "", "");
            new File(localUrl).renameTo(new File(bt.getAbsolutePath()));
        } else {
            Log.i(TAG, "mvShowFile: " + localUrl);
        }
        localUrl = orig.getImageUrl();
        if (isLocalFile(localUrl)) {
            Log.i(TAG, "mvShowFile: image");
            netUrl = result.getImageUrl();
            BitmapToolkit imageBt = new BitmapToolkit(BitmapToolkit.DIR_SHOW_IMAGE, netUrl, "", "");
            new File(localUrl).renameTo(new File(imageBt.getAbsolutePath()));
        }
    }

    /**
     * Hands each local field to ShowManager separately, so a show with only a local image triggers
     * only the image replacement.
     */
    public static void replaceLocalUrlWithRemoteUrl(Show orig, Show result) {
        if (isLocalFile(orig.getRingtoneUrl())) {
            ShowManager.GetInstance().replaceLocalRingtoneUrlWithRemoteUrl(orig, result);
        }
        if (isLocalFile(orig.getImageUrl())) {
            ShowManager.GetInstance().replaceLocalImageUrlWithRemoteUrl(orig, result);
        }
        if (isLocalFile(orig.getVideoUrl())) {
            ShowManager.GetInstance().replaceLocalVideoUrlWithRemoteUrl(orig, result);
        }
    }

    /**
     * A NullPointerException during serialization is swallowed and ShareActivity gets an empty
     * "show" extra. A JSONException skips opening the activity altogether.
     */
    public static void requestShareOption(Show show, Activity context) {
        Log.i(TAG, "share request sending");
        String showJsonString = "";
        try {
            try {
                showJsonString = new ShowParser().toJSONObject(show).toString();
            } catch (NullPointerException e) {
            }
            Intent intent = new Intent(context, ShareActivity.class);
            intent.putExtra("show", showJsonString);
            context.startActivityForResult(intent, ShareActivity.REQUEST_CODE_SHARE_SHOW);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses Utils.isLocalUrl rather than isLocalFile to classify the URL. A local path only needs
     * to exist, which includes directories; a remote URL counts when its cached copy exists under
     * the directory given in where.
     */
    public static boolean isAvailable(String where, String videoUrl) {
    	boolean result;
        if (TextUtils.isEmpty(videoUrl)) {
            result = false;
        } else if (Utils.isLocalUrl(videoUrl)) {
            File test = new File(videoUrl);
            result = test.exists();
        } else {
        	BitmapToolkit bt = new BitmapToolkit(where, videoUrl, "", "");
            result = bt.isExist();
        }
        return result;
    }

    /**
     * Same lookup as isAvailable but returns the usable path. It is the local path itself, the
     * cached file's absolute path for a remote URL, or "" when nothing is on disk.
     */
    public static String getLocalFilePath(String where, String videoUrl) {
        String result = "";
        if (TextUtils.isEmpty(videoUrl)) {
            result = "";
        } else if (Utils.isLocalUrl(videoUrl)) {
            File test = new File(videoUrl);
            if (test.exists()) {
                result = videoUrl;
            } else {
                result = "";
            }
        } else {
        	BitmapToolkit bt = new BitmapToolkit(where, videoUrl, "", "");
            if (bt.isExist()) {
                result = bt.getAbsolutePath();
            } else {
                result = "";
            }
        }
        return result;
    }

    /**
     * Maps an image URL to its 320 variant: "a_130.jpg" gives "a_320.jpg", and "a.jpg" gives
     * "a_320.jpg". replace acts on every occurrence, so ".jpg" inside the path is also rewritten.
     * A non-.jpg URL comes back unchanged.
     */
    public static String getImageUrl130(String imageUrl) {
        return imageUrl.endsWith("_130.jpg") ? imageUrl.replace("_130.jpg", "_320.jpg") : imageUrl.replace(".jpg", "_320.jpg");
    }

    public static void changeToEditVideo(BaseActivity context) {
        StatisticsUtils.logEvent(Utils.getContext(), "show_image_selected_video_take");
        Intent intent = new Intent();
        // Builds recording and preview paths in the temp directory from the current time. The temp
        // prefix matters: mvShowFileIfNeed later moves rather than copies files under it.
        FileToolkit ftk = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
        String mp4 = ftk.getPath("", System.currentTimeMillis() + ".mp4");
        String mp4preview = ftk.getPath("", System.currentTimeMillis() + ".jpg");
        intent.putExtra("extras.video.path", mp4);
        intent.putExtra("extras.video.preview", mp4preview);
        intent.setClass(context, VideoRecordActivity.class);
        context.startActivityForResult(intent, RequestCode.REQUEST_VIDEO_TAKE);
    }

    public static void changeToEditPhoto(BaseActivity context) {
        StatisticsUtils.logEvent(Utils.getContext(), "show_image_selected_album");
        // Opens the system picker for images in external storage; the result returns to the caller
        // under REQUEST_PHOTO_PICK.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
        context.startActivityForResult(intent, RequestCode.REQUEST_PHOTO_PICK);
    }
    	
    /**
     * The camera writes the full-size photo to the temp directory under the given name, so the
     * caller must reuse that name when handling REQUEST_CAMERA_PICK. A file Uri is passed as the
     * output target.
     */
    public static void changeToTakePhoto(BaseActivity context, String TEMP_FILE_NAME) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File localTemp = new File(FileToolkit.DIR_SHOW_TEMP, TEMP_FILE_NAME);
        Uri localUri = Uri.fromFile(localTemp);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, localUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 100);
        context.startActivityForResult(intent, RequestCode.REQUEST_CAMERA_PICK);
    }

    public static void changeToLoadTemplate(BaseActivity context) {
        StatisticsUtils.logEvent(Utils.getContext(), "show_image_selected_template");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setClass(context, TemplateListActivity.class);
        context.startActivityForResult(intent, RequestCode.REQUEST_TEMPLATE_PICK);
    }

    /**
     * Returns a bitmap scaled against 320x480, the default show image, or null. A remote URL is
     * read from the MD5-keyed image cache. On a cache miss a download is started and null is
     * returned, so the caller must cope with having no bitmap for now.
     */
    public static Bitmap initShowWithImage(String imageUrl, Context context, RoundImageView mImageGif) {
        Bitmap result = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            if (!ShowUtil.isLocalFile(imageUrl)) {
                FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_IMAGE);
                String md5 = FileToolkit.calculateMd5(imageUrl);
                String filePath = ft.getPath(md5, "");
                File file = new File(filePath);
                if (file.isFile() && file.exists()) {
                    Bitmap bmp = null;
                    // OutOfMemoryError is caught separately because it is an Error, not an
                    // Exception; either way bmp stays null and the default image is used.
                    try {
                        bmp = BitmapToolkit.ShrinkBitmap(filePath, 320, 480);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bmp != null) {
                        result = bmp;
                    } else {
                        try {
                            result = ShowUtil.getDefaultShowImage(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Utils.displayToast(R.string.load_image_failed, Toast.LENGTH_SHORT);
                    }
                } else {
                    Log.i(TAG, "initShowWithImage() set bitmap;" + imageUrl + " fid: " + md5);
                    // The download intent's extras match startServiceToDownloadImage, so the file
                    // lands at the same path filePath checked above.
                    Intent intent = new Intent(context, FileService.class);
                    intent.putExtra("url", imageUrl);
                    intent.putExtra("fid", md5);
                    intent.putExtra("name", "");
                    intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_IMAGE);
                    intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                    context.startService(intent);
                }
            } else {
                // A local path is decoded directly with no cache lookup; a decode failure shows
                // the default image plus a toast.
                Bitmap bmp = null;
                try {
                    bmp = BitmapToolkit.ShrinkBitmap(imageUrl, 320, 480);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bmp != null) {
                    result = bmp;
                } else {
                    try {
                        result = ShowUtil.getDefaultShowImage(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Utils.displayToast(R.string.load_image_failed, Toast.LENGTH_SHORT);
                }
            }
        } else {
            // An empty URL yields the default image without a toast, since there is nothing that
            // failed to load.
            try {
                result = ShowUtil.getDefaultShowImage(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A null or empty label shows the edit-label hint string instead, so the view never stays
     * blank.
     */
    public static void initLabel(String label, TextView mTextLabel, Context context) {
        if (label == null) {
            label = "";
        }
        if (!TextUtils.isEmpty(label)) {
            mTextLabel.setText(label);
        } else {
            mTextLabel.setText(context.getString(R.string.edit_label_tip));
        }

    }

    
    public static void startPreview(Context context, Show show) {
        startPreview(context, show, false);
    }
    /**
     * Passes the show both as single extras and as full JSON. force_apply is the inverse of
     * isManaging, so the short overload always sends true. The phone falls back to the owner's
     * mobile, and phone is omitted when both are empty; no owner means no name or phone.
     */
    public static void startPreview(Context context, Show show, boolean isManaging) {
        Intent intent = new Intent(context, PreviewActivity.class);
        if (show.getOwner() != null) {
            intent.putExtra("name", show.getOwner().getName());

            String phone = show.getOwner().getPhone();
            if (TextUtils.isEmpty(phone)) {
                phone = show.getOwner().getMobile();
            }
            if (!TextUtils.isEmpty(phone)) {
                intent.putExtra("phone", phone);
            }
        }
        Log.i(TAG, "onPreView: " + show.getVideoUrl());
        intent.putExtra("video_url", show.getVideoUrl());
        intent.putExtra("video_mime", show.getVideoMime());
        intent.putExtra("image_url", show.getImageUrl());
        intent.putExtra("ringtone_url", show.getRingtoneUrl());
        intent.putExtra("ringtone_mime", show.getRingtoneMime());
        intent.putExtra("ringtone_name", show.getRingtoneTitle());

        intent.putExtra("label", show.getLabel());
        intent.putExtra("show_id", show.getId());
        intent.putExtra("prise_mine", show.getGiftMine());
        intent.putExtra("prise_count", show.getGiftTotal());
        intent.putExtra("force_apply", !isManaging);

        try {
            intent.putExtra("show", new ShowParser().toJSONObject(show).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.startActivity(intent);
    }

    /**
     * Serializes the template for EditMyShowActivity with action "im.momo.show.create"; a
     * JSONException means no activity is started.
     */
    public static void startEditMyShowActivity(Context context, Template template) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, EditMyShowActivity.class);
            intent.putExtra("template", new TemplateParser().toJSONObject(template).toString());
            intent.setAction("im.momo.show.create");
            context.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get generic default show image.
     */
    public static Bitmap getDefaultShowImage(Context context) throws Exception {
        // Scales the bundled default_show drawable against the same 320x480 bounds as loaded
        // images.
        return BitmapToolkit.ShrinkBitmap(context.getResources(), R.drawable.default_show, 320, 480);
    }

    /**
     * Builds the tag format used for fragments inside a view pager, for example viewId 5 and index
     * 2 give "android:switcher:5:2". Passing that tag to the fragment manager finds a fragment the
     * pager already holds.
     */
    public static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Saves the show as JSON under the current-show key, then broadcasts the change. The broadcast
     * goes out even when serialization failed and nothing was saved.
     */
    public static void replaceCurrentShowConfig(Show show, Context mContext) {

        try {
            ConfigHelper.getInstance(mContext).saveKey(ConfigHelper.CONFIG_MY_CURRENT_SHOW, new ShowParser().toJSONObject(show).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IntentAction.sendMyShowChangedBroadCast(mContext);
    }

    /**
     * Downloads with no contact but marks the result to become the system default ringtone.
     */
    public static void startServiceToDownloadRingWithDefault(MediaRing ring, Context context) {
        startServiceToDownloadRing(ring, context, 0,true);
    }
    public static void startServiceToDownloadRing(MediaRing ring, Context context ) {
        startServiceToDownloadRing(ring, context, 0,false);
    }
    /**
     * Uses the same MD5-of-URL key and audio directory as mvShowFileIfNeed, so an uploaded
     * ringtone and a downloaded one share a cache path. contactId is only sent when positive, and
     * setDefaultRingtone only when true.
     */
    public static void startServiceToDownloadRing(MediaRing ring, Context context, long contactId, boolean setDefault) {
        String md5 = FileToolkit.calculateMd5(ring.getUrl());
        Intent intent = new Intent(context, FileService.class);
        intent.putExtra("url", ring.getUrl());
        intent.putExtra("fid", md5);
        intent.putExtra("name", ring.getName());
        intent.putExtra("mime", ring.getMime());
        intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
        if (contactId > 0) {
            intent.putExtra("contactId", contactId);
        }
        if (setDefault) {
            intent.putExtra("setDefaultRingtone", true);
        }
        intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
        context.startService(intent);
    }
    /**
     * Matches the extras initShowWithImage sends, so either route fills the same cache entry.
     */
    public static void startServiceToDownloadImage(MediaImage image, Context context) {
        String md5 = FileToolkit.calculateMd5(image.getUrl());
        Intent imageIntent = new Intent(context, FileService.class);
        imageIntent.putExtra("url", image.getUrl());
        imageIntent.putExtra("fid", md5);
        imageIntent.putExtra("name", "");
        imageIntent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_IMAGE);
        imageIntent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
        context.startService(imageIntent);
    }
    public static String getFileExtension(String filePath) {
        // 获取文件扩展名
        String extension = "";
        // Splits on every dot and keeps the last piece: "a.b.mp3" gives "mp3" and "song" gives "".
        // A trailing dot in "a." also gives "", because split drops trailing empty strings.
        String[] components = filePath.split("\\.");
        if (components.length > 1) {
            extension = components[components.length-1].toString();
        }
        return extension;
    }
    
    /**
     * Compares case-sensitively, so "SONG.MP3" is rejected; the accepted set is mp3, 3gpp, 3gp,
     * amr and wav.
     */
    public static boolean isValidExtension(String filePath) {
        String extension = getFileExtension(filePath);
        return !TextUtils.isEmpty(extension) && 
            (extension.equals("mp3") || extension.equals("3gpp") || 
             extension.equals("3gp") || extension.equals("amr") || extension.equals("amr") || extension.equals("wav"));
    }
    
    public static void startActivityToEditRingtone(BaseActivity context, String filePath, String fileName) {
        startActivityToEditRingtone(context, filePath, fileName, false);
    }
    /**
     * The flag is sent only when true, so the editor sees no is_baidu_music extra otherwise.
     */
    public static void startActivityToEditRingtone(BaseActivity context, String filePath, String fileName, boolean isBaidu) {
        Intent intent = new Intent(context, RingtoneEditActivity.class);
        intent.putExtra("ringtone_path", filePath);
        intent.putExtra("ringtone_name", fileName);
        if (isBaidu) {
            intent.putExtra("is_baidu_music", true);
        }
        context.startActivityForResult(intent, RequestCode.REQUEST_SYSTEM_RINGTONE_EDIT);
    }
    /**
     * The crop result returns to the calling activity under REQUEST_PHOTO_CROP.
     */
    public static void startActivityToCropImage(BaseActivity context, String picPath) {
        Intent intent = new Intent(context, CropImageActivity.class);
        intent.putExtra("image_path", picPath);
        context.startActivityForResult(intent, RequestCode.REQUEST_PHOTO_CROP);
    }

    /**
     * Does nothing for a null user or one whose id is not positive.
     */
    public static void startUserTimeLineActivity(Context context, User user) {
        if (user != null && user.getId() > 0) {
            Intent intent = new Intent(context, UserTimeLineActivity.class);
            intent.putExtra("uid", user.getId());
            context.startActivity(intent);
        }
    }

    /**
     * Creates the Handler on the calling thread, so this must run on a thread with a Looper such
     * as the UI thread. The request is asynchronous, and each callback shuts the client down after
     * a single result.
     */
    public static void getSurpriseToMakeContactShow(final Activity context, final String phone, final String name) {
        final Handler handler = new Handler();
        final AsyncMomoShow momoShow = AsyncMomoShowFactory.getInstance(1);
        momoShow.addListener(new MomoShowAdapter() {
            // The template, contact name and phone go to EditShowActivity as a recommended show.
            // The phone is wrapped in a one-element JSON array because the extra holds a list.
            @Override
            public void gotTemplateSurprise(Template template) {
                momoShow.shutdown();
                Intent intent = new Intent(context, EditShowActivity.class);
                try {
                    intent.putExtra("template", new TemplateParser().toJSONObject(template).toString());
                    intent.putExtra("contact_name", name);
                    intent.putExtra("contact_phone_list", new JSONArray().put(phone).toString());
                    intent.putExtra("show_type", Show.TYPE_RECOMMEND);
                    context.startActivityForResult(intent, RequestCode.RQUEST_CODE_EDIT_CONTACT_SHOW.ordinal());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The failure toast is posted through the handler so it appears on the thread that
            // made the request.
            @Override
            public void onException(ShowException e, MomoShowMethod method) {
                momoShow.shutdown();
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        Utils.displayToast(context.getString(R.string.contact_random_show_fail));
                    }
                });
            }
        });
        momoShow.getTemplateSurprise(phone, name, GlobalManager.hasLogined());
    }
}
