/*
 * Asks the server for the shows changed since the newest update time held by ShowManager, and
 * passes each returned show to FileService as a contact-property update. Each returned show whose
 * mobile number matches a key removes that entry from the map of normal shows fetched before the
 * request. Every show left in that map is then checked for missing video, image or ringtone files:
 * if any is missing it is sent to FileService with replace set to false, and otherwise only its
 * ringtone is checked. Failures are stored in error and only logged after the task finishes.
 */
package com.dorviria.show.buss;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContactsLatestShowTask extends AsyncTask<String, Void, Void> {
	private final String TAG = "GetLatestShowTask";
	private Context context = null;
	/**
	 * Taken from GlobalManager when the task is built, not when it runs; 1 if logged in, else 0,
	 * and it picks which identity parameter is sent.
	 */
	private int loggedIn = 0;
	private String error = "";

	public GetContactsLatestShowTask(Context context) {
		this.context = context;
		if (GlobalManager.hasLogined()) {
			loggedIn = 1;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(String... params) {
		// Cleared at the start of each run so onPostExecute logs only errors from this run.
		error = null;
		StringBuilder sb = new StringBuilder(RequestUrl.CALLSHOW_LATEST);
		ShowManager sm = ShowManager.GetInstance();
		Map<String, Show> orginalShowMap = sm.getAllNormalShowMap();

		// The server returns only shows updated after this time, so each run fetches just the
		// changes.
		long since = sm.getLatestShowUpdatetime();

		sb.append("?since=").append(since);

		// Users who are not logged in are identified by guid; logged-in users send only
		// logged_in=1.
		if (loggedIn == 0) {
			sb.append("&guid=").append(GlobalManager.getGuid());
		} else {
			sb.append("&logged_in=").append(loggedIn);
		}
		Log.i(TAG, "get list start");
		String url = sb.toString();
		Log.i(TAG, "url:" + url);
		HttpToolkit http = new HttpToolkit(url);
		int code;
		try {
			code = http.DoGet();
			String response = http.GetResponse();
			Log.i(TAG, "code=" + code + " response:" + response);
			try {
				if (code == HttpToolkit.SERVER_SUCCESS) {
					JSONArray jsonArray = new JSONArray(response);
					int lenght = jsonArray.length();
					JSONObject json = null;
					for (int i = 0; i < lenght; i++) {
						json = jsonArray.optJSONObject(i);
						Show show = new ShowParser().parseFromServerJson(json);

						String phone = show.getMobile();
						// The key is the first 9 characters of the reversed number, so numbers of
						// 9 characters or fewer are skipped. For example, "13800138000" reverses
						// to "00083100831", which gives the key "000831008".
						if (phone != null && phone.length() > 9) {
							// 联系人在服务器列表中出现，则从orginalShowMap中去掉
							String lookupKey = new StringBuffer(phone).reverse()
									.toString();
							lookupKey = lookupKey.substring(0, 9);
							if (orginalShowMap.containsKey(lookupKey)) {
								orginalShowMap.remove(lookupKey);
							}
						}

						// If serialization fails, the service is still started with an empty
						// "show" extra.
						String showJsonString = "";
						try {
							showJsonString = new ShowParser()
									.toJSONObject(show).toString();
						} catch (Exception e) {
						}

						final Intent intent = new Intent(context,
								FileService.class);
						intent.putExtra("show", showJsonString);
						intent.setAction("com.dorviria.show.ACTION_UPDATE_CONTACT_PROPERTY");
						context.startService(intent);
					}

					// 剩下的元素代表服务器列表中未出现的联系人的秀
					for (String key : orginalShowMap.keySet()) {
						// Becomes true if the video or image file is missing; once it is true, the
						// ringtone check is skipped.
						boolean needDownload = false;
						// Exceptions are caught per show, so one bad entry does not stop the rest
						// of the loop.
						try {
							Show show = orginalShowMap.get(key);
							if (show == null) {
								continue;
							}

							// 检测视频url下的秀多媒体文件
							if (!TextUtils.isEmpty(show.getVideoUrl())) {
								String fileName = FileToolkit
										.calculateMd5(show.getVideoUrl());
								FileToolkit fileToolkit = new FileToolkit(
										FileToolkit.DIR_SHOW_VIDEO);
								if (!fileToolkit.isExist(fileName, "")) {
									needDownload = true;
								}
							}

							// 检测图片url下的秀多媒体文件
							if (!TextUtils.isEmpty(show.getImageUrl())) {
								String fileName = FileToolkit
										.calculateMd5(show.getImageUrl());
								FileToolkit fileToolkit = new FileToolkit(
										FileToolkit.DIR_SHOW_IMAGE);
								if (!fileToolkit.isExist(fileName, "")) {
									needDownload = true;
								}
							}

							// 检测语音url下的秀多媒体文件
							if (!needDownload
									&& !TextUtils
											.isEmpty(show.getRingtoneUrl())) {
								String fileName = FileToolkit
										.calculateMd5(show.getRingtoneUrl());
								FileToolkit fileToolkit = new FileToolkit(
										FileToolkit.DIR_SHOW_AUDIO);
								String fileDisplayName = show
										.getRingtoneTitle();
								// Unlike the video and image checks, which pass "", the audio
								// check also passes the ringtone title as the display name.
								if (!fileToolkit
										.isExist(fileName, fileDisplayName)) {
									needDownload = true;
								}
							}

							if (needDownload) {
								String showJsonString = new ShowParser()
										.toJSONObject(show).toString();
								final Intent intent = new Intent(context,
										FileService.class);
								intent.putExtra("show", showJsonString);
								// Sent as false here but not set for the shows returned by the
								// server.
								intent.putExtra("replace", false);
								intent.setAction("com.dorviria.show.ACTION_UPDATE_CONTACT_PROPERTY");
								context.startService(intent);
							} else {
								// Reached only when every media file is already present.
								RingtoneToolkit.checkRingtone(context, show);
							}
						} catch (Exception e) {
						}
					}
					Log.i(TAG, "get list end");
				} else {
					// The message comes from the "error" field of a JSON body, or from the raw
					// body if it is not JSON, or from the default text if both are empty.
					try {
						JSONObject errorJson = new JSONObject(response);
						error = errorJson.optString("error");
					} catch (Exception e) {
						error = response;
					}
					error = TextUtils.isEmpty(error) ? "请求异常，请重试" : error;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A response that is not a JSON array fails here and its parser message becomes
				// the error.
				error = TextUtils.isEmpty(e.getMessage()) ? "请求异常，请重试" : e
						.getMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = TextUtils.isEmpty(e.getMessage()) ? "请求异常，请重试" : e.getMessage();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		// Errors are only logged; nothing is shown to the user.
		if (!TextUtils.isEmpty(error)) {
			Log.i(TAG, "get latest contact's showlist error:" + error);
		}
		super.onPostExecute(v);
	}

}
