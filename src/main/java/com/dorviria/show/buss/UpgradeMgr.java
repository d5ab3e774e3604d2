package com.dorviria.show.buss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.UpgradeInfo;
import com.dorviria.show.util.ConfigHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a newer version and passes the result to a Handler on the caller's side.
 */
public class UpgradeMgr {
	public static final int MSG_SHOW_UPGRADE_DIALOG = 12345;
	private static final String TAG = "UpgradeMgr";
	private static UpgradeMgr mInstance = null;

	public static UpgradeMgr GetInstance() {
		if (mInstance == null) {
			mInstance = new UpgradeMgr();
		}
		return mInstance;
	}
	
	public UpgradeInfo postUpgrade(String currentVersion) {
		UpgradeInfo upgradeInfo = null;

		HttpToolkit http = new HttpToolkit(RequestUrl.UPGRADE);

		try {
			JSONObject param = new JSONObject();
			try {
				param.put("source", 1);
				param.put("version", currentVersion);
				param.put("is_beta", GlobalManager.UPGRADE_IS_BETA);
				param.put("install_id", GlobalManager.UPGRADE_INSTALL_ID);
				param.put("phone_model", Build.MODEL);
				param.put("os", Build.VERSION.RELEASE);
				param.put("appid", GlobalManager.APP_ID);
			} catch (JSONException e) {
			}

			int code = http.DoPost(param);
			if (code == HttpToolkit.SERVER_SUCCESS) {
				Log.i(TAG, "upgrade response:" + http.GetResponse());
				// Any missing field makes getString throw, the catch logs it, and null is returned
				// even though the HTTP call succeeded.
				JSONObject json = new JSONObject(http.GetResponse());
				upgradeInfo = new UpgradeInfo();
				upgradeInfo.downloadUrl = json.getString("download_url");
				upgradeInfo.remark = json.getString("remark");
				upgradeInfo.publishDate = json.getString("publish_date");
				upgradeInfo.fileSize = json.getString("file_size");
				upgradeInfo.downloadUrl = json.getString("download_url");
				upgradeInfo.currentVersion = json.getString("current_version");
			}

		} catch (Exception ex) {
			Log.e(TAG, "" + ex.toString());
		}
		return upgradeInfo;
	}

	/**
	 * Downloads the new version in FileService, which opens the package installer when done.
	 */
	public static void down(Context context, String url) {
		Intent it = new Intent(context, FileService.class);
		it.setAction(FileService.ACTION_DOWNLOAD_APK_UPGRADE_FILE);
		it.putExtra("url", url);
		context.startService(it);
	}

	/**
	 * Always false, so checkUpgradeThread always takes the normal check path.
	 */
	public static boolean isForceUpgrade(String currentVersion) {
		
		return false;
	}

	
	/**
	 * 检查是否有升级版本，结果通过handler通知
	 */
	public static void checkUpgradeThread(final Activity activity, final Handler handler, final String currentVersion) {
		new Thread() {
	        @Override
			public void run() {
				if (isForceUpgrade(currentVersion)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
					return;
				} else {
					String skipVersion = ConfigHelper.getInstance(activity).loadKey(ConfigHelper.CONFIG_KEY_SKIP_VERSION);
					UpgradeInfo uinfo = UpgradeMgr.GetInstance().postUpgrade(currentVersion);
					// A version the user chose to skip is treated like no upgrade.
					if (uinfo != null && uinfo.currentVersion != null 
							&& !uinfo.currentVersion.equals(skipVersion)) {
						Message msg = new Message();
						msg.what = MSG_SHOW_UPGRADE_DIALOG;
						msg.obj = uinfo;
						handler.sendMessage(msg);
					} else {
						// The same message code is sent with no object when there is no offer, so
						// the handler must treat a null obj as "nothing to show".
						handler.sendEmptyMessage(MSG_SHOW_UPGRADE_DIALOG);
					}
				}

			}
		}.start();
	}

}
