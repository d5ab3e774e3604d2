/*
 * Registers the device with the show service in the background. It builds a bind post from device
 * identifiers and the stored SMS guid, signs it, sends it and stores the guid the server returns.
 * onPostExecute hands that guid to the listener, and the waiting dialog is shown only when
 * requested.
 */
package com.dorviria.show.buss;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.util.Utils;

import im.momo.show.interfaces.MomoShow;
import im.momo.show.interfaces.MomoShowFactory;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.types.DeviceInfo;
import im.momo.show.interfaces.types.post.DeviceBindPost;
import im.momo.show.interfaces.types.post.DeviceBindPostBuilder;
import im.momo.show.utils.android.DeviceUtil;

public class DeviceBindTask extends AsyncTask<Void, Void, Void>{
	protected String TAG = "DeviceBindTask";
	
	public interface DeviceBindResultListener{
		public void onResult(String guid);
	}
	
	/**
	 * Stays empty when there is no network or the bind throws, so the listener receives "" in
	 * those cases.
	 */
	private String mGuid = "";
	private String mMobile = "";
	private Context mContext = null;
	public DeviceBindResultListener mBindListener = null;
	private boolean mNeedWaitingDlg = false;
	private ProgressDialog mProgressDlg = null;
	
	/**
	 * Variant with no dialog and no listener, so the result is kept only through GlobalManager.
	 */
	public DeviceBindTask(Context context, String mobile) {
		this.mContext = context;
		this.mMobile = mobile;
		this.mNeedWaitingDlg = false;
		this.mBindListener = null;
	}
	
	public DeviceBindTask(Context context, String mobile, boolean needWaitingDlg, DeviceBindResultListener listener){
		this.mContext = context;
		this.mMobile = mobile;
		this.mNeedWaitingDlg = needWaitingDlg;
		this.mBindListener = listener;
	}
	
    @Override  
    protected void onPreExecute() { 
        super.onPreExecute();
		if (mNeedWaitingDlg) {
			mProgressDlg = ProgressDialog.show(mContext, null, "请求中...");
			mProgressDlg.setCancelable(false);
		}
    }

    @Override  
    protected Void doInBackground(Void... params) {
		String networkName = HttpToolkit.getActiveNetWorkName(mContext);
		if (networkName != null) {
			try {
				Context context = mContext;
				DeviceBindPostBuilder builder = DeviceBindPostBuilder.deviceBindPost()
						.withClientID(GlobalManager.CLIENT_ID)
						.withImsi(DeviceUtil.getIMSI(context))
						.withImei(DeviceUtil.getDeviceID(context))
						.withMac(DeviceUtil.getMac(context))
						.withModel(android.os.Build.MODEL)
						.withOs("Android "+android.os.Build.VERSION.RELEASE)
						.withMobile(mMobile)
						.withGuid(GlobalManager.getSmsGuid(context));
				
				DeviceBindPost post = builder.build();
				// The signature is the MD5 of the post fields joined by "|" with a fixed trailing
				// element. The fields are read back from the built post in this order, so
				// reordering them changes the signature.
				String sign = Utils.stringToMD5(Utils.join(new String[]{"" + post.getClientID(), post.getModel(), post.getOs(), post.getMac(), post.getImei(), post.getImsi(), post.getGuid(), post.getMobile(), "SIGN_SECRET_PLACEHOLDER"}, "|"));
				post.setSign(sign);
				
				MomoShow momoShow = MomoShowFactory.getSingleton();
				DeviceInfo info = momoShow.bindDevice(post);
				// Persisted here, so the new guid is kept even when no listener is attached.
				GlobalManager.setSmsGuid(context, info.getGuid());
				GlobalManager.setVerifySms(mContext);
				mGuid = info.getGuid();
			} catch (ShowException e) {
				e.printStackTrace();
			}
		}
		
        return null;  
    }  
  
    @Override  
    protected void onPostExecute(Void result) {  
        super.onPostExecute(result);
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		if (mBindListener != null) {
			mBindListener.onResult(mGuid);
		}
    } 
}
