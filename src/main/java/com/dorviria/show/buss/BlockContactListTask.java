/*
 * Fetches the account's list of blocked phone numbers from the server in the background and
 * replaces the local block table with it. It returns false early when there is no network or no
 * login. The listener receives the success flag and the parsed list. The error message is only
 * logged here and is never passed to the listener.
 */
package com.dorviria.show.buss;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.R;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockContactListTask extends AsyncTask<Void, Void, Boolean>{
	private String TAG = "BlockContactListTask";
	
	private Context mContext = null;
	public BlockContactListResultListener mListener = null;
	private String mError = "";
	/**
	 * Stays null after an early return, an empty body or a parse failure, so the listener can
	 * receive null.
	 */
	private List<String> mBlockList = null;
		
	public BlockContactListTask(Context context, BlockContactListResultListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		mError = "";

		if(HttpToolkit.getActiveNetWorkName(mContext) == null){
			mError = mContext.getString(R.string.unfound_net_work);
			return false;
		}
		
		if(!GlobalManager.hasLogined()){
			mError = mContext.getString(R.string.no_login_error);
			return false;
		}
		
		boolean result = false;
		// Cleared so that a list from an earlier run of this instance is not reported again.
		mBlockList = null;
		
		HttpToolkit http = new HttpToolkit(RequestUrl.GRAPH_BLOCK_LIST);		
		int code = http.DoGet();
		String response = http.GetResponse();

		Log.i(TAG, "code:" + code + " response:" + response);
		
		if(code == HttpToolkit.SERVER_SUCCESS){
			// A successful response with an empty body leaves the result false and the list null.
			if(!TextUtils.isEmpty(response)){
				try {
					// The body must be a JSON array of strings, and empty entries are dropped. For
					// example, ["123456789",""] yields a one-element list. The task succeeds only
					// if BlockContactManager stores that list.
					JSONArray ja = new JSONArray(response);
					if(ja != null){
						int count = ja.length();
						mBlockList = new ArrayList<String>();
						for(int i = 0; i < count; i++){
							String phone = ja.optString(i);
							if(!TextUtils.isEmpty(phone)){
								mBlockList.add(phone);
							}
						}
						result = BlockContactManager.GetInstance().replaceAllBlock(mBlockList);	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			try {
				JSONObject responseJson = new JSONObject(response);
				// getString throws when "error" is missing, so the catch falls back to the raw
				// response text.
				mError = responseJson.getString("error");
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
		
		if(mListener != null){
			if(!result){
				if(TextUtils.isEmpty(mError)){
					// A generic message is substituted only for the log line below.
					mError = mContext.getString(R.string.get_block_contact_list_error);
				}
				Log.i(TAG, "get block list error:" + mError);
			}
			mListener.onResult(result, mBlockList);	
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public interface BlockContactListResultListener{
		public void onResult(boolean result, List<String> blockList);
	}
}
