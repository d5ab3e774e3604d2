/*
 * Deletes a call show behind a non-cancelable progress dialog, then works out which show takes its
 * place and passes both to a listener. doInBackground chooses a path by the show's state. A
 * positive id is destroyed on the server, which returns the replacement. A status of 1 is deleted
 * locally, and the replacement is then fetched from the server or, offline, restored from config.
 * Any other show is rejected. A replacement is stored through ShowManager, and its video, image
 * and ringtone are used from cache or queued with FileService. FileService is also asked to
 * refresh the user's own show and the contact's entry. onPostExecute dismisses the dialog, shows
 * mError as a toast on failure, and reports to the listener.
 */
package com.dorviria.show.buss;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.Utils;

import im.momo.show.interfaces.MomoShowFactory;
import im.momo.show.interfaces.ShowException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteHistoryShowTask extends
		AsyncTask<Void, Void, Boolean> {

	public interface DeleteShowResultListener {
		public void onResult(boolean result, Show showDeleted, Show showDefault);
	}

	private String TAG = "DeleteHistoryShowTask";

	private Context mContext = null;
	/**
	 * Public, and may be null. Without a listener, onPostExecute shows no toast and does not
	 * reduce the history count.
	 */
	public DeleteShowResultListener mDeleteListener = null;
	private ProgressDialog mProgressDlg = null;
	/**
	 * Written on the background thread and read in onPostExecute. When it is empty on failure, a
	 * generic failure text is used instead.
	 */
	private String mError = "";

	private Show mShow = null;
	/**
	 * The show that replaces the deleted one, handed to the listener as showDefault. It stays null
	 * when none is found.
	 */
	private Show mLatestShow = null;

	public DeleteHistoryShowTask(Context context, Show show,
			DeleteShowResultListener listener) {
		mContext = context;
		mShow = show;
		mDeleteListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Cleared at the start, so only messages from this run can reach the toast.
		mError = "";
		boolean success = true;
		if (mShow == null) {
			mError = mContext.getString(R.string.delete_history_error);
			success = false;
		} else {
			ShowManager sm = ShowManager.GetInstance();
			// Read before deletion and may be widened by checkIsMineShow. It later decides whether
			// the system default ringtone and the user's own show are updated.
			boolean isMine = mShow.isMine();
			if (mShow.getId() > 0) {
				String activeNet = HttpToolkit.getActiveNetWorkName(mContext);
				// Deleting on the server needs a connection, so this path fails at once when
				// offline.
				if (activeNet == null) {
					mError = mContext.getString(R.string.unfound_net_work);
					return false;
				}
				try {
					// destroyShow returns the show that becomes current after the deletion, or
					// null.
					mLatestShow = MomoShowFactory.getSingleton().destroyShow(
							mShow.getId());
					if (!isMine) {
						isMine = sm.checkIsMineShow(mShow.getId());
					}
					sm.deleteShow(mShow.getId());
					if (mLatestShow != null) {
						// The replacement is stored only when hasUnpublishShow is false for it.
						boolean hasUnpulishShow = sm
								.hasUnpublishShow(mLatestShow);
						if (!hasUnpulishShow) {
							if (isMine) {
								mLatestShow.setMine(isMine);
								sm.replaceShow(mLatestShow);
								ConfigHelper ch = ConfigHelper
										.getInstance(Utils.getContext());
								// Once the replacement is stored for the user's own show, the
								// saved current-show config is dropped.
								ch.removeKey(ConfigHelper.CONFIG_MY_CURRENT_SHOW);
							} else {
								sm.replaceShow(mLatestShow);
							}
						}
					}
				} catch (ShowException e) {
					// The exception text becomes the toast, and deleteShowHistory below is
					// skipped.
					mError = e.getMessage();
					return false;
				}
				// History is removed only after the server-side deletion succeeded.
				sm.deleteShowHistory(mShow.getId());
			} else if (mShow.getStatus() == 1) {
				if (mShow.getId() > 0) {
					sm.deleteShow(mShow.isMine(), mShow.getMobile());
				} else {
					sm.deleteShowByRowid(mShow.getRowid());
				}
				String activeNet = HttpToolkit.getActiveNetWorkName(mContext);
				if (activeNet != null) {
					// A logged-in user's own show is replaced by their newest history entry
					// (limit=1). Another contact's show is replaced by the latest show for that
					// phone, with the number URL-encoded.
					if (mShow.isMine() && GlobalManager.hasLogined()) {
						String url = RequestUrl.CALLSHOW_HISTORY
								+ "?scope=user&logged_in=1&limit=1";
						HttpToolkit http = new HttpToolkit(url);
						try {
							int code = http.DoGet();
							String response = http.GetResponse();
							Log.i(TAG, "code=" + code + " response:" + response);
							if (code == HttpToolkit.SERVER_SUCCESS) {
								JSONArray jsonArray = new JSONArray(response);
								if (jsonArray.length() > 0) {
									JSONObject json = jsonArray.optJSONObject(0);
									mLatestShow = new ShowParser()
											.parseFromServerJson(json);
									mLatestShow.setMine(true);
									sm.replaceShow(mLatestShow);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (!TextUtils.isEmpty(mShow.getMobile())) {
						String url = RequestUrl.CALLSHOW_LATEST
								+ "?phone="
								+ Uri.encode(mShow.getMobile());
						HttpToolkit http = new HttpToolkit(url);
						try {
							int code = http.DoGet();
							String response = http.GetResponse();
							Log.i(TAG, "code=" + code + " response:" + response);
							if (code == HttpToolkit.SERVER_SUCCESS) {
								JSONArray jsonArray = new JSONArray(response);
								if (jsonArray.length() > 0) {
									JSONObject json = jsonArray.optJSONObject(0);
									mLatestShow = new ShowParser()
											.parseFromServerJson(json);
									if (mLatestShow != null
											&& mLatestShow.getOwner() != null
											&& TextUtils.isEmpty(mLatestShow
													.getOwner().getContatName())) {
										if (mShow.getOwner() != null
												&& !TextUtils.isEmpty(mShow
														.getOwner()
														.getContatName())) {
											// 服务器下发的联系人名称为空，本地获取的联系人名称不为空，保留本地的
											mLatestShow
													.getOwner()
													.setContatName(
															mShow.getOwner()
																	.getContatName());
										}
									}
									// The server's first array element becomes the stored
									// replacement.
									sm.replaceShow(mLatestShow);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (mShow.isMine()) {
					ConfigHelper ch = ConfigHelper.getInstance(mContext);
					String originShowString = ch
							.loadKey(ConfigHelper.CONFIG_MY_CURRENT_SHOW);
					if (!TextUtils.isEmpty(originShowString)) {
						try {
							JSONObject json = new JSONObject(originShowString);
							mLatestShow = new ShowParser().parse(json);
							mLatestShow.setMine(true);
							sm.replaceShow(mLatestShow);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// Shows with neither a server id nor status 1 cannot be deleted, and the task
				// returns false.
				mError = mContext.getString(R.string.delete_history_illegal);
				return false;
			}
			boolean needDownloadShow = false;
			String activeNet = HttpToolkit.getActiveNetWorkName(mContext);
			// Missing media is downloaded only when a network is active and Wi-Fi is enabled.
			// Files already cached are still used.
			if (activeNet != null && HttpToolkit.isWifiEnable(mContext)) {
				needDownloadShow = true;
			}
			if (mLatestShow != null) {
				String md5 = "";

				// Cached files are named by the MD5 of their URL. The video request adds
				// "?filetype=mp4" to the URL.
				FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_VIDEO);
				if (!Utils.isEmpty(mLatestShow.getVideoUrl())) {
					md5 = FileToolkit.calculateMd5(mLatestShow.getVideoUrl());
					if (!ft.isExist(md5, "")) {
						if (needDownloadShow) {
							Intent intent = new Intent(mContext,
									FileService.class);
							intent.putExtra("url", mLatestShow.getVideoUrl()
									+ "?filetype=mp4");
							intent.putExtra("fid", md5);
							intent.putExtra("name", "");
							intent.putExtra("mime", mLatestShow.getVideoMime());
							intent.putExtra("cacheDirectory",
									FileToolkit.DIR_SHOW_VIDEO);
							intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
							mContext.startService(intent);
						}
					}
				}

				if (!TextUtils.isEmpty(mLatestShow.getImageUrl())) {
					md5 = FileToolkit.calculateMd5(mLatestShow.getImageUrl());
					FileToolkit imageFt = new FileToolkit(
							FileToolkit.DIR_SHOW_IMAGE);
					// A cached image only gets its blurred copy made; a missing one is queued for
					// download.
					if (imageFt.isExist(md5, "")) {
						FileToolkit.SaveBlurImage(mLatestShow.getImageUrl(),
								mContext);
					} else {
						if (needDownloadShow) {
							Intent intent = new Intent(mContext,
									FileService.class);
							intent.putExtra("url", mLatestShow.getImageUrl());
							intent.putExtra("fid", md5);
							intent.putExtra("name", "");
							intent.putExtra("cacheDirectory",
									FileToolkit.DIR_SHOW_IMAGE);
							intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
							mContext.startService(intent);
						}
					}
				}

				if (!TextUtils.isEmpty(mLatestShow.getRingtoneUrl())) {
					// contactId stays 0 when the show has no mobile, and then no contact ringtone
					// is set.
					long contactId = 0;
					ContactManager cm = ContactManager.GetInstance();
					if (!TextUtils.isEmpty(mLatestShow.getMobile())) {
						contactId = cm.getContactIdByMobile(mContext,
								mLatestShow.getMobile());
					}
					md5 = FileToolkit.calculateMd5(mLatestShow.getRingtoneUrl());
					FileToolkit audioFt = new FileToolkit(
							FileToolkit.DIR_SHOW_AUDIO);
					String ringtoneTitle = mLatestShow.getRingtoneTitle();
					String ringtoneMime = mLatestShow.getRingtoneMime();
					String ringtoneFilePath = audioFt.getPath(md5,
							ringtoneTitle);

					if (audioFt.isExist(md5, ringtoneTitle)) {
						Log.i(TAG, "setContactRingtone start contactId:"
								+ contactId);
						if (contactId > 0) {
							RingtoneToolkit.setContactRingtone(mContext,
									contactId, ringtoneFilePath, ringtoneMime,
									ringtoneTitle);
						}
						// The user's own replacement show also sets the system default ringtone.
						if (isMine) {
							RingtoneToolkit.setSystemDefaultRingtone(mContext,
									ringtoneFilePath, ringtoneMime,
									ringtoneTitle);
						}
					} else {
						if (needDownloadShow) {
							Intent ringtoneIntent = new Intent(mContext,
									FileService.class);
							ringtoneIntent.putExtra("url",
									mLatestShow.getRingtoneUrl());
							ringtoneIntent.putExtra("fid", md5);
							ringtoneIntent.putExtra("name", ringtoneTitle);
							ringtoneIntent.putExtra("mime", ringtoneMime);
							ringtoneIntent.putExtra("cacheDirectory",
									FileToolkit.DIR_SHOW_AUDIO);
							// When the ringtone must be downloaded, the contact id, the
							// default-ringtone flag and the show id travel with the download
							// request.
							ringtoneIntent.putExtra("contactId", contactId);
							ringtoneIntent.putExtra("setDefaultRingtone",
									isMine);
							ringtoneIntent.putExtra("showId",
									mLatestShow.getId());
							ringtoneIntent
									.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
							mContext.startService(ringtoneIntent);
						}
					}

				}

			}
			// Refreshes the user's own show, whether or not a replacement was found.
			if (isMine) {
				Intent intent = new Intent(mContext, FileService.class);
				intent.setAction("com.dorviria.show.ACTION_REFRESH_MY_SHOW");
				mContext.startService(intent);
			}

			if (!TextUtils.isEmpty(mShow.getMobile())) {
				Intent intent = new Intent(mContext, FileService.class);
				intent.setAction("com.dorviria.show.ACTION_REFRESH_CONTACT_LIST_SHOW");
				intent.putExtra("phone", mShow.getMobile());
				// Sent as an empty string when there is no replacement or serialization fails.
				String showJsonString = "";
				if (mLatestShow != null) {
					try {
						showJsonString = new ShowParser().toJSONObject(
								mLatestShow).toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				intent.putExtra("show", showJsonString);
				mContext.startService(intent);
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		if (mDeleteListener != null) {
			if (!result) {
				if (TextUtils.isEmpty(mError)) {
					mError = mContext
							.getString(R.string.delete_history_show_failed);
				}
				Utils.displayToast(mError, Toast.LENGTH_SHORT);
			}
			// Only successful server-side deletions reduce the stored history count.
			if (result && mShow.getId() > 0) {
				ShowManager sm = ShowManager.GetInstance();
				sm.reduceShowHistoryCount(mShow.getId());
			}
			mDeleteListener.onResult(result, mShow, mLatestShow);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		String message = mContext.getString(R.string.delete_show_waiting);
		// Runs on the UI thread before doInBackground. Setting the dialog non-cancelable keeps the
		// user waiting until onPostExecute dismisses it.
		mProgressDlg = ProgressDialog.show(mContext, null, message);
		mProgressDlg.setCancelable(false);
	}

}
