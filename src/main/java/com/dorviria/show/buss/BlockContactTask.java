/*
 * Blocks one phone number on the server in the background while a non-cancelable progress dialog
 * is shown. The number has a +86 or 86 prefix stripped, and the task needs network and login. On
 * success it adds the number to BlockContactManager and deletes that number's show through
 * ShowManager. onPostExecute dismisses the dialog and gives the listener the result and an error
 * message, using a generic one when none was set.
 */
package com.dorviria.show.buss;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.R;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockContactTask extends AsyncTask<Void, Void, Boolean>{
	private String TAG = "BlockContactTask";
	
	private Context mContext = null;
	public BlockContactResultListener mListener = null;
	private ProgressDialog mProgressDlg = null;
	
	private String mError = "";
	private String mPhone = "";
		
	public BlockContactTask(Context context, String phone, BlockContactResultListener listener) {
		mContext = context;
		mPhone = phone;
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		mError = "";
		
		if(TextUtils.isEmpty(mPhone)){
			mError = mContext.getString(R.string.contact_phone_is_empty);
			return false;
		}
		
		// mPhone is overwritten, so "+8613912345678" becomes "13912345678" for the request, the
		// block table and deleteShow.
		if (mPhone.startsWith("+86")){
			mPhone = mPhone.substring(3);
		}else if (mPhone.startsWith("86")){
			mPhone = mPhone.substring(2);
		}
		
		BlockContactManager bcm = BlockContactManager.GetInstance();
		
		if(HttpToolkit.getActiveNetWorkName(mContext) == null){
			mError = mContext.getString(R.string.unfound_net_work);
			return false;
		}
		
		if(!GlobalManager.hasLogined()){
			mError = mContext.getString(R.string.no_login_error);
			return false;
		}
		
		HttpToolkit http = new HttpToolkit(RequestUrl.GRAPH_BLOCK);
		
		JSONObject param = new JSONObject();
		try {
			param.put("mobile", mPhone);
		} catch (JSONException e) {
			e.printStackTrace();
			// Left empty so that onPostExecute substitutes the generic delete error.
			mError = "";
			return false;
		}
		
		boolean result = false;
		Log.i(TAG, "param:" + param);
		int code = http.DoPost(param);
		String response = http.GetResponse();

		Log.i(TAG, "code:" + code + " response:" + response);
		
		if(code == HttpToolkit.SERVER_SUCCESS) {			
			// An empty body, an unparsable body or a missing "result" field leaves result false
			// with an empty error.
			if(!TextUtils.isEmpty(response)){
				try {
					JSONObject json = new JSONObject(response);
					if(json != null && json.has("result")){
						result = json.optBoolean("result");
						if(result){
							bcm.replaceBlock(mPhone);
							ShowManager.GetInstance().deleteShow(false, mPhone);
						}else{
							// The server answered but refused the block.
							mError = mContext.getString(R.string.delete_contact_none_error);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else{
			try {
				JSONObject responseJson = new JSONObject(response);
				// getString throws when "error" is missing, and the catch then uses the raw
				// response as the error.
				mError = responseJson.getString("error");
				// An empty error returns false, and onPostExecute fills in the generic message.
				if(TextUtils.isEmpty(mError))
					return result;
				// An error code starting with "400935" is reported as success. The show is deleted
				// and the error cleared, but unlike the normal success path the number is not
				// added to the block table.
				if(mError.startsWith("400935")){				
					//开始删除电子相册
					ShowManager.GetInstance().deleteShow(false, mPhone);
					mError = "";
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mError = response;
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
		
		if(mListener != null){
			if(!result && TextUtils.isEmpty(mError)){
				// Fallback so the listener never receives an empty message on failure.
				mError = mContext.getString(R.string.delete_contact_error);
			}
			mListener.onResult(result, mError);	
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		String message = mContext.getString(R.string.delete_show_waiting);
		mProgressDlg = ProgressDialog.show(mContext, null, message);
		mProgressDlg.setCancelable(false);
	}
	
	public interface BlockContactResultListener{
		public void onResult(boolean result, String error);
	}
}
