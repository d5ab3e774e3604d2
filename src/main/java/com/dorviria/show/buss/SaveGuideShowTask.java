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

import im.momo.show.tasks.UploadShowTaskExecutor;
import im.momo.show.tasks.UploadSingleShowTask;
import im.momo.show.utils.ShowUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes a changed nickname to the server when online and logged in (the local nickname is updated
 * only after the server reports success), then uploads the show the guide saved on the phone.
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
			// 上传引导存到手机上的我的秀 (without Wi-Fi only when the share forces it; else it waits
			// for UploadLocalShowTask)
			Show local = ShowManager.GetInstance().getMyShow();
			if (local != null && local.getId() == 0) {
				local.setShare(mShow.getShare());
				new UploadShowTaskExecutor(local, new UploadShowTaskExecutor.JobDone() {
					@Override
					public void onSuccess(Show orig, Show result) {
						ShowUtil.replaceCurrentShowConfig(result, mContext);
						mSuccess = true;
					}

					@Override
					public void onFailure(Show show) {
					}
				}, UploadSingleShowTask.isForceUploadEnabled(local));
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
