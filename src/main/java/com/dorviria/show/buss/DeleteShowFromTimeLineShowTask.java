/*
 * Hides a show from the timeline by sending an edit that sets its access-control range to 1, while
 * a non-cancelable progress dialog blocks the UI. On success, doInBackground updates the cached
 * show, the current show config and the history list. onPostExecute then lowers the history count
 * and reports to the listener. Both the failure toast and the count update run only when a
 * listener is attached.
 */
package com.dorviria.show.buss;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.Utils;

import im.momo.show.interfaces.MomoShow;
import im.momo.show.interfaces.MomoShowFactory;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.types.post.ShowEdit;
import im.momo.show.interfaces.types.post.ShowPostBase;
import im.momo.show.utils.ShowUtil;

public class DeleteShowFromTimeLineShowTask extends AsyncTask<Void, Void, Boolean>{
	protected String TAG = "DeleteShowFromTimeLineShowTask";
	
	public interface DeleteShowResultListener{
		public void onResult(boolean b, long showId);
	}
	
	private Context mContext = null;
	public DeleteShowResultListener mDeleteListener = null;
	private ProgressDialog mProgressDlg = null;
	private String mError = "";
	private long mShowId = 0;
	
	public DeleteShowFromTimeLineShowTask(Context context, long showId, DeleteShowResultListener listener){
		this.mContext = context;
		mShowId = showId;
		this.mDeleteListener = listener;
	}
	
    @Override  
    protected void onPreExecute() { 
        super.onPreExecute();
		mProgressDlg = ProgressDialog.show(mContext, null, "正在删除中...");
		mProgressDlg.setCancelable(false);
    }

    @Override  
    protected Boolean doInBackground(Void... params) {
    	// With no network, mError gets a message from resources; a ShowException leaves mError
    	// empty, so onPostExecute falls back to the generic failure string.
    	mError = "";
    	Boolean result = true;
		String networkName = HttpToolkit.getActiveNetWorkName(mContext);
		if (networkName == null) {
			mError = mContext.getString(R.string.unfound_net_work);
			result = false;
		} else {
			MomoShow momoShow = MomoShowFactory.getSingleton();
			ShowEdit show = new ShowEdit();
			show.setId(mShowId);
			show.setAccessControl(new ShowPostBase.AccessControl().setRange(1));
			
			try {
				// The local updates below run only if editShow returns without throwing, so a
				// failed edit leaves the cache as it was.
				Show mShow = momoShow.editShow(show);
				//替换并缓存配置项
				ShowManager.GetInstance().replaceShow(mShow);
				ShowUtil.replaceCurrentShowConfig(mShow, mContext);
				//历史详情页里删除
				ShowManager.GetInstance().deleteShowHistory(mShowId);
			} catch (ShowException e) {
				e.printStackTrace();
				result = false;
			}
		}
	
        return result;  
    }  
  
    @Override  
    protected void onPostExecute(Boolean result) {  
        super.onPostExecute(result);
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		if (mDeleteListener != null) {
			if (!result) {
				if(TextUtils.isEmpty(mError)) {
					mError = mContext.getString(R.string.delete_history_show_failed);
				}
				Utils.displayToast(mError, Toast.LENGTH_SHORT);
			}
			// The mShowId > 0 check stops the default id 0 from changing the count.
			if(result && mShowId > 0) {
				//更新历史作品数
				ShowManager.GetInstance().reduceShowHistoryCount(mShowId);
			}
			mDeleteListener.onResult(result, mShowId);
		}
    } 
}
