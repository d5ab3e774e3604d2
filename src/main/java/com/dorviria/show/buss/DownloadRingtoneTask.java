/*
 * Downloads an MP3 into the show temp directory while a horizontal progress dialog shows the
 * percentage done. The file name comes from the last path segment of the decoded URL, and the
 * storage id from an MD5 of the raw URL. FileToolkit.downloadFile posts progress messages to
 * mHandler, which updates the dialog. On success, onPostExecute passes a RingtoneInfo holding the
 * local path and name to the listener.
 */
package com.dorviria.show.buss;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorviria.show.R;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.util.FileToolkit;

import java.net.URLDecoder;

public class DownloadRingtoneTask extends AsyncTask<Void, Void, RingtoneInfo>{
	private final String TAG = "DownloadRingtoneTask";
	public interface DownloadResultListener{
		public void onResult(boolean result, RingtoneInfo ringtoneInfo, String error);
	}
	
	private Context mContext = null;
	private String mUrl = "";
	private String mError = "";
	private DownloadResultListener mDownloadListener = null;
	private ProgressDialog mDownloadingDlg = null;
	
	public DownloadRingtoneTask(Context context, String url, DownloadResultListener downloadListener) {
		this.mContext = context;
		this.mUrl = url;
		this.mDownloadListener = downloadListener;
	}
	
	@Override
	protected RingtoneInfo doInBackground(Void... arg0) {
		RingtoneInfo ringtoneInfo = null;
		mError = "";
		FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
		// Hashes the undecoded URL, so two URLs that differ only in percent-encoding get different
		// ids.
		String fid = FileToolkit.calculateMd5(mUrl);
		String name = "";
		try {
			String url = URLDecoder.decode(mUrl);
			// Example: ".../music/My%20Song.mp3" decodes to ".../music/My Song.mp3"; cutting at
			// the last ".mp3" and then after the last "/" gives the name "My Song".
			int dotIndex = url.lastIndexOf(".mp3");
			// If ".mp3" is not in the decoded URL, dotIndex is -1 and substring throws here, and
			// the task ends with no result.
			String urlWithoutSuffix = url.substring(0, dotIndex);
			int separtorIndex = (urlWithoutSuffix.lastIndexOf("/")) + 1;
			name = urlWithoutSuffix.substring(separtorIndex);
		} catch (Exception e) {
			e.printStackTrace();
			mError = String.valueOf(e.getMessage());
			return null;
		}
		String fileName = name + ".mp3";
		String path = ft.getPath(fid, fileName);
		// Downloads from the original encoded URL, not the decoded one used for naming.
		boolean result = ft.downloadFile(mUrl, path, mHandler, MSG_PROGRESS_UPDATE);
		Log.d(TAG, "download apk result:" + result+" path:" + path);
		// A failed download returns null with mError still empty, so the listener gets false and
		// an empty error.
		if(result){                  
			ringtoneInfo = new RingtoneInfo();
			ringtoneInfo.setUrl(path);
			ringtoneInfo.setName(name);
		}
		return ringtoneInfo;
	
	}
	
	@Override
	protected void onPostExecute(RingtoneInfo ringtoneInfo ) {
		if( mDownloadingDlg != null ){
			mDownloadingDlg.dismiss();
			mDownloadingDlg = null;
		}

		boolean result = false;
		if(ringtoneInfo != null) {
			result = true;
		}
		if( mDownloadListener != null ){
			mDownloadListener.onResult(result, ringtoneInfo, mError);
		}
		
	}

	@Override
    protected void onPreExecute() { 
        super.onPreExecute();
		mDownloadingDlg = new ProgressDialog(mContext);  
		mDownloadingDlg.setMessage(mContext.getString(R.string.download_music_waiting));  
		mDownloadingDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
		mDownloadingDlg.setCancelable(false);  
		mDownloadingDlg.setMax(100);  
		mDownloadingDlg.setProgress(0);  
		mDownloadingDlg.show();  
    }
	
	private final int MSG_PROGRESS_UPDATE = 1;
	/**
	 * Created with the task, so it uses the constructing thread's Looper; construct the task on
	 * the UI thread for progress to reach the dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS_UPDATE:
				// Expects an int under "progress"; with setMax(100) the value is read as a
				// percentage.
				if(msg.getData() != null && msg.getData().containsKey("progress")){
					int progress = msg.getData().getInt("progress");
					Log.i(TAG, "progress:" + progress);
					if(mDownloadingDlg != null){
						mDownloadingDlg.setProgress(progress);
					}
				}
				break;
			default:
				break;
			}
		}

	};
}
