/*
 * Shows the first guide screen and starts the image-or-video picker, handing it freshly named
 * output paths in the app's temp directory. Back is swallowed in both onBackPressed and onKeyDown,
 * so the button is the only way forward. onActivityResult passes a finished recording's video and
 * preview paths on to GuideSettingActivity. It turns the recorder's camera and file failure codes
 * into long toasts. Analytics sessions are opened and closed as a pair in onResume and onPause.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * Entry screen of the guide flow: its button opens GuideSelectImageActivity (a picture or a video),
 * then it finishes itself so the guide is not returned to.
 */
public class GuideActivity extends Activity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches for a returned recording; it is the only request
     * code this screen handles.
     */
    private static final int REQUEST_CODE_VIDEO_TAKE = 1;

    private Button mBtnSelectImage = null;
    private boolean mIsFrist = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_activity);

        mBtnSelectImage = (Button) findViewById(R.id.btn_select_image);
        mBtnSelectImage.setOnClickListener(this);
        
        // Logged once per creation, not on each resume.
        StatisticsUtils.logEvent(Utils.getContext(), "guide_home");
        mIsFrist = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent.onPause and onResume are called as a pair so the analytics session follows
        // this screen's visibility.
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
            case R.id.btn_select_image:
                Intent intent = new Intent();
                // Both names come from the current time in milliseconds, so each click yields new
                // names in the temp directory, such as <millis>.mp4 and <millis>.jpg. They reach
                // the picker under extras.video.path and extras.video.preview.
                FileToolkit ftk = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
                String mp4 = ftk.getPath("", System.currentTimeMillis() + ".mp4");
                String mp4preview = ftk.getPath("", System.currentTimeMillis() + ".jpg");
                intent.putExtra("extras.video.path", mp4);
                intent.putExtra("extras.video.preview", mp4preview);
                // The choice of a picture or a video; it goes on without coming back here.
                intent.setClass(this, GuideSelectImageActivity.class);
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Left empty so the back button does nothing here.
     */
    @Override
    public void onBackPressed() {
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming KEYCODE_BACK in onKeyDown stops the key before the default back handling; all
        // other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mIsFrist = false;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_VIDEO_TAKE:
                    // On success the paths are moved from the extras.video.* keys to video_path
                    // and video_preview for GuideSettingActivity, and this screen finishes.
                    String videoPath = intent.getStringExtra("extras.video.path");
                    String videoPreview = intent.getStringExtra("extras.video.preview");
                    Intent it = new Intent(this, GuideSettingActivity.class);
                    it.putExtra("video_path", videoPath);
                    it.putExtra("video_preview", videoPreview);
                    startActivity(it);
                    finish();
                    break;
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_VIDEO_TAKE:
                    switch (resultCode) {
                        // These are failure codes returned by VideoRecordActivity; any other
                        // non-OK result, including a plain cancel, is silent.
                        case VideoRecordActivity.RESULT_CAMERA_OPEN_FAIL:
                            Utils.displayToast(R.string.video_camera_open_fail, Toast.LENGTH_LONG);
                            break;

                        case VideoRecordActivity.RESULT_FILE_CREATE_FAIL:
                            Utils.displayToast(R.string.video_file_create_fail, Toast.LENGTH_LONG);
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }
}
