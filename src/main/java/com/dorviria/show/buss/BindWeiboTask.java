/*
 * Sends a weibo access token to the bind endpoint in the background and reports the outcome to a
 * listener. onPreExecute shows a progress dialog. doInBackground checks the network, posts the
 * token, expiry, site and follow flag as JSON, and records an error message. onPostExecute then
 * dismisses the dialog and passes the result, the message and the original token and expiry to the
 * listener.
 */
package com.dorviria.show.buss;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorviria.show.R;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class BindWeiboTask extends AsyncTask<Void, Void, Boolean>{
	private String TAG = "BindWeiboTask";
	
	/**
	 * Written in doInBackground and read in onPostExecute; it stays empty when the bind succeeds.
	 */
	private String error = "";
	private String weiboType = "";
	private String accessToken = "";
	private long expiresIn = 0;
	private boolean isFollow = false;
	
	private Context mContext = null;
	public BindWeiboResultListener mBindListener = null;
	private ProgressDialog mProgressDlg = null;
	
	public BindWeiboTask(Context context, String weiboType, String accessToken, 
			long expiresIn, boolean isFollow, BindWeiboResultListener listener) {
		mContext = context;
		this.weiboType = weiboType;
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
		this.isFollow = isFollow;
		mBindListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		error = "";

		boolean result = false;
		
		// With no active network, no request is made and the task returns false with a localized
		// message.
		if(HttpToolkit.getActiveNetWorkName(mContext) == null){
			error = mContext.getString(R.string.unfound_net_work);
		}else{
			HttpToolkit http = new HttpToolkit(RequestUrl.BIND_WEIBO_URL);		
			try {
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("access_token", this.accessToken);
				paramsJson.put("expires_in", this.expiresIn);
				paramsJson.put("site", this.weiboType);
				// The follow flag is sent as 1 or 0, not as a JSON boolean.
				paramsJson.put("follow", this.isFollow ? 1 : 0);
				
				Log.i(TAG, "site:" + this.weiboType + " follow:" + this.isFollow);
				int code = http.DoPost(paramsJson);
				String response = http.GetResponse();
				
				Log.i(TAG, "code:" + code + " response:" + response);
				if(code == HttpToolkit.SERVER_SUCCESS){
					result = true;
				}else{
					try {
						JSONObject responseJson = new JSONObject(response);
						error = responseJson.optString("error");
					} catch (JSONException e) {
						e.printStackTrace();
						error = response;
					}					
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				// Only failures while building the request JSON reach here, and they map to a
				// generic failure string.
				error = mContext.getString(R.string.bind_tencent_weibo_failed);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(mProgressDlg != null){
			mProgressDlg.dismiss();
		}
		
		if(mBindListener != null){
			// The listener always gets back the token and expiry given to the constructor, whether
			// the bind succeeded or failed.
			mBindListener.onResult(result, error, accessToken, expiresIn);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDlg = ProgressDialog.show(
				mContext, 
				null, 
				mContext.getString(R.string.bind_weibo_waiting));
		// The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
		mProgressDlg.setCancelable(false);
	}
	
	public interface BindWeiboResultListener{
		public void onResult(boolean result, String error, 
				String accessToken, long expiresIn);
	}
	
}
