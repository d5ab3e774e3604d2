/*
 * Shows the user's own ringtones in pages fetched from the server and returns the one the user
 * picks to the host activity. onCreate builds the adapter and starts the first
 * GetRingtoneListTask, or leaves it for onResume when offline; later pages come from the list's
 * load-next-page callback. Each task requests the next page at the adapter's current count,
 * appends the results and updates the shared mHadLastPage flag and the footer. Choosing a ringtone
 * finishes the activity with it as a JSON string; auditioning opens MakeRingtoneActivity, whose OK
 * result is passed through.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.adapter.RingtoneListAdapter;
import com.dorviria.show.adapter.RingtoneListAdapter.OnOptionListener;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.widget.CustomListView;
import im.momo.show.widget.CustomListView.OnLoadNextPageListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingtoneMineFragment extends Fragment implements OnItemClickListener {
	
	private static final String TAG = "RingtoneListFragment";
	/**
	 * Request code for MakeRingtoneActivity; only results with this code are forwarded in
	 * onActivityResult.
	 */
	public static final int REQUST_CODE_MAKE_RINGTONE = 1;
	
	public static final String EXTRA_TYPE = "type";
	
	private CustomListView mRingtoneList; //铃声列表对象
	private RingtoneListAdapter mAdapter; //适配器
	/**
	 * Set when a short page arrives or paging is tried offline; nothing here clears it, so it
	 * outlives view recreation.
	 */
	private boolean mHadLastPage = false; //是否尽头了
	/**
	 * Marks a first fetch that onCreate skipped for lack of network, to be made in onResume.
	 */
	private boolean mFirstLaunch = false;
	
	private OnOptionListener mOnOptionListener = new OnOptionListener() {
		@Override
		public void onRename(RingtoneInfo ringtone) {
		}

		@Override
		public void onSetting(RingtoneInfo ringtone) {
			StatisticsUtils.logEvent(Utils.getContext(), "show_ringtone_selected");
			//选择铃声设置
			if (ringtone != null) {
				try {
					Intent i = new Intent();
					String ringtoneString = new RingtoneInfoParser().toJSONObject(ringtone).toString();
					i.putExtra("ringtone", ringtoneString);
					getActivity().setResult(Activity.RESULT_OK, i);
					getActivity().finish();
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.displayToast("解析铃声信息出错啦", Toast.LENGTH_SHORT);
				}	
			}
		}
		
		@Override
		public void onAudition(RingtoneInfo ringtone) {
			StatisticsUtils.logEvent(Utils.getContext(), "show_ringtone_audition");
			//试听铃声
			if (ringtone != null && ringtone != null) {
				try {
					Intent i = new Intent(getActivity(), MakeRingtoneActivity.class);
					String ringtoneString = new RingtoneInfoParser().toJSONObject(ringtone).toString();
					i.putExtra("ringtone", ringtoneString);
					startActivityForResult(i, REQUST_CODE_MAKE_RINGTONE);	
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.displayToast("解析铃声信息出错啦", Toast.LENGTH_SHORT);
				}
			}
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter is held by the fragment, so loaded rows and the paging offset survive the
		// view being rebuilt.
		mAdapter = new RingtoneListAdapter(inflater, mOnOptionListener);		
		if (HttpToolkit.getActiveNetWorkName(getActivity()) != null) {
			new GetRingtoneListTask(getActivity()).execute();
		} else {
			mFirstLaunch = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ringtoneListView = inflater.inflate(R.layout.ringtone_list_fragment, null);		
		mRingtoneList = (CustomListView) ringtoneListView.findViewById(R.id.list_ringtone);		
		// Footer and paging are restored from mHadLastPage, which may already be set when the view
		// is recreated.
		mRingtoneList.setAbleLoadNextPage(!mHadLastPage);
		if (!mHadLastPage) {
			mRingtoneList.setFooterText(getString(R.string.loading_more));
		} else {
			mRingtoneList.setFooterText("");
		}		
		mRingtoneList.setAdapter(mAdapter);
		mRingtoneList.setOnItemClickListener(this);
		mRingtoneList.setonRefreshListener(null);
		// Offline with nothing loaded, this shows the empty message rather than the loading
		// footer.
		if (mAdapter.getCount() == 0 && HttpToolkit.getActiveNetWorkName(getActivity()) == null) {
			//此时还没有有没获取到数据，且网络不可用，直接提示错误
			resetFooterText(getActivity());
		}
		mRingtoneList.setOnLoadNextPageListener(new OnLoadNextPageListener() {	
			@Override
			public void onLoadNextPage() {
				// Being offline here ends paging for good, since mHadLastPage is never cleared.
				if (HttpToolkit.getActiveNetWorkName(getActivity()) == null) {
					//此时网络不可用，不加载下一页
					mHadLastPage = true;
					mRingtoneList.setAbleLoadNextPage(false);
					resetFooterText(getActivity());
				} else if (!mHadLastPage) {
					new GetRingtoneListTask(getActivity()).execute();
				}
			}
		});
		return ringtoneListView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
    public void onResume() {
	    super.onResume();
	    if (HttpToolkit.getActiveNetWorkName(getActivity()) != null) {
	    	// Makes the deferred first fetch once online; the flag is cleared first so the fetch
	    	// happens only once.
	    	if (mAdapter.getCount() == 0 && mFirstLaunch) {
	    		mFirstLaunch = false;
				new GetRingtoneListTask(getActivity()).execute();
	    	}
		}
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		

	}
	
	private void resetFooterText(Context context) {
		// An empty adapter shows the no-items text; otherwise the footer is blank.
		if (mAdapter.getCount() < 1) {
			mRingtoneList.setFooterText(context.getString(R.string.no_items));
		} else {
			mRingtoneList.setFooterText("");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The audition screen's result data is returned unchanged as this activity's result.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUST_CODE_MAKE_RINGTONE) {
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		} 
	}

	/**
	 * 获取铃声列表
	 *
	 */
	private class GetRingtoneListTask extends AsyncTask<Void, Void, List<RingtoneInfo>> {
		
		private Context context = null;
		/**
		 * Page size; a reply with fewer items means the end has been reached.
		 */
		private final int size = 30;
		private String error = "";
		
		public GetRingtoneListTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<RingtoneInfo> doInBackground(Void... params) {
			List<RingtoneInfo> ringtoneList = null;
			error = "";
			// The offset is the count already shown, so 30 loaded rows give pos=30&size=30. Unlike
			// the public list, no order or tag is sent.
			int pos = mAdapter.getCount();
			StringBuilder sb = new StringBuilder(RequestUrl.PERSONALTY_SEARCH_RING);
			sb.append("?pos=").append(pos);
			sb.append("&size=").append(size);
			if (GlobalManager.hasLogined()) {
				sb.append("&logged_in=").append(1);
			}
			String url = sb.toString();
			Log.i(TAG, "get ringtone url:" + url);
			HttpToolkit http = new HttpToolkit(url);
			int code = http.DoGet();
			String response = http.GetResponse();
			Log.i(TAG, "code: " + code + " response:" + response);				
			if (code == HttpToolkit.SERVER_SUCCESS) {
				try {
					// A success reply that is not a JSON array returns null, which onPostExecute
					// shows as an error.
					ringtoneList = new ArrayList<RingtoneInfo>();
					JSONArray jArray = new JSONArray(response);
					int length = jArray.length();
					for (int index = 0; index < length; index++) {
						// Elements that fail to parse are dropped, so the page may be shorter than
						// the reply.
						try {
							JSONObject json = jArray.optJSONObject(index);
							RingtoneInfo ringtoneInfo = new RingtoneInfoParser().parse(json);
							ringtoneList.add(ringtoneInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ringtoneList = null;
				}				
			} else {
				// On a failed status the list stays null, and the server's "error" text, if
				// present, is kept for the toast.
				try {
					JSONObject jObject = new JSONObject(response);
					error = jObject.optString("error");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return ringtoneList;
		}

		@Override
		protected void onPostExecute(List<RingtoneInfo> list) {			
			if (list != null) {
				// A short page, such as 7 items, disables further paging; a final page that is
				// exactly full costs one more, shorter request.
				if (list.size() < size) {
					mHadLastPage = true;
					mRingtoneList.setAbleLoadNextPage(false);
				}
				mAdapter.addBackData(list);
			} else {
				// Without a server message, the generic failure string is shown.
				if (TextUtils.isEmpty(error)) {
					error = context.getString(R.string.get_mine_ringtone_failed);
				}
				Utils.displayToast(error, Toast.LENGTH_SHORT);
			}	
			// Runs after both outcomes, so the list stops its loading state and the footer
			// reflects the adapter.
			mRingtoneList.setNotLoadingNextpage();
			resetFooterText(context);	
		}
	}
}
