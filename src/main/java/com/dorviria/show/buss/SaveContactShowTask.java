package com.dorviria.show.buss;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorviria.show.R;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.types.Show;

/**
 * Background pass only checks preconditions: network, contact phone, contact nickname and login,
 * in that order, and the first failure sets the message.
 */
public class SaveContactShowTask extends AsyncTask<Void, Void, Boolean> {
	private String TAG = "SaveShowTask";

	private ProgressDialog mProgressDlg = null;
	private Context mContext = null;
	private String mNickname = "";
	private String mContactPhone = "";
	private String mContactNickname = "";
	private String mContactName = "";
	private Show mShow = null;
	private OnResultListener mOnResultListener = null;
	private String mError = "";
	private Show mContactShow = null;

	public interface OnResultListener {
		abstract void onResult(boolean success, String error, Show show);
	}

	public SaveContactShowTask(Context context, String nickname,
			String contactPhone, String contactNickname, String contactName,
			Show show, OnResultListener resultListener) {
		mContext = context;
		mNickname = nickname;
		mContactPhone = contactPhone;
		mContactNickname = contactNickname;
		mContactName = contactName;
		mShow = show;
		mOnResultListener = resultListener;
	}

	@Override
	protected Boolean doInBackground(Void... args) {
		// Reset so a message or show from an earlier run is never reported again.
		mError = "";
		mContactShow = null;
		boolean result = true;
		
		if (HttpToolkit.getActiveNetWorkName(mContext) == null) {
			mError = mContext.getString(R.string.unfound_net_work);
			result = false;
		} else if (TextUtils.isEmpty(mContactPhone)) {
			mError = mContext.getString(R.string.contact_phone_is_null);
			result = false;
		} else if (TextUtils.isEmpty(mContactNickname)) {
			mError = mContext.getString(R.string.contact_nickname_is_null);
			result = false;
		}else if (!GlobalManager.hasLogined()) {
			mError = mContext.getString(R.string.no_login_tip);
			result = false;
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}

		// Falls back to a generic message when the result is false but no specific reason was set.
		if (!result && TextUtils.isEmpty(mError)) {
			mError = mContext.getString(R.string.show_publish_error);
		}

		if (mOnResultListener != null) {
			mOnResultListener.onResult(result, mError, mContactShow);
		}
	}
	
	@Override
	protected void onPreExecute() {
		// Dialog text prefers the contact name, then the nickname, and uses the generic wait text
		// when both are empty.
		String name = mContactName;
		if (TextUtils.isEmpty(name)) {
			name = mContactNickname;
		}
		String tips = "";
		if (TextUtils.isEmpty(name)) {
			tips = mContext.getString(R.string.save_contact_show_waiting);
		} else {
			tips = String.format(mContext.getString(R.string.save_one_contact_show_waiting), name);
		}
		
		mProgressDlg = ProgressDialog.show(mContext, mContext.getString(R.string.contact_show), tips);
		// Not cancelable, so the dialog stays until onPostExecute dismisses it.
		mProgressDlg.setCancelable(false);
	}
}
