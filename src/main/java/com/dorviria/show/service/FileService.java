package com.dorviria.show.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.CrashUploadTask;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.SaveGuideShowTask;
import com.dorviria.show.buss.SendSmsTask;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileService extends Service {
	private final static String TAG = "FileService";
	
	public static final String ACTION_DOWNLOAD_FILE = "com.dorviria.show.ACTION_DOWNLOAD_FILE";
	public static final String ACTION_SEND_SMS = "com.dorviria.show.ACTION_SEND_SMS";
	public static final String ACTION_UPLOAD_CONTACT = "com.dorviria.show.ACTION_UPLOAD_CONTACT";
	public static final String ACTION_UPDATE_CONTACT_PROPERTY = "com.dorviria.show.ACTION_UPDATE_CONTACT_PROPERTY";
	public static final String ACTION_UPLOAD_CRASH = "com.dorviria.show.ACTION_UPLOAD_CRASH";
	public static final String ACTION_UPLOAD_FILE = "com.dorviria.show.ACTION_DOWNLOAD_FILE";
	
	public static final String ACTION_GET_MYSELF_SHOW = "com.dorviria.show.ACTION_GET_MYSELF_SHOW";
	public static final String ACTION_GUIDE_TO_SETTING_MY_SHOW = "com.dorviria.show.ACTION_GUIDE_TO_SETTING_MY_SHOW";
	public static final String ACTION_GUIDE_SETTING_MY_SHOW_SUCCESS = "com.dorviria.show.ACTION_GUIDE_SETTING_MY_SHOW_SUCCESS";
	public static final String ACTION_REFRESH_MY_SHOW = "com.dorviria.show.ACTION_REFRESH_MY_SHOW";
	public static final String ACTION_REFRESH_CONTACT_LIST_SHOW = "com.dorviria.show.ACTION_REFRESH_CONTACT_LIST_SHOW";
	public static final String ACTION_RELOAD_CONTACT_LIST_SHOW = "com.dorviria.show.ACTION_RELOAD_CONTACT_LIST_SHOW";
	public static final String ACTION_UPDATE_SHOW = "com.dorviria.show.ACTION_UPDATE_SHOW";
	public static final String ACTION_REFRESH_SHOW_GIFT = "com.dorviria.show.ACTION_REFRESH_SHOW_GIFT";
	public static final String ACTION_LOGIN_STATUS_CHANGED = "com.dorviria.show.ACTION_LOGIN_STATUS_CHANGED";
	public static final int DOWNLOAD_ERROR = -1;
	
	public static final String ACTION_DOWNLOAD_APK_UPGRADE_FILE = "com.dorviria.show.ACTION_DOWNLOAD_APK_UPGRADE_FILE";
	
	public static final String EXTRA_CONTACT_ID = "contactId";
	public static final String EXTRA_FORCE_UPLOAD = "force_upload";
	public static final String EXTRA_SET_DEFAULT_RINGTONE = "setDefaultRingtone";
	
	private final IBinder mBinder = new LocalBinder();
	
	public interface IGetMyselfShowListener {
		public void onComplete(boolean result);
	}
	private IGetMyselfShowListener myselfListener;
	
	public interface IDownloadProgressUpdateListener {
		public void onProgressUpdate(String url, int percent);
	}
	public interface IUploadProgressUpdateListener {
		public void onProgressUpdate(String targePeropertyName, String targetPropertyValue, int percent);
	}
	
	public interface ILoginStatusListener {
		public void onListener();
	}
	
	public interface IGuideToSetMyShowSuccessListener {
		public void onListener();
	}
	
	public interface IRefreshContactListShowListener {
		public void onListener(String phone, Show show);
		
		public void onReLoad();
	}
	
	public interface IShowUpdateListener {
		public void onHistoryCountUpdate(String phone, int count);
		
		public void onPraiseCountUpdate(long showId, long total, long hasMine);
	}
	
	public interface IRefreshShowGiftListener {
		public void onRrefresh(long showId, long total, long hasMine);
	}
	
	private List<IDownloadProgressUpdateListener> mDownloadListenerList = new ArrayList<IDownloadProgressUpdateListener>();
	private IGuideToSetMyShowSuccessListener mGuideToSetMyShowSuccessListener = null;
	private IRefreshContactListShowListener mRefreshContactListShowListener = null;
	private List<ILoginStatusListener> mLoginStatusListener = new ArrayList<ILoginStatusListener>();
	private List<IShowUpdateListener> mShowUpdateListener = new ArrayList<IShowUpdateListener>();
	private List<IRefreshShowGiftListener> mShowRefreshGiftListener = new ArrayList<IRefreshShowGiftListener>();
	
	private IUploadProgressUpdateListener ul;
	
	private Map<String, DownloadTaskInfo> downloadMap = new HashMap<String, FileService.DownloadTaskInfo>();
	private Map<Long, UpdateContactPropertyTask> updateContactPropertyMap = new HashMap<Long, FileService.UpdateContactPropertyTask>();
	private Map<Long, Long> updateContactRingtoneCache = new HashMap<Long, Long>();
	
	private UploadContactTask mUploadContactTask = null;
	private DownloadUpgradeApkTask mDownloadUpgradeApkTask = null;
	private GetMyselfShowTask mGetMyselfShowTask = null;
	private CrashUploadTask mCrashUploadTask = null;
	private SendSmsTask mSendSmsTask = null;
	private SaveGuideShowTask mSaveGuideShowTask = null;
	
	public class LocalBinder extends Binder {
		public FileService getService() {
			return FileService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		if(intent == null) return super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();
		Log.i(TAG,
				"onStartCommand: action " + action);
		GlobalManager.init(getApplicationContext());
		if(action.equals(ACTION_SEND_SMS)) {
			if(mSendSmsTask != null) {
				if(mSendSmsTask.getStatus() == AsyncTask.Status.PENDING) {
					mSendSmsTask.execute();
				} else if(mSendSmsTask.getStatus() == AsyncTask.Status.RUNNING) {
					return super.onStartCommand(intent, flags, startId);
				} else if(mSendSmsTask.getStatus() == AsyncTask.Status.FINISHED) {
					mSendSmsTask = new SendSmsTask(this.getApplicationContext());
					mSendSmsTask.execute();
				}
			} else {
				mSendSmsTask = new SendSmsTask(this.getApplicationContext());
				mSendSmsTask.execute();
			}
		} else if(action.equals(ACTION_UPLOAD_CRASH)) {
			if(mCrashUploadTask != null) {
				if(mCrashUploadTask.getStatus() == AsyncTask.Status.PENDING) {
					mCrashUploadTask.execute();
				} else if(mCrashUploadTask.getStatus() == AsyncTask.Status.RUNNING) {
					return super.onStartCommand(intent, flags, startId);
				} else if(mCrashUploadTask.getStatus() == AsyncTask.Status.FINISHED) {
					mCrashUploadTask = new CrashUploadTask(this.getApplicationContext());
					mCrashUploadTask.execute();
				}
			} else {
				mCrashUploadTask = new CrashUploadTask(this.getApplicationContext());
				mCrashUploadTask.execute();
			}
		} else if(action.equals(ACTION_GET_MYSELF_SHOW)) {
			boolean forceReplace = intent.getBooleanExtra("forceReplace", false);
			if(mGetMyselfShowTask != null) {
				if(mGetMyselfShowTask.getStatus() == AsyncTask.Status.PENDING) {
					mGetMyselfShowTask.setForceReplace(forceReplace);
					mGetMyselfShowTask.execute();
				} else if(mGetMyselfShowTask.getStatus() == AsyncTask.Status.RUNNING) {
					mGetMyselfShowTask.setForceReplace(forceReplace);
					return super.onStartCommand(intent, flags, startId);
				} else if(mGetMyselfShowTask.getStatus() == AsyncTask.Status.FINISHED) {
					mGetMyselfShowTask = new GetMyselfShowTask(forceReplace);
					mGetMyselfShowTask.execute();
				}
			} else {
				mGetMyselfShowTask = new GetMyselfShowTask(forceReplace);
				mGetMyselfShowTask.execute();
			}
		} else if(action.equals(ACTION_DOWNLOAD_APK_UPGRADE_FILE)) {
			String url = intent.getStringExtra("url");
			String name = intent.getStringExtra("name");
			if(TextUtils.isEmpty(url)) return super.onStartCommand(intent, flags, startId);
			if(mDownloadUpgradeApkTask != null) {
				if(mDownloadUpgradeApkTask.getStatus() == AsyncTask.Status.PENDING) {
					mDownloadUpgradeApkTask.execute();
				} else if(mDownloadUpgradeApkTask.getStatus() == AsyncTask.Status.RUNNING) {
					return super.onStartCommand(intent, flags, startId);
				} else if(mDownloadUpgradeApkTask.getStatus() == AsyncTask.Status.FINISHED) {
					mDownloadUpgradeApkTask = new DownloadUpgradeApkTask(url, name);
					mDownloadUpgradeApkTask.execute();
				}
			} else {
				mDownloadUpgradeApkTask = new DownloadUpgradeApkTask(url, name);
				mDownloadUpgradeApkTask.execute();
			}
		} else if(action.equals(ACTION_DOWNLOAD_FILE)) {
			String url = intent.getStringExtra("url");
			String fid = intent.getStringExtra("fid");
			String name = intent.getStringExtra("name");
			String mime = intent.getStringExtra("mime");
			String cacheDirectory = intent.getStringExtra("cacheDirectory");
			boolean setDefaultRingtone = intent.getBooleanExtra("setDefaultRingtone", false);
			long contactId = intent.getLongExtra("contactId", 0);
			long showId = intent.getLongExtra("showId", 0);
			if(TextUtils.isEmpty(fid) || TextUtils.isEmpty(url)) {
				return super.onStartCommand(intent, flags, startId);
			}
			if(downloadMap.containsKey(fid)) {
				DownloadTaskInfo tastInfo = downloadMap.get(fid);
				if(tastInfo == null || tastInfo.getAsyncTask() == null) {
					downloadMap.remove(fid);
					DownloadFileTask asyncTask = new DownloadFileTask(url, fid, name, mime, cacheDirectory);
					asyncTask.setSetDefaultRingtone(setDefaultRingtone);
					asyncTask.setContactId(contactId);
					asyncTask.setShowId(showId);
					tastInfo = new DownloadTaskInfo();
					tastInfo.setAsyncTask(asyncTask);
					downloadMap.put(fid, tastInfo);
					asyncTask.execute();
				}else if(tastInfo.getAsyncTask().getStatus() == AsyncTask.Status.PENDING) {
					DownloadFileTask asyncTask = tastInfo.getAsyncTask();
					asyncTask.setSetDefaultRingtone(setDefaultRingtone);
					asyncTask.setContactId(contactId);
					asyncTask.setShowId(showId);
					asyncTask.execute();
				} else if(tastInfo.getAsyncTask().getStatus() == AsyncTask.Status.RUNNING) {
					DownloadFileTask asyncTask = tastInfo.getAsyncTask();
					asyncTask.setSetDefaultRingtone(setDefaultRingtone);
					asyncTask.setContactId(contactId);
					asyncTask.setShowId(showId);
					return super.onStartCommand(intent, flags, startId);
				} else if(tastInfo.getAsyncTask().getStatus() == AsyncTask.Status.FINISHED) {
					downloadMap.remove(fid);
					return super.onStartCommand(intent, flags, startId);
				}
			}else {
				DownloadFileTask asyncTask = new DownloadFileTask(url, fid, name, mime, cacheDirectory);
				asyncTask.setSetDefaultRingtone(setDefaultRingtone);
				asyncTask.setContactId(contactId);
				asyncTask.setShowId(showId);
				DownloadTaskInfo tastInfo = new DownloadTaskInfo();
				tastInfo.setAsyncTask(asyncTask);
				downloadMap.put(fid, tastInfo);
				asyncTask.execute();
			}
		} else if(!action.equals(ACTION_DOWNLOAD_FILE)) {
			if(action.equals(ACTION_UPLOAD_CONTACT)) {
				boolean forceUpload = intent.getBooleanExtra(EXTRA_FORCE_UPLOAD, false);
				if(forceUpload) {
					if(mUploadContactTask != null) {
						if(mUploadContactTask.getStatus() != AsyncTask.Status.FINISHED) {
							mUploadContactTask.cancel(true);
						}
					}
					mUploadContactTask = new UploadContactTask(forceUpload);
					mUploadContactTask.execute();
				} else {
					if(mUploadContactTask != null) {
						if(mUploadContactTask.getStatus() == AsyncTask.Status.PENDING) {
							mUploadContactTask.execute();
						} else if(mUploadContactTask.getStatus() != AsyncTask.Status.RUNNING) {
							mUploadContactTask = new UploadContactTask(forceUpload);
							mUploadContactTask.execute();
						}
					} else {
						mUploadContactTask = new UploadContactTask(forceUpload);
						mUploadContactTask.execute();
					}
				}
			} else if(action.equals(ACTION_UPDATE_CONTACT_PROPERTY)) {
				String showJsonString = intent.getStringExtra("show");
				boolean replace = intent.getBooleanExtra("replace", true);
				Show show = null;
				if(!TextUtils.isEmpty(showJsonString)) {
					try {
						JSONObject json = new JSONObject(showJsonString);
						ShowParser parser = new ShowParser();
						show = parser.parse(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(show != null) {
					long showId = show.getId();
					if(showId < 1) return super.onStartCommand(intent, flags, startId);
					if(updateContactPropertyMap.containsKey(showId)) {
						UpdateContactPropertyTask tastInfo = updateContactPropertyMap.get(showId);
						if(tastInfo == null) {
							updateContactPropertyMap.remove(showId);
							UpdateContactPropertyTask asyncTask = new UpdateContactPropertyTask(show, replace);
							updateContactPropertyMap.put(showId, asyncTask);
							asyncTask.execute();
						}else if(tastInfo.getStatus() == AsyncTask.Status.PENDING) {
							tastInfo.execute();
						} else if(tastInfo.getStatus() == AsyncTask.Status.RUNNING) {
							return super.onStartCommand(intent, flags, startId);
						} else if(tastInfo.getStatus() == AsyncTask.Status.FINISHED) {
							updateContactPropertyMap.remove(showId);
							UpdateContactPropertyTask asyncTask = new UpdateContactPropertyTask(show, replace);
							updateContactPropertyMap.put(showId, asyncTask);
							asyncTask.execute();
						}
					}else {
						UpdateContactPropertyTask asyncTask = new UpdateContactPropertyTask(show, replace);
						updateContactPropertyMap.put(showId, asyncTask);
						asyncTask.execute();
					}
				}
			} else if(action.equals(ACTION_UPDATE_SHOW)) {
				if(intent.hasExtra("phone") && intent.hasExtra("history_count")) {
					int count = intent.getIntExtra("history_count", 0);
					String phone = intent.getStringExtra("phone");
					for(IShowUpdateListener l : mShowUpdateListener) {
						if(l != null) {
							l.onHistoryCountUpdate(phone, count);
						}
					}
				}else if(intent.hasExtra("show_id") && intent.hasExtra("gift_total") && intent.hasExtra("gift_mine")) {
					long showId = intent.getLongExtra("show_id", 0);
					long totalCount = intent.getLongExtra("gift_total", 0);
					long hasMine = intent.getLongExtra("gift_mine", 0);
					for(IShowUpdateListener l : mShowUpdateListener) {
						if(l != null) {
							l.onPraiseCountUpdate(showId, totalCount, hasMine);
						}
					}
				}
			} else if(action.equals(ACTION_LOGIN_STATUS_CHANGED)) {
				if(mLoginStatusListener != null) {
					for(ILoginStatusListener listener : mLoginStatusListener) {
						listener.onListener();
					}
				}
			} else if(action.equals(ACTION_GUIDE_TO_SETTING_MY_SHOW)) {
				String showJsonString = intent.getStringExtra("show");
				String nickname = intent.getStringExtra("nickname");
				boolean share2TimeLine = intent.getBooleanExtra("share_2_time_line", false);
				if(TextUtils.isEmpty(nickname) && intent.hasExtra("nickname")) return super.onStartCommand(intent, flags, startId);
				Show show = null;
				if(!TextUtils.isEmpty(showJsonString)) {
					try {
						JSONObject json = new JSONObject(showJsonString);
						ShowParser parser = new ShowParser();
						show = parser.parse(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(show == null) return super.onStartCommand(intent, flags, startId);
				if(mSaveGuideShowTask == null) {
					mSaveGuideShowTask = new SaveGuideShowTask(this.getApplicationContext(), nickname, show, share2TimeLine);
					mSaveGuideShowTask.execute();
				} else if(mSaveGuideShowTask.getStatus() == AsyncTask.Status.PENDING) {
					mSaveGuideShowTask.execute();
				} else if(mSaveGuideShowTask.getStatus() != AsyncTask.Status.RUNNING) {
					mSaveGuideShowTask = new SaveGuideShowTask(this.getApplicationContext(), nickname, show, share2TimeLine);
					mSaveGuideShowTask.execute();
				}
			} else if(action.equals(ACTION_GUIDE_SETTING_MY_SHOW_SUCCESS)) {
				if(mGuideToSetMyShowSuccessListener != null) {
					mGuideToSetMyShowSuccessListener.onListener();
				}
			} else if(action.equals(ACTION_REFRESH_MY_SHOW)) {
				if(mGuideToSetMyShowSuccessListener != null) {
					mGuideToSetMyShowSuccessListener.onListener();
				}
			} else if(action.equals(ACTION_REFRESH_CONTACT_LIST_SHOW)) {
				if(mRefreshContactListShowListener != null) {
					String showJsonString = intent.getStringExtra("show");
					String phone = intent.getStringExtra("phone");
					Show show = null;
					if(!TextUtils.isEmpty(showJsonString)) {
						try {
							JSONObject json = new JSONObject(showJsonString);
							ShowParser parser = new ShowParser();
							show = parser.parse(json);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(!TextUtils.isEmpty(phone)) {
						mRefreshContactListShowListener.onListener(phone, show);
					}
				}
			} else if(action.equals(ACTION_RELOAD_CONTACT_LIST_SHOW)) {
				if(mRefreshContactListShowListener != null) {
					mRefreshContactListShowListener.onReLoad();
				}
			} else if(action.equals(ACTION_REFRESH_SHOW_GIFT)) {
				long showId = intent.getLongExtra("show_id", 0);
				long totalCount = intent.getLongExtra("gift_total", 0);
				long hasMine = intent.getLongExtra("gift_mine", 0);
				if(totalCount < 0) totalCount = 0;
				if(hasMine < 0) hasMine = 0;
				else if(hasMine > 1) hasMine = 1;
				if(showId > 0) {
					for(IRefreshShowGiftListener l : mShowRefreshGiftListener) {
						if(l != null) {
							l.onRrefresh(showId, totalCount, hasMine);
						}
					}
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public ComponentName startService(Intent service) {
		Log.i(TAG,
				"startService");
		return super.startService(service);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,
				"onBind: " + intent);
		return mBinder;
	}
	
	public void setGetMyselfShowListener(IGetMyselfShowListener l) {
		myselfListener = l;
	}
	
	public void addLoginStatusListener(ILoginStatusListener l) {
		if(!mLoginStatusListener.contains(l)) {
			mLoginStatusListener.add(l);
		}
	}
	
	public void removeLoginStatusListener(ILoginStatusListener l) {
		if(mLoginStatusListener.contains(l)) {
			mLoginStatusListener.remove(l);
		}
	}
	
	public void setGuideToSetMyShowSuccessListener(IGuideToSetMyShowSuccessListener l) {
		mGuideToSetMyShowSuccessListener = l;
	}
	
	public void setRefreshContactListShowListener(IRefreshContactListShowListener l) {
		mRefreshContactListShowListener = l;
	}
	
	public void addShowUpdateListener(IShowUpdateListener l) {
		if(!mShowUpdateListener.contains(l)) {
			mShowUpdateListener.add(l);
		}
	}
	
	public void removeShowUpdateListener(IShowUpdateListener l) {
		if(mShowUpdateListener.contains(l)) {
			mShowUpdateListener.remove(l);
		}
	}
	
	public void addShowRefreshGiftListener(IRefreshShowGiftListener l) {
		if(!mShowRefreshGiftListener.contains(l)) {
			mShowRefreshGiftListener.add(l);
		}
	}
	
	public void removeShowRefreshGiftListener(IRefreshShowGiftListener l) {
		if(mShowRefreshGiftListener.contains(l)) {
			mShowRefreshGiftListener.remove(l);
		}
	}
	
	public void addDownloadProgressUpdateListener(IDownloadProgressUpdateListener l) {
		if(!mDownloadListenerList.contains(l)) {
			mDownloadListenerList.add(l);
		}
	}
	
	public void removeDownloadProgressUpdateListener(IDownloadProgressUpdateListener l) {
		if(mDownloadListenerList.contains(l)) {
			mDownloadListenerList.remove(l);
		}
	}
	
	public void setUploadProgressUpdateListener(IUploadProgressUpdateListener l) {
		ul = l;
	}
	
	public SaveGuideShowTask getSaveGuideShowTask() {
		return mSaveGuideShowTask;
	}
	
	public static void SendUploadContactsRequest(Context context) {
		Intent i = new Intent(context, FileService.class);
		i.setAction(ACTION_UPLOAD_CONTACT);
		i.putExtra(EXTRA_FORCE_UPLOAD, true);
		context.startService(i);
	}
	
	private class GetMyselfShowTask extends AsyncTask<Void, Integer, Boolean> {
		private boolean forceReplace = false;
	
		public GetMyselfShowTask(boolean forceReplace) {
			this.forceReplace = forceReplace;
		}
		
		public void setForceReplace(boolean forceReplace) {
			this.forceReplace = forceReplace;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			ShowManager sm = ShowManager.GetInstance();
			if(GlobalManager.hasLogined() && sm.getMyShow() == null) {
				String url = RequestUrl.CALLSHOW_HISTORY + "?scope=user&logged_in=1&limit=1";
				Log.i(TAG, "GetMyselfShowTask url:" + url);
				HttpToolkit http = new HttpToolkit(url);
				int code = 0;
				String response = null;
				try {
					code = http.DoGet();
					response = http.GetResponse();
					Log.i(TAG, "code=" + code + " response:" + response);
					try {
						if(code == HttpToolkit.SERVER_SUCCESS) {
							JSONArray jsonArray = new JSONArray(response);
							int lenght = jsonArray.length();
							if(lenght > 0) {
								JSONObject json = jsonArray.optJSONObject(0);
								Show show = new ShowParser().parseFromServerJson(json);
								show.setMine(true);
								if(sm.getMyShow() == null) {
									result = sm.replaceShow(show);
								}
							}
						} else {
							String error = new JSONObject(response).optString("error");
							Log.e(TAG, "get myself show error:" + error);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result) {
				if(myselfListener != null) {
					myselfListener.onComplete(result);
				}
			}
		}
	}
	
	private class DownloadTaskInfo {
		private DownloadFileTask asyncTask = null;
		private int progress = 0;
		public DownloadFileTask getAsyncTask() {
			return asyncTask;
		}
		public void setAsyncTask(DownloadFileTask asyncTask) {
			this.asyncTask = asyncTask;
		}
		public int getProgress() {
			return progress;
		}
		public void setProgress(int progress) {
			this.progress = progress;
		}
	}
	
	private class DownloadFileTask extends AsyncTask<Void, Integer, String> {

		private final int MSG_PROGRESS_UPDATE = 1;
		private long showId = 0;
		private String fid;
		private String name;
		private String mime;
		private String cacheDirectory;
		private Handler handler;
		private boolean setDefaultRingtone = false;
		private long contactId = 0;
		
		public DownloadFileTask(String url, String fid, String name, String mime, String cacheDirectory) {
			this.url = url;
			this.fid = fid;
			this.name = name;
			this.mime = mime;
			this.cacheDirectory = cacheDirectory;
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_PROGRESS_UPDATE:
						Bundle bundle  = msg.getData();
						if(bundle != null && bundle.containsKey("progress")) {
							int progress = bundle.getInt("progress", 0);
							Log.i(TAG, "download data count:" + progress);
							if(downloadMap.containsKey(DownloadFileTask.this.fid)) {
								DownloadTaskInfo tastInfo = downloadMap.get(DownloadFileTask.this.fid);
								if(tastInfo != null) {
								}
							}
						}
						break;
					}
				}
			};
		}
		
		public void setSetDefaultRingtone(boolean setDefaultRingtone) {
			if(setDefaultRingtone) {
				this.setDefaultRingtone = setDefaultRingtone;
			}
		}
		
		public void setContactId(long contactId) {
			if(contactId > 0) {
				this.contactId = contactId;
			}
		}
		
		public void setShowId(long showId) {
			if(showId > 0) {
				this.showId = showId;
			}
		}
		
		@Override
		protected String doInBackground(Void... params) {
			Log.i(TAG, "download url:" + url);
			FileToolkit ft = new FileToolkit(cacheDirectory);
			String path = ft.getPath(fid, name);
			boolean result = ft.downloadFile(url, fid, name, handler, MSG_PROGRESS_UPDATE);
			Log.d(TAG, "download result:" + result);
			if (downloadMap.containsKey(fid)) downloadMap.remove(fid);
			if(setDefaultRingtone) {
				publishProgress(100);
				RingtoneToolkit.setSystemDefaultRingtone(getApplicationContext(), path, mime, name);
				if(contactId > 0 && !TextUtils.isEmpty(cacheDirectory) && cacheDirectory.equals(FileToolkit.DIR_SHOW_AUDIO)) {
					// skip when a newer show already set this contact's ringtone
					boolean updateRingtone = true;
					if(showId > 0 && updateContactRingtoneCache.containsKey(contactId)) {
						long latestUpdateShowId = updateContactRingtoneCache.get(contactId);
						if(showId <= latestUpdateShowId) updateRingtone = false;
					}
					if(updateRingtone) {
						RingtoneToolkit.setContactRingtone(getApplicationContext(), contactId, path, mime, name);
					}
				}
			} else {
				if(contactId > 0) {
					if(!TextUtils.isEmpty(cacheDirectory)) {
						if(cacheDirectory.equals(FileToolkit.DIR_SHOW_AUDIO)) {
							publishProgress(100);
							boolean updateRingtone = true;
							if(showId > 0 && updateContactRingtoneCache.containsKey(contactId)) {
								long latestUpdateShowId = updateContactRingtoneCache.get(contactId);
								if(showId <= latestUpdateShowId) updateRingtone = false;
							}
							if(updateRingtone) {
								RingtoneToolkit.setContactRingtone(getApplicationContext(), contactId, path, mime, name);
							}
						} else {
							FileToolkit.SaveBlurImage(url, getApplicationContext());
							publishProgress(100);
						}
					} else {
						publishProgress(100);
					}
				} else {
					if(!TextUtils.isEmpty(cacheDirectory)) {
						if(cacheDirectory.equals(FileToolkit.DIR_SHOW_VIDEO)) {
							publishProgress(100);
						} else if(cacheDirectory.equals(FileToolkit.DIR_SHOW_AUDIO)) {
							publishProgress(100);
							ShowManager sm = ShowManager.GetInstance();
							List<String> mobileList = sm.getContactShowMobileByRingtoneUrl(url);
							if(mobileList != null) {
								ContactManager cm = ContactManager.GetInstance();
								for(String mobile : mobileList) {
									if(!TextUtils.isEmpty(mobile)) {
										long cid = cm.getContactIdByMobile(getApplicationContext(), mobile);
										if(cid > 0) {
											RingtoneToolkit.setContactRingtone(getApplicationContext(), cid, path, mime, name);
											sm.setShowRingtone(url);
										}
									}
								}
							}
						} else {
							FileToolkit.SaveBlurImage(url, getApplicationContext());
							publishProgress(100);
						}
					} else {
						publishProgress(100);
					}
				}
			}
			return path;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int progress = values[0];
			for(IDownloadProgressUpdateListener l : mDownloadListenerList) {
				if(l != null) l.onProgressUpdate(DownloadFileTask.this.fid, progress);
			}
			super.onProgressUpdate(values);
		}

		private String url;
	}
	
	private class DownloadUpgradeApkTask extends AsyncTask<Void, Integer, String> {

		private final int MSG_PROGRESS_UPDATE = 1;
		
		public DownloadUpgradeApkTask(String url, String name) {
			this.url = url;
			this.name = name;
		}
		@Override
		protected String doInBackground(Void... params) {
			Log.i(TAG, "download apk url:" + url);
			FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_TEMP);
			String fid = FileToolkit.calculateMd5(url);
			String path = ft.getPath(fid, this.name);
			path += ".apk";
			boolean result = ft.downloadFile(url, path, null, MSG_PROGRESS_UPDATE);
			Log.d(TAG, "download apk result:" + result + " path:" + path);
			if (downloadMap.containsKey(fid)) downloadMap.remove(fid);
			return path;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(!TextUtils.isEmpty(result)) {
				File file = new File(result);
				if(file != null) {
					if(file.exists() && file.isFile()) {
						Intent intent = FileToolkit.openFile(result);
						startActivity(intent);
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		private String url = "";
		private String name = "";
	}
	
	private class UploadContactTask extends AsyncTask<Void, Integer, Boolean> {

		private boolean forceUpload = false;
		
		public UploadContactTask(boolean forceUpload) {
			this.forceUpload = forceUpload;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			if(HttpToolkit.getActiveNetWorkName(FileService.this.getApplicationContext()) == null) {
				return false;
			}
			try {
				ContactManager cm = ContactManager.GetInstance();
				Log.i(TAG, "starting upload contacts");
				cm.uploadContactList(forceUpload);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result) {
				super.onPostExecute(result);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
	
	private class UpdateContactPropertyTask extends AsyncTask<Void, Integer, Boolean> {

		private Show show = null;
		private boolean replace = true;
		
		public UpdateContactPropertyTask(Show show, boolean replace) {
			this.show = show;
			this.replace = replace;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			if(show == null) {
				result = false;
				return result;
			}
			ShowManager sm = ShowManager.GetInstance();
			{
				String phone = "";
				if(show.getOwner() != null) {
					phone = show.getOwner().getPhone();
				}
				long contactId = 0;
				ContactManager cm = ContactManager.GetInstance();
				if(!TextUtils.isEmpty(phone)) {
					contactId = cm.getContactIdByMobile(getApplicationContext(), phone);
					Show s = sm.getShow(phone);
					if(s != null && s.getStatus() == 1) {
						result = false;
						return result;
					}
				}
				show.setContactId(contactId);
				show.setStatus(0);
				boolean needDownloadShow = false;
				if(HttpToolkit.getActiveNetWorkName(getApplicationContext()) != null && HttpToolkit.isWifiEnable(getApplicationContext())) {
					needDownloadShow = true;
				}
				boolean ringtoneUnset = true;
				if(!TextUtils.isEmpty(show.getVideoUrl())) {
					String md5 = FileToolkit.calculateMd5(show.getVideoUrl());
					FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_VIDEO);
					if(!ft.isExist(md5, "")) {
						if(needDownloadShow) {
							Intent intent = new Intent(getApplicationContext(), FileService.class);
							intent.putExtra("url", show.getVideoUrl() + "?filetype=mp4");
							intent.putExtra("fid", md5);
							intent.putExtra("name", "");
							intent.putExtra("mime", show.getVideoMime());
							intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_VIDEO);
							intent.setAction(FileService.ACTION_DOWNLOAD_FILE);
							getApplicationContext().startService(intent);
						}
					}
				}
				
				if(!TextUtils.isEmpty(show.getImageUrl())) {
					String md5 = FileToolkit.calculateMd5(show.getImageUrl());
					FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_IMAGE);
					if(!ft.isExist(md5, "")) {
						if(needDownloadShow) {
							Intent intent = new Intent(getApplicationContext(), FileService.class);
							intent.putExtra("url", show.getImageUrl());
							intent.putExtra("fid", md5);
							intent.putExtra("name", "");
							intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_IMAGE);
							intent.putExtra("contactId", contactId);
							intent.setAction(FileService.ACTION_DOWNLOAD_FILE);
							getApplicationContext().startService(intent);
						}
					} else {
						FileToolkit.SaveBlurImage(show.getImageUrl(), getApplicationContext());
					}
				}
				
				if(!TextUtils.isEmpty(show.getRingtoneUrl())) {
					String md5 = FileToolkit.calculateMd5(show.getRingtoneUrl());
					FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
					String ringtoneTitle = show.getRingtoneTitle();
					String ringtoneMime = show.getRingtoneMime();
					String ringtoneFilePath = ft.getPath(md5, ringtoneTitle);
					if(!ft.isExist(md5, ringtoneTitle)) {
						if(needDownloadShow) {
							Intent intent = new Intent(getApplicationContext(), FileService.class);
							intent.putExtra("url", show.getRingtoneUrl());
							intent.putExtra("fid", md5);
							intent.putExtra("name", ringtoneTitle);
							intent.putExtra("mime", ringtoneMime);
							intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
							intent.putExtra("contactId", contactId);
							intent.putExtra("showId", show.getId());
							intent.setAction(FileService.ACTION_DOWNLOAD_FILE);
							getApplicationContext().startService(intent);
						}
					} else {
						Log.i(TAG, "setContactRingtone start contactId:" + contactId);
						if(contactId > 0) {
							boolean updateRingtone = true;
							if(updateContactRingtoneCache.containsKey(contactId)) {
								long showId = updateContactRingtoneCache.get(contactId);
								if(show.getId() <= showId) updateRingtone = false;
							}
							if(updateRingtone) {
								boolean ret = RingtoneToolkit.setContactRingtone(getApplicationContext(), contactId, ringtoneFilePath, ringtoneMime, ringtoneTitle);
								if(ret) {
									if(updateContactRingtoneCache.containsKey(contactId)) updateContactRingtoneCache.remove(contactId);
									updateContactRingtoneCache.put(contactId, show.getId());
								}
								Log.i(TAG, "setContactRingtone end contactId:" + contactId);
							}
						}
						ringtoneUnset = false;
					}
				}
				show.setRingtoneUnset(ringtoneUnset);
				if(replace) sm.replaceShow(show);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
}
