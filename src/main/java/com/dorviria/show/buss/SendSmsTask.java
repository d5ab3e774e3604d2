package com.dorviria.show.buss;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.service.FileService;
import com.dorviria.show.util.FileToolkit;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the device with the server to get a guid and login info, then starts the file service
 * actions that need a login.
 */
public class SendSmsTask extends AsyncTask<Void, Void, Void> {
	private String TAG = "SendSmsTask";
	
	private static final String CHINA_MOBILE = "10657500055833929";
	private static final String CHINA_UNICOM = "10655010535533929";
	private static final String CHINA_TELECOM = "10690195313929";
	
		
	private Context mContext = null;

	public SendSmsTask(Context context) {
		mContext = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String imsi = GlobalManager.getDeviceIMSI();
		Log.i(TAG, "imsi:" + imsi);
		
		// 无卡机情况
		if (TextUtils.isEmpty(imsi)) {
			// Without a SIM the device is identified by a stored guid; a new one is generated only
			// when none is stored.
			String localGuid = GlobalManager.getSmsGuid(mContext);
			if (!TextUtils.isEmpty(localGuid)) {
				// 获取UID
				try {
					getGuidFromService("", localGuid);
					
					if (GlobalManager.hasLogined()) { //只要注册成功，就启动相关服务
						Intent intent = new Intent(mContext, FileService.class);
				        intent.setAction("com.dorviria.show.ACTION_GET_MYSELF_SHOW");
				        mContext.startService(intent);
				        
				        intent = new Intent(mContext, FileService.class);
				        intent.setAction("com.dorviria.show.ACTION_UPLOAD_CONTACT");
				        intent.putExtra("force_upload", true);
				        mContext.startService(intent);
				        
				        intent = new Intent(mContext, FileService.class);
				        intent.setAction("com.dorviria.show.ACTION_LOGIN_STATUS_CHANGED");
				        mContext.startService(intent);
				        // Returning here skips the network type lookup below once binding has
				        // logged in.
				        return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				//生成Guid
				localGuid = "1_" + UUID.randomUUID().toString();
			}
			
			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			int type = tm.getNetworkType();
			Log.i(TAG, "type:" + type);

			switch (type) {
			default:
				break;
			}
		} else {
			try {
				getGuidFromService(imsi, "");

				if (GlobalManager.hasLogined()) { //只要注册成功，就启动相关服务
					Intent intent = new Intent(mContext, FileService.class);
			        intent.setAction("com.dorviria.show.ACTION_GET_MYSELF_SHOW");
			        mContext.startService(intent);
			        
			        intent = new Intent(mContext, FileService.class);
			        intent.setAction("com.dorviria.show.ACTION_UPLOAD_CONTACT");
					intent.putExtra("force_upload", true);
			        mContext.startService(intent);
			        
			        intent = new Intent(mContext, FileService.class);
			        intent.setAction("com.dorviria.show.ACTION_LOGIN_STATUS_CHANGED");
			        mContext.startService(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	
	private String getSimType() {
		String stip = "";

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int type = tm.getNetworkType();

		switch (type) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			stip = "UNKOWN";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			stip = "SIM";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			stip = "SIM";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			stip = "USIM";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			stip = "Either IS95A or IS95B Card";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			stip = "EVDO revision 0 Card";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			stip = "EVDO revision A Card";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			stip = "1xRTT Card";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			stip = "HSDPA Card";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			stip = "HSUPA Card";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			stip = "USIM";
			break;
		}

		return stip;
	}
	
	/**
	 * Returns the guid from the reply, or null when the server does not report success; network
	 * and JSON failures are rethrown to the caller.
	 */
	private String getGuidFromService(String imsi, String oldGuid) throws Exception {
		String guid = null;
		
		try {
			HttpToolkit http = new HttpToolkit(RequestUrl.DEVICE_BIND);
			JSONObject param = new JSONObject();
			String phone_model = Build.MODEL;
			String os = Build.VERSION.RELEASE;
			int client_id = GlobalManager.CLIENT_ID;
			param.put("client_id", client_id);
			param.put("phone_model", phone_model);
			param.put("os", os);
			
			String mac = GlobalManager.getMacAddress();
			String imei = GlobalManager.getDeviceIMEI();
			param.put("mac", mac);
			param.put("imei", imei);
			param.put("imsi", imsi);
			param.put("guid", oldGuid);
			String mobile = "";
			
			param.put("mobile", mobile);
			// The signature is the MD5 of the same fields in the same order, joined by "|" with
			// the key last; any change to the order or to a field value here breaks it.
			StringBuilder sb = new StringBuilder();
			sb.append(client_id);
			sb.append("|").append(phone_model);
			sb.append("|").append(os);
			sb.append("|").append(mac);
			sb.append("|").append(imei);
			sb.append("|").append(imsi);
			sb.append("|").append(oldGuid);
			sb.append("|").append(mobile);
			sb.append("|").append("YOUR_SIGN_KEY");
			String sign = FileToolkit.calculateMd5(sb.toString());
			param.put("sign", sign);
			Log.i(TAG, "param:" + param);
			int code = http.DoPost(param);
			String response = http.GetResponse();
			Log.i(TAG, "code:" + code + " response:" + response);
			
			if (code == HttpToolkit.SERVER_SUCCESS) {
				JSONObject json = new JSONObject(response);
				guid = json.optString("guid");
				try {
					// Login parsing failures are only logged so that the guid can still be
					// returned.
					GlobalManager.parseLoginInfo(response, "");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			throw e;
		}
		
		return guid;
	}
}
