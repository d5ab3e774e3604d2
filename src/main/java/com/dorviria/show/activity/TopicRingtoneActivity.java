/*
 * Shows a paged list of ringtones for one topic and returns the one the user picks to the caller.
 * The topic id comes from the launching intent. Each page is fetched by a GetRingtoneListTask,
 * which asks the server for the items after those the adapter already holds and appends the
 * result. The list's load-next-page callback starts further fetches until a short page or a lost
 * network sets mHadLastPage. Picking "setting" on a row returns that ringtone as JSON at once,
 * while "audition" first opens MakeRingtoneActivity and passes its OK result back.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.adapter.RingtoneListAdapter;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.widget.CustomListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicRingtoneActivity extends  BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request code for the audition screen; onActivityResult matches it before forwarding that
	 * screen's result.
	 */
	private static final int REQUST_CODE_MAKE_RINGTONE = 1;
	public static final String EXTRA_TOPIC_ID = "topic_id";
	public static final String EXTRA_TOPIC_TITLE = "topic_title";
	
	private static final String TAG = "TopicRingtoneActivity";
	
	private RingtoneListAdapter mAdapter;
    private CustomListView mRingtoneList;
    /**
     * Becomes true when a page returns fewer items than requested, or when the network is gone
     * while paging; after that no more pages are fetched in this instance.
     */
    private boolean mHadLastPage = false;
    
    private LayoutInflater mInflater = null;
    private Context mContext = null;
    /**
     * The latest fetch task; the paging listener reuses it only while it is still pending and
     * replaces it once it has finished, and never starts a second one while it runs.
     */
    private GetRingtoneListTask mGetRingtoneListTask = null;
    
    private long mTopicId = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_list_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);     
        
        // A missing extra yields 0, so any id below 1 closes the screen before any view or adapter
        // is built.
        mTopicId = getIntent().getLongExtra(EXTRA_TOPIC_ID, 0);
        if (mTopicId < 1) {
        	finish();
        	return;
        }
        
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The adapter must exist before the first fetch and before resetFooterText, because both
        // read its item count.
        mAdapter = new RingtoneListAdapter(mInflater, mOnOptionListener);
        String title = getIntent().getStringExtra(EXTRA_TOPIC_TITLE);
        if (TextUtils.isEmpty(title)) {
        	title = "专题铃声";
        }
        getSupportActionBar().setTitle(title);
        mContext = this;

        mRingtoneList = (CustomListView) findViewById(R.id.list_ringtone);
        // mHadLastPage is still false here, so paging starts enabled and the footer shows the
        // loading text.
        mRingtoneList.setAbleLoadNextPage(!mHadLastPage);
        if (!mHadLastPage) {
        	mRingtoneList.setFooterText(getString(R.string.loading_more));
        } else {
        	mRingtoneList.setFooterText("");
        }
        mRingtoneList.setAdapter(mAdapter);
        mRingtoneList.setOnItemClickListener(this);
        mRingtoneList.setonRefreshListener(null);
        
        // Without an active network no fetch is made; the footer then shows the no-items text
        // because the adapter is still empty.
        if (HttpToolkit.getActiveNetWorkName(mContext) == null) {
            Utils.displayToast(R.string.unfound_net_work, Toast.LENGTH_SHORT);
            resetFooterText(mContext);
        } else {
            mGetRingtoneListTask = new GetRingtoneListTask(mContext);
            mGetRingtoneListTask.execute();
        }
        
        mRingtoneList.setOnLoadNextPageListener(new CustomListView.OnLoadNextPageListener() {
		
			@Override
			public void onLoadNextPage() {
				// Losing the network while scrolling ends paging for good, not just for this
				// attempt.
				if (HttpToolkit.getActiveNetWorkName(mContext) == null) {
                    mHadLastPage = true;
                    mRingtoneList.setAbleLoadNextPage(false);
                    resetFooterText(mContext);
                }
                else if (mHadLastPage == false) {
                    if (mGetRingtoneListTask == null) {
                        mGetRingtoneListTask = new GetRingtoneListTask(mContext);
                        mGetRingtoneListTask.execute();
                    }
                    else if (mGetRingtoneListTask.getStatus() == AsyncTask.Status.PENDING) {
                        mGetRingtoneListTask.execute();
                    }
                    else if (mGetRingtoneListTask.getStatus() != AsyncTask.Status.RUNNING) {
                        // a finished task cannot be executed again
                        mGetRingtoneListTask = new GetRingtoneListTask(mContext);
                        mGetRingtoneListTask.execute();
                    }
                }
			}
		});
    }

    
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
    
	/**
	 * The footer shows the no-items message only while the list is empty; otherwise it is cleared.
	 */
	private void resetFooterText(Context context) {
        if (mAdapter.getCount() < 1){
            mRingtoneList.setFooterText(context.getString(R.string.no_ringtone_items));
        }
        else {
            mRingtoneList.setFooterText("");
        }
    }
	
	/**
	 * One page fetch: doInBackground builds the request from the adapter's current size and parses
	 * the reply, and onPostExecute appends the items on the UI thread and updates paging state.
	 */
	private class GetRingtoneListTask extends AsyncTask<Void, Void, List<RingtoneInfo>> {

        private Context context = null;
        private final int size = 30;
        private String error = "";
        public GetRingtoneListTask(Context context) {
            this.context = context;
        }
        
        @Override
        protected List<RingtoneInfo> doInBackground(Void... params) {
            List<RingtoneInfo> ringtoneList = null;
            error = "";
            // The offset is the number of items already shown, so after two full pages pos is 60
            // and size stays 30.
            int pos = mAdapter.getCount();
            StringBuilder sb = new StringBuilder(RequestUrl.RESOURCE_SEARCH_RING);
            sb.append("?pos=").append(pos);
            sb.append("&size=").append(size);
            sb.append("&topic_id=").append(mTopicId);
            
            // The logged_in flag is sent only for logged-in users and left out otherwise.
            if (GlobalManager.hasLogined()) {
            	sb.append("&logged_in=").append(1);
            }
            String url = sb.toString();
            Log.i(TAG, "get ringtone url:" + url);
            HttpToolkit http = new HttpToolkit(url);
            int code = http.DoGet();
            String response = http.GetResponse();
            Log.i(TAG, "code: " + code + " response:" + response);
            // On success the body is read as a JSON array; an entry whose parsing throws is
            // skipped, so the page can hold fewer items than the array.
            if (code == HttpToolkit.SERVER_SUCCESS) {
                try {
                    ringtoneList = new ArrayList<RingtoneInfo>();
                    JSONArray jArray = new JSONArray(response);
                    int length = jArray.length();
                    for (int i = 0; i < length; i++) {
                        try {
                            JSONObject json = jArray.optJSONObject(i);
                            RingtoneInfo ringtoneInfo = new RingtoneInfoParser().parse(json);
                            ringtoneList.add(ringtoneInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // A body that is not a JSON array makes the whole page count as a failure.
                    ringtoneList = null;
                }

            }
            else{
                try {
                    // On a failure code the server's message is taken from the "error" field; if
                    // the body is not JSON, error stays empty and a default message is used later.
                    error = new JSONObject(response).optString("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Null means failure, while an empty list is a valid page that ends paging.
            return ringtoneList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<RingtoneInfo> list) {
            if (list != null) {
                // a short page means there is nothing more to load
                if (list.size() < size) {
                    // For example, 12 items against a page size of 30 turns paging off and keeps
                    // those 12.
                    mHadLastPage = true;
                    mRingtoneList.setAbleLoadNextPage(false);
                }
                mAdapter.addBackData(list);
            } else{
                // Falls back to a local message when the server gave none.
                if (TextUtils.isEmpty(error)) {
                    error = context.getString(R.string.get_hot_ringtone_failed);
                }
                Utils.displayToast(error, Toast.LENGTH_SHORT);
            }
            // Runs for both success and failure, so the list leaves its loading state and can ask
            // for the next page again.
            mRingtoneList.setNotLoadingNextpage();
            resetFooterText(context);
        }
    }
    
    /**
     * Row actions from the adapter; renaming does nothing on this screen.
     */
    private RingtoneListAdapter.OnOptionListener mOnOptionListener = new RingtoneListAdapter.OnOptionListener() {
        @Override
		public void onRename(RingtoneInfo ringtone) {

        }
        
        @Override
        public void onSetting(RingtoneInfo ringtone){
			// The selection event is logged before the null check, so it is counted even for a
			// null ringtone.
			StatisticsUtils.logEvent(Utils.getContext(), "show_ringtone_selected");
        	if (ringtone != null) {			
        		if (ringtone != null) {
                     try {
                       Intent intent = new Intent();
                       // The ringtone travels as a JSON string in the "ringtone" extra; the caller
                       // receives it with RESULT_OK and this screen closes.
                       String strRingtone = new RingtoneInfoParser().toJSONObject(ringtone).toString();
                       intent.putExtra("ringtone", strRingtone);
                        setResult(Activity.RESULT_OK, intent);
                        finish(); 
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.displayToast("解析铃声信息出错啦", Toast.LENGTH_SHORT);
                    }
				}       					 
			}
        }
        
		@Override
		public void onAudition(RingtoneInfo ringtone) {
			StatisticsUtils.logEvent(Utils.getContext(), "show_ringtone_audition");
			if (ringtone != null) {
				if (ringtone != null) {
					try {
						// The audition screen gets the same JSON extra; its reply comes back
						// through onActivityResult under REQUST_CODE_MAKE_RINGTONE.
						Intent intent = new Intent(TopicRingtoneActivity.this, MakeRingtoneActivity.class);
						String strRingtone = new RingtoneInfoParser().toJSONObject(ringtone).toString();
						intent.putExtra("ringtone", strRingtone);
						startActivityForResult(intent, REQUST_CODE_MAKE_RINGTONE);
					} catch (JSONException e) {
						e.printStackTrace();
						 Utils.displayToast("解析铃声信息出错啦", Toast.LENGTH_SHORT);
					}
				}				
			}				
		}
    };
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Cancelled results are ignored and the list stays open.
    	if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUST_CODE_MAKE_RINGTONE:
				// pass the ringtone chosen in the audition screen back to the caller
				setResult(Activity.RESULT_OK, data);
				finish();
			default:
				break;
			}
		}
    }

}
