/*
 * Shows a scrolling timeline of shows, either friends' or everyone's, filled first from local show
 * history and then from the network. Every load runs through GetTimeLineShowTask. Pull-to-refresh,
 * login broadcasts, the menu switch and attempToRefresh reach it through refreshTimeline, while
 * the list's next-page callback starts a task directly. The task chooses between local history and
 * loadShowList based on network state and its two timestamps, and writes fetched shows back into
 * history; its onPostExecute then replaces, prepends to or appends to the adapter. onCreate must
 * run first, because it builds the adapter, image fetcher and CacheLife that the view, receivers
 * and lifecycle methods use.
 */
package com.dorviria.show.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.adapter.TimeLineAdapter;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.cache.ImageCache;
import com.dorviria.show.cache.ImageFetcher;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Group;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.enums.IntentAction;
import im.momo.show.interfaces.MomoShowFactory;
import im.momo.show.interfaces.ShowException;
import im.momo.show.utils.CSBKFilter;
import im.momo.show.utils.CacheLife;
import im.momo.show.utils.android.DeviceUtil;
import im.momo.show.widget.CustomListView;

import java.util.List;

public class TimeLineFragment extends AbstractTimeLineFragment implements View.OnClickListener, AbsListView.OnScrollListener {
	private static final String TAG = "TimeLineFragment";
	private Context mContext = null;
	private CustomListView mListTimeLine = null;
	private TimeLineAdapter mTimeLineAdapter = null;
	/**
	 * True while the adapter holds shows read from local history rather than the network;
	 * refreshTimeline then asks for a full reload instead of only newer shows, and a full-load
	 * result clears it again.
	 */
	private volatile boolean mLoadCache = false;
	/**
	 * True until the first GetTimeLineShowTask runs; volatile because that task reads and clears
	 * it on its worker thread.
	 */
	private volatile boolean mIsFirst = true;
	private boolean duntShowEditorChoice = true;
    private ImageFetcher mImageFetcher;
	private boolean isFriend = false;
	private CacheLife mCacheLife;
	/**
	 * Keeps refreshTimeline to one running task at a time; onPostExecute clears it, and the
	 * next-page path does not check it.
	 */
	private boolean isPulling = false;
	/**
	 * Kept on the fragment so a recreated view can restore the next-page state in onCreateView.
	 */
	private boolean mCanLoadNext = false;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// On logout only the friends' timeline is emptied; everyone's timeline keeps its
			// items.
			if (isFriend){
				mTimeLineAdapter.clear();
			}
			
		}
	};
	
	private BroadcastReceiver mBroadcastReceiverLogin = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			mTimeLineAdapter.clear();
			refreshTimeline(false);
		}
	};

	private ServiceConnection mServiceConn = new ServiceConnection() {
		// Held so the gift listener can be removed on disconnect; onDestroy calls
		// onServiceDisconnected itself because unbinding a service does not trigger that callback.
		FileService fileService = null;
		public void onServiceDisconnected(ComponentName name) {
			Log.i("file_download", "Service Disconnected");
			if (fileService != null) {
				fileService
						.removeShowRefreshGiftListener(mRefreshShowGiftListener);
			}
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("file_download", "Service Connected");
			FileService.LocalBinder lb = (FileService.LocalBinder) service;
			fileService = lb.getService();
			fileService.addShowRefreshGiftListener(mRefreshShowGiftListener);
		}
	};
	private static final boolean EDITOR_ENABLE = false;

	private FileService.IRefreshShowGiftListener mRefreshShowGiftListener = new FileService.IRefreshShowGiftListener() {

		public void onRrefresh(long showId, long giftTotal, long giftMine) {
			Log.i(TAG, "showId:" + showId + " giftTotal:" + giftTotal
					+ " giftMine:" + giftMine);
			// Called when the file service reports new gift counts; the adapter updates the item
			// matching showId.
			mTimeLineAdapter.updateShowGift(showId, giftTotal, giftMine);
		}
	};

	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View ret = inflater.inflate(R.layout.time_line_fragment, null);

		mListTimeLine = (CustomListView) ret.findViewById(R.id.list_time_line);
		mListTimeLine.setOnStateScrollListener(this)
				.setAdapter(mTimeLineAdapter);

		
		mListTimeLine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}

		});

		// Only on the first view creation is the adapter seeded with up to 30 stored shows;
		// mLoadCache is set so the first refresh replaces them with a full load rather than
		// fetching only newer items.
		if (mIsFirst) {
			if (needCache()) {
				ShowManager sm = ShowManager.GetInstance();
				List<Show> showList = sm.getAllShowHistory(0, 30, isFriend);
				mTimeLineAdapter.setData(showList);
			}
			mLoadCache = true;
		} else {
			// A recreated view reuses the adapter's existing data and restores the next-page flag
			// from the last result.
			mTimeLineAdapter.notifyDataSetChanged();
			mListTimeLine.setAbleLoadNextPage(mCanLoadNext);
		}

		mListTimeLine
				.setonRefreshListener(new CustomListView.OnRefreshListener() {
					@Override
					public void onRefresh(boolean needToast) {
						refreshTimeline(needToast);
					}
				});

		mListTimeLine
				.setOnLoadNextPageListener(new CustomListView.OnLoadNextPageListener() {
					@Override
					public void onLoadNextPage() {
						long startTimestamp = mTimeLineAdapter.getStartTimestamp();
						// With endTimestamp 0 and the adapter's start timestamp above 0,
						// onPostExecute takes the older-page branch and appends with addBackData.
						long endTimestamp = 0;
						new GetTimeLineShowTask(mContext, startTimestamp, endTimestamp).execute();
					}
				});
		if (mIsFirst) {
			// The forced first refresh comes only after the refresh and next-page listeners are
			// attached.
			mListTimeLine.forceRefresh(true);
		}

		return ret;
	}


	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setHasOptionsMenu(true);
		mContext = getActivity();
		Intent intent = new Intent(mContext, FileService.class);
		// Paired with unbindService in onDestroy; the gift listener is added once the service
		// connects.
		mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(mContext, "template_thumb_130");
        // The fetcher, its cache parameters and CacheLife are built only while the fetcher is
        // null, so they are set up once.
        if(mImageFetcher == null){
        	Log.i(TAG, "init imageFetcher");
        	cacheParams.setMemCacheSizePercent(0.25f);
        	mImageFetcher = new ImageFetcher(getActivity(),
        			320);
            mImageFetcher.setLoadingImage(R.drawable.empty_photo);         
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
            mImageFetcher.setImageFadeIn(false);
            mCacheLife = new CacheLife(mImageFetcher, mContext);
        }else{
        	Log.i(TAG, "has init imageFetcher");
        }

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int pixelWidth = dm.widthPixels;
        //new timeline adapter
		mTimeLineAdapter = new TimeLineAdapter(getActivity(), mImageFetcher, pixelWidth);
		getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter(IntentAction.ACTION_LOGOUT));
		getActivity().registerReceiver(mBroadcastReceiverLogin, new IntentFilter(IntentAction.ACTION_LOGIN));
		
	}

	public void onResume(){
		super.onResume();
		Log.i(TAG, "onResume");
		mCacheLife.onResume();
		mTimeLineAdapter.notifyDataSetChanged();
	}
	public void onPause(){
		super.onPause();
		mCacheLife.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		try {
			mServiceConn.onServiceDisconnected(null);
			mContext.unbindService(mServiceConn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!needCache() ){
			mImageFetcher.clearDisk();
    	}
		
		mCacheLife.onDestroy();
		// Both receivers were registered on the activity in onCreate, so they are unregistered
		// from the same activity.
		getActivity().unregisterReceiver(mBroadcastReceiver);
		getActivity().unregisterReceiver(mBroadcastReceiverLogin);

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.time_line_fragment, menu);
		menu.findItem(R.id.menu_friend_time_line).setChecked(isFriend);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_friend_time_line) {
			// Friends' and everyone's shows swap: the list is emptied so the whole other one loads.
			setFriend(!isFriend).mTimeLineAdapter.clear();
			item.setChecked(isFriend);
			// switchTimeline goes through refreshTimeline, which does nothing while another
			// refresh is still running.
			switchTimeline();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if(mCacheLife!=null){
			// Image loading is paused only while the list is flinging, and resumed in every other
			// scroll state.
			if(scrollState == SCROLL_STATE_FLING){
				mCacheLife.onPauseWork(true);
			}else{
				mCacheLife.onPauseWork(false);
			}
		}
		
	}

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
    }

    //加载timeline，如果是管理模式则去拉全量数据，如果不是管理模式，则去会拉本地好友或者全部的数据
    @Override
	protected Group<Show> loadShowList(long startTimestamp, long endTimestamp, int limit) throws ShowException{
		// Managing mode needs everyone's timeline, an available CSBKFilter and
		// duntShowEditorChoice false; otherwise the list type is "relation" for friends and "all"
		// for everyone, with the same timestamps and limit.
		boolean manageFlag = isManage();
		return manageFlag ? MomoShowFactory.getSingleton().getMassList(
				startTimestamp, endTimestamp, limit) : 
					(isFriend ? MomoShowFactory.getSingleton().getShowList("relation", startTimestamp, endTimestamp, limit)
							:MomoShowFactory.getSingleton().getShowList("all",startTimestamp, endTimestamp, limit));		
	}
    
    //需要缓存
    @Override
	protected boolean needCache(){
		return true;
    }
	
	private boolean isManage() {
		return canManage() && !duntShowEditorChoice;
	}

	private boolean canManage() {
		return !isFriend && CSBKFilter.available();
	}

	private void resetFooterText(){
		// An empty adapter shows the no_items text in the footer; any item clears it.
		if(mTimeLineAdapter.getCount() < 1){
			mListTimeLine.setFooterText(mContext.getString(R.string.no_items));
		}else{
			mListTimeLine.setFooterText("");
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}


	public void switchTimeline() {
		refreshTimeline(false);
	}

	public void attempToRefresh() {
		// Refreshes only when the adapter exists and holds no shows, so calling it on a filled
		// list does nothing.
		if (mTimeLineAdapter != null && mTimeLineAdapter.getCount()<=0) {
			Log.i(TAG, "attempToRefresh()");
			refreshTimeline(false);
		}

	}
	
	/**
	 * 刷新列表的通用逻辑
	 */
	private void refreshTimeline(boolean needToast) {
		// The event is logged on every call, even when the fragment is detached or a refresh is
		// already running.
		StatisticsUtils.logEvent(Utils.getContext(), "pull_to_refresh_time_line");
		if (getActivity() != null) {
			long startTimestamp = 0;
			long endTimestamp = 0;
			// Both timestamps stay 0 while cached data is shown, so the task does a full load that
			// replaces the list.
			if (!mLoadCache) {
				//下拉刷新直接抓最新的，不传入previous
				endTimestamp = mTimeLineAdapter.getEndTimestamp();
			}
			if ( !isPulling) {
				isPulling = true;
				new GetTimeLineShowTask(getActivity(), startTimestamp, endTimestamp).execute();
				// Jumps to the top only when a task was actually started.
				mListTimeLine.setSelection(0);
			}
		}
	}
	
	public TimeLineFragment setFriend(boolean isFriend) {
		this.isFriend = isFriend;
		return this;
	}
	
	/**
	 * The timestamp pair selects the mode: both 0 is a full load, endTimestamp above 0 asks for
	 * newer shows, and startTimestamp above 0 asks for an older page of up to 30 shows.
	 */
	private class GetTimeLineShowTask extends AsyncTask<String, Void, List<Show>> {
		private Context context = null;
		private final int limit = 30;
		private long startTimestamp = 0;
		private long endTimestamp = 0;
		private String error = "";
		public GetTimeLineShowTask(Context context, long startTimestamp, long endTimestamp) {
			this.context = context;
			this.startTimestamp = startTimestamp;
			this.endTimestamp = endTimestamp;
		}

		@Override
		protected List<Show> doInBackground(String... params) {
			boolean networkAvailable = DeviceUtil.isNetworkConnected(context);
			ShowManager sm = ShowManager.GetInstance();
			List<Show> retShows = null;
			// When not on Wi-Fi, the very first task returns up to 30 stored shows without using
			// the network, even if mobile data is connected.
			if(mIsFirst){
				mIsFirst = false;
				if(!DeviceUtil.isWifiConnected(context)){
					retShows = sm.getAllShowHistory(startTimestamp, 30, isFriend);
					return retShows;
				}
			}

			// Offline, full and older-page loads fall back to stored history and mark the data as
			// cached; a newer-shows request, or any other timestamp pair, yields only an error
			// message.
			if (!networkAvailable) {
				if (startTimestamp == 0 && endTimestamp == 0) {
					retShows = sm.getAllShowHistory(startTimestamp, 30, isFriend);
					mLoadCache = true;
				}else if(endTimestamp > 0){
					error = context.getString(R.string.unfound_net_work);	
				}else if(startTimestamp > 0){
					retShows = sm.getAllShowHistory(startTimestamp, 30, isFriend);
					mLoadCache = true;
				}else{
					error = context.getString(R.string.unfound_net_work);	
				}
			} else {
				error = null;
				isManage();
				try {
					retShows = loadShowList(startTimestamp, endTimestamp, limit);
				} catch (ShowException e) {
					// An empty exception message is replaced by a fixed fallback text, so a failed
					// request still produces a toast.
					error = TextUtils.isEmpty(e.getMessage()) ? "请求异常，请重试" : e.getMessage();
				}
				if (retShows != null) {
					// Each fetched show is written to local history under the current friend flag,
					// and later offline loads read it back.
					if (needCache()) {
						for (Show show : retShows) {
							ShowManager.GetInstance().addShowHistory(show, isFriend);
						}
					}
				}	
			}
			return retShows;
		}

		@Override
		protected void onPostExecute(List<Show> shows) {
			// Clearing isPulling first lets the next refresh start, whatever the result.
			isPulling = false;
			mListTimeLine.onRefreshComplete();
			if (shows != null) {
				if(endTimestamp > 0){
					// Example: a newer-shows refresh that returns 30 shows replaces the whole list
					// and enables paging, while one that returns 5 puts those 5 in front of the
					// current items.
					if(shows.size() >= limit){
						mCanLoadNext = true;
						mListTimeLine.setAbleLoadNextPage(mCanLoadNext);
						mTimeLineAdapter.setData(shows);
					}else{
						mTimeLineAdapter.addFrontData(shows);
					}
				}else if(startTimestamp > 0){
					Log.i(TAG, "startTimestamp: "+startTimestamp + " size: " + shows.size() + " limit "+limit);
					// An older page of exactly 30 allows another page; a page of 12 disables
					// further paging.
					mCanLoadNext = shows.size() < limit ? false : true;
					mListTimeLine.setAbleLoadNextPage(mCanLoadNext);
					mTimeLineAdapter.addBackData(shows);
				}else{
					if(mLoadCache){
						mLoadCache = false;
					}
					Log.i(TAG, "startTimestamp is empty:  size: " + shows.size() + " limit "+limit);
					mCanLoadNext = shows.size() < limit ? false : true;
					mListTimeLine.setAbleLoadNextPage(mCanLoadNext);
					mTimeLineAdapter.setData(shows);
				}
			} else {
				// A null result with an empty or null error shows nothing, and the list keeps its
				// items.
				if(!TextUtils.isEmpty(error)){
					Utils.displayToast(error, Toast.LENGTH_SHORT);
				}
			}
			// These steps run after every result, errors included, so the managing flag, next-page
			// loading state and footer text follow the adapter.
			mTimeLineAdapter.setManaging(isManage());
			mListTimeLine.setNotLoadingNextpage();
			resetFooterText();
			super.onPostExecute(shows);
		}

		@Override
		protected void onPreExecute() {
		}
	}
}
