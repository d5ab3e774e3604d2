/*
 * Shows the user's own show, meaning its cover image, and keeps its video, cover and ringtone
 * files cached, using the show held by ShowManager. onCreate binds FileService and registers for
 * ACTION_MY_SHOW_CHANGED, and the service connection then attaches listeners that redraw the cover
 * or set the default ringtone when a download finishes. initMyShow is the single refresh path: it
 * draws whatever is already on disk and sends download intents to FileService for the rest. The
 * buttons open the edit, preview and history screens; edit and history are refused while the
 * service's guide-save task is running. onDestroy undoes the registrations and recycles the cover
 * bitmap.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.SaveGuideShowTask;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.service.FileService.IDownloadProgressUpdateListener;
import com.dorviria.show.service.FileService.IGetMyselfShowListener;
import com.dorviria.show.service.FileService.IGuideToSetMyShowSuccessListener;
import com.dorviria.show.service.FileService.IRefreshShowGiftListener;
import com.dorviria.show.service.FileService.IShowUpdateListener;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.enums.IntentAction;
import im.momo.show.utils.ShowUtil;
import im.momo.show.widget.RoundImageView;

import java.io.File;

import org.json.JSONException;

public class MyShowFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MyShowFragment";
    private RoundImageView mImageGif = null;
    /**
     * The show being displayed, or null when there is none; every use checks for null. It is
     * reloaded from ShowManager on the broadcast, on guide success, on a successful fetch and
     * after the history screen returns, and gift or history counts are patched into it in place by
     * the service listeners.
     */
    private Show mMyShow = null;
    private Context mContext = null;
    /**
     * Request codes are matched in onActivityResult, which acts only on RESULT_OK.
     */
    private final int REQUEST_CODE_LOGIN = 1;
    private final int REQUEST_CODE_EDIT_MY_SHOW = 2;
    private final int REQUEST_CODE_SHOW_HISTORY = 3;

    private Button mBtnEdit = null;
    private TextView mTextHistory = null;
    private ImageButton mImageBtnReview = null;
    /**
     * The bitmap currently shown, owned by this fragment: it is recycled when replaced in
     * setImageBitmap and again in onDestroy.
     */
    private Bitmap mImageBitmap = null;
    /**
     * Taken from FileService on connect and null until then, so the "still running" checks in
     * onClick pass until the service is bound.
     */
    private SaveGuideShowTask mSaveGuideShowTask = null;

    public MyShowFragment() {
        super();
    }

    /**
     * 广播，编辑show
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored; the show is always re-read from ShowManager.
            reInitView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setHasOptionsMenu(true);
        // Binding is asynchronous, so download callbacks and the guide task reference only exist
        // after onServiceConnected runs.
        Intent intent = new Intent(getActivity(), FileService.class);
        getActivity().bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        // The same context registers the receiver here and unregisters it in onDestroy, so the two
        // calls stay paired.
        mContext = getActivity();

        // 注册广播
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(
                IntentAction.ACTION_MY_SHOW_CHANGED));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myShowView = inflater.inflate(R.layout.my_show_fragment, null);

        mImageBtnReview = (ImageButton) myShowView.findViewById(R.id.image_btn_review);
        mBtnEdit = (Button) myShowView.findViewById(R.id.btn_edit_my_show);
        mImageGif = (RoundImageView) myShowView.findViewById(R.id.image_gif);
        mTextHistory = (TextView) myShowView.findViewById(R.id.text_history);

        mBtnEdit.setOnClickListener(this);
        mImageBtnReview.setOnClickListener(this);
        mTextHistory.setOnClickListener(this);

        // 1. Get Myshow from myshow manager
        mMyShow = ShowManager.GetInstance().getMyShow();

        // 获取View的高度
        FrameLayout layoutShowContent = (FrameLayout) myShowView
                .findViewById(R.id.layout_show_content);
        // Measuring with UNSPECIFIED specs gives the content's natural size before any layout pass
        // has run.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layoutShowContent.measure(widthSpec, heightSpec);
        int imageViewwidth = layoutShowContent.getMeasuredWidth();
        int imageViewHeight = layoutShowContent.getMeasuredHeight();
        Log.i(TAG, "width:" + imageViewwidth + " height:" + imageViewHeight);

        // 根据屏幕的宽度， 截取应显示的图片
        int padding = mContext.getResources().getDimensionPixelSize(
                R.dimen.my_show_fragment_image_padding_right);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example, a 720 px wide screen with 20 px padding gives 680; if the measured height
        // is 800, the image is forced to 680 by 680 so it fits the width.
        int mImageWidth = dm.widthPixels - padding * 2;
        if (imageViewHeight > mImageWidth) {
            // 重新调整imageView 的宽与高
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mImageWidth, mImageWidth);
            mImageGif.setLayoutParams(params);
        }

        // The views have been looked up by now, so setImageBitmap can draw into mImageGif.
        initMyShow();
        return myShowView;
    }

    /**
     * Shared refresh entry for the broadcast and the guide-success callback.
     */
    public void reInitView() {
        mMyShow = ShowManager.GetInstance().getMyShow();
        initMyShow();
    }

    /**
     * Each resource is handled on its own: the cover is drawn from cache or the default image, and
     * anything missing is requested from FileService with the MD5 of its URL as fid, the same key
     * mFileDownloadListener compares against.
     */
    private void initMyShow() {
        // 2. Refresh view
        String fid;
        if (mMyShow != null) {

            // 2.1 Video Url 视频
            String url = mMyShow.getVideoUrl();
            // The video is only downloaded, never shown here, and only when it is not already in
            // the video cache.
            if (!TextUtils.isEmpty(url) && !ShowUtil.isAvailable(BitmapToolkit.DIR_SHOW_VIDEO, url)) {
                Intent intent = new Intent(mContext, FileService.class);
                intent.putExtra("url", url);
                intent.putExtra("fid", FileToolkit.calculateMd5(url));
                intent.putExtra("name", "");
                intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_VIDEO);
                intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                mContext.startService(intent);
            }

            // 2.2 Image Url 视频封面图片
            url = mMyShow.getImageUrl();
            // The lowercased copy is used only for the scheme test; later calls use the original
            // URL, so its MD5 matches the one computed in mFileDownloadListener.
            url = url == null ? null : url.toLowerCase();
            if (!TextUtils.isEmpty(url)) {
                // A URL starting with "http:" or "https:" counts as remote. Anything else goes
                // to the local branch and is decoded as a file path.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // 图片是网络图片
                    FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_IMAGE);
                    // The cache file name is the MD5 of the original URL with an empty name part.
                    fid = FileToolkit.calculateMd5(mMyShow.getImageUrl());
                    String filePath = ft.getPath(fid, "");
                    File file = new File(filePath);
                    if (file.isFile() && file.exists()) {
                        Bitmap imageBitmap = null;
                        try {
                            // The image is decoded at 320 by 480; any failure, including running
                            // out of memory, is caught and leaves the current image on screen.
                            imageBitmap = BitmapToolkit.ShrinkBitmap(filePath, 320, 480);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (imageBitmap != null) {
                            setImageBitmap(imageBitmap);
                        }
                    } else {
                        // 后台下载显示封面图片
                        Intent intent = new Intent(mContext, FileService.class);
                        intent.putExtra("url", mMyShow.getImageUrl());
                        intent.putExtra("fid", fid);
                        intent.putExtra("name", "");
                        intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_IMAGE);
                        intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                        mContext.startService(intent);
                    }
                } else {
                    // 本地图片
                    Bitmap imageBitmap = null;
                    try {
                        // A non-http URL is treated as a local file path; if it cannot be decoded,
                        // the default show image is used.
                        imageBitmap = BitmapToolkit.ShrinkBitmap(mMyShow.getImageUrl(), 320, 480);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (imageBitmap != null) {
                        setImageBitmap(imageBitmap);
                    } else {
                        // 显示默认show image
                        try {
                            setImageBitmap(ShowUtil.getDefaultShowImage(getActivity()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                try {
                    // An empty image URL falls back to the default show image.
                    setImageBitmap(ShowUtil.getDefaultShowImage(getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 铃声地址路径
            if (!TextUtils.isEmpty(mMyShow.getRingtoneUrl())) {
                fid = FileToolkit.calculateMd5(mMyShow.getRingtoneUrl());
                FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
                // The cached file is keyed by both the URL's MD5 and the ringtone title, matching
                // the path setSystemRingtone builds.
                if (!ft.isExist(fid, mMyShow.getRingtoneTitle())) {
                    // 使用FileService 下载资源文件
                    Intent intent = new Intent(mContext, FileService.class);
                    intent.putExtra("url", mMyShow.getRingtoneUrl());
                    intent.putExtra("fid", fid);
                    intent.putExtra("name", mMyShow.getRingtoneTitle());
                    intent.putExtra("mime", mMyShow.getRingtoneMime());
                    // Asks the service to apply the ringtone once the file is downloaded; the
                    // progress listener here also calls setSystemRingtone for the same fid.
                    intent.putExtra("setDefaultRingtone", true);
                    intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
                    intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                    mContext.startService(intent);
                } else {
                    // The file is already cached, so the default ringtone can be applied right
                    // away.
                    setSystemRingtone();
                }
            }
        } else {

            try {
                // With no show at all, only the default image is drawn.
                setImageBitmap(ShowUtil.getDefaultShowImage(getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The view is cleared before the old bitmap is recycled so it never draws a recycled bitmap; a
     * null argument leaves the view empty.
     */
    private void setImageBitmap(Bitmap imageBitmap) {
        if (mImageGif != null) {
            mImageGif.setImageBitmap(null);
        }

        if (mImageBitmap != null && !mImageBitmap.isRecycled()) {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }
        mImageBitmap = imageBitmap;
        if (mImageGif != null) {
            mImageGif.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImageGif.setImageBitmap(mImageBitmap);
        }
    }

    /**
     * 设置为系统默认的铃声
     */
    private void setSystemRingtone() {
        // This is a no-op when there is no show or it has no ringtone URL.
        String url = mMyShow == null ? "" : mMyShow.getRingtoneUrl();
        if (!TextUtils.isEmpty(url)) {
            String md5 = FileToolkit.calculateMd5(url);
            String ringtoneTitle = "";
            Context ctx = getActivity();
            Ringtone ringtone = RingtoneToolkit.getDefaultRingtone(ctx);
            if (ringtone != null) {
                try {
                    // An unreadable title stays empty, which skips the change below.
                    ringtoneTitle = ringtone.getTitle(ctx);
                } catch (Exception e) {
                }
            }
            // For example, a current default named "Classic" and a show ringtone named "Ocean"
            // triggers the change; if both are "Ocean", nothing is written.
            if (!TextUtils.isEmpty(ringtoneTitle)
                    && !ringtoneTitle.equals(mMyShow.getRingtoneTitle())) {
                FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
                // Built from the same MD5 and title used for the download and for isExist in
                // initMyShow.
                String path = ft.getPath(md5, mMyShow.getRingtoneTitle());
                RingtoneToolkit.setSystemDefaultRingtone(ctx, path, mMyShow.getRingtoneMime(),
                        mMyShow.getRingtoneTitle());
            }
        }
    }

    private ServiceConnection mServiceConn = new ServiceConnection() {
        // The bound service, kept so its listeners can be detached; it is null before the first
        // connect.
        FileService fileService = null;

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is also called directly from onDestroy with a null name, so the null check
            // covers a service that never connected.
            if (fileService != null) {
                fileService.removeShowUpdateListener(mShowUpdateListener);
                fileService.removeShowRefreshGiftListener(mRefreshShowGiftListener);
                fileService.removeDownloadProgressUpdateListener(mFileDownloadListener);
                fileService.setGetMyselfShowListener(null);
                fileService.setGuideToSetMyShowSuccessListener(null);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("file_download", "Service Connected");
            FileService.LocalBinder binder = (FileService.LocalBinder) service;
            // The local binder cast relies on FileService running in this process.
            fileService = binder.getService();
            fileService.addDownloadProgressUpdateListener(mFileDownloadListener);
            fileService.setGetMyselfShowListener(mGetMyselfShowListener);
            fileService.addShowUpdateListener(mShowUpdateListener);
            fileService.setGuideToSetMyShowSuccessListener(mGuideSetShowListener);
            // Captured once per connection, so later clicks check the service's current guide
            // task.
            mSaveGuideShowTask = fileService.getSaveGuideShowTask();
            fileService.addShowRefreshGiftListener(mRefreshShowGiftListener);
        }
    };

    private IRefreshShowGiftListener mRefreshShowGiftListener = new IRefreshShowGiftListener() {

        @Override
        public void onRrefresh(long showId, long total, long giftMine) {
            // Only a positive id equal to the displayed show's id updates the counts; the view is
            // not redrawn.
            if (showId > 0 && mMyShow != null && showId == mMyShow.getId()) {
                mMyShow.setGiftTotal(total);
                mMyShow.setGiftMine(giftMine);
            }
        }
    };

    private IGuideToSetMyShowSuccessListener mGuideSetShowListener = new IGuideToSetMyShowSuccessListener() {

        @Override
        public void onListener() {
            Log.i(TAG, "guide publish my show success");
            reInitView();
        }
    };

    /**
     * Show被修改的监听器：更新礼物数与历史记录数
     */
    private IShowUpdateListener mShowUpdateListener = new IShowUpdateListener() {
        @Override
        public void onPraiseCountUpdate(long show_id, long total, long giftMine) {
            // Same matching rule as the gift refresh listener; it updates the model only.
            if (show_id > 0 && mMyShow != null && mMyShow.getId() == show_id) {
                mMyShow.setGiftTotal(total);
                mMyShow.setGiftMine(giftMine);
            }
        }

        @Override
        public void onHistoryCountUpdate(String phone, int historyCount) {
            // Non-positive counts and empty phone values are ignored.
            if (!TextUtils.isEmpty(phone) && historyCount > 0 && mMyShow != null) {
                String contact = mMyShow.getMobile();
                if (!TextUtils.isEmpty(contact) && contact.length() > 9) {
                    StringBuffer sb = new StringBuffer(contact);
                    // The mobile number is reversed and cut to 9 characters, so "13812345678"
                    // becomes "876543218"; phone must equal that reversed tail for the count to be
                    // stored.
                    String n = sb.reverse().toString().substring(0, 9);
                    if (n.equals(phone)) {
                        mMyShow.setHistoryCount(historyCount);
                    }
                }
            }
        }
    };

    /**
     * 下载文件的进度监听，下载结束后显示封面图片或设置系统铃声
     */
    private IDownloadProgressUpdateListener mFileDownloadListener = new IDownloadProgressUpdateListener() {
        @Override
        public void onProgressUpdate(final String fid, final int progress) {
            Log.i("file_download", "fid:" + fid + " progress:" + progress);
            // Only completion is handled; intermediate progress is just logged.
            if (progress == 100) {
                // 下载图片结束
                if (mMyShow != null && (mMyShow.getImageUrl() != null)
                        && (mMyShow.getImageUrl().length() > 0)) {
                    String imageFid = FileToolkit.calculateMd5(mMyShow.getImageUrl());
                    // The fid is compared with the MD5 of the current image URL, so a finished
                    // download for an older show is ignored.
                    if (imageFid != null && fid != null && imageFid.equals(fid)) {
                        // The file path comes from the image cache directory and the image URL,
                        // matching where initMyShow asked the service to save it.
                        BitmapToolkit bitmapToolkit = new BitmapToolkit(
                                FileToolkit.DIR_SHOW_IMAGE, mMyShow.getImageUrl(), "", "");
                        String imagePath = bitmapToolkit.getAbsolutePath();
                        Bitmap imageBitmap = null;
                        try {
                            imageBitmap = BitmapToolkit.ShrinkBitmap(imagePath, 320, 480);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (imageBitmap != null) {
                            setImageBitmap(imageBitmap);
                        } else {
                            Log.e(TAG, "load bitmap failed");
                        }
                    }
                }
                // 下载声音结束
                String ringtoneUrl = mMyShow == null ? "" : mMyShow.getRingtoneUrl();
                if (mMyShow != null && !TextUtils.isEmpty(ringtoneUrl) && fid != null
                        && fid.equals(FileToolkit.calculateMd5(ringtoneUrl))) {
                    setSystemRingtone();
                }
            }
        }
    };

    /**
     * 获取自己的show完成后刷新界面
     */
    private IGetMyselfShowListener mGetMyselfShowListener = new IGetMyselfShowListener() {
        @Override
        public void onComplete(boolean result) {

            // A failed fetch or a null show from ShowManager keeps the show already displayed.
            if (result) {
                Show myShow = ShowManager.GetInstance().getMyShow();
                if (myShow != null) {
                    mMyShow = myShow;
                    initMyShow();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_edit_my_show: {
                // 看看任务是否已结束
                if (mSaveGuideShowTask != null
                        && mSaveGuideShowTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Utils.displayToast(R.string.guide_publish_show_waiting, Toast.LENGTH_SHORT);
                    return;
                }

                StatisticsUtils.logEvent(Utils.getContext(), "edit_my_show");
                Intent intent = new Intent(getActivity(), EditMyShowActivity.class);
                // A show with a positive row id but a server id of 0 opens the editor with the
                // create action.
                if (mMyShow != null && mMyShow.getRowid() > 0 && mMyShow.getId() == 0) {
                    intent.setAction("im.momo.show.create");
                }
                startActivityForResult(intent, REQUEST_CODE_EDIT_MY_SHOW);
                break;
            }

            case R.id.image_btn_review: {
                StatisticsUtils.logEvent(Utils.getContext(), "my_show_preview");

                Intent intent = new Intent(getActivity(), PreviewActivity.class);
                // The nickname is only sent when logged in.
                if (GlobalManager.hasLogined()) {
                    intent.putExtra("name", GlobalManager.getNickname());
                }

                if (mMyShow != null) {
                    intent.putExtra("video_url", mMyShow.getVideoUrl());
                    intent.putExtra("image_url", mMyShow.getImageUrl());
                    if (!TextUtils.isEmpty(mMyShow.getRingtoneUrl())) {
                        // A local ringtone is passed as a path and a remote one as a URL, so the
                        // preview gets exactly one of the two keys.
                        if (ShowUtil.isLocalFile(mMyShow.getRingtoneUrl())) {
                            intent.putExtra("ringtone_path", mMyShow.getRingtoneUrl());
                        } else {
                            intent.putExtra("ringtone_url", mMyShow.getRingtoneUrl());
                        }
                    }
                    intent.putExtra("ringtone_mime", mMyShow.getRingtoneMime());
                    intent.putExtra("ringtone_name", mMyShow.getRingtoneTitle());
                    intent.putExtra("label", mMyShow.getLabel());
                    // 没有设置铃声时使用系统默认铃声
                    if (mMyShow.getStatus() == 1
                            && TextUtils.isEmpty(mMyShow.getRingtoneUrl())) {
                        Uri uri = RingtoneToolkit.getDefaultRingtoneUri(getActivity());
                        String ringtonePath = RingtoneToolkit.getAudioFilePath(getActivity(), uri);
                        intent.putExtra("ringtone_path", ringtonePath);
                    }
                    // Show id, gift counts and the JSON form are only sent when the show has a
                    // positive server id.
                    if (mMyShow.getId() > 0) {
                        intent.putExtra("show_id", mMyShow.getId());
                        intent.putExtra("prise_count", mMyShow.getGiftTotal());
                        intent.putExtra("prise_mine", mMyShow.getGiftMine());
                        try {
                            String showJson = new ShowParser().toJSONObject(mMyShow).toString();
                            intent.putExtra("show", showJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // With no show, the preview gets the system default ringtone's path and, if it
                    // can be read, its title.
                    Uri uri = RingtoneToolkit.getDefaultRingtoneUri(getActivity());
                    String ringtonePath = RingtoneToolkit.getAudioFilePath(getActivity(), uri);
                    Ringtone ringtone = RingtoneToolkit.getDefaultRingtone(getActivity());
                    intent.putExtra("ringtone_path", ringtonePath);
                    if (ringtone != null) {
                        try {
                            intent.putExtra("ringtone_name", ringtone.getTitle(getActivity()));
                        } catch (Exception e) {
                        }
                    }
                }
                startActivity(intent);
                break;
            }

            case R.id.text_history: {
                // 看看任务是否已结束
                if (mSaveGuideShowTask != null
                        && mSaveGuideShowTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Utils.displayToast(R.string.guide_publish_show_waiting, Toast.LENGTH_SHORT);
                    return;
                }

                Intent intent = new Intent(getActivity(), ContactShowActivity.class);
                intent.putExtra("is_my_show", true);
                if (mMyShow != null) {
                    // The mine flag is set on the shared model before it is serialized into the
                    // intent.
                    mMyShow.setMine(true);
                    try {
                        String showJson = new ShowParser().toJSONObject(mMyShow).toString();
                        intent.putExtra("show", showJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                startActivityForResult(intent, REQUEST_CODE_SHOW_HISTORY);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Opens the editor with the same create-action rule as the edit button, but
                // without waiting for a result.
                case REQUEST_CODE_LOGIN: {
                    Intent intent = new Intent(mContext, EditMyShowActivity.class);
                    if (mMyShow != null && mMyShow.getRowid() > 0 && mMyShow.getId() == 0) {
                        intent.setAction("im.momo.show.create");
                    }
                    startActivity(intent);
                    break;
                }

                case REQUEST_CODE_EDIT_MY_SHOW: {
                    // 用户修改了自身的show
                    break;
                }

                case REQUEST_CODE_SHOW_HISTORY: {
                    // The history screen may have changed the show, so it is reloaded and the view
                    // redrawn.
                    mMyShow = ShowManager.GetInstance().getMyShow();
                    initMyShow();
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 解除注册
        mContext.unregisterReceiver(mBroadcastReceiver);
        // Unbinding does not call onServiceDisconnected, so it is invoked by hand to detach every
        // listener from the service first.
        mServiceConn.onServiceDisconnected(null);
        try {
            // Exceptions from unbinding are caught and logged.
            getActivity().unbindService(mServiceConn);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Frees the last shown bitmap; the same recycle rule as in setImageBitmap.
        if (mImageBitmap != null && !mImageBitmap.isRecycled()) {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }

    }
}
