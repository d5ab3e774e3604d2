/*
 * Guide screen that pairs a chosen image with a ringtone and hands both on as a serialized Show.
 * initView shrinks and shows the image and preloads the device's default ringtone into the shared
 * mRingtone* fields. Clicks open either the system ringtone picker or RingtoneSearchActivity, and
 * onActivityResult validates what comes back, overwriting those same fields. Long clips are routed
 * through RingtoneEditActivity first, and its result returns here. completeSelectRingtone then
 * reads the fields, builds the Show and starts GuideSettingActivity, and the two intent flags
 * decide whether back is allowed and whether leaving asks for confirmation.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;
import com.umeng.analytics.MobclickAgent;

import im.momo.show.widget.RoundImageView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for both ringtone buttons, so onClick tells them apart by
 * view id.
 */
public class GuideSelectRingtoneActivity extends Activity implements View.OnClickListener {
    private static String TAG = "GuideSelectRingtoneActivity";

    /**
     * Intent extra key under which the caller passes the local path of the image to show.
     */
    public static String EXTRA_IMAGE_PATH = "image_path";

    /**
     * Request codes 1 to 4 tell apart the four sub-activities whose results reach
     * onActivityResult: system picker, ringtone search, clip editor and the publish screen.
     */
    private static int REQUEST_CODE_SELECT_SYSTEM_RIGNTONE = 1;
    private final int REQUST_CODE_SELECT_RINGTONE = 2;
    private static int REQUEST_CODE_EDIT_SYSTEM_RIGNTONE = 3;
    public final int REQUEST_CODE_PUBLISH_SHOW = 4;

    /**
     * Holds the image scaled down to at most 320 by 480, or null when decoding failed or ran out
     * of memory.
     */
    private Bitmap mImageBitmap = null;
    private String mImageFilePath = "";
    /**
     * Local audio path of the current selection; paths under FileToolkit.DIR_SHOW_TEMP are deleted
     * when replaced or abandoned, while other paths are left alone.
     */
    private String mRingtoneFilePath = "";
    /**
     * Remote URL set only by the search branch; it is cleared whenever a local file is chosen, and
     * completeSelectRingtone prefers it over mRingtoneFilePath when it is non-empty.
     */
    private String mRingtoneUrl = "";
    private String mRingtoneName = "";
    private String mRingtoneMime = "";
    /**
     * Duration in seconds, since every source divides the millisecond value by 1000 before storing
     * it here.
     */
    private long mRingtoneDuration = 0;
    /**
     * Id of a searched ringtone, reset to 0 for any local file.
     */
    private long mRingtoneRefid = 0;

    private Button mBtnDefaultRingtone = null;
    private Button mBtnNetworkRingtone = null;
    private RoundImageView mImageShow = null;
    private TextView mTextEditRingtone = null;

    /**
     * Path of the device default ringtone captured once in initView; completeSelectRingtone
     * compares the final choice against it.
     */
    private String mDefaultSystemRingtoneFilePath = "";

    /**
     * When false, back is swallowed entirely and completeSelectRingtone finishes this screen
     * instead of waiting for a result.
     */
    private boolean mBackEnable = false;
    /**
     * When true, along with mBackEnable, back shows a confirmation dialog instead of leaving at
     * once.
     */
    private boolean mMakeContactShow = false;
    /**
     * Kept so its extras can be copied onto the intent for GuideSettingActivity when mBackEnable
     * is set.
     */
    private Intent mIntentOrigin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_select_ringtone_activity);

        // A missing intent leaves both flags false, which blocks back navigation.
        mIntentOrigin = getIntent();
        if (mIntentOrigin != null) {
            mBackEnable = mIntentOrigin.getBooleanExtra(GuideSettingActivity.EXTRA_BACK_ENABLE, false);
            mMakeContactShow = mIntentOrigin.getBooleanExtra(GuideSettingActivity.EXTRA_MAKE_CONTACT_SHOW, false);
        }
        // The extra may be absent, giving null; initView and the dialog check it with
        // TextUtils.isEmpty.
        mImageFilePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        mImageShow = (RoundImageView)findViewById(R.id.image_show);
        mTextEditRingtone = (TextView)findViewById(R.id.text_ringtone);
        mBtnDefaultRingtone = (Button)findViewById(R.id.btn_system_ringtone);
        mBtnNetworkRingtone = (Button)findViewById(R.id.btn_network_ringtone);
        mBtnDefaultRingtone.setOnClickListener(this);
        mBtnNetworkRingtone.setOnClickListener(this);
        
        StatisticsUtils.logEvent(Utils.getContext(), "guide_select_ringtone");

        // Runs after the views are looked up, because initView writes to mImageShow and
        // mTextEditRingtone.
        initView();
    }

    /**
     * Shows the image and preselects the default ringtone. It fills the ringtone fields only when
     * the ringtone resolves to a file path, and otherwise shows the "none" text and leaves the
     * fields empty.
     */
    private void initView() {
        if (!TextUtils.isEmpty(mImageFilePath)) {
            try {
                // Both OutOfMemoryError and other exceptions are caught, so an oversized or
                // unreadable image leaves the bitmap null and triggers the toast below instead of
                // crashing.
                mImageBitmap = BitmapToolkit.ShrinkBitmap(mImageFilePath, 320, 480);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mImageBitmap != null) {
                mImageShow.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mImageShow.setImageBitmap(mImageBitmap);
            } else {
                Utils.displayToast(R.string.load_image_failed, Toast.LENGTH_SHORT);
            }
        }

        String ringtoneFilePath = "";
        long duration = 0;
        
        // A null default ringtone and an unresolved file path both end in the "none" label.
        Ringtone ringtone = RingtoneToolkit.getDefaultRingtone(getApplicationContext());
        if (ringtone != null) {
            String title = ringtone.getTitle(getApplicationContext());
            Uri uri = RingtoneToolkit.getDefaultRingtoneUri(getApplicationContext());
            ringtoneFilePath = RingtoneToolkit.getAudioFilePath(getApplicationContext(), uri);
            Log.i(TAG, "ringtone uri:" + uri);
            Log.i(TAG, "ringtone filePath:" + ringtoneFilePath);

            if (!TextUtils.isEmpty(ringtoneFilePath)) {
                try {
                    // Only a positive result is converted from milliseconds to seconds, for
                    // example 28500 becomes 28. A thrown exception leaves duration at 0.
                    duration = RingtoneToolkit.getAudioDuration(ringtoneFilePath);
                    if (duration > 0) {
                        duration = duration / 1000;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The same path is kept twice: mRingtoneFilePath can later be replaced, while
                // mDefaultSystemRingtoneFilePath stays fixed for the comparison in
                // completeSelectRingtone.
                mRingtoneFilePath = ringtoneFilePath;
                mDefaultSystemRingtoneFilePath = ringtoneFilePath;
                mRingtoneName = title;
                mRingtoneDuration = duration;
                mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);

                mTextEditRingtone.setText(title);
            } else {
                mTextEditRingtone.setText(getText(R.string.ringtone_none));
            }
            Log.i(TAG, "ringtone duration:" + duration);
        } else {
            mTextEditRingtone.setText(getText(R.string.ringtone_none));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume so the analytics library can track time spent on this
        // screen.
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
        case R.id.btn_system_ringtone: {
            StatisticsUtils.logEvent(Utils.getContext(), "guide_select_ringtone_from_system_ringtone");
            
            // Launches the platform ringtone picker with ringtones only, the default entry shown
            // and silence hidden. Its result comes back under request code 1.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            // The settings default URI is a fallback; it is replaced below whenever the actual
            // default URI resolves, so the picker can mark the current ringtone.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_RINGTONE_URI);
            Uri uri = RingtoneToolkit.getDefaultRingtoneUri(getApplicationContext());
            if (uri != null) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            }
            startActivityForResult(intent, REQUEST_CODE_SELECT_SYSTEM_RIGNTONE);
        }
            break;
        case R.id.btn_network_ringtone: {
            StatisticsUtils.logEvent(Utils.getContext(), "guide_select_ringtone_from_gallery");

            // The search screen returns under request code 2, with either a "ringtone" extra or a
            // BaiduMusicSearchActivity extra.
            Intent intent = new Intent(this, RingtoneSearchActivity.class);
            startActivityForResult(intent, REQUST_CODE_SELECT_RINGTONE);
        }
            break;
        default:
            break;
        }
    }

    /**
     * Builds a Show from the current fields, serializes it with ShowParser and opens
     * GuideSettingActivity. If serialization throws, an empty string is passed as the show extra.
     */
    private void completeSelectRingtone() {
        Show show = new Show();
        show.setImageUrl(mImageFilePath);
        // A remote URL wins, so a search result is published by URL even though mRingtoneFilePath
        // may still hold the default ringtone path.
        if (!TextUtils.isEmpty(mRingtoneUrl)) {
            show.setRingtoneUrl(mRingtoneUrl);
        } else {
            show.setRingtoneUrl(mRingtoneFilePath);
        }

        show.setRingtoneTitle(mRingtoneName);
        show.setRingtoneMime(mRingtoneMime);
        show.setRingtoneRefId(mRingtoneRefid);
        show.setRingtoneDuration(mRingtoneDuration);

        String str = "";
        try {
            JSONObject json = new ShowParser().toJSONObject(show);
            str = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, GuideSettingActivity.class);
        intent.putExtra(GuideSettingActivity.EXTRA_SHOW, str);
        // Flags the choice as the device default only on an exact path match, for example when a
        // system pick resolves to the same file initView found.
        if (!TextUtils.isEmpty(mDefaultSystemRingtoneFilePath) && !TextUtils.isEmpty(show.getRingtoneUrl())) {
            if (mDefaultSystemRingtoneFilePath.equals(show.getRingtoneUrl())) {
                intent.putExtra(GuideSettingActivity.EXTRA_USE_DEFALUT_SYSTEM_RINGTONE, true);
            }
        }
        
        // With back enabled, the original extras are merged in and the publish result comes back
        // under request code 4, where it is forwarded to this screen's caller. Without it, this
        // screen finishes so back cannot return to it.
        if (mBackEnable) {
            intent.putExtras(mIntentOrigin);
            startActivityForResult(intent, REQUEST_CODE_PUBLISH_SHOW);
        } else {
            startActivity(intent);
            finish();
        }
    }

    /**
     * Back does nothing when mBackEnable is false; when it is true, leaving needs confirmation
     * only for the contact-show flow.
     */
    @Override
    public void onBackPressed() {
        if (mBackEnable) {
            if (mMakeContactShow) {
                showBackConfirmDialog();
            } else {
                super.onBackPressed();
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the back key here as well, consuming it (returning true) when back is disabled
        // or the dialog is shown, so the key never reaches the default handling in those cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBackEnable) {
                if (mMakeContactShow) {
                    showBackConfirmDialog();
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The message depends on whether any ringtone is set: with both URL and path empty, the plain
     * edit tip is shown instead of the image-and-ringtone tip.
     */
    private void showBackConfirmDialog() {
        String title = getString(R.string.prompt);
        String message = getString(R.string.set_contact_show_image_and_ringtone_back_tip);
        if (TextUtils.isEmpty(mRingtoneUrl) && TextUtils.isEmpty(mRingtoneFilePath)) {
            message = getString(R.string.edit_contact_show_back_tip);
        }
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);

        Utils.showMessageDialog(this, title, message, ok, cancel, new Utils.OnDialogDismissListener() {
            @Override
            public void onOk() {
                // Confirming discards the work: the image and the ringtone are each deleted only
                // when they lie under DIR_SHOW_TEMP, so files picked from system storage survive.
                if (!TextUtils.isEmpty(mImageFilePath) && mImageFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                    File oldFile = new File(mImageFilePath);
                    if (oldFile.exists()) {
                        try {
                            oldFile.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!TextUtils.isEmpty(mRingtoneFilePath) && mRingtoneFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                    File oldFile = new File(mRingtoneFilePath);
                    if (oldFile.exists()) {
                        try {
                            oldFile.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Finishes without setResult, so the caller sees this screen's default result.
                finish();
            }
        }, new Utils.OnDialogDismissListener() {
            // Cancel leaves the screen and the selection unchanged.
            @Override
            public void onOk() {
                // do nothing
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Results are handled only for RESULT_OK; a cancelled picker, search or edit keeps the current
     * selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUST_CODE_SELECT_RINGTONE) {
                if (data != null) {
                    // A "ringtone" extra carries a remote ringtone as JSON; parse failures leave
                    // ringtoneInfo null, which leads to the failure toast.
                    if (data.hasExtra("ringtone")) {
                        String ringtoneString = data.getStringExtra("ringtone");
                        RingtoneInfo ringtoneInfo = null;
                        try {
                            ringtoneInfo = new RingtoneInfoParser().parse(new JSONObject(ringtoneString));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // An empty URL counts as a failed selection, just as a parse error does.
                        if (ringtoneInfo != null && !TextUtils.isEmpty(ringtoneInfo.getUrl())) {
                            mRingtoneUrl = ringtoneInfo.getUrl();
                            mRingtoneName = ringtoneInfo.getName();
                            mRingtoneDuration = ringtoneInfo.getDuration();
                            mRingtoneMime = ringtoneInfo.getMime();
                            mRingtoneRefid = ringtoneInfo.getId();

                            mTextEditRingtone.setText(getString(R.string.ringtone_title) + ringtoneInfo.getName());

                            // The cache lookup uses the MD5 of the URL as file id, together with
                            // the ringtone name, in the show audio directory.
                            FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
                            String fid = FileToolkit.calculateMd5(mRingtoneUrl);
                            boolean isExist = ft.isExist(fid, mRingtoneName);

                            // 启动后台获取文件服务
                            if (!isExist) {
                                // The download service gets the same fid, name, mime and cache
                                // directory used by the lookup. Selection goes on immediately
                                // without waiting for the download to finish.
                                Intent intent = new Intent(this, FileService.class);
                                intent.putExtra("url", mRingtoneUrl);
                                intent.putExtra("fid", fid);
                                intent.putExtra("name", mRingtoneName);
                                intent.putExtra("mime", mRingtoneMime);
                                intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
                                intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                                startService(intent);
                            }
                            completeSelectRingtone();
                        } else {
                            Utils.displayToast(R.string.select_ringtone_failed, Toast.LENGTH_SHORT);
                        }
                    } else if (data.hasExtra(BaiduMusicSearchActivity.EXTRA_BAIDU_MUSIC)) {
                        String ringtoneInfoString = data.getStringExtra(BaiduMusicSearchActivity.EXTRA_BAIDU_MUSIC);
                        RingtoneInfo ringtoneInfo = null;
                        try {
                            ringtoneInfo = new RingtoneInfoParser().parse(new JSONObject(ringtoneInfoString));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (ringtoneInfo != null && !TextUtils.isEmpty(ringtoneInfo.getUrl())) {
                            String filePath = ringtoneInfo.getUrl();
                            String fileName = ringtoneInfo.getName();
                            Log.i(TAG, "ringtone filePath:" + filePath);
                            Log.i(TAG, "ringtone fileName:" + fileName);

                            File file = new File(filePath);
                            if (!file.exists()) {
                                Utils.displayToast(R.string.download_baidu_music_failed, Toast.LENGTH_SHORT);
                                return;
                            }
                            
                            // The -1 sentinel survives a thrown exception, so an unreadable file
                            // fails the check below.
                            int duration = -1;
                            
                            if (!TextUtils.isEmpty(filePath)) {
                                try {
                                    duration = RingtoneToolkit.getAudioDuration(filePath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            
                            // An unmeasurable file is reported and deleted, since it is a
                            // downloaded file and not one of the user's own.
                            if (duration < 0) {
                                Utils.displayToast(R.string.audio_exceptional, Toast.LENGTH_SHORT);
                                file.delete();
                                return;
                            } else {
                                // Converts milliseconds to whole seconds, for example 95000
                                // becomes 95, which is over 60 and goes to the editor, while 45000
                                // becomes 45 and is used directly.
                                duration = duration / 1000;
                                Log.i(TAG, "ringtone duration:" + duration);

                                if (duration > 60) {
                                    // The is_baidu_music flag tells the editor where the file came
                                    // from; the clipped result returns under request code 3.
                                    Intent intent = new Intent(this, RingtoneEditActivity.class);
                                    intent.putExtra("ringtone_path", filePath);
                                    intent.putExtra("ringtone_name", fileName);
                                    intent.putExtra("is_baidu_music", true);
                                    startActivityForResult(intent, REQUEST_CODE_EDIT_SYSTEM_RIGNTONE);
                                } else {
                                    // Deletes the previous temporary clip before its path is
                                    // overwritten, since nothing else refers to it afterwards.
                                    if (!TextUtils.isEmpty(mRingtoneFilePath) && mRingtoneFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                                        File oldFile = new File(mRingtoneFilePath);
                                        if (oldFile.exists()) {
                                            try {
                                                oldFile.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    mRingtoneFilePath = filePath;
                                    // Clearing the URL makes completeSelectRingtone publish the
                                    // local path instead of an earlier search result.
                                    mRingtoneUrl = "";
                                    mRingtoneName = fileName;
                                    mRingtoneDuration = duration;
                                    mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                                    mRingtoneRefid = 0;

                                    mTextEditRingtone.setText(mRingtoneName);
                                    completeSelectRingtone();
                                }
                            }
                        } else {
                            Utils.displayToast(R.string.download_baidu_music_failed, Toast.LENGTH_SHORT);
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_SELECT_SYSTEM_RIGNTONE) {
                // The picked URI is turned into a file path; an empty path or a missing file is
                // rejected before any measurement.
                if (data != null) {
                    Uri pickedRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    Log.i(TAG, "pickedRingtoneUri:" + pickedRingtoneUri);
                    String filePath = RingtoneToolkit.getAudioFilePath(this.getApplicationContext(), pickedRingtoneUri);
                    Log.i(TAG, "ringtone uri:" + pickedRingtoneUri);
                    Log.i(TAG, "ringtone filePath:" + filePath);

                    File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
                    if (null == file || !file.exists()) {
                        Utils.displayToast(R.string.select_ringtone_nonexistent, Toast.LENGTH_SHORT);
                        return;
                    } else {
                        // Falls back to the file's own name when the picker URI yields no display
                        // name.
                        String fileName = RingtoneToolkit.getAudioFileName(getApplicationContext(), pickedRingtoneUri);
                        if (TextUtils.isEmpty(fileName)) {
                            fileName = file.getName();
                        }
                        // As in the search branch, -1 marks a failed duration read, because every
                        // listed exception is only logged.
                        int duration = -1;
                        if (filePath != null) {
                            try {
                                duration = RingtoneToolkit.getAudioDuration(filePath);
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
                            return;
                        } else {
                            // In seconds: 10 or less, for example 8000 ms giving 8, is used as is,
                            // while longer audio is either clipped or checked for size.
                            duration = duration / 1000;
                            Log.i(TAG, "ringtone duration:" + duration);

                            if (duration > 10) {
                                long size = file.length();
                                String extn = "";
                                // Takes the text after the last dot as the extension, for example
                                // "tone.ogg" gives "ogg"; a path without a dot gives an empty
                                // extension.
                                String[] seg = filePath.split("\\.");
                                if (seg.length > 1) {
                                    extn = seg[seg.length - 1].toString();
                                }
                                // The comparison is case-sensitive, so only these lower-case
                                // extensions go to the editor; any other long file, such as
                                // "song.MP3", falls through to the size check instead.
                                if (!TextUtils.isEmpty(extn) && (extn.equals("mp3") || extn.equals("3gpp") || extn.equals("3gp") || extn.equals("amr")
                                        || extn.equals("amr") || extn.equals("wav"))) {
                                    Intent intent = new Intent(this, RingtoneEditActivity.class);
                                    intent.putExtra("ringtone_path", filePath);
                                    intent.putExtra("ringtone_name", fileName);
                                    startActivityForResult(intent, REQUEST_CODE_EDIT_SYSTEM_RIGNTONE);
                                } else {
                                    // 5242880 bytes is 5 × 1024 × 1024, so files larger than 5 MiB
                                    // are refused rather than used unclipped.
                                    if (size > 5242880L) {
                                        Utils.displayToast(R.string.select_ringtone_oversize, Toast.LENGTH_SHORT);
                                        return;
                                    } else {
                                        if (!TextUtils.isEmpty(mRingtoneFilePath) && mRingtoneFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                                            File oldFile = new File(mRingtoneFilePath);
                                            if (oldFile.exists()) {
                                                try {
                                                    oldFile.delete();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        mRingtoneFilePath = filePath;
                                        mRingtoneUrl = "";
                                        mRingtoneName = fileName;
                                        mRingtoneDuration = duration;
                                        mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                                        mRingtoneRefid = 0;

                                        mTextEditRingtone.setText(mRingtoneName);
                                        completeSelectRingtone();
                                    }
                                }
                            } else {
                                // Short ringtones skip both editing and the size limit, replacing
                                // any temporary clip just like the other local branches.
                                if (!TextUtils.isEmpty(mRingtoneFilePath) && mRingtoneFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                                    File oldFile = new File(mRingtoneFilePath);
                                    if (oldFile.exists()) {
                                        try {
                                            oldFile.delete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                mRingtoneFilePath = filePath;
                                mRingtoneUrl = "";
                                mRingtoneName = fileName;
                                mRingtoneDuration = duration;
                                mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                                mRingtoneRefid = 0;

                                mTextEditRingtone.setText(mRingtoneName);
                                completeSelectRingtone();
                            }
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_EDIT_SYSTEM_RIGNTONE) {
                // The editor returns the clipped file's path, name and duration; a missing or
                // non-regular file is treated as a failed clip.
                String filePath = data.getStringExtra("ringtone_path");
                String fileName = data.getStringExtra("ringtone_name");
                // Read with getIntExtra and widened to long; the default of 0 triggers the
                // measurement below.
                long duration = data.getIntExtra("ringtone_duration", 0);
 
                boolean fileIsReady = false;
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    if (file.exists() && file.isFile()) {
                        fileIsReady = true;
                    }
                }
                if (!fileIsReady) {
                    Utils.displayToast(R.string.select_ringtone_to_clip_failed, Toast.LENGTH_SHORT);
                    return;
                } else {
                    // The old temporary file is deleted only after the new clip is confirmed to
                    // exist, so a failed edit keeps the previous selection intact.
                    if (!TextUtils.isEmpty(mRingtoneFilePath) && mRingtoneFilePath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
                        File oldFile = new File(mRingtoneFilePath);
                        if (oldFile.exists()) {
                            try {
                                oldFile.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A reported duration of 0 or less is measured from the file instead, for
                    // example 12300 ms giving 12.
                    if (duration < 1) {
                        try {
                            // This overload measures the File rather than its path, in
                            // milliseconds; a failure keeps the reported value.
                            duration = RingtoneToolkit.getAudioDuration(new File(filePath)) / 1000;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mRingtoneFilePath = filePath;
                    mRingtoneUrl = "";
                    mRingtoneName = fileName;
                    mRingtoneDuration = duration;
                    mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                    mRingtoneRefid = 0;

                    mTextEditRingtone.setText(mRingtoneName);
                }
                // Reached only when the clip file was ready, since the failure branch returns
                // before this line.
                completeSelectRingtone();
            } else if (requestCode == REQUEST_CODE_PUBLISH_SHOW) {
                // Passes the publish screen's data back to this screen's own caller and closes,
                // completing the chain started with request code 4.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
