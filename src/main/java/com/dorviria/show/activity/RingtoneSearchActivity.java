/*
 * Lets the user pick a ringtone, either by browsing a grid of tags or by keyword search, and hands
 * the choice back to the caller through setResult. onCreate fills the grid right away from
 * RingtoneTagManager's stored tags plus three fixed entries. If a network is active, it also
 * starts GetTagListTask, which stores the server's tags and rebuilds the grid only when they
 * differ from what is shown. The search button runs SearchRingtoneTask, which shows matches in a
 * list with a footer button for BaiduMusicSearchActivity. Any RESULT_OK from an activity started
 * here is passed on, and this activity finishes.
 */
package com.dorviria.show.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.adapter.RingtoneListAdapter;
import com.dorviria.show.adapter.RingtoneTagListAdapter;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.RingtoneTagManager;
import com.dorviria.show.cache.ImageCache;
import com.dorviria.show.cache.ImageFetcher;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.parser.json.TagParser;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.types.Tag;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.utils.CacheLife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks from the search button and from the footer button that is added to the result
 * list after the first search.
 */
public class RingtoneSearchActivity extends BaseActivity implements OnItemClickListener, OnClickListener {
	private static final String TAG = "RingtoneTagListFragment";
	/**
	 * onActivityResult handles all three request codes the same way, so they only tell apart which
	 * screen returned.
	 */
	public static final int REQUST_CODE_MAKE_RINGTONE = 1;
	public static final int REQUST_CODE_SEARCH_MUSIC_FROM_BAIDU = 2;
	public static final int REQUST_CODE_SELECT_RINGTONE_TO_MAKE_RINGTONE = 3;
	
	/**
	 * Subdirectory name passed to ImageCacheParams for the thumbnail disk cache.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
    private ImageFetcher mImageFetcher = null;
    private int mImageThumbSize;
    /**
     * Created inside the try in onCreate; it forwards this activity's resume, pause and destroy
     * events to the image fetcher.
     */
    private CacheLife mCacheLife;
    
    private GridView mGridTagList = null;
    private ListView mListSearch = null;
    private EditText mTxtSearch = null;
    private Button mBtnBaiduSearch = null;
    private Button mBtnSearch = null; 
    private View mLayoutFooter = null;
    /**
     * The last query as typed, trimmed but not URL-encoded; the footer button and the empty-result
     * redirect send this text on to BaiduMusicSearchActivity.
     */
    private String mKeywords = "";
    private LayoutInflater mInflater;
    private RingtoneListAdapter mAdapter = null;
    private RingtoneTagListAdapter mTagListAdapter = null;
    
    /**
     * Kept as fields so onDestroy can cancel them and onClick can check the search task's state
     * before starting another.
     */
    private GetTagListTask mGetTagListTask = null;
    private SearchRingtoneTask mSearchRingtoneTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_search_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.chooser_ringtone_gallery));
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapter = new RingtoneListAdapter(mInflater, mOnOptionListener);
		
		mListSearch = (ListView) findViewById(R.id.list_search);
		mTxtSearch = (EditText) findViewById(R.id.txt_search);
		// Shows the search button only when the trimmed text is non-empty, so input made only of
		// spaces keeps it hidden.
		mTxtSearch.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String searchKeywords = s.toString().trim();
				if(TextUtils.isEmpty(searchKeywords)){
					mBtnSearch.setVisibility(View.GONE);
				}else{
					mBtnSearch.setVisibility(View.VISIBLE);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
		
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mBtnSearch.setOnClickListener(this);
		mBtnSearch.setVisibility(View.GONE);
		
		mListSearch.setOnItemClickListener(this);
        // The result list starts hidden and the tag grid is shown; onPostExecute and onBackPressed
        // switch between the two.
        mListSearch.setVisibility(View.GONE);

		// If any cache setup step throws, only the stack trace is printed and the fields not yet
		// assigned stay null; the tag adapter then receives whatever mImageFetcher holds.
		try{
	        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

	        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
	        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of mem class
	        
	        mImageFetcher = new ImageFetcher(RingtoneSearchActivity.this, mImageThumbSize);
	        mImageFetcher.setLoadingImage(R.drawable.ic_default_picture);
	        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	        mImageFetcher.setImageFadeIn(false);
	        mCacheLife = new CacheLife(mImageFetcher,RingtoneSearchActivity.this);
		}catch(Exception e){
			e.printStackTrace();
		}
        // The display width in pixels is handed to the tag adapter.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mGridTagList = (GridView) findViewById(R.id.grid_list);
        mTagListAdapter = new  RingtoneTagListAdapter(RingtoneSearchActivity.this,mImageFetcher,dm.widthPixels);
        mGridTagList.setVisibility(View.VISIBLE);
        mGridTagList.setAdapter(mTagListAdapter);
        mGridTagList.setOnItemClickListener(new OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Type 3 is the fixed entry added in initGridView: it needs an active network and
        		// opens BaiduMusicSearchActivity with a single space as the keyword. Every other
        		// tag is serialized by TagParser into the "tag" extra for RingtoneActivity; if
        		// serialization throws, nothing is opened.
        		Tag tag = (Tag) mTagListAdapter.getItem(position);
        		if(tag != null){
	        		if(tag.getType() == 3){
	        			if(HttpToolkit.getActiveNetWorkName(RingtoneSearchActivity.this) == null){
	        		    	Utils.displayToast(R.string.unfound_net_work, Toast.LENGTH_SHORT);
	        			}else{
		    				Intent intent = new Intent(RingtoneSearchActivity.this, BaiduMusicSearchActivity.class);
		    				intent.putExtra(BaiduMusicSearchActivity.EXTARS_KEYWORDS, " ");
		    				startActivityForResult(intent, REQUST_CODE_SEARCH_MUSIC_FROM_BAIDU);
	    				}
	        		}else{
	        			try{
	        				Intent intent = new Intent(RingtoneSearchActivity.this, RingtoneActivity.class);
	        				String ringtoneTag = (new TagParser()).toJSONObject(tag).toString();
		        			intent.putExtra("tag", ringtoneTag);
		        			startActivityForResult(intent, REQUST_CODE_SELECT_RINGTONE_TO_MAKE_RINGTONE);
	        			}catch(Exception e){
	        				e.printStackTrace();
	        			}
	        		}
        		}
        	}
		});
        
        // Shows the locally stored tags at once, before any network response, so the grid is never
        // empty while the fetch runs.
        initGridView(null);
        
        // Without an active network the tag list is not refreshed and the stored tags remain.
        if(HttpToolkit.getActiveNetWorkName(this) != null){
	        mGetTagListTask = new GetTagListTask();
	        mGetTagListTask.execute();
        }
	}
	
	@Override
	public void onResume() {
		mCacheLife.onResume();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		mCacheLife.onPause();
		super.onPause();
	}
	
	/**
	 * A null argument means loading from RingtoneTagManager, and a null from there becomes an
	 * empty list. The three fixed tags are each inserted at index 0 in reverse order, so [A, B]
	 * becomes [friend(1), mine(2), baidu(3), A, B]. The list passed in is modified in place.
	 */
	private void initGridView(List<Tag> tagList){
		if(tagList == null){
			tagList = RingtoneTagManager.GetInstance().getAllTag();
			if(tagList == null){
				tagList = new ArrayList<Tag>();
			}
		}
		
		Tag friendTag = new Tag();
		friendTag.setType(1);
		friendTag.setName(Utils.getContext().getString(R.string.friend_ringtone_tag));
		
		Tag mineTag = new Tag();
		mineTag.setType(2);
		mineTag.setName(Utils.getContext().getString(R.string.mine_ringtone_tag));
		
		Tag baiduTag = new Tag();
		baiduTag.setType(3);
		baiduTag.setName(Utils.getContext().getString(R.string.baidu_ringtone_tag));
		
		tagList.add(0,baiduTag);
		tagList.add(0,mineTag);
		tagList.add(0,friendTag);
		mTagListAdapter.setData(tagList);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home item closes the activity; any other item is left to the superclass.
        boolean ret = true;
        switch(item.getItemId()) {
            case android.R.id.home: {
                finish();
            } break;
            default: ret = super.onOptionsItemSelected(item); break;
        }
        return ret;
    }

	public void onClick(View v) {
		switch(v.getId()) {
			// Sends the original, unencoded keywords rather than the '&'-joined form sent to the
			// server.
			case R.id.btn_baidu_search: {
				Intent intent = new Intent(this, BaiduMusicSearchActivity.class);
				intent.putExtra(BaiduMusicSearchActivity.EXTARS_KEYWORDS, mKeywords);
				startActivityForResult(intent, REQUST_CODE_SEARCH_MUSIC_FROM_BAIDU);
			} break;
			case R.id.btn_search:{
				String keywords = mTxtSearch.getText().toString().trim();
				if(TextUtils.isEmpty(keywords)){
					Utils.displayToast(getString(R.string.search_tip), Toast.LENGTH_SHORT);
				}else{
					mKeywords = keywords;
					// Each word is URL-encoded, and both the ASCII space and the full-width space
					// between words become '&' in the request; mKeywords keeps the original
					// spacing for the footer search.
					keywords = Uri.encode(keywords, " 　").replace(" ", "&").replace("　", "&");
					Utils.hideKeyboard(this, mTxtSearch);
					// An AsyncTask can execute only once, so a finished task is replaced by a new
					// one. While a search is running, another click is ignored and its keywords
					// are not searched.
					if(mSearchRingtoneTask == null){
						mSearchRingtoneTask = new SearchRingtoneTask(this,keywords);
						mSearchRingtoneTask.execute();
					}else{
						if (mSearchRingtoneTask.getStatus() == AsyncTask.Status.PENDING) {
				            //My AsyncTask has not started yet
							mSearchRingtoneTask.execute();
						}else if (mSearchRingtoneTask.getStatus() == AsyncTask.Status.RUNNING) {
				            //My AsyncTask is currently doing work in doInBackground()
				        }else{
				        	mSearchRingtoneTask = new SearchRingtoneTask(this,keywords);
							mSearchRingtoneTask.execute();
				        }
					}
				}
			}break;
		} 
	}
	
	/**
	 * Callbacks from the result list's rows; each serializes the ringtone with RingtoneInfoParser
	 * into a "ringtone" extra and shows a toast if that fails.
	 */
	private RingtoneListAdapter.OnOptionListener mOnOptionListener = new RingtoneListAdapter.OnOptionListener() {
		
		// Returns the chosen ringtone to the caller and finishes. For a null ringtone only the
		// event is logged.
		public void onSetting(RingtoneInfo ringtone) {
			StatisticsUtils.logEvent(Utils.getContext(), "show_ringtone_selected");
			if (ringtone != null) {
            	try{
	            	Intent i = new Intent();
	            	String ringtoneString = (new RingtoneInfoParser()).toJSONObject(ringtone).toString();
	            	i.putExtra("ringtone", ringtoneString);
	            	setResult(RESULT_OK, i);
	            	RingtoneSearchActivity.this.finish();
	            } catch(JSONException e) {
	            	e.printStackTrace();
	        		Utils.displayToast(R.string.parse_ringtone_error, Toast.LENGTH_SHORT);
	            }
            }
		}

		public void onRename(RingtoneInfo ringtone) {
		}

		@Override
		public void onAudition(RingtoneInfo ringtone) {
			StatisticsUtils.logEvent(Utils.getContext(), "show_ringtone_audition");
			if (ringtone != null) {
            	if(ringtone != null) {
            		try{
        				Intent intent = new Intent(RingtoneSearchActivity.this,MakeRingtoneActivity.class);
        				String ringtoneString = (new RingtoneInfoParser()).toJSONObject(ringtone).toString();
        				intent.putExtra("ringtone", ringtoneString);
        				startActivityForResult(intent, REQUST_CODE_MAKE_RINGTONE);
        			} catch(JSONException e) {
        	            	e.printStackTrace();
        	        		Utils.displayToast(R.string.parse_ringtone_error, Toast.LENGTH_SHORT);
        			}
            	}
            }
		}
    };
    
    /**
     * onPreExecute shows a progress dialog, doInBackground runs the GET on a worker thread, and
     * onPostExecute updates the views. A null result means the server did not report success; a
     * non-null result, even an empty one, counts as a completed search.
     */
    private class SearchRingtoneTask extends AsyncTask<Void, Void, List<RingtoneInfo>> {
		private Context mContext = null;
		private String mKeyWords = "";
		private String mError = "";
		private ProgressDialog mProgressDlg = null;
		
		public SearchRingtoneTask(Context context,String keyWords) {
			mContext = context;
			mKeyWords = keyWords;
		}
		
		@Override
		protected List<RingtoneInfo> doInBackground(Void... params) {
			List<RingtoneInfo> ringtoneList = null;
			// Cleared so an error from an earlier run is not shown again.
			mError = "";
			int logined = GlobalManager.hasLogined() ? 1 : 0;
			// For the query "rock pop" while logged in, the URL ends "?logged_in=1&key=rock&pop".
			String url = RequestUrl.RESOURCE_SEARCH_RING + "?logged_in=" + logined;
			// The keywords arrive URL encoded, with '&' between the words.
			url += "&key=" + mKeyWords;
			HttpToolkit http = new HttpToolkit(url);
			int code = http.DoGet();
			final String response = http.GetResponse();
			Log.i(TAG, "code: " + code + " response:" + response);
	    	if (code == HttpToolkit.SERVER_SUCCESS) {
            	try {
            		// The list is created before parsing, so a response that is not a JSON array
            		// yields an empty list, and onPostExecute treats that as "no matches". Entries
            		// that fail to parse are skipped one by one.
            		ringtoneList = new ArrayList<RingtoneInfo>();
            		JSONArray jArray = new JSONArray(response);
            		int length = jArray.length();
            		for(int i = 0; i < length;i++){
            			try{
	            			JSONObject json = jArray.optJSONObject(i);
	            			RingtoneInfo ringtoneInfo = (new RingtoneInfoParser()).parse(json);
	            			ringtoneList.add(ringtoneInfo);
            			}catch(JSONException e) {
            				e.printStackTrace();
            			}
            		}
            	}catch(JSONException e) {
                    e.printStackTrace();
                }
            }else{
               // On a non-success code the server's "error" field becomes the toast text; if the
               // body is not JSON, mError stays empty and no message is shown.
               try {
            	   JSONObject json = new JSONObject(response);
            	   mError = json.optString("error");
               } catch (JSONException e) {
                   e.printStackTrace();
               }
            }
	    	
			return ringtoneList;
		}
		
		@Override
		protected void onPostExecute(List<RingtoneInfo> list) {
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
			}
			
			if (list != null) {
				mAdapter.setData(list);
				// The footer is inflated and attached only once, on the first non-null result. It
				// is added before setAdapter, the order that ListView requires for footers on
				// older platform versions.
				if(mListSearch.getFooterViewsCount() == 0){
					mLayoutFooter = mInflater.inflate(R.layout.ringtone_search_footer, null);
					mBtnBaiduSearch = (Button) mLayoutFooter.findViewById(R.id.btn_baidu_search);
					mBtnBaiduSearch.setOnClickListener(RingtoneSearchActivity.this);
					mListSearch.addFooterView(mLayoutFooter);
				}
				
				if(mLayoutFooter != null){
					mListSearch.setAdapter(mAdapter);
				}
				
				// With no matches, the list is hidden, the grid is shown again, and the query is
				// passed straight on to BaiduMusicSearchActivity.
				if(list.size() == 0){
					mGridTagList.setVisibility(View.VISIBLE);
					mListSearch.setVisibility(View.GONE);
					Intent intent = new Intent(RingtoneSearchActivity.this, BaiduMusicSearchActivity.class);
    				intent.putExtra(BaiduMusicSearchActivity.EXTARS_KEYWORDS, mKeywords);
    				startActivityForResult(intent, REQUST_CODE_SEARCH_MUSIC_FROM_BAIDU);
				}else{
					mGridTagList.setVisibility(View.GONE);
					mListSearch.setVisibility(View.VISIBLE);
				}
		   } else {
			   // A failed request with no server message leaves the screen unchanged and shows
			   // nothing.
			   if(!TextUtils.isEmpty(mError)){
				   Utils.displayToast(mError, Toast.LENGTH_SHORT);
			   }
		   }
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled by the user. It is dismissed in onPostExecute, or in
			// onDestroy if the activity goes away first.
			mProgressDlg = ProgressDialog.show(mContext, null, "正在搜索...");
			mProgressDlg.setCancelable(false);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
	        if(requestCode == REQUST_CODE_MAKE_RINGTONE){
				setResult(RESULT_OK, data);
				finish();
			}else if(requestCode == REQUST_CODE_SEARCH_MUSIC_FROM_BAIDU){
				setResult(RESULT_OK, data);
				finish();
			}else if(requestCode == REQUST_CODE_SELECT_RINGTONE_TO_MAKE_RINGTONE){
				setResult(RESULT_OK, data);
				finish();
			}
        }
    }
	
	@Override
	public void onBackPressed() {
		// The first back press returns from the results to the tag grid, and the next one leaves
		// the activity.
		if(mListSearch.isShown()){
			mListSearch.setVisibility(View.GONE);
			mGridTagList.setVisibility(View.VISIBLE);
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy(){
		mCacheLife.onDestroy();
		if(mGetTagListTask != null){
			mGetTagListTask.cancel(true);
		}
		
		if(mSearchRingtoneTask != null){
			mSearchRingtoneTask.cancel(true);
			if(mSearchRingtoneTask.mProgressDlg != null){
				mSearchRingtoneTask.mProgressDlg.dismiss();
			}
		}
		
		mLayoutFooter = null;
		super.onDestroy();
	}
	
	/**
	 * Fetches the server's tag list, saves it in RingtoneTagManager, and asks onPostExecute to
	 * rebuild the grid only when it differs from the type-0 tags already shown.
	 */
	private class GetTagListTask extends AsyncTask<Void, Void, List<Tag>> {  
		private String error = "";
		private boolean needRefresh = false;
		
		@Override
		protected List<Tag> doInBackground(Void... params) {
			// Reset on every run so a previous result cannot force a rebuild.
			needRefresh = false;
			int logined = GlobalManager.hasLogined() ? 1 : 0;
			String url = RequestUrl.RESOURCE_TAG_RING + "?logged_in=" + logined;
			HttpToolkit http = new HttpToolkit(url);
			int code = http.DoGet();
			final String response = http.GetResponse();
			Log.i(TAG, "code: " + code + " response:" + response);
	    	if (code == HttpToolkit.SERVER_SUCCESS) {
	    		List<Tag> tagList = null;
            	try {
            		tagList = new ArrayList<Tag>();
            		JSONArray jArray = new JSONArray(response);
            		int length = jArray.length();
            		
            		// Maps the name to the image URL for each shown tag of type 0. The fixed
            		// entries of types 1 to 3 are left out, so they never trigger a refresh.
            		List<Tag> showTagList = mTagListAdapter.getData();
        			Map<String, String> showTagMap = new HashMap<String, String>();
            		try{
	        			for(Tag tag : showTagList){
	        				if(tag.getType() == 0){
	        					showTagMap.put(tag.getName(), tag.getImageUrl());
	        				}
	        			}
            		}catch(Exception e){
            			e.printStackTrace();
            		}
            		
            		// An empty map means no server tags are shown yet, so any successful response
            		// rebuilds the grid.
            		if(showTagMap.keySet().size() < 1){
            			needRefresh = true;
            		}
            		
            		for(int i = 0; i < length;i++){
            			JSONObject tagJson = jArray.getJSONObject(i);
            			Tag tag = (new TagParser()).parse(tagJson);
            			try{
	            			// Once one tag differs, later tags skip the comparison; every parsed
	            			// tag is still added to the list. Null names or image URLs are
	            			// compared as values.
	            			if(!needRefresh){
		            			// Example: shown {A: u1}; the server sends A with u2, so the URLs
		            			// differ and the grid is rebuilt. If the server sends A with u1,
		            			// nothing changes.
		            			if(!showTagMap.containsKey(tag.getName())){
		            				needRefresh = true;
		            			}else if(!TextUtils.equals(showTagMap.get(tag.getName()), tag.getImageUrl())){
		            				needRefresh = true;
		            			}
	            			}
            			}catch(Exception e){
            				
            			}
            			tagList.add(tag);
            		}
            		
            		// The stored tags are replaced even when no rebuild is needed. If reading any
            		// entry throws, this step is skipped, but the tags parsed so far are still
            		// returned.
            		RingtoneTagManager rtm = RingtoneTagManager.GetInstance();
            		rtm.replaceAllTag(tagList);
            	}catch(JSONException e) {
                    e.printStackTrace();
                }
            	
            	return tagList;
            }else{
               try {
            	   JSONObject json = new JSONObject(response);
                   error = json.optString("error");
               } catch (JSONException e) {
                   e.printStackTrace();
               }
            }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(List<Tag> list) {
			// A null list means the request did not succeed, and only the server's error text is
			// logged.
			if (list != null) {
				if(needRefresh){
					initGridView(list);
				}
		   } else {
			   Log.e(TAG, "get ringtone tag list error:" + error);
		   }
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
