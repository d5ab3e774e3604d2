package com.dorviria.show.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.service.FileService;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NameActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = "NameActivity";
    private final int MSG_UPDATE_NAME_SUCCESS = 1;
    private final int MSG_UPDATE_NAME_FAILED = 2;

    // user info
    private EditText mTxtNickame;
    private Button mBtnNickname;
    private ProgressDialog mPDlg;

    // 更新昵称
    private Handler mHandler = new Handler () {
        @Override
        public void handleMessage (Message msg) {
            // Dismiss the progress dialog before branching, so it closes on both success and
            // failure.
            if (mPDlg != null && mPDlg.isShowing()) {
                mPDlg.dismiss();
            }

            switch (msg.what) {
                case MSG_UPDATE_NAME_SUCCESS:
                    StatisticsUtils.logEvent(Utils.getContext(), "init_nickname");

                    // 启动 FileService：拉取默认秀、同步通讯录、登录状态更新
                    Intent intent = new Intent(getApplicationContext(), FileService.class);
                    intent.setAction("com.dorviria.show.ACTION_GET_MYSELF_SHOW");
                    startService(intent);

                    Intent i = new Intent(getApplicationContext(), FileService.class);
                    i.setAction("com.dorviria.show.ACTION_UPLOAD_CONTACT");
                    // force_upload asks the service to upload contacts even if they were uploaded
                    // before.
                    i.putExtra("force_upload", true);
                    startService(i);

                    Intent li = new Intent(getApplicationContext(), FileService.class);
                    li.setAction("com.dorviria.show.ACTION_LOGIN_STATUS_CHANGED");
                    startService(li);

                    // RESULT_OK tells the calling screen that the nickname was saved before this
                    // screen closes.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case MSG_UPDATE_NAME_FAILED:
                    String msgStr = getString(R.string.upload_name_failed);
                    // Use the server's error text when there is one. Otherwise keep the generic
                    // upload_name_failed message.
                    if (msg.getData() != null && !TextUtils.isEmpty(msg.getData().getString("error"))) {
                        msgStr = msg.getData().getString("error");
                    }
                    String title = getString(R.string.complete_info);
                    Utils.showMessageDialog(NameActivity.this, title,
                            msgStr, getString(R.string.ok));
                    break;
            }
        }
    };

    //
    // nickname edittext
    //
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button is enabled only while the trimmed text is non-empty. onClick still
            // re-checks, because the button can be pressed before any text change fires.
            String str = mTxtNickame.getText().toString().trim();
            if (!TextUtils.isEmpty(str)){
                mBtnNickname.setEnabled(true);
            } else {
                mBtnNickname.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.complete_info));

        setContentView(R.layout.name_activity);

        // 昵称
        mTxtNickame = (EditText) findViewById(R.id.text_nickname_input);
        mTxtNickame.addTextChangedListener(mTextWatcher);
        mBtnNickname = (Button) findViewById(R.id.btn_nickname);
        mBtnNickname.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 控件点击处理
     * @param v
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_nickname:
                    // Declared final so the worker thread can capture it. Trimming means
                    // surrounding spaces are never sent.
                    final String nickname = mTxtNickame.getText().toString().trim();
                    if (TextUtils.isEmpty(nickname)) {
                        Utils.displayToast(getString(R.string.input_nickname), Toast.LENGTH_SHORT);
                    } else if (nickname.length() < 2 || nickname.length() > 30) {
                        Utils.displayToast(getString(R.string.input_nickname_tip), Toast.LENGTH_SHORT);
                    }
                    else {
                        // 检查网络
                        if (HttpToolkit.getActiveNetWorkName(this) == null) {
                            Utils.displayToast(getString(R.string.unfound_net_work), Toast.LENGTH_SHORT);
                        } else {
                            Utils.hideKeyboard(getApplicationContext(), mTxtNickame);

                            mPDlg = new ProgressDialog(this);
                            mPDlg.setMessage(getString(R.string.upload_name_waiting));
                            // The dialog cannot be cancelled, so the user cannot act on the screen
                            // while the request is in flight. Only the handler or onDestroy closes
                            // it.
                            mPDlg.setCancelable(false);
                            mPDlg.show();

                            // The HTTP request runs off the UI thread. All UI work after it goes
                            // back through mHandler.
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        HttpToolkit http = new HttpToolkit(RequestUrl.UPDATE_NAME);
                                        JSONObject param = new JSONObject();
                                        param.put("nickname", nickname);
                                        Log.i(TAG, "request param: " + param.toString());

                                        int code = http.DoPost(param);
                                        String response = http.GetResponse();
                                        if (code == HttpToolkit.SERVER_SUCCESS) {
                                            // The nickname is stored locally only after the server
                                            // accepts it, and before the success message is
                                            // posted. The FileService actions started from the
                                            // handler therefore run after it is set.
                                            GlobalManager.setNickname(nickname);
                                            mHandler.sendEmptyMessage(MSG_UPDATE_NAME_SUCCESS);
                                        } else {
                                            // This stays empty if the response is not JSON or has
                                            // no "error" key. The handler then falls back to the
                                            // default failure text.
                                            String error = "";
                                            try {
                                                error = new JSONObject(response).optString("error");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            Message msg = new Message();
                                            msg.what = MSG_UPDATE_NAME_FAILED;
                                            Bundle data = new Bundle();
                                            data.putString("error", error);
                                            msg.setData(data);
                                            mHandler.sendMessage(msg);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };

                            t.start();
                        }
                    }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Close a still-visible dialog so it does not outlive its window when the activity is
        // destroyed mid-request.
        if (mPDlg != null && mPDlg.isShowing()) {
            mPDlg.dismiss();
        }
    }
}
