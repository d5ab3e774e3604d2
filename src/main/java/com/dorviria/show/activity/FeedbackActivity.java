/*
 * Collects free-text feedback and posts it, along with device and app details, to the feedback
 * endpoint. The send menu item rejects empty text; otherwise sendFeedback shows a progress dialog
 * and posts from a background thread. The thread reports the outcome to mHandler as a message
 * code. The handler dismisses the dialog on the main thread, shows a toast, and finishes the
 * activity on success. mError carries the server's message from the thread to the handler.
 */
package com.dorviria.show.activity;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
    private static final int MSG_FEEDBACK_COMPLETE = 1;
    private static final int MSG_FEEDBACK_FAILED = 2;
    private String TAG = "FeedbackActivity";
    private EditText mEditContent = null;
    private ProgressDialog mProgress = null;
    /**
     * Reset at the start of each send, written by the worker thread before it sends the failure
     * message, and read by the handler.
     */
    private String mError = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(getString(R.string.feedback));
        setContentView(R.layout.feedback_activity);

        mEditContent = (EditText)findViewById(R.id.edit_feedback);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and send consume the event and return true. Any other item is passed to the
        // superclass.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_send:
                String feedback = mEditContent.getText().toString();
                if(TextUtils.isEmpty(feedback)){
                    Utils.displayToast(getString(R.string.feedback_input_content), Toast.LENGTH_SHORT);
                }else{
                    sendFeedback(feedback);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            default:
                break;
        }
    }

    /**
     * Created on the activity's thread, so handleMessage runs there and may touch the dialog,
     * toasts and finish(). The dialog is dismissed first for every message code.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(mProgress != null && mProgress.isShowing()){
                mProgress.dismiss();
            }
            switch(msg.what){
                case MSG_FEEDBACK_COMPLETE:
                    Utils.displayToast(getString(R.string.feedback_success), Toast.LENGTH_SHORT);
                    finish();
                    break;
                case MSG_FEEDBACK_FAILED:
                    String errorMsg = "";
                    errorMsg = getString(R.string.feedback_failed);
                    // A non-empty server message takes the place of the generic failure text.
                    if(mError != null && mError.length() > 0){
                        errorMsg = mError;
                    }
                    Utils.displayToast(errorMsg, Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };

    private void sendFeedback(final String feedback){
        if(HttpToolkit.getActiveNetWorkName(this.getApplicationContext()) == null){
            Utils.displayToast(getString(R.string.unfound_net_work), Toast.LENGTH_SHORT);
            return;
        }
        mError = "";
        String tip = getString(R.string.feedback_send_waiting);
        // The dialog is indeterminate and cancelable. Cancelling it only hides it; the worker
        // thread keeps running.
        mProgress = ProgressDialog.show(this, null, tip, true, true);
        Thread thread = new Thread(){
            @Override
            public void run() {
                String url = RequestUrl.FEEDBACK_URL;
                // Identifies the caller the same way as the event list: logged_in=1 for signed-in
                // users, the device guid otherwise.
                if(GlobalManager.hasLogined()){
                    url += "?logged_in=" + 1;
                }else{
                    url += "?guid=" + GlobalManager.getGuid();
                }

                HttpToolkit http = new HttpToolkit(url);
                JSONObject postData = new JSONObject();
                // The body carries client id 1, the OS release, the device model, the app
                // versionCode when it is positive, and the feedback text.
                try{
                    postData.put("client_id", GlobalManager.CLIENT_ID);
                    postData.put("phone_os", Build.VERSION.RELEASE);
                    postData.put("phone_model", Build.MODEL);
                    String version = "";
                    try{
                        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),0);
                        int code = pi.versionCode;
                        if (code > 0) {
                            version = ""+ code;
                            postData.put("version", version);
                        }
                    }catch(PackageManager.NameNotFoundException e){
                        e.printStackTrace();
                        return;
                    }

                    postData.put("content", feedback);
                }catch(JSONException e){
                    e.printStackTrace();
                }
                int code = http.DoPost(postData);
                String response = http.GetResponse();
                Log.i(TAG, "code:" + code+" response:"+response);
                // On failure the error text is read from the body's "msg" field. If the body is
                // not JSON, mError stays empty and the handler shows the generic failure text.
                if(code != HttpToolkit.SERVER_SUCCESS){
                    try{
                        JSONObject json = new JSONObject(response);
                        mError = json.optString("msg");
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(MSG_FEEDBACK_FAILED);
                }else{
                    mHandler.sendEmptyMessage(MSG_FEEDBACK_COMPLETE);
                }
            }
        };
        thread.start();
    }
}
