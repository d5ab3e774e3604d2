/*
 * Collects a phone number, asks the server to send a verification code to it, then steers the
 * screens that finish login. Typing enables the verify button only while the trimmed text is
 * non-empty. A click checks the number and the network, then verifyMobile posts the consumer key
 * and mobile on a background thread and reports through mHandler, which either opens
 * VerifyCodeActivity or shows the server's error. When verification returns OK, the activity
 * either sends the user to set a nickname or runs cache deletions, starts three FileService
 * actions, broadcasts login and finishes with RESULT_OK.
 */
package com.dorviria.show.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.oauth.OAuthHelper;
import com.dorviria.show.service.FileService;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.enums.IntentAction;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";

	public static final String EXTRA_REGIST_COMPLETE = " regist_complete";
	public static final String EXTRA_REGIST_MOBILE = "mobile";
	public static final String EXTRA_NEED_BACK_TIP = "need_back_tip";
	public static final String EXTRA_NICKNAME = "nickname";
	public static final String EXTRA_COME_FROM_GUIDE = "come_from_guide";

	private Button mBtnVerify;
	private EditText mEditPhoneNum;

	/**
	 * Request codes that onActivityResult uses to tell the verify-code result apart from the
	 * nickname result.
	 */
	private final int REQ_VERIFY_CODE = 1;
	private final int REQ_UPDATE_NICKNAME = 2;
	private boolean mNeedBackTip = false;
	private String mNickname = "";
	private boolean mComeFromGuide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.login));

		// When true, both the action bar up button and the back key go through
		// showBackConfirmDialog instead of finishing at once.
		mNeedBackTip = getIntent().getBooleanExtra(EXTRA_NEED_BACK_TIP, false);
		mComeFromGuide = getIntent().getBooleanExtra(EXTRA_COME_FROM_GUIDE,
				false);
		mEditPhoneNum = (EditText) findViewById(R.id.txt_reg_info_phone);
		mEditPhoneNum.addTextChangedListener(mTextWatcher);
		mBtnVerify = (Button) findViewById(R.id.btn_verify);
		mBtnVerify.setOnClickListener(this);
		// Reset to empty so the handler only forwards a nickname when the caller supplied a
		// non-empty one.
		mNickname = "";
		if (getIntent() != null && getIntent().hasExtra(EXTRA_NICKNAME))
			mNickname = getIntent().getStringExtra(EXTRA_NICKNAME);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mNeedBackTip) {
				showBackConfirmDialog();
			} else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the field instead of s and trims it, so input of only spaces keeps the button
			// disabled.
			String mobile = mEditPhoneNum.getText().toString().trim();

			if (mobile.length() > 0) {
				mBtnVerify.setEnabled(true);
			} else {
				mBtnVerify.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void verifyMobile(final String mobile) {
		// Repeats the network check made in onClick, so a caller that skips onClick still gets the
		// toast instead of a request.
		if (HttpToolkit.getActiveNetWorkName(this) == null) {
			Utils.displayToast(getString(R.string.unfound_net_work),
					Toast.LENGTH_SHORT);
			return;
		}

		// Kept in a field so the handler and onDestroy can dismiss it.
		mProgressDlg = ProgressDialog.show(this, getString(R.string.login),
				getString(R.string.msg_get_verify_code_waiting));
		// The HTTP call runs off the main thread; it touches no views and hands its outcome to
		// mHandler as a message.
		new Thread() {
			@Override
			public void run() {
				HttpToolkit http = new HttpToolkit(RequestUrl.APPLY_VERIFYCODE);
				JSONObject param = new JSONObject();
				try {
					param.put("consumer_key", OAuthHelper.getConsumerKey());
					param.put("mobile", mobile);
				} catch (JSONException e) {
					// On a JSONException the error is only logged and the request is still posted
					// with whatever fields were added.
					Log.e(TAG, e.getMessage());
				}
				Log.i(TAG, "param:" + param.toString());
				int code = http.DoPost(param);
				String response = http.GetResponse();
				Log.i(TAG, "code: " + code + " response:" + response);

				// Any code other than SERVER_SUCCESS counts as failure, including network errors
				// that return another code.
				if (code == HttpToolkit.SERVER_SUCCESS) {
					mHandler.sendEmptyMessage(MSG_GET_VERIFY_CODE_SUCCESS);
				} else {
					String error = "";
					try {
						// A body that is not JSON leaves error empty; a JSON body without "error"
						// gives "" from optString. Both make the handler fall back to the default
						// failure text.
						error = new JSONObject(response).optString("error");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The server's error travels in a Bundle under the key "error", which
					// handleMessage reads back.
					Message msg = new Message();
					msg.what = MSG_GET_VERIFY_CODE_FAILED;
					Bundle data = new Bundle();
					data.putString("error", error);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_verify:
			String mobile = mEditPhoneNum.getText().toString().trim();

			// This check uses the trimmed text, the same number that is later sent to the verify screen.
			if (mobile.length() < 1) {
				mEditPhoneNum.requestFocus();
				Utils.displayToast(getString(R.string.msg_login_phone_num_empty),
						Toast.LENGTH_SHORT);
				return;
			}

			if (HttpToolkit.getActiveNetWorkName(this) == null) {
				Utils.displayToast(getString(R.string.unfound_net_work),
						Toast.LENGTH_SHORT);
				return;
			}

			// The keyboard is hidden only after both checks pass, so a failed check leaves the
			// user typing.
			Utils.hideKeyboard(getApplicationContext(), mEditPhoneNum);

			verifyMobile(mobile);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored and the user stays on this screen.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_VERIFY_CODE) {
				// 没有昵称时先去设置昵称
				if (TextUtils.isEmpty(GlobalManager.getNickname())) {
					// NameActivity's result comes back through the REQ_UPDATE_NICKNAME branch
					// below.
					Intent intent = new Intent(LoginActivity.this,
							NameActivity.class);
					startActivityForResult(intent, REQ_UPDATE_NICKNAME);
				} else {
					StatisticsUtils.logEvent(Utils.getContext(),
							"register_comlete");
					// These deletions are called before the service actions below are started.
					ShowManager.GetInstance().deleteAllNormalShow();
					ShowManager.GetInstance().deleteShowHistoryFriend();
					ContactManager.GetInstance().deleteCacheContact();
					Intent serviceIntent = new Intent(this,
							FileService.class);
					serviceIntent.setAction("com.dorviria.show.ACTION_UPLOAD_CONTACT");
					// The upload request carries force_upload=true.
					serviceIntent.putExtra("force_upload", true);
					startService(serviceIntent);
					
					// 获取自己的show数据
					serviceIntent = new Intent(
							getApplicationContext(),
							FileService.class);
					serviceIntent
							.setAction("com.dorviria.show.ACTION_GET_MYSELF_SHOW");
					startService(serviceIntent);

					// 上传登录状态
					serviceIntent = new Intent(getApplicationContext(),
							FileService.class);
					serviceIntent.setAction("com.dorviria.show.ACTION_LOGIN_STATUS_CHANGED");
					startService(serviceIntent);

					IntentAction.sendLoginBroadCast(getApplicationContext());
					// Reports success to the caller only after the service actions are started and
					// the login broadcast is sent.
					setResult(RESULT_OK);
					finish();
				}
			} else if (requestCode == REQ_UPDATE_NICKNAME) {
				// This path finishes with RESULT_OK but, unlike the branch above, runs no
				// deletions, starts no FileService actions and sends no login broadcast.
				StatisticsUtils.logEvent(Utils.getContext(),
						"register_comlete");
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing when the activity is destroyed, such as during a
		// pending request, so its window is not leaked.
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}
	}

	public void onBackPressed() {
		if (mNeedBackTip) {
			showBackConfirmDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The confirm button finishes with RESULT_OK, the same code a completed login returns, and
	 * logs an event only when opened from the guide; cancel just closes the dialog.
	 */
	private void showBackConfirmDialog() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(LoginActivity.this);
		dlgBuilder.setTitle(getString(R.string.login));
		dlgBuilder.setMessage(getString(R.string.login_back));
		dlgBuilder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mComeFromGuide) {
							StatisticsUtils.logEvent(Utils.getContext(), "guide_set_show_login_back");
						}
						setResult(RESULT_OK);
						finish();
					}
				});
		dlgBuilder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dlgBuilder.show();
	}

	private ProgressDialog mProgressDlg = null;

	private final int MSG_GET_VERIFY_CODE_SUCCESS = 1;
	private final int MSG_GET_VERIFY_CODE_FAILED = 2;
	/**
	 * Created while the activity is built, so its messages are handled on that thread, where
	 * touching views and starting activities is allowed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first so the progress dialog closes on success and on failure alike.
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}

			switch (msg.what) {
			case MSG_GET_VERIFY_CODE_SUCCESS:
				// 跳转验证码输入页
				String mobile = mEditPhoneNum.getText().toString().trim();
				Intent intent = new Intent(LoginActivity.this,
						VerifyCodeActivity.class);
				intent.putExtra(EXTRA_REGIST_MOBILE, mobile);
				if (!TextUtils.isEmpty(mNickname)) {
					intent.putExtra(EXTRA_NICKNAME, mNickname);
				}

				startActivityForResult(intent, REQ_VERIFY_CODE);
				break;
			case MSG_GET_VERIFY_CODE_FAILED:
				String error = "";
				if (msg.getData() != null) {
					error = msg.getData().getString("error");
				}
				// A null or empty error, for example from a reply body of "{}", is replaced by the
				// default failure string before the dialog is shown.
				if (error == null || error.length() < 1) {
					error = getString(R.string.msg_get_verify_code_failed);
				}
				Utils.showMessageDialog(LoginActivity.this,
						getString(R.string.login), error,
						getString(R.string.ok));
				break;
			}
		}
	};
}
