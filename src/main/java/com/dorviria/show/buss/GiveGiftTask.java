/*
 * Sends one gift for a show by posting {"id": showId, "gift": [{"id": 1, "num": 1}]}. On success
 * it updates the local gift counts through ShowManager and, when eventId > 0, through
 * EventManager. It returns null on success or an error message, which onPostExecute shows as a
 * toast.
 */
package com.dorviria.show.buss;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiveGiftTask extends AsyncTask<String, Void, String> {
	private long eventId = 0;
	private long showId = 0;
	/**
	 * Not used in the request; passed unchanged to EventManager.updateGift.
	 */
	private long giftTotal = 0;
	private long giftMine = 0;
	private String error = "";

	public GiveGiftTask(long eventId, long showId, long giftTotal,
			long giftMine) {
		super();
		this.eventId = eventId;
		this.showId = showId;
		this.giftTotal = giftTotal;
		this.giftMine = giftMine;
	}

	@Override
	protected String doInBackground(String... params) {
		error = null;
		String url = RequestUrl.CALLSHOW_GIVE_GIFT;
		HttpToolkit http = new HttpToolkit(url);
		int code;
		try {
			JSONObject paramJson = new JSONObject();
			paramJson.put("id", showId);
			JSONArray giftArray = new JSONArray();
			JSONObject giftJson = new JSONObject();
			// The gift id and count are fixed at 1, and params are not read.
			giftJson.put("id", 1);
			giftJson.put("num", 1);
			giftArray.put(giftJson);

			paramJson.put("gift", giftArray);

			code = http.DoPost(paramJson);
			String response = http.GetResponse();
			Log.i("TimeLineAdapter", "code=" + code + " response:" + response);
			if (code == HttpToolkit.SERVER_SUCCESS) {
				ShowManager sm = ShowManager.GetInstance();
				sm.updateGiftCount(showId);
				sm.updateShowGiftCount(showId);
				if (eventId > 0) {
					EventManager.GetInstance().updateGift(eventId, showId,
							giftTotal, giftMine);
				}

				// Null tells onPostExecute that the call succeeded.
				return null;
			} else {
				try {
					JSONObject errorJson = new JSONObject(response);
					error = errorJson.optString("error");
				} catch (JSONException e) {
					// An empty non-JSON body leaves error null, and the next line replaces it with
					// the default message.
					error = TextUtils.isEmpty(response) ? error : response;
				}
				error = TextUtils.isEmpty(error) ? "请求异常，请重试" : error;
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = TextUtils.isEmpty(e.getMessage()) ? "请求异常，请重试" : e.getMessage();
		}

		return error;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		// The result is the error string, so a toast appears only when the call failed.
		if (result != null) {
			if (!TextUtils.isEmpty(error)) {
				Utils.displayToast(error, Toast.LENGTH_SHORT);
			}
		}
		super.onPostExecute(result);
	}

}
