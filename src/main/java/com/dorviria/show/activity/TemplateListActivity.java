/*
 * Lists templates in a pull-to-refresh grid, pages through them by offset, and returns the
 * template picked in a preview screen to the caller. Requests go through a shared async service,
 * whose callback is registered in onCreate. When the offset is 0 the callback replaces the
 * adapter's data, otherwise it appends, and then it sets the offset to the adapter's item count.
 * The refreshing and loadingNext flags stop a pull refresh and a next-page load from overlapping,
 * and stopPull clears both once a search answers or fails.
 */
package com.dorviria.show.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dorviria.show.R;
import com.dorviria.show.adapter.TemplateListAdapter;
import com.dorviria.show.types.Group;

import im.momo.show.async.AsyncMomoShow;
import im.momo.show.async.AsyncMomoShowFactory;
import im.momo.show.async.MomoShowAdapter;
import im.momo.show.async.MomoShowMethod;
import im.momo.show.enums.RequestCode;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.parsers.json.template.TemplateParser;
import im.momo.show.interfaces.types.template.Template;
import im.momo.show.widget.CustomListView;
import im.momo.show.widget.PullToRefreshGridView.CustomGridView;
import im.momo.show.widget.PullToRefreshGridView.PullToRefreshView;

import org.json.JSONException;

public class TemplateListActivity extends BaseActivity implements CustomListView.OnLoadNextPageListener,PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener{

	private static final String TAG = TemplateListActivity.class.getName();
	
	TemplateListAdapter mAdapter;
	
	CustomGridView mGridView;
	
	PullToRefreshView mPullToRefreshView;
	
	private Handler mHandler = new Handler();
	
	private boolean loadingNext = false;
	
	private boolean refreshing = false;
	
	/**
	 * Offset passed to searchTemplate, where 0 asks for a fresh first page.
	 */
	private int pos = 0;
	
	AsyncMomoShow momoShow = AsyncMomoShowFactory.getInstance();
	
	private final MomoShowAdapter callback = new MomoShowAdapter(){
		public void gotSearchTemplate(final Group<Template> templates){
			Log.i(TAG, "gotSearchTemplate: "+templates.size());
			// stopPull posts its UI changes to mHandler, which was created with the activity, so
			// the grid and pull view are updated through that handler.
			stopPull();
			if(pos == 0){
				mAdapter.refreshData(templates);
			}else{
				mAdapter.appendData(templates);
			}
			// For example, a refresh that returns 20 templates sets pos to 20, and a next page of
			// 20 appended after it sets pos to 40.
			pos = mAdapter.getCount();
		}
		
		public void onException(ShowException e, MomoShowMethod method) {
			// Only failures of the template search end the pull; exceptions from other methods are
			// ignored here.
			if(method == MomoShowMethod.TEMPLATE_SEARCH){
				stopPull();
				Log.w(TAG,"gotSearchTemplate exception: "+e.getMessage());
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_list_activity);
		mGridView = (CustomGridView) findViewById(R.id.grid_list);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mGridView.setLoadNextPageListener(this);
		mGridView.setOnItemClickListener(this);
		mAdapter = new TemplateListAdapter(this, mHandler);
		mGridView.setOnStateScrollListener(mAdapter).setAdapter(mAdapter);
		momoShow.addListener(callback);
		// Set before the first load, so a pull or next-page request cannot start a second search
		// until this one answers.
		refreshing = true;
		loadData();
	}

	public void onResume(){
		mAdapter.onResume();
		super.onResume();
	}
	
	public void onPause(){
		mAdapter.onPause();
		super.onPause();
	}
	
	public void onDestroy(){
		mAdapter.onDestroy();
		// Shuts down the shared async service when the activity is destroyed.
		momoShow.shutdown();
		super.onDestroy();
	}
	
	private void stopPull(){
		mHandler.post(new Runnable() {
			public void run() {
				if (mPullToRefreshView != null) {
					mPullToRefreshView.onHeaderRefreshComplete();
				}
				loadingNext = false;
				refreshing = false;
				mGridView.stopLoadingNextPage();
			}
		});
	}
	
	private void loadData(){
		momoShow.searchTemplate(pos);
	}
	
	private boolean isFetching(){
		return refreshing || loadingNext;
	}
	
	public void onLoadNextPage() {
		Log.i(TAG, "onLoadNextPage");
		if(!isFetching()){
			loadingNext = true;
			loadData();
		}
	}

	public void onHeaderRefresh(PullToRefreshView view, boolean isReset) {
		Log.i(TAG, "onHeaderRefresh");
		if(!isFetching()){
			// Resetting the offset makes the callback replace the data instead of appending it.
			pos = 0;
			refreshing = true;
			loadData();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			Template template = (Template)mAdapter.getItem(position);
			Intent intent = new Intent();
			// The template is serialized to a JSON string under the "template" extra for
			// PreviewActivity; a serialization error skips the launch.
			intent.putExtra("template", new TemplateParser().toJSONObject(template).toString());
			intent.setClass(this, PreviewActivity.class);
			startActivityForResult(intent, RequestCode.REQUEST_TEMPLATE_PICK);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == RequestCode.REQUEST_TEMPLATE_PICK.ordinal()){
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
}
