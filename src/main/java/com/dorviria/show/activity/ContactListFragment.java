/*
 * Shows a pull-to-refresh grid of contact shows and keeps it in step with a bound FileService, two
 * broadcasts and server data. refresh() drives two background tasks. GetLatestShowTask can first
 * publish the cached list, then merge the server's latest shows with cached ones and put synthetic
 * entries on top: the xiaomi show, a recommended contact and a "more contacts" entry.
 * GetXiaoMiShowTask fetches that single xiaomi show separately. Phone numbers are matched
 * everywhere by a lookup key, the last nine digits reversed. mCallLogMap holds the call-log
 * candidates left after filtering, so later picks of the recommended contact can reuse them.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.adapter.ContactListAdapter;
import com.dorviria.show.buss.BlockContactListTask;
import com.dorviria.show.buss.BlockContactManager;
import com.dorviria.show.buss.BlockContactTask;
import com.dorviria.show.buss.CallHistoryManager;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.cache.ImageCache;
import com.dorviria.show.cache.ImageFetcher;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.parser.json.UserParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.CallLogInfo;
import com.dorviria.show.types.ContactBrief;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.User;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.enums.IntentAction;
import im.momo.show.enums.RequestCode;
import im.momo.show.utils.CacheLife;
import im.momo.show.utils.ShowUtil;
import im.momo.show.utils.android.DeviceUtil;
import im.momo.show.widget.PullToRefreshGridView.CustomGridView;
import im.momo.show.widget.PullToRefreshGridView.PullToRefreshView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own grid item click and long-click listener, so the adapter's item type picks what
 * each tap does.
 */
public class ContactListFragment extends Fragment implements
		AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener, View.OnClickListener {
	private final static String TAG = "ContactListFragment";
	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Set to the host activity in onCreate; the tasks, service binding and dialogs use it
	 * afterwards.
	 */
	private Context mContext = null;

	private PullToRefreshView mPullToRefreshView;
	private CustomGridView mContactListGrid;
	private ContactListAdapter mAdapter;
	/**
	 * Kept so refresh() can tell whether a load is pending, running or finished and start at most
	 * one at a time.
	 */
	private GetLatestShowTask mGetLatestShowTask = null;
	private GetXiaoMiShowTask mGetXiaoMiShowTask=null;
	/**
	 * Keyed by lookup key; the field is only ever replaced with a fresh copy, never shared with
	 * the map a task is still filtering.
	 */
	private volatile Map<String, CallLogInfo> mCallLogMap=new HashMap<String, CallLogInfo>();
	/**
	 * onCreateView can run several times for one fragment instance, so this flag makes the
	 * automatic first load happen only once.
	 */
	private boolean mIsFirst=true;
	/**
	 * Reused so a second confirmation does not start another block request while one is still
	 * unfinished.
	 */
	private BlockContactTask mBlockContactTask=null;

	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	
	/**
	 * Forwards the fragment's resume, pause and destroy events to the image fetcher's cache.
	 */
	private CacheLife mCacheLife;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The adapter, listeners and image fetcher used below are all built in onCreate, which
		// runs before this method.
		Log.i(TAG, "onCreateView");
		View contactListView = inflater.inflate(R.layout.contact_list_fragment,
				null);
		mPullToRefreshView = (PullToRefreshView) contactListView
				.findViewById(R.id.main_pull_refresh_view);

		mContactListGrid = (CustomGridView) contactListView
				.findViewById(R.id.grid_list);
		mContactListGrid.setAdapter(mAdapter);
		mContactListGrid.setOnItemClickListener(this);
		mContactListGrid.setOnItemLongClickListener(this);
		mPullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view,
							boolean value) {
						// The header's boolean is passed as loadCache, so the view decides whether
						// the cached list is shown first.
						refresh(value);
					}
				});
		// When the view is rebuilt while a load is still running, scrolling is locked and the
		// header is put back into its refreshing state. onPostExecute then releases both, as it
		// would for a fresh load.
		if (null != mGetLatestShowTask) {
			if (mGetLatestShowTask.getStatus() == AsyncTask.Status.RUNNING) {
				mContactListGrid.setScrollEnable(false);
				mPullToRefreshView.forceRefresh(false);
			}
		}
		// On the first view only: a toast warns when no network is active. On Wi-Fi the load
		// starts through the pull-to-refresh view. Otherwise refresh(true) is called directly,
		// which shows the cached list before asking the server.
		if (mIsFirst) {
			mIsFirst=false;
			if(HttpToolkit.getActiveNetWorkName(getActivity())==null){
				Utils.displayToast(mContext.getString(R.string.unfound_net_work),Toast.LENGTH_SHORT);
			}
            if(DeviceUtil.isWifiConnected(getActivity())){
                mPullToRefreshView.forceRefresh(true);
            }else{
                refresh(true);
            }
		}
		return contactListView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated");
	}
	
	public void onResume() {		
		Log.i(TAG, "onResume");		
		super.onResume();
		// The cache helper follows the fragment's visibility through these lifecycle callbacks.
		mCacheLife.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		setHasOptionsMenu(true);
		// Must be set before the bindService call and the image setup below, which both use it.
		mContext=getActivity();
		//bind service
		Intent serviceIntent=new Intent(mContext, FileService.class);	
		// BIND_AUTO_CREATE starts FileService if needed; the listeners are attached only once
		// onServiceConnected runs.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		// Thumbnail size, spacing and the image cache come from resources; a failure is only
		// logged.
		try{
			mImageThumbSize = getResources().getDimensionPixelSize(
					R.dimen.image_thumbnail_size);
			mImageThumbSpacing = getResources().getDimensionPixelSize(
					R.dimen.image_thumbnail_spacing);
	
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContext, IMAGE_CACHE_DIR);
	        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
	        mImageFetcher = new ImageFetcher(mContext, mImageThumbSize);
	        mImageFetcher.setLoadingImage(R.drawable.ic_default_picture);
	        FragmentActivity fragmentActivity=getActivity();
	        // The image cache is registered with the activity's fragment manager.
	        mImageFetcher.addImageCache(fragmentActivity.getSupportFragmentManager(), cacheParams);	
	        mImageFetcher.setImageFadeIn(false);	
	        
	        // Wraps the fetcher so its cache follows the lifecycle callbacks above.
	        mCacheLife=new CacheLife(mImageFetcher,mContext);
		}catch(Exception e){
			e.printStackTrace();
		}
			
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The adapter gets the screen width in pixels along with the image fetcher.
		mAdapter = new ContactListAdapter(mContext,mImageFetcher,dm.widthPixels);
        // Both receivers are unregistered in onDestroy. A show-change broadcast reloads from
        // cache, and a login broadcast reloads from the server.
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter(IntentAction.ACTION_CONTACT_SHOW_CHANGED));
        getActivity().registerReceiver(mBroadcastReceiverLogin, new IntentFilter(IntentAction.ACTION_LOGIN));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		try{
			// unbindService does not call onServiceDisconnected itself, so it is called by hand
			// first to detach the three listeners from the service.
			mServiceConn.onServiceDisconnected(null);
			mContext.unbindService(mServiceConn);
		}catch(Exception e){
			e.printStackTrace();
		}
		mCacheLife.onDestroy();
		// These match the two registerReceiver calls in onCreate.
		getActivity().unregisterReceiver(mBroadcastReceiver);
		getActivity().unregisterReceiver(mBroadcastReceiverLogin);
	}
	
	public void onPause() {		
		super.onPause();
		Log.i(TAG, "onPause");
		mCacheLife.onPause();
	}

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads with loadCache true, so the cached list is shown again before the server
            // request.
            refresh(true);
        }
    };
    private BroadcastReceiver mBroadcastReceiverLogin = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Empties the grid before reloading, so entries shown before the login stay hidden
            // while refresh(false) asks the server.
            mAdapter.clear();
            refresh(false);
        }
    };

	/**
	 * fileService is kept between connect and disconnect, so the same instance can drop the
	 * listeners it was given.
	 */
	private  ServiceConnection mServiceConn=new ServiceConnection(){
		FileService fileService=null;

		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			  Log.i("file_download", "Service Connected");
			  FileService.LocalBinder localBinder=(FileService.LocalBinder) boundService;
			  fileService=localBinder.getService();
			  // Three listeners are attached: show/praise updates, per-contact refresh or full
			  // reload, and login status.
			  fileService.addShowUpdateListener(mShowUpdateListener);
			  fileService.setRefreshContactListShowListener(mRefreshContactShowListener);
			  fileService.addLoginStatusListener(mLoginStatusListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName unboundService) {
			// Guards against a disconnect call, such as the one made in onDestroy, before any
			// connection was made.
			if(null!=fileService){
				fileService.removeShowUpdateListener(mShowUpdateListener);
				fileService.removeLoginStatusListener(mLoginStatusListener);
				fileService.setRefreshContactListShowListener(null);
			}
		}
	};
	
	private BlockContactListTask mBlockContactListTask=null;
	/**
	 * When the fetched block list contains the current recommendation, a new one is picked from
	 * mCallLogMap. For example, a blocked "13812345678" gives key "876543218"; if the
	 * recommendation has the same key, it is replaced.
	 */
	private BlockContactListTask.BlockContactListResultListener mBlockListListener=new BlockContactListTask.BlockContactListResultListener(){
		@Override
		public void onResult(boolean success, List<String> blockList) {
			if(success&&(null!=blockList)){
				if(null!=mAdapter){
					String recommendPhone=mAdapter.getCurrentRecommendNumber();
					// Recommendations shorter than nine characters cannot form a key and are left
					// untouched.
					if(!TextUtils.isEmpty(recommendPhone)&&recommendPhone.length()>=9){
						String recommendLookupKey=new StringBuffer(recommendPhone).reverse().toString();
						recommendLookupKey=recommendLookupKey.substring(0, 9);
						List<String> lookupList=new ArrayList<String>();
						// Block numbers are turned into distinct lookup keys; numbers shorter than
						// nine characters are skipped.
						for(String phone:blockList){
							if(!TextUtils.isEmpty(phone)&&phone.length()>=9){
								String lookupKey=new StringBuffer(phone).reverse().toString();
								lookupKey=lookupKey.substring(0, 9);
								if(!lookupList.contains(lookupKey)){
									lookupList.add(lookupKey);
								}
							}
						}
						if(lookupList.contains(recommendLookupKey)){
							int count=0;
							// The cap of 10 is taken from the whole map, but the random range is
							// also limited by how many entries survive the block filter. With 15
							// map entries and 12 survivors, nextInt(10) is used; with 5 entries
							// and 3 survivors, nextInt(3).
							if(mCallLogMap.size()>10){
								count=10;
							}else{
								count=mCallLogMap.size();
							}						
							Collection<CallLogInfo> keyset = mCallLogMap.values();
							List<CallLogInfo> recommendCallLogList=new ArrayList<CallLogInfo>();
							for(CallLogInfo callLogInfo:keyset){
								try{
									// Call-log entries whose key is blocked are left out of the
									// candidate list.
									if(!lookupList.contains(callLogInfo.getLookupKey())){
										recommendCallLogList.add(callLogInfo);
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}	
							String phone="";
							String name="";
							if(recommendCallLogList.size()>0){
								Random random=new Random(System.currentTimeMillis());
								int index=random.nextInt(Math.min(count,recommendCallLogList.size()));
								CallLogInfo callLogInfo=recommendCallLogList.get(index);
								name=callLogInfo.getName();
								phone=callLogInfo.getNumber();
								// A leading "+86" or "86" is stripped, so "+8613812345678" becomes
								// "13812345678".
								if(phone.startsWith("+86")){
									phone=phone.substring(3);
								}else if(phone.startsWith("86")){
									phone=phone.substring(2);
								}
							}
							// The new pick is saved in ConfigHelper, so addExtendDisplayShow
							// reuses it on the next cached load. When no candidate remains, the
							// recommendation entry is removed.
							if(!TextUtils.isEmpty(phone)){								
								ConfigHelper ch=ConfigHelper.getInstance(Utils.getContext());
								ch.saveKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NAME, name);
								ch.saveKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NUMBER, phone);
								mAdapter.updateRecommend(0, name, phone);
							}else{
								mAdapter.removeRecommend();
							}
						}
					}
				}
			}
		}
		
	};
	private FileService.ILoginStatusListener mLoginStatusListener=new FileService.ILoginStatusListener(){
		@Override
		public void onListener() {
			// Fetches the block list after login. An unfinished task is reused, and only a PENDING
			// one is started. A finished task is replaced, because an AsyncTask instance can
			// execute only once.
			if(GlobalManager.hasLogined()){
				if((null!=mBlockContactListTask)&&(mBlockContactListTask.getStatus()!=AsyncTask.Status.FINISHED)){
					if((null!=mBlockContactListTask)&&(mBlockContactListTask.getStatus()==AsyncTask.Status.PENDING)){
						mBlockContactListTask.execute();
					}
				}else{
					mBlockContactListTask=new BlockContactListTask(mContext,mBlockListListener);
					mBlockContactListTask.execute();
				}
			}
		}		
	};
	private FileService.IRefreshContactListShowListener mRefreshContactShowListener=new FileService.IRefreshContactListShowListener(){
		@Override
		public void onListener(String phone,Show newShow) {
			if(!TextUtils.isEmpty(phone)){
				// Replaces the show of one contact in place; an empty phone is ignored.
				mAdapter.updateShow(phone, newShow);
			}
		}

		@Override
		public void onReLoad() {
			// Cancels any load in progress and clears the field, so refresh(true) builds a new
			// task that starts from the cache.
			Log.i(TAG, "onReLoad");
			if(null!=mGetLatestShowTask){
				try{
					mGetLatestShowTask.cancel(true);
					mGetLatestShowTask=null;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			refresh(true);
		}		
	};
	private FileService.IShowUpdateListener mShowUpdateListener=new FileService.IShowUpdateListener(){	
		@Override
		public void onPraiseCountUpdate(long showId,long totalCount,long mineCount) {			
			// Forwards gift totals for one show id to the adapter.
			mAdapter.updateGift(showId, totalCount, mineCount);
		}

		@Override
		public void onHistoryCountUpdate(String phone, int count) {
			// Only positive counts for a non-empty phone reach the adapter.
			if(!TextUtils.isEmpty(phone)&&(count>0)){
				mAdapter.updateShowHistoryCount(phone, count);
			}
		}
	};
	
	/**
	 * Sorts shows newest first by create time: 200 against 100 returns -1, so the show created at
	 * 200 comes first.
	 */
	private static class ShowCreateTimeComparator implements Comparator<Show> {
		private static ShowCreateTimeComparator instance = null;

		public static ShowCreateTimeComparator getInstance() {
			if (null == instance) {
				instance = new ShowCreateTimeComparator();
			}
			return instance;
		}

		@Override
		public int compare(Show show1, Show show2) {
			long createTime1 = show1.getCreateTime();
			long createTime2 = show2.getCreateTime();
			return createTime1 > createTime2 ? -1
					: (createTime1 == createTime2 ? 0 : 1);
		}
	}
	/**
	 * Runs on the background thread and decorates a cached list in place. It inserts each
	 * synthetic entry at index 0, so the final order is xiaomi, then the recommendation if any,
	 * then "more contacts", then the cached shows. A recommendation saved in ConfigHelper is
	 * reused without reading the call log.
	 */
	private void addExtendDisplayShow(Context context,List<Show> showList){
		Log.i(TAG, "get cache show list call log start");						
		ConfigHelper ch=ConfigHelper.getInstance(context);
		String name=ch.loadKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NAME);
		String number=ch.loadKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NUMBER);			
		Show moreShow=new Show();
		moreShow.setType(Show.TYPE_SET_CONTACT);//more contacts entry
		User moreUser=new User();
		moreUser.setName("其他联系人");
		moreShow.setOwner(moreUser);
		showList.add(0,moreShow);
		// With nothing saved, the recent call log is queried and each number that already has a
		// show in the list is removed, leaving only contacts without a show.
		if(TextUtils.isEmpty(name)||TextUtils.isEmpty(number)){
			Map<String, CallLogInfo> callLogMap=CallHistoryManager.GetInstance().queryRecentCallLogs(context);
			Log.i(TAG, "get cache show list call log middle");	
			for(Show show:showList){	
				if(null!=show.getMobile()){
					// Only mobiles longer than nine characters form a key here; shorter ones never
					// remove a call-log entry.
					if(show.getMobile().length()>9){
						String lookupKey=new StringBuffer(show.getMobile()).reverse().toString();
						lookupKey=lookupKey.substring(0, 9);
						if(callLogMap.containsKey(lookupKey)){
							callLogMap.remove(lookupKey);
						}
					}
				}
			}
			// The block-list listener and onActivityResult work on mCallLogMap on the UI thread, so
			// they get a copy of the filtered map.
			mCallLogMap=new HashMap<String, CallLogInfo>(callLogMap);
			int count=0;
			if(callLogMap.size()>10){
				count=10;
			}else{
				count=callLogMap.size();
			}
			Collection<CallLogInfo> keyset = callLogMap.values();
			List<CallLogInfo> recommendCallLogList=new ArrayList<CallLogInfo>();
			for(CallLogInfo callLogInfo:keyset){
				recommendCallLogList.add(callLogInfo);
			}	
			if(recommendCallLogList.size()>0){
				Random random=new Random(System.currentTimeMillis());
				// count is at least 1 here, because recommendCallLogList holds every value of
				// callLogMap and is non-empty. The random index therefore falls among the first
				// min(10, size) entries.
				int index=random.nextInt(count);
				CallLogInfo callLogInfo=recommendCallLogList.get(index);
				name=callLogInfo.getName();
				number=callLogInfo.getNumber();
				// The pick is saved only when both its name and number are non-empty; the number
				// is saved as the call log returns it.
				if(!TextUtils.isEmpty(name)&&!TextUtils.isEmpty(number)){
					ch.saveKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NAME, name);
					ch.saveKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NUMBER, number);
				}
			}
		}	
		// No recommendation entry is added unless both name and number are known.
		if(!TextUtils.isEmpty(name)&&!TextUtils.isEmpty(number)){
			Show show=new Show();
			show.setType(Show.TYPE_RECOMMEND);
			User owner=new User();
			owner.setName(name);
			owner.setPhone(number);
			show.setOwner(owner);
			showList.add(0,show);
		}
		// The cached xiaomi show is used when present; otherwise a placeholder with only a type
		// and owner is built. In both cases the owner name is forced to the fixed label.
		Show xiaomiShow=ShowManager.GetInstance().getXiaoMiShow();
		if(null==xiaomiShow){
			xiaomiShow=new Show();
			xiaomiShow.setType(Show.TYPE_XIAOMI);
			User xiaomi=new User();
			xiaomi.setName("小秘-秀秀");
			xiaomiShow.setOwner(xiaomi);			
		}else{
			if(null!=xiaomiShow.getOwner()){
				xiaomiShow.getOwner().setName("小秘-秀秀");	
			}else{
				User xiaomi=new User();
				xiaomi.setName("小秘-秀秀");
				xiaomiShow.setOwner(xiaomi);
			}
		}
		showList.add(0,xiaomiShow);
		Log.i(TAG, "get cache show list call log end");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 启动联系人秀列表和小秘秀的加载任务
	 */
	public void refresh(boolean loadCache) {
        // A new latest-show task is created only when none exists or the last one finished; a
        // PENDING one is started. While a task is RUNNING, the call does nothing and this
        // loadCache value is ignored.
        if(null==mGetLatestShowTask){
			mGetLatestShowTask = new GetLatestShowTask(getActivity(),loadCache);
			mGetLatestShowTask.execute();
        }else{
        	if(mGetLatestShowTask.getStatus()==AsyncTask.Status.FINISHED){
				mGetLatestShowTask = new GetLatestShowTask(getActivity(),loadCache);
				mGetLatestShowTask.execute();
        	}else if(mGetLatestShowTask.getStatus()==AsyncTask.Status.PENDING){
        		mGetLatestShowTask.execute();
        	}
        }
        // The xiaomi task follows the same rule: a running task is left alone, and any other
        // finished or cancelled task is replaced.
        if(null==mGetXiaoMiShowTask){
        	mGetXiaoMiShowTask=new GetXiaoMiShowTask();
        	mGetXiaoMiShowTask.execute();
        }else{
        	if(mGetXiaoMiShowTask.getStatus()==AsyncTask.Status.PENDING){
            	mGetXiaoMiShowTask.execute();
        	}else{
        		if(mGetXiaoMiShowTask.getStatus()!=AsyncTask.Status.RUNNING){
        			mGetXiaoMiShowTask=new GetXiaoMiShowTask();
        			mGetXiaoMiShowTask.execute();
        		}
        	}
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped item's type chooses the action: open a contact show, open the xiaomi show,
		// act on the recommended contact, or pick another contact.
		Show show = (Show) mAdapter.getItem(position);
		if (null != show) {
			if (show.getType() == Show.TYPE_NORMAL) {// show_type_show
				try {
					Intent intent = new Intent(getActivity(),
							ContactShowActivity.class);
					String showJsonString = new ShowParser().toJSONObject(show)
							.toString();
					intent.putExtra("show", showJsonString);
					String name = "";
					if (null != show.getOwner()) {
						// The contact-book name is preferred; the owner's server name is used only
						// when the contact-book name is empty.
						name = show.getOwner().getContatName();
						if (TextUtils.isEmpty(name)) {
							name = show.getOwner().getName();
						}
					}
					// The target activity receives the phone list as a JSON array holding the
					// owner's single phone.
					JSONArray phoneArray = new JSONArray();
					if (null != show.getOwner()) {
						phoneArray.put(show.getOwner().getPhone());
					}
					intent.putExtra("contact_name", name);
					intent.putExtra("contact_phone_list", phoneArray.toString());
					// The REQUEST_CODE_CONTACT_SHOW result is received by onActivityResult, which
					// does nothing with it.
					startActivityForResult(intent,
							RequestCode.REQUEST_CODE_CONTACT_SHOW.ordinal());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (show.getType() == Show.TYPE_XIAOMI) {// xiaomi show
				StatisticsUtils.logEvent(Utils.getContext(), "xiaomi_click");
				// The xiaomi show opens only when it has a positive id and an image URL. The
				// placeholder entries built in this class set only a type and owner, so they never
				// open.
				if ((show.getId() > 0) && !TextUtils.isEmpty(show.getImageUrl())) {
					try {
						Intent intent = new Intent(getActivity(),
								ContactShowActivity.class);
						String showJsonString = new ShowParser().toJSONObject(show)
								.toString();
						intent.putExtra("show", showJsonString);
						String name = "";
						if (null != show.getOwner()) {
							name = show.getOwner().getName();
						}
						JSONArray phoneArray = new JSONArray();
						if (null != show.getOwner()) {
							phoneArray.put(show.getOwner().getPhone());
						}
						intent.putExtra("contact_name", name);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if(show.getType() == Show.TYPE_RECOMMEND){// recommended contact
				// The recommendation's phone must be longer than nine characters; otherwise a
				// toast explains that it is invalid.
				if(null!=show.getOwner()){
					String name=show.getOwner().getName();
					String phone=show.getOwner().getPhone();
					if(!TextUtils.isEmpty(phone)&&(phone.length()>9)){
						boolean showExist=false;
						boolean enableEdit=true;
						// Looks up any existing show for this phone. If its creator id is positive
						// and equals its owner id, the show was made by the contact themselves: it
						// is opened read-only, and editing is disabled.
						Show newShow=ShowManager.GetInstance().getShow(phone);
						if(null!=newShow){
							showExist=true;
							if(null!=newShow.getCreator()&&null!=newShow.getOwner()
									&&(newShow.getCreator().getId()>0)
									&&newShow.getCreator().getId()==newShow.getOwner().getId()){
								enableEdit=false;
							}
						}
						if(!enableEdit){
							try {
								Intent intent = new Intent(getActivity(),
										ContactShowActivity.class);
								String showJsonString = new ShowParser().toJSONObject(newShow)
										.toString();
								intent.putExtra("show", showJsonString);
								JSONArray phoneArray = new JSONArray();
								phoneArray.put(phone);
								intent.putExtra("contact_name", name);
								intent.putExtra("contact_phone_list", phoneArray.toString());
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							// An existing show made by someone else opens in EditShowActivity.
							// Without any show, ShowUtil starts the flow for making a new one.
							if(showExist){
								Intent intent = new Intent(getActivity(),
										EditShowActivity.class);
								JSONArray phoneArray = new JSONArray();
								phoneArray.put(phone);
								intent.putExtra("contact_name", name);
								intent.putExtra("contact_phone_list", phoneArray.toString());
								try{
									String showJsonString = new ShowParser().toJSONObject(newShow)
											.toString();
									intent.putExtra("show", showJsonString);
								}catch(Exception e){
									e.printStackTrace();
								}								
								intent.putExtra("show_type", Show.TYPE_RECOMMEND);
								startActivityForResult(
										intent,RequestCode.REQUEST_CODE_SELECT_CONTACT_TO_MAKE_SHOW.ordinal());
							}else{
								ShowUtil.getSurpriseToMakeContactShow(getActivity(), phone,name);	
						     }
						}
					}else{
						Utils.displayToast(R.string.phone_illegal, Toast.LENGTH_SHORT);
					}
				}
				
			}else if(show.getType() == Show.TYPE_SET_CONTACT){// more contacts entry
				StatisticsUtils.logEvent(Utils.getContext(), "select_contact");
				Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
			    startActivityForResult(intent,RequestCode.REQUEST_CODE_SELECT_CONTACT_TO_MAKE_SHOW.ordinal());
		    }
		}
	}

	/**
	 * 长按非自己、同时已登录的联系信息
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// A menu opens only for a normal show while the user is logged in, and never for the
		// user's own number.
		Show show=(Show) mAdapter.getItem(position);
		if(null!=show){
			if(show.getType()==Show.TYPE_NORMAL){
				if(GlobalManager.hasLogined()){
					if(!TextUtils.isEmpty(GlobalManager.getMobile())&&!TextUtils.isEmpty(show.getMobile())
							&&GlobalManager.getMobile().equals(show.getMobile())){
						//myself
					}else{
						String phone=show.getMobile();
						// Falls back to the owner's phone when the show has no mobile.
						if(TextUtils.isEmpty(phone)&&(null!=show.getOwner())&&!TextUtils.isEmpty(show.getOwner().getPhone())){
							phone=show.getOwner().getPhone();
						}
						if(!TextUtils.isEmpty(phone)){
							contactOptionDialog(phone);
							return true;
						}
					}
				}
			}
		}
		// Returning false lets the normal item click fire after a long press that opened no dialog.
		return false;
	}
	/**
	 * A one-item options list; index 0 leads to the delete confirmation.
	 */
	private void contactOptionDialog(final String phone){	
		String deleteOption=getString(R.string.delete_contact_title);
        String[] types = new String[]{
        		deleteOption
        };
        try{
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(getString(R.string.options));
	        builder.setItems(types,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if(whichButton==0){
	            		showDeleteConfirmDialog(phone);
	        		}	            	
	            }
	        });
	        builder.create().show();
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	/**
	 * After confirmation, the contact is blocked with the same task-reuse rule as the block-list
	 * task. On success, the contact's show is cleared in the adapter; otherwise the server's error
	 * text is shown.
	 */
	private void showDeleteConfirmDialog(final String phone) {
		String message=Utils.getContext().getString(R.string.delete_contact_message);
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_contact_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if((null!=mBlockContactTask)&&(mBlockContactTask.getStatus()!=AsyncTask.Status.FINISHED)){
					if((null!=mBlockContactTask)&&(mBlockContactTask.getStatus()==AsyncTask.Status.PENDING)){
						mBlockContactTask.execute();
					}
				}else{
					mBlockContactTask=new BlockContactTask(mContext, phone, new BlockContactTask.BlockContactResultListener(){
						@Override
						public void onResult(boolean success, String error) {
							if(success){
								Utils.displayToast(R.string.delete_contact_success, Toast.LENGTH_SHORT);
								mAdapter.updateShow(phone, null);
							}else{
								Utils.displayToast(error, Toast.LENGTH_SHORT);
							}
						}										
					});
					mBlockContactTask.execute();
				}
			}						
		});	
		builder.show();
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
	}	
	
	
	/**
	 * Loads the contact show list in three steps: the optional cached list, the server's latest
	 * shows merged with cached ones, and the synthetic entries on top. It records the call-log
	 * candidates for later picks.
	 */
	private class GetLatestShowTask extends
			AsyncTask<String, List<Show>, List<Show>> {
		private Context context = null;
		/**
		 * 1 when logged in at construction time; it selects which query parameter identifies the
		 * caller.
		 */
		private int loggedIn = 0;
		/**
		 * Stays null on success; onPostExecute shows it only when the result list is null.
		 */
		private String error = "";
		private boolean loadCache=false;
		private long adapterSince=0;
		
		public GetLatestShowTask(Context context,boolean loadCache) {
			this.context = context;
			if (GlobalManager.hasLogined()) {
				this.loggedIn = 1;
			}
			this.loadCache=loadCache;
			// Read here, on the UI thread, which changes the adapter's list.
			this.adapterSince=loadCache?0:mAdapter.getLatestSince();
		}

		@Override
		protected List<Show> doInBackground(String... params) {
			List<Show> showList = null;
			error = null;
			//do cache
			long since=0;
			ShowManager sm=ShowManager.GetInstance();
			// The cached list is shown first. since becomes the update time of the first published
			// entry: in [unpublished, updateTime 500, ...], the status-1 entry is skipped and
			// since is 500.
			if(loadCache){
				Log.i(TAG, "get cache show list start");
				List<Show> cacheShowList=sm.getAllShow();
				if(cacheShowList.size()>0){
					for(Show show:cacheShowList){	
						if(show.getStatus()==1){//unpublished
							//do nothing
						}else{
							since=show.getUpdateTime();	
							break;
						}
					}
				}
				addExtendDisplayShow(context, cacheShowList);
				publishProgress(cacheShowList);
				Log.i(TAG, "get cache show list end");				
			}else{
				// Without a cache step, the adapter's latest time is used as since.
				since = adapterSince;
			}
			if(HttpToolkit.getActiveNetWorkName(context)==null){
				// With no network, the result stays null, so the current data is kept. The error
				// is empty after a cache load, so no toast appears; otherwise it explains the
				// missing network.
				error=loadCache?"":context.getString(R.string.unfound_net_work);
			}else{
				StringBuilder sb = new StringBuilder(RequestUrl.CALLSHOW_LATEST);
				// For example "...?since=500&logged_in=1" for a logged-in user; when logged out,
				// the SMS guid is sent instead.
				sb.append("?since=").append(since);
				if (loggedIn == 0) {
					sb.append("&guid=").append(GlobalManager.getSmsGuid(mContext));
				}else{
					sb.append("&logged_in=").append(loggedIn);
				}
				Log.i(TAG, "get list start");	
				
				// Call-log entries are removed below for each number that already has a show, an
				// unpublished show or a block, so only fresh candidates remain for recommendation.
				Map<String, CallLogInfo> callLogMap=CallHistoryManager.GetInstance().queryRecentCallLogs(context);

				String url = sb.toString();
				Log.i(TAG, "url:" + url);

				HttpToolkit http = new HttpToolkit(url);

				try {
					int code = http.DoGet();
					String response = http.GetResponse();

					Log.i(TAG, "code=" + code + " response:" + response);

					try {
						if (code == HttpToolkit.SERVER_SUCCESS) {
							// Unpublished local shows are kept by lookup key. A server show with
							// the same key is skipped, because the local version is prepended
							// later.
							List<Show> unPublishedList=ShowManager.GetInstance().getUnpublishedShowList();
							//exclude unpublished's contact
							List<String> unPublishedShowPhone=new ArrayList<String>();
							for(Show show:unPublishedList){
								String phone=show.getMobile();
								if(!TextUtils.isEmpty(phone)&&(phone.length()>=9)){
									String lookupKey=new StringBuffer(phone).reverse().toString();
									lookupKey=lookupKey.substring(0, 9);
									if(!unPublishedShowPhone.contains(lookupKey)){
										unPublishedShowPhone.add(lookupKey);
									}
								}
							}
							// History counts are keyed by lookup key and copied onto matching
							// server shows.
							Map<String,Integer> historyCountMap=sm.getAllHistoryCount();
							JSONArray jsonArray = new JSONArray(response);
							int lenght = jsonArray.length();
							List<Show> showList2 = new ArrayList<Show>();
							List<Long> latestShowUidList=new ArrayList<Long>();
							for (int i = 0; i < lenght; i++) {
								JSONObject json = jsonArray.optJSONObject(i);
								Show show = new ShowParser().parseFromServerJson(json);
								String phone=show.getMobile();								
								if(null!=show.getOwner()){
									if(!TextUtils.isEmpty(phone)&&(phone.length()>9)){
										String lookupKey=new StringBuffer(phone).reverse().toString();
										lookupKey=lookupKey.substring(0, 9);
										if(callLogMap.containsKey(lookupKey)){
											callLogMap.remove(lookupKey);
										}
										if(unPublishedShowPhone.contains(lookupKey)){
											continue;
										}
										if(historyCountMap.containsKey(lookupKey)){
											show.setHistoryCount(historyCountMap.get(lookupKey));
										}
									}
									if(null!=show.getOwner()){
										// Status 2 marks a new user. Status 3 marks a show created
										// after since, for example since 500 and createTime 700.
										// With since 0, no show is marked newer.
										if(show.getOwner().getNewUser()>0){
											show.setStatus(2);
										}else if((since>0)&&show.getCreateTime()>since){
											show.setStatus(3);
										}									
										// Owner ids are collected so cached shows of the same
										// owners are dropped in the loop below.
										if(show.getOwner().getId()>0){
											latestShowUidList.add(show.getOwner().getId());
										}
									}
								}
								// Each server show goes to FileService with the update action; if
								// serialization fails, an empty string is sent.
								String showJsonString="";
								try{
									showJsonString=new ShowParser().toJSONObject(show).toString();
								}catch(Exception e){
									
								}
								Intent intent=new Intent(context,FileService.class);
								intent.putExtra("show", showJsonString);
								intent.setAction("com.dorviria.show.ACTION_UPDATE_CONTACT_PROPERTY");
								context.startService(intent);	

								showList2.add(show);
							}
							// Cached normal shows whose owner was not in the server reply are
							// kept.
							for(Show cacheShow:sm.getAllNormalShow()){
								boolean addToList=true;
								if(null!=cacheShow.getOwner()){
									String phone=cacheShow.getOwner().getPhone();
									if((phone!=null)&&(phone.length()>9)){
										String lookupKey=new StringBuffer(phone).reverse().toString();
										lookupKey=lookupKey.substring(0, 9);
										if(callLogMap.containsKey(lookupKey)){
											callLogMap.remove(lookupKey);
										}
									}
									if(latestShowUidList.contains(cacheShow.getOwner().getId())){
										addToList=false;
									}
								}
								if(addToList){
									//check file was download
									boolean needDownload=false;
									// Media files are looked up by the MD5 of their URL. The
									// ringtone, checked by MD5 and title, is examined only when
									// the video and image are present.
									if(!TextUtils.isEmpty(cacheShow.getVideoUrl())){
										String	md5 =FileToolkit.calculateMd5(cacheShow.getVideoUrl());
										FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_VIDEO);
										if(!ft.isExist(md5,"")){
											needDownload=true;
										}
									}
									if(!TextUtils.isEmpty(cacheShow.getImageUrl())){
										String	md5 =FileToolkit.calculateMd5(cacheShow.getImageUrl());
										FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_IMAGE);
										if(!ft.isExist(md5,"")){
											needDownload=true;
										}
									}
									if(!needDownload){
										if(!TextUtils.isEmpty(cacheShow.getRingtoneUrl())){
											String	md5 =FileToolkit.calculateMd5(cacheShow.getRingtoneUrl());
											FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
											String ringtoneTitle=cacheShow.getRingtoneTitle();
											if(!ft.isExist(md5,ringtoneTitle)){
												needDownload=true;
											}
										}
									}
									// Missing files make FileService update the show with replace
									// set to false. When every file is present, the ringtone is
									// checked instead.
									if(needDownload){
										String showJsonString=new ShowParser().toJSONObject(cacheShow).toString();
										Intent intent=new Intent(context,FileService.class);
										intent.putExtra("show", showJsonString);	
										intent.putExtra("replace", false);
										intent.setAction("com.dorviria.show.ACTION_UPDATE_CONTACT_PROPERTY");
										context.startService(intent);
									}else{
										RingtoneToolkit.checkRingtone(context, cacheShow);
									}	
									showList2.add(cacheShow);
								}								
							}		
							// Sorted newest first, then the unpublished shows are put in front in
							// their own order.
							Collections.sort(showList2, ShowCreateTimeComparator.getInstance());
							
							showList2.addAll(0,unPublishedList);
							
							//exclude unpublished contact
							for(Show s:unPublishedList){
								if((null!=s.getOwner())&&!TextUtils.isEmpty(s.getOwner().getPhone())){
									String phone=s.getOwner().getPhone();
									if(phone.length()>9){
										String lookupKey=new StringBuffer(phone).reverse().toString();
										lookupKey=lookupKey.substring(0, 9);
										if(callLogMap.containsKey(lookupKey)){
											callLogMap.remove(lookupKey);
										}
									}
								}
							}
							
							//exclude block
							for(String blockLookup:BlockContactManager.GetInstance().getAllBlock()){
								if(callLogMap.containsKey(blockLookup)){
									callLogMap.remove(blockLookup);
								}
							}
											
							// The filtered map is kept for later recommendation picks in the
							// block-list listener and in onActivityResult. A separate copy is
							// assigned on the background thread.
							mCallLogMap=new HashMap<String, CallLogInfo>(callLogMap);
							
							// Inserted at index 0 before the recommendation and xiaomi entries,
							// which ends with the same top order as addExtendDisplayShow.
							Show moreShow=new Show();
							moreShow.setType(Show.TYPE_SET_CONTACT);//more contacts entry
							User moreUser=new User();
							moreUser.setName("其他联系人");
							moreShow.setOwner(moreUser);
							showList2.add(0,moreShow);
							
							boolean cacheFind=false;
							// The adapter's current recommendation is kept if it is still a
							// call-log candidate; its name is then taken from the call log.
							String phone=mAdapter.getCurrentRecommendNumber();
							String name="";
							if(!TextUtils.isEmpty(phone)&&(phone.length()>9)){
								String lookupKey=new StringBuffer(phone).reverse().toString();
								lookupKey=lookupKey.substring(0, 9);
								if(callLogMap.containsKey(lookupKey)){
									cacheFind=true;
									CallLogInfo logInfo=callLogMap.get(lookupKey);
									if(null!=logInfo){
										name=logInfo.getName();
									}
								}
							}					
							if(!cacheFind){
								// Otherwise the pick is random among the first min(10, size)
								// candidates and is saved in ConfigHelper.
								int count=0;
								if(callLogMap.size()>10){
									count=10;
								}else{
									count=callLogMap.size();
								}						
								Collection<CallLogInfo> keyset = callLogMap.values();
								List<CallLogInfo> recommendCallLogList=new ArrayList<CallLogInfo>();
								for(CallLogInfo callLogInfo:keyset){
									recommendCallLogList.add(callLogInfo);
								}	
								if(recommendCallLogList.size()>0){
									Random random=new Random(System.currentTimeMillis());
									int index=random.nextInt(count);
									CallLogInfo callLogInfo=recommendCallLogList.get(index);
									name=callLogInfo.getName();
									phone=callLogInfo.getNumber();
									if(phone.startsWith("+86")){
										phone=phone.substring(3);
									}else if(phone.startsWith("86")){
										phone=phone.substring(2);
									}
									ConfigHelper ch=ConfigHelper.getInstance(context);
									ch.saveKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NAME, name);
									ch.saveKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NUMBER, phone);
								}else{
									// With no call-log candidates left, a random contact-book
									// entry is chosen. It excludes the keys of every listed show
									// and the user's own number.
									List<String> lookupKeyList=new ArrayList<String>();
									for(Show show:showList2){	
										String showPhone=show.getMobile();
										if(TextUtils.isEmpty(showPhone)&&(null!=show.getOwner())){
											showPhone=show.getOwner().getPhone();
										}
										if(null!=showPhone){
											if(showPhone.length()>9){
												String lookupKey=new StringBuffer(showPhone).reverse().toString();
												lookupKey=lookupKey.substring(0, 9);
												if(!lookupKeyList.contains(lookupKey)){
													lookupKeyList.add(lookupKey);
												}
											}
										}
									}
									if(GlobalManager.hasLogined()){
										if((null!=GlobalManager.getMobile())&&(GlobalManager.getMobile().length()>9)){
											String lookupKey=new StringBuffer(GlobalManager.getMobile()).reverse().toString();
											lookupKey=lookupKey.substring(0, 9);
											if(!lookupKeyList.contains(lookupKey)){
												lookupKeyList.add(lookupKey);
											}
										}
									}
									ContactBrief contact=ContactManager.GetInstance().getRandomContactBrief(lookupKeyList);
									if(null!=contact){
										name=contact.getName();
										phone=contact.getNumber();
										if(phone.startsWith("+86")){
											phone=phone.substring(3);
										}else if(phone.startsWith("86")){
											phone=phone.substring(2);
										}
										ConfigHelper ch=ConfigHelper.getInstance(context);
										ch.saveKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NAME, name);
										ch.saveKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NUMBER, phone);
									}
								}
							}
							// When no new pick was found, phone can still hold the adapter's
							// current number, so that recommendation stays in the list.
							if(!TextUtils.isEmpty(phone)){
								Show show=new Show();
								show.setType(Show.TYPE_RECOMMEND);//recommended contact
								User owner=new User();
								owner.setName(name);
								owner.setPhone(phone);	
								show.setOwner(owner);
								showList2.add(0,show);
							}
							// Same xiaomi entry handling as in addExtendDisplayShow, placed at the
							// very top.
							Show xiaomiShow=ShowManager.GetInstance().getXiaoMiShow();
							if(null==xiaomiShow){
								xiaomiShow=new Show();
								xiaomiShow.setType(Show.TYPE_XIAOMI);//xiaomi show
								User xiaomi=new User();
								xiaomi.setName("小秘-秀秀");
								xiaomiShow.setOwner(xiaomi);		
							}else{
								if(null!=xiaomiShow.getOwner()){
									xiaomiShow.getOwner().setName("小秘-秀秀");	
								}else{
									User xiaomi=new User();
									xiaomi.setName("小秘-秀秀");
									xiaomiShow.setOwner(xiaomi);
								}
							}
							showList2.add(0,xiaomiShow);
							showList = showList2;
							Log.i(TAG, "get list end");
						} else {
							// On a non-success code, the error is the JSON "error" field, else the
							// raw response, else a default message.
							try {
								JSONObject errorJson = new JSONObject(response);
								error = errorJson.optString("error");
							} catch (Exception e) {
								error = response;
							}
							if (TextUtils.isEmpty(error)) {
									error = "请求异常，请重试";
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						error = TextUtils.isEmpty(e.getMessage()) ? "请求异常，请重试"
								: e.getMessage();
					}
				} catch (Exception e) {
					e.printStackTrace();
					error = TextUtils.isEmpty(e.getMessage()) ? "请求异常，请重试"
							: e.getMessage();
				}
			}
			return showList;
		}

		@Override
		protected void onProgressUpdate(List<Show>... values) {
			// Only the cached list is published as progress; a null value is shown as an empty
			// list.
			List<Show> cacheShowList =values[0];
			if(null==cacheShowList){
				cacheShowList=new ArrayList<Show>();
			}
			Log.i(TAG, "get cache show list display data");
			mAdapter.setData(cacheShowList);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			// Scrolling stays locked until onPostExecute.
			mContactListGrid.setScrollEnable(false);
		}

		protected void onPostExecute(List<Show> list) {
			// The header and scrolling are released whatever the outcome; a null list leaves the
			// current data shown.
			mPullToRefreshView.onHeaderRefreshComplete();
			mContactListGrid.setScrollEnable(true);		
			if (null != list) {
				mAdapter.setData(list);
			} else {
				if (!TextUtils.isEmpty(error)&&!TextUtils.isEmpty(error)) {
					Utils.displayToast(error, Toast.LENGTH_SHORT);
				}
			}
			super.onPostExecute(list);
		}
	}
	
	/**
	 * Fetches the single xiaomi show by a fixed phone number and fills a Show by hand from the
	 * first array element. It saves the show through ShowManager and, on Wi-Fi, asks FileService
	 * to download any missing media. It returns null on any failure, so the adapter keeps its
	 * current entry.
	 */
	private class GetXiaoMiShowTask extends AsyncTask<String, List<Show>, Show> {

		@Override
		protected Show doInBackground(String... params) {
			Show xiaomiShow=null;
			StringBuilder sb = new StringBuilder(RequestUrl.CALLSHOW_LATEST);
			sb.append("?phone=").append("13600000000");
			if (GlobalManager.hasLogined()) {
				sb.append("&logged_in=").append(1);
			}
			String url = sb.toString();
			Log.i(TAG, "url:" + url);
			HttpToolkit http = new HttpToolkit(url);
			try {
				int code = http.DoGet();
				String response = http.GetResponse();
				Log.i(TAG, "code=" + code + " response:" + response);
				try {
					if (code == HttpToolkit.SERVER_SUCCESS) {
						JSONArray jsonArray = new JSONArray(response);
						int lenght=0;
						if(null!=jsonArray){
							lenght = jsonArray.length();
						}
						if(lenght>0){
							JSONObject json=jsonArray.optJSONObject(0);	
							Show show = new Show();
							// "ring", "image", "owner" and "creator" are required: getJSONObject
							// throws when any one is missing, and the result becomes null.
							// "video", its "snapshot" and "gift" are optional.
							JSONObject ring = json.getJSONObject("ring");
							show.setRingtoneUrl(ring.optString("url"));
							show.setRingtoneTitle(ring.optString("name"));
							show.setRingtoneDuration(ring.optLong("duration"));
							show.setRingtoneMime(ring.optString("mime"));
							show.setRingtoneRefId(ring.optLong("refid"));
							JSONObject image = json.getJSONObject("image");
							show.setImageUrl(image.optString("url"));
							show.setImageMime(image.optString("mime"));
							show.setImageRefId(image.optLong("refid"));
							if (json.has("video")){
								JSONObject video = json.optJSONObject("video");
								if (null != video) {
									show.setVideoUrl(video.optString("url"));
									show.setVideoMime(video.optString("mime"));
									show.setVideoDuration(video.optLong("duration"));
									show.setVideoRefId(video.optLong("refid"));
									JSONObject snapshotJson = video
											.optJSONObject("snapshot");
									if (null != snapshotJson) {
										show.setVideoSnapshotUrl(snapshotJson
												.optString("url"));
										show.setVideoSnapshotMime(snapshotJson
												.optString("mime"));
									}
								}
							}

							JSONObject ownerJson = json.getJSONObject("owner");
							JSONObject creatorJson = json.getJSONObject("creator");

							User owner = new UserParser().parse(ownerJson);
							show.setOwner(owner);

							User creator = new UserParser().parse(creatorJson);
							show.setCreator(creator);
							
							String phone="";
							if(null!=owner){
								phone=owner.getPhone();
								if(phone.length()>9){
									String lookupKey=new StringBuffer(phone).reverse().toString();
									lookupKey=lookupKey.substring(0, 9);
								}
							}
							show.setMobile(phone);
							show.setCreateTime(json.optLong("create_time"));
							show.setUpdateTime(json.optLong("update_time"));
							show.setId(json.optLong("id"));
							show.setLabel(json.optString("label"));

							if (json.has("gift")) {
								JSONObject giftJson = json.optJSONObject("gift");
								if (null != giftJson) {
									show.setGiftTotal(giftJson.optLong("count"));
									if (giftJson.has("mine")) {
										JSONObject mineJson = giftJson
												.optJSONObject("mine");
										show.setGiftMine(mineJson.optLong("count"));
									}
								}
							}	
							xiaomiShow=show;
							xiaomiShow.setXiaoMi(true);	
							xiaomiShow.setType(Show.TYPE_XIAOMI);
							ShowManager sm=ShowManager.GetInstance();
							// The locally stored history count replaces anything from the server
							// before the show is saved.
							int count=sm.getXiaoMiShowHistoryCount();
							xiaomiShow.setHistoryCount(count);
							sm.replaceShow(show);		
							boolean needDownloadShow=false;
							// Media downloads start only when a network is active and Wi-Fi is
							// enabled.
							if(HttpToolkit.getActiveNetWorkName(mContext)!=null){
								needDownloadShow=!HttpToolkit.isWifiEnable(mContext)?false:true;
							}
							if(needDownloadShow){
								   //download file
						        if (!TextUtils.isEmpty(show.getImageUrl())) {		
						        	BitmapToolkit bt = new BitmapToolkit(
											BitmapToolkit.DIR_SHOW_IMAGE,show.getImageUrl(),"","");
						        	// Each download is identified by the MD5 of its URL, which is
						        	// the same key the existence check uses.
						        	String md5=FileToolkit.calculateMd5(show.getImageUrl());
									if (!bt.isExist()) {
										//start service to download file
										Intent intent = new Intent(mContext,
												FileService.class);
										intent.putExtra("url",
												show.getImageUrl());
										intent.putExtra("fid", md5);
										intent.putExtra("name", "");
										intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_IMAGE);
										intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
										mContext.startService(intent);
									}
						        }
						        if (!TextUtils.isEmpty(show.getVideoUrl())) {		
						        	FileToolkit ft=new FileToolkit(FileToolkit.DIR_SHOW_VIDEO);
						        	String md5=FileToolkit.calculateMd5(show.getVideoUrl());
									if (!ft.isExist(md5,"")) {
										//start service to download file
										Intent intent = new Intent(mContext,
												FileService.class);
										// The filetype suffix is added only to the requested URL;
										// the file id is still the MD5 of the plain URL, so later
										// checks find the file.
										intent.putExtra("url",
												show.getVideoUrl()+"?filetype=mp4");
										intent.putExtra("fid", md5);
										intent.putExtra("name", "");	
										intent.putExtra("mime", show.getVideoMime());
										intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_VIDEO);
										intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
										mContext.startService(intent);
									}
						        }
						        if (!TextUtils.isEmpty(show.getRingtoneUrl())) {		
						        	FileToolkit ft=new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
						        	String md5=FileToolkit.calculateMd5(show.getRingtoneUrl());
									// Ringtone files are checked by MD5 together with the ringtone
									// title, which is also passed as the file name.
									if (!ft.isExist(md5,show.getRingtoneTitle())) {
										//start service to download file
										Intent intent = new Intent(mContext,
												FileService.class);
										intent.putExtra("url",show.getRingtoneUrl());
										intent.putExtra("fid", md5);
										intent.putExtra("name", show.getRingtoneTitle());										
										intent.putExtra("mime", show.getRingtoneMime());
										intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
										intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
										mContext.startService(intent);
									}
						        }
							}
							// The owner name is forced to the fixed label. A missing owner gets a
							// placeholder carrying the fixed number.
							if(null!=xiaomiShow.getOwner()){
								xiaomiShow.getOwner().setName("小秘-秀秀");	
							}else{
								User xiaomi=new User();
								xiaomi.setName("小秘-秀秀");
								xiaomi.setPhone("13600000000");
								xiaomiShow.setOwner(xiaomi);	
							}
						}
					}else{
						// A non-success code gives a null result, so onPostExecute leaves the
						// adapter alone.
						xiaomiShow=null;
						Log.i(TAG, "xiaomi's show error:"+response);
					}
				}catch(JSONException e){
					xiaomiShow=null;
					e.printStackTrace();
				}
			}catch(Exception e){
				xiaomiShow=null;
				e.printStackTrace();
			}
			return xiaomiShow;
		}
		@Override
		protected void onPreExecute() {
			
		}
		protected void onPostExecute(Show show) {
			if(null!=show){
				// Only a fetched show replaces the adapter's xiaomi entry.
				mAdapter.updateXiaoMi(show);
			}
			super.onPostExecute(show);
		}		
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Only RESULT_OK is handled; cancelled results change nothing.
		if(resultCode==Activity.RESULT_OK){	
			if(requestCode==RequestCode.REQUEST_CODE_LOGIN_FOR_SELECT_CONTACT.ordinal()){
				Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
			    startActivityForResult(intent,RequestCode.REQUEST_CODE_SELECT_CONTACT_TO_MAKE_SHOW.ordinal());
			}else if(requestCode==RequestCode.REQUEST_CODE_CONTACT_SHOW.ordinal()){

			}else if(requestCode==RequestCode.REQUEST_CODE_LOGIN_FOR_MAKE_CONTACT_SHOW.ordinal()){
				// After login, the recommended contact is opened in EditShowActivity, and the new
				// show comes back through the select-contact request.
				Show show=mAdapter.getRecommendContactItem();
				if(null!=show){
					if(null!=show.getOwner()){
						Intent intent = new Intent(getActivity(),
								EditShowActivity.class);
						JSONArray phoneArray = new JSONArray();
						phoneArray.put(show.getOwner().getPhone());
						intent.putExtra("contact_name", show.getOwner().getName());
						intent.putExtra("contact_phone_list", phoneArray.toString());
						intent.putExtra("show_type", Show.TYPE_RECOMMEND);
						startActivityForResult(
								intent,RequestCode.REQUEST_CODE_SELECT_CONTACT_TO_MAKE_SHOW.ordinal());
					}
				}
			}else if(requestCode==RequestCode.REQUEST_CODE_SELECT_CONTACT_TO_MAKE_SHOW.ordinal()){
				// The returned show JSON is parsed. A show the adapter does not already hold
				// becomes a normal entry: an unpublished entry if it came from the recommendation,
				// a regular one otherwise.
				if(null!=data){
					String showJsonString="";
					if(data.hasExtra("show")){
						showJsonString=data.getStringExtra("show");
					}
					Show show=null;
					if(!TextUtils.isEmpty(showJsonString)){
						try{
							show=new ShowParser().parse(new JSONObject(showJsonString));
						}catch(Exception e){
							e.printStackTrace();
							show=null;
						}
					}
					if(null!=show){
						int type=show.getType();
						boolean result=mAdapter.updateData(show);
						if(!result){
							show.setType(Show.TYPE_NORMAL);//show_type_show
							if(type==Show.TYPE_RECOMMEND){
								result=mAdapter.addUnPublishShow(show);	
							}else{
								result=mAdapter.addData(show);
							}
						}
						// Once the recommended contact has a show, its key leaves mCallLogMap and
						// a replacement is picked from the first min(10, size) entries. The
						// returned mobile must have at least nine characters to form the key.
						if(result&&(type==Show.TYPE_RECOMMEND)){
							String lookupKey=new StringBuffer(show.getMobile()).reverse().toString();
							lookupKey=lookupKey.substring(0, 9);
							if(mCallLogMap.containsKey(lookupKey)){
								mCallLogMap.remove(lookupKey);
							}
							int count=0;
							if(mCallLogMap.size()>10){
								count=10;
							}else{
								count=mCallLogMap.size();
							}
							Collection<CallLogInfo> keyset = mCallLogMap.values();
							List<CallLogInfo> recommendCallLogList=new ArrayList<CallLogInfo>();
							for(CallLogInfo callLogInfo:keyset){
								recommendCallLogList.add(callLogInfo);
							}	
							if(recommendCallLogList.size()>0){
								Random random=new Random(System.currentTimeMillis());
								int index=random.nextInt(count);
								CallLogInfo callLogInfo=recommendCallLogList.get(index);
								String name=callLogInfo.getName();
								String phone=callLogInfo.getNumber();
								if(phone.startsWith("+86")){
									phone=phone.substring(3);
								}else if(phone.startsWith("86")){
									phone=phone.substring(2);
								}
								long contactId=0;
								// The adapter and ConfigHelper both receive the call log's number.
								mAdapter.updateRecommend(contactId, name, callLogInfo.getNumber());
								ConfigHelper ch=ConfigHelper.getInstance(mContext);
								ch.saveKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NAME, callLogInfo.getName());
								ch.saveKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NUMBER, callLogInfo.getNumber());
							}else{
								// With no candidates left, the recommendation is deleted and the
								// saved pick is cleared, so addExtendDisplayShow queries the call
								// log again next time.
								mAdapter.deleteRecommend();
								ConfigHelper ch=ConfigHelper.getInstance(mContext);
								ch.removeKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NAME);
								ch.removeKey(ConfigHelper.CONFIG_KEY_CALL_LOG_NUMBER);
							}
						}
					}
				}
			}
		}
	}		

}
