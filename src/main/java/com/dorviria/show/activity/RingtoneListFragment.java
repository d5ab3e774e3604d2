/*
 * Shows a paged list of ringtones fetched from the server, ordered as latest or hot and optionally
 * filtered by a tag, and returns the one the user picks to the host activity. onCreate builds the
 * adapter and starts the first GetRingtoneListTask, or leaves it for onResume when there is no
 * network; later pages are requested from the list's load-next-page callback. Each task uses the
 * adapter's item count as the offset, appends its results to the adapter and updates the shared
 * mHadLastPage flag and the list footer. Choosing a ringtone finishes the activity with it as a
 * JSON string, and auditioning opens MakeRingtoneActivity, whose OK result is passed through the
 * same way.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

public class RingtoneListFragment extends Fragment implements OnItemClickListener {
	
	private static final String TAG = "RingtoneListFragment";
	/**
	 * Request code for MakeRingtoneActivity; onActivityResult forwards only results carrying this
	 * code.
	 */
	public static final int REQUST_CODE_MAKE_RINGTONE = 1;
	
	public static final String RINGTONE_TYPE_LATEST = "latest";
	public static final String RINGTONE_TYPE_HOT = "hot";
	
	/**
	 * Argument keys read in onCreate; the type value is only honoured when it equals one of the
	 * two order constants above.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TAG = "tag";
	
	private CustomListView mRingtoneList; //铃声列表对象
	private RingtoneListAdapter mAdapter; //适配器
	/**
	 * Set once a page comes back short or paging is attempted offline; nothing shown clears it, so
	 * it lasts for the fragment's life and survives view recreation.
	 */
	private boolean mHadLastPage = false; //是否尽头了
	private String mRingtoneType = RINGTONE_TYPE_LATEST; //铃声的请求类型
	private String mRingtoneTag = ""; //铃声的TAG标签
	/**
	 * True when onCreate found no network and skipped the first fetch, so onResume knows to make
	 * it.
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
		// Any missing or unknown type falls back to latest, so "popular" becomes "latest". The
		// fragment must be given an arguments bundle, since getArguments() is used without a null
		// check.
		String ringtoneType = getArguments().getString(EXTRA_TYPE);
		if (TextUtils.isEmpty(ringtoneType) || !(ringtoneType.equals(RINGTONE_TYPE_LATEST) || ringtoneType.equals(RINGTONE_TYPE_HOT))) {
			//默认为显示最新的铃声
			mRingtoneType = RINGTONE_TYPE_LATEST;
		} else {
			mRingtoneType = ringtoneType;
		}
		// The tag may be null here; doInBackground only adds it to the URL when it is non-empty.
		mRingtoneTag = getArguments().getString(EXTRA_TAG);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter belongs to the fragment rather than the view, so loaded rows and the paging
		// offset survive onCreateView running again.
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
		// Restores the footer from mHadLastPage, since this view may be rebuilt after paging has
		// already ended.
		mRingtoneList.setAbleLoadNextPage(!mHadLastPage);
		if (!mHadLastPage) {
			mRingtoneList.setFooterText(getString(R.string.loading_more));
		} else {
			mRingtoneList.setFooterText("");
		}		
		mRingtoneList.setAdapter(mAdapter);
		mRingtoneList.setOnItemClickListener(this);
		mRingtoneList.setonRefreshListener(null);
		// Offline with nothing loaded, this shows the no-ringtone message instead of the
		// loading-more footer.
		if (mAdapter.getCount() == 0 && HttpToolkit.getActiveNetWorkName(getActivity()) == null) {
			//此时还没有有没获取到数据，且网络不可用，直接提示错误
			resetFooterText(getActivity());
		}
		mRingtoneList.setOnLoadNextPageListener(new OnLoadNextPageListener() {	
			@Override
			public void onLoadNextPage() {
				// Going offline here sets mHadLastPage, so paging stays off even after the network
				// returns.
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
	    	// Makes the deferred first fetch once the network is available; clearing the flag
	    	// first keeps later resumes from fetching again.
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
		// An empty adapter shows the no-ringtone message; otherwise the footer is cleared.
		if (mAdapter.getCount() < 1) {
			mRingtoneList.setFooterText(context.getString(R.string.no_ringtone_items));
		} else {
			mRingtoneList.setFooterText("");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes MakeRingtoneActivity's result data straight through as this activity's result.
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
		 * Page size; a reply shorter than this is taken as the last page.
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
			// The offset is the number of rows already loaded, so after two full pages of 30 the
			// request carries pos=60&size=30.
			int pos = mAdapter.getCount();
			StringBuilder sb = new StringBuilder(RequestUrl.RESOURCE_SEARCH_RING);
			sb.append("?pos=").append(pos);
			sb.append("&size=").append(size);
			sb.append("&order=").append(mRingtoneType);
			if (GlobalManager.hasLogined()) {
				sb.append("&logged_in=").append(1);
			}
			if (!TextUtils.isEmpty(mRingtoneTag)) {
				// The tag is URL-encoded before it is appended.
				sb.append("&tag=").append(Uri.encode(mRingtoneTag));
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
						// Elements that fail to parse are skipped, so a page may hold fewer items
						// than the server sent.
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
				// On a failed status the list stays null, and the server's "error" field, if
				// readable, becomes the toast text.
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
			try {
				if (list != null) {
					// A page of 12 sets mHadLastPage and disables paging; a final page of exactly
					// 30 needs one more request that returns fewer items.
					if (list.size() < size) {
						mHadLastPage = true;
						mRingtoneList.setAbleLoadNextPage(false);
					}
					mAdapter.addBackData(list);
				} else {
					// With no server message, the fallback text depends on the list type.
					if (TextUtils.isEmpty(error)) {
						if (mRingtoneType.equals(RINGTONE_TYPE_LATEST)) {
							error = context.getString(R.string.get_latest_ringtone_failed);
						} else {
							error = context.getString(R.string.get_hot_ringtone_failed);
						}
					}
					Utils.displayToast(error, Toast.LENGTH_SHORT);
				}	
				// Runs on both success and failure, so the list leaves its loading state and the
				// footer matches the adapter.
				mRingtoneList.setNotLoadingNextpage();
				resetFooterText(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
