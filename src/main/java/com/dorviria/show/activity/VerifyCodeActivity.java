/*
 * Drives the screen where a user enters the SMS verification code sent to a mobile number, and
 * optionally applies a nickname once the code is accepted. Network requests run on short-lived
 * worker threads, and results come back as message codes to a Handler created on the UI thread,
 * which updates dialogs and toasts. A successful check starts a device bind task, returns
 * RESULT_OK and closes the screen. Back and up navigation both go through a confirmation dialog
 * that returns RESULT_CANCELED. The resend button requests a new code after its own confirmation.
 */
package com.dorviria.show.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.DeviceBindTask;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.oauth.OAuthHelper;
import com.dorviria.show.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入验证码 activity
 * 
 */
public class VerifyCodeActivity extends BaseActivity  implements View.OnClickListener{

	private final static String TAG = "VerifyCodeActivity";
	/**
	 * Intent extra keys: the mobile number is required, and without it onCreate closes the screen;
	 * the nickname is optional.
	 */
	public final static String EXTRA_REGIST_MOBILE = "mobile";
	public final static String EXTRA_NICKNAME = "nickname";
	
    private Button mBtnResend;
	private Button mBtnVerify;
	/**
	 * Shared by the verify and resend flows; the handler, onClick and onDestroy each dismiss it if
	 * it is still showing.
	 */
	private ProgressDialog mProgressDlg = null;
	private EditText mEditVerifyCode;
	private String mMobile = "";
	private String mNickname = "";
	
	/**
	 * Codes posted by the worker threads; the GET_ pair belongs to the resend request and the
	 * other pair to the code check.
	 */
	private final int MSG_GET_VERIFY_CODE_SUCCESS  = 1;
	private final int MSG_GET_VERIFY_CODE_FAILED   = 2;
	private final int MSG_VERIFY_CODE_SUCCESS      = 3;
	private final int MSG_VERIFY_CODE_FAILED       = 4;
	
	/**
	 * Created with no looper argument, so it binds to the thread that builds the activity and
	 * handleMessage always runs there, which lets worker threads safely touch UI through it.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage (Message msg){ 
			
			// The progress dialog is dismissed before any outcome is handled, so a success toast
			// or an error dialog never appears under a spinning progress dialog.
			if (mProgressDlg != null && mProgressDlg.isShowing()){
				mProgressDlg.dismiss();
			}	
			
			String error = "";
			switch (msg.what){
			case MSG_GET_VERIFY_CODE_FAILED:
				error = "";
				// Message.getData() creates an empty Bundle when none was set, so messages sent
				// with sendEmptyMessage yield a null error here and fall back to the string
				// resource.
				if (msg.getData() != null){
					error = msg.getData().getString("error");
				}
				
				if (error == null || error.length() < 1){
					error = getString(R.string.msg_get_verify_code_failed);
				}
				Utils.showMessageDialog(VerifyCodeActivity.this, getString(R.string.login), error, getString(R.string.ok));
				break;
				
			case MSG_GET_VERIFY_CODE_SUCCESS:
				Utils.displayToast(getString(R.string.resend_msg_success), Toast.LENGTH_SHORT);
				break;
				
			case MSG_VERIFY_CODE_SUCCESS:
				// 绑定设备
				DeviceBindTask deviceBindTask = new DeviceBindTask(getApplicationContext(), mMobile);
				deviceBindTask.execute();
				// 设置返回值
				VerifyCodeActivity.this.setResult(RESULT_OK);
				VerifyCodeActivity.this.finish();
				break;
				
			// Reached with an explicit server error, or as an empty message when login parsing
			// failed; in both cases an empty error shows the default text.
			case MSG_VERIFY_CODE_FAILED:
				if (msg.getData() != null){
					error = msg.getData().getString("error");
				}
				
				if (error == null || error.length() < 1){
					error = getString(R.string.verify_code_failed);
				}
				Utils.showMessageDialog(VerifyCodeActivity.this, getString(R.string.login), error, getString(R.string.ok));
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.login));
		
		setContentView(R.layout.verify_code_activity);
		Intent intent = getIntent();
		// Every view and listener is wired only when a non-empty mobile is present; otherwise the
		// activity finishes with no listeners attached.
		if (intent == null){
			Utils.displayToast(getString(R.string.msg_login_phone_num_empty), Toast.LENGTH_SHORT);
			finish();
		} else {
			mMobile = intent.getStringExtra(EXTRA_REGIST_MOBILE);
			if (mMobile == null || mMobile.length() < 1){
				Utils.displayToast(getString(R.string.msg_login_phone_num_empty), Toast.LENGTH_SHORT);
				finish();
			} else {
				mNickname = "";
				if (this.getIntent() != null && getIntent().hasExtra(EXTRA_NICKNAME)){
					mNickname = getIntent().getStringExtra(EXTRA_NICKNAME);
				}
				mEditVerifyCode = (EditText)findViewById(R.id.txt_reg_verify_code);
				mEditVerifyCode.addTextChangedListener(mTextWatcher);	
				mBtnVerify = (Button)findViewById(R.id.btn_verify);
				mBtnResend = (Button)findViewById(R.id.btn_resend_message);
				mBtnVerify.setOnClickListener(this);
				mBtnResend.setOnClickListener(this);	 			
			}
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case android.R.id.home:
		    	showBackConfirmDialog();
		    	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	public void onClick(View view){
		
		// Clears any leftover progress dialog so that a new request never stacks a second one on
		// top.
		if (mProgressDlg != null && mProgressDlg.isShowing()){
			mProgressDlg.dismiss();
		}
		
		switch (view.getId()){
		
		case R.id.btn_verify:
			String verifyCode = mEditVerifyCode.getText().toString();
			// This check is untrimmed, so a code of only spaces passes here; the text watcher,
			// which trims, is what keeps the button disabled in that case.
			if(verifyCode.length() < 1){
				Utils.displayToast(getString(R.string.input_verify_code), Toast.LENGTH_SHORT);
			} else if (HttpToolkit.getActiveNetWorkName(this) == null) {
				Utils.displayToast(getString(R.string.unfound_net_work), Toast.LENGTH_SHORT);
			} else {
				Utils.hideKeyboard(getApplicationContext(), mEditVerifyCode);
				verifyCode(mMobile, verifyCode);
			}
			break;
			
		case R.id.btn_resend_message:
			showResendConfirmDialog();
			break;
		}
	}
	
	private void verifyCode(final String mobile, final String verifyCode) {
		
		// Not cancelable, so the user cannot leave the dialog while the check runs; the handler
		// dismisses it once the result arrives.
		mProgressDlg = ProgressDialog.show(this, getString(R.string.login), getString(R.string.msg_do_verify_code));
        mProgressDlg.setCancelable(false);
		
        // The HTTP call blocks, so it runs off the UI thread and reports back only through
        // mHandler.
        new Thread(){
        	@Override
        	public void run(){
        		checkVerifyCode(mobile, verifyCode);
        	}
        }.start();
	}
	
	/**
	 * 验证手机验证码
	 * @param mobile
	 * @param verifyCode
	 */
	private void checkVerifyCode(String mobile, String verifyCode) {    
	
		HttpToolkit httpT = new HttpToolkit(RequestUrl.CHECK_VERIFYCODE);
		
		int code = -1;
		String response = null;
		JSONObject param = new JSONObject();
		// If a put throws, the exception is only printed and the request is still sent with
		// whatever fields were already added.
		try {
			param.put("consumer_key", OAuthHelper.getConsumerKey());
			param.put("mobile", mobile);
			param.put("verifycode", verifyCode);
			param.put("client_id", GlobalManager.CLIENT_ID);
			
			JSONObject deviceJson = new JSONObject();
			deviceJson.put("device_id", GlobalManager.getDeviceIMEI());
			deviceJson.put("imsi", GlobalManager.getDeviceIMSI());
			deviceJson.put("phone_model", Build.MODEL);
			deviceJson.put("os", Build.VERSION.RELEASE);
			param.put("device", deviceJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		code = httpT.DoPost(param);
		response = httpT.GetResponse();
		
		Log.i(TAG, "code:" + code);
		
		if (code == HttpToolkit.SERVER_SUCCESS){
			try {
				// A JSONException from parsing the login reply turns the whole result into a
				// failure with no message, so the default error text is shown.
				GlobalManager.parseLoginInfo(response, mobile);
				// 注册是否需要更新昵称，如果需要，更新昵称
				String nickname = GlobalManager.getNickname();
				// A null stored nickname is treated as empty so that the equals comparison below
				// works. For example, with extra "Amy" and a null stored nickname, "Amy" differs
				// from "" and an update is sent.
				if (nickname == null) {
					nickname = "";
				}
				
				if (!TextUtils.isEmpty(mNickname) 
						&& GlobalManager.hasLogined()
						&& !mNickname.equals(nickname)) {
					// 更新昵称
					HttpToolkit httpToolkit = new HttpToolkit(RequestUrl.UPDATE_NAME);
					
					try {
						param = new JSONObject();
						param.put("nickname", mNickname);
						Log.i(TAG, "request param: " + param.toString());
						
						code = httpToolkit.DoPost(param);
						response = httpToolkit.GetResponse();
						// A failed nickname update is only logged; verification still counts as a
						// success and the screen closes.
						if (code == HttpToolkit.SERVER_SUCCESS) {
							GlobalManager.setNickname(mNickname);
						} else {
							Log.e(TAG, "set nickname error:" + response);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				
				}
				mHandler.sendEmptyMessage(MSG_VERIFY_CODE_SUCCESS);	
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_VERIFY_CODE_FAILED);
			}
			
		} else {
			String error = "";
			try {
				// If the body is not JSON, error stays empty and the handler substitutes the
				// generic failure text.
				JSONObject errorJson = new JSONObject(response);
				error = errorJson.optString("error");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Message msg = new Message();
			msg.what = MSG_VERIFY_CODE_FAILED;
			Bundle data = new Bundle();
			data.putString("error", error);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
	
	private void verifyMobile(final String mobile){
		
		// The network check runs on the UI thread before the dialog is shown, so no progress
		// dialog appears when the device is offline.
		if (HttpToolkit.getActiveNetWorkName(this) == null) {
			Utils.displayToast(getString(R.string.unfound_net_work), Toast.LENGTH_SHORT);
			return;
		}
		
		// Left cancelable by default, unlike the verify dialog; cancelling it does not stop the
		// request, whose result still reaches the handler.
		mProgressDlg = ProgressDialog.show(this, getString(R.string.login), getString(R.string.msg_get_verify_code_waiting));
		
		new Thread(){
		    @Override
		    public void run() {
		        // Asks for a new code using only the consumer key and the mobile number, with no
		        // device details.
		        HttpToolkit http = new HttpToolkit(RequestUrl.APPLY_VERIFYCODE);
		        
		        JSONObject param = new JSONObject();
		        try {
		            param.put("consumer_key", OAuthHelper.getConsumerKey());
		            param.put("mobile", mobile);
		        } catch (JSONException e) {
		            Log.e(TAG, e.getMessage());
		        }

		        Log.i(TAG, "param:" + param.toString());
		        
		        int code = http.DoPost(param);
		        String response = http.GetResponse();
		        Log.i(TAG, "code: " + code +  " response:" + response);    
		        
		        if (code == HttpToolkit.SERVER_SUCCESS){
		            mHandler.sendEmptyMessage(MSG_GET_VERIFY_CODE_SUCCESS);
		        } else {
		            String error = "";
		            try {
		                JSONObject errorJson = new JSONObject(response);
		                error = errorJson.optString("error");
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		            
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
	
	private TextWatcher mTextWatcher = new TextWatcher(){

		public void onTextChanged(CharSequence s, int start, int before,int count) {
			
			String verifyCode = mEditVerifyCode.getText().toString().trim();
			// The trimmed length controls the verify button, so whitespace-only input keeps it
			// disabled.
			if (verifyCode.length() > 0){
				mBtnVerify.setEnabled(true);
			} else {
				mBtnVerify.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}
		
		public void afterTextChanged(Editable s){
			
		}
	};
	
	@Override
	protected void onDestroy(){
		
		super.onDestroy();
		
		// Dismissing here keeps a dialog from outliving the window it is attached to when the
		// activity is destroyed while a request is still in progress.
		if (mProgressDlg != null && mProgressDlg.isShowing()){
			mProgressDlg.dismiss();
		}
	}
	
	/**
	 * Left empty so that back does not finish the screen directly; onKeyDown intercepts
	 * KEYCODE_BACK and asks for confirmation instead.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		if (keyCode == KeyEvent.KEYCODE_BACK){
			showBackConfirmDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void showBackConfirmDialog(){

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.login));
		// String.valueOf turns a null mobile into the text "null" instead of passing a null
		// argument to format.
		String message = String.format(getString(R.string.verify_code_back), String.valueOf(mMobile));
		b.setMessage(message);
		b.setPositiveButton(getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// Tells the caller that verification was abandoned, as opposed to the
						// RESULT_OK set on success.
						VerifyCodeActivity.this.setResult(RESULT_CANCELED);
						VerifyCodeActivity.this.finish();
					}
				});
		b.setNegativeButton(getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
		b.show();
	}
	
	private void showResendConfirmDialog(){

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.login));
		String message = getString(R.string.resend_msg_confirm_tip);
		
		b.setMessage(message);
		b.setPositiveButton(getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// Resends to the same mobile given at launch; the number cannot be changed
						// on this screen.
						verifyMobile(mMobile);
					}
				});
		b.setNegativeButton(getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
		b.show();
	}
}
