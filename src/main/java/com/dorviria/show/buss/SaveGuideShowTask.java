package com.dorviria.show.buss;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Show;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes a changed nickname to the server when online and logged in; the local nickname is updated
 * only after the server reports success.
 */
public class SaveGuideShowTask extends AsyncTask<Void, Void, Void> {
	private String TAG = "SaveGuideShowTask";
	
	private Context mContext = null;
	private String mNickname = "";
	private Show mShow = null;
	private boolean mShare2TimeLine = false;
	private boolean mSuccess = false;

	public SaveGuideShowTask(Context context, String nickname,
			Show show, boolean share2TimeLine) {
		mContext = context;
		mNickname = nickname;
		mShow = show;
		mShare2TimeLine = share2TimeLine;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// mSuccess is not set to true anywhere in this class, so the follow-up service action in
		// onPostExecute is not started.
		mSuccess = false;
		
		if (HttpToolkit.getActiveNetWorkName(mContext) != null && GlobalManager.hasLogined()) {// 有网络情况下操作
			// 修改昵称
			String oldNickname = GlobalManager.getNickname();
			// A null stored nickname is treated as empty so the comparison below cannot throw.
			if (oldNickname == null) {
				oldNickname = "";
			}
			if (!TextUtils.isEmpty(mNickname) && !mNickname.equals(oldNickname)) {
				boolean bSuccess = false;
				HttpToolkit http = new HttpToolkit(RequestUrl.UPDATE_NAME);
				try {
					JSONObject param = new JSONObject();
					param.put("nickname", mNickname);
					
					int code = http.DoPost(param);
					String response = http.GetResponse();
					Log.i("EditNicknameTask", "code=" + code + " response:" + response);

					if (code == HttpToolkit.SERVER_SUCCESS) {
						bSuccess = true;
					} else {
						// The error body may not be JSON; both forms are only logged.
						try {
							JSONObject json = new JSONObject(response);
							String errMsg = json.optString("error");
							Log.e(TAG, "update nickname error:" + errMsg);
						} catch (JSONException e) {
							Log.e(TAG, "update nickname error:" + response);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (bSuccess) {
					GlobalManager.setNickname(mNickname);
				}
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void args) {
		super.onPostExecute(args);

		if (mSuccess) {
			Intent intent = new Intent(mContext, FileService.class);
	        intent.setAction("com.dorviria.show.ACTION_GUIDE_SETTING_MY_SHOW_SUCCESS");
	        mContext.startService(intent);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
