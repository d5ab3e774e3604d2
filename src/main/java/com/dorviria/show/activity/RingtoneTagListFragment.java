/*
 * Shows the ringtone tags fetched from the server as a list, and opens a ringtone list for the tag
 * the user taps. onCreate builds the adapter and sets a one-shot flag. onResume starts
 * GetTagListTask only when there is an active network, the adapter is empty and that flag is still
 * set. The task fetches and parses JSON on a background thread, then on the UI thread hides the
 * waiting layout and either fills the adapter or shows a toast. An OK result from the ringtone
 * list is passed on to the host activity, which then finishes.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.adapter.TagListAdapter;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.TagParser;
import com.dorviria.show.types.Tag;
import com.dorviria.show.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingtoneTagListFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "RingtoneTagListFragment";
	
	private TagListAdapter mAdapter = null;
	private ListView mListTag = null;
	
	/**
	 * Marks the ringtone-list launch so that onActivityResult can tell its result apart from
	 * others.
	 */
	private final int REQUEST_CODE_GALLERY_TAG = 1;
	private boolean mFirstLaunch = false;
	private LinearLayout mLayoutWaiting = null;
	
	public RingtoneTagListFragment(){}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new TagListAdapter(getActivity());
		mFirstLaunch = true;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View tagLayout = inflater.inflate(R.layout.tag_list_fragment, null);
		mLayoutWaiting = (LinearLayout) tagLayout.findViewById(R.id.layout_waiting);
		mListTag = (ListView) tagLayout.findViewById(R.id.list_tag);
		mListTag.setAdapter(mAdapter);
		mListTag.setOnItemClickListener(this);
		return tagLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// All three conditions must hold. Once mFirstLaunch is cleared, no later resume reloads,
		// even if the first fetch returned nothing or failed.
		if(HttpToolkit.getActiveNetWorkName(getActivity())!=null && mAdapter.getCount() == 0 && mFirstLaunch){
			mFirstLaunch = false;
			new GetTagListTask(getActivity()).execute();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Tag tag = (Tag) mAdapter.getItem(position);
		// Tags with a null or empty name are ignored; the name is passed to the list screen as the
		// "tag" extra.
		if(tag != null && !TextUtils.isEmpty(tag.getName())){
			Intent i = new Intent(getActivity(), RingtoneListActivity.class);
			i.putExtra("tag", tag.getName());
			startActivityForResult(i, REQUEST_CODE_GALLERY_TAG);
		}
	}
	
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     super.onActivityResult(requestCode, resultCode, data);
	     // Only an OK result from the ringtone list is passed up as the host's result, and the
	     // host then closes so the picked data reaches its own caller.
	     if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_GALLERY_TAG) {
	         getActivity().setResult(Activity.RESULT_OK, data);
	         getActivity().finish();
	     }
	 }
   
    private class GetTagListTask extends AsyncTask< Void, Void, List<Tag> >{

		private Context context = null;
		/**
		 * Set from the server's "error" field when the response code is not success. It stays
		 * empty otherwise, and onPostExecute then falls back to a string resource.
		 */
		private String error = "";
		
    	public GetTagListTask(Context context) {
			this.context = context;
		}
		
		/**
		 * Returns null when the code is not success. On success, a JSON error part way leaves the
		 * list holding whatever parsed before it, possibly empty rather than null, so
		 * onPostExecute still treats it as data.
		 */
		protected List<Tag> doInBackground(Void... params) {
			List<Tag> tagList = null;
			boolean isLoggedIn = GlobalManager.hasLogined();
			// For example, a logged-in user gives RESOURCE_TAG_RING + "?logged_in=1", and a guest
			// gives "?logged_in=0".
			String urlStr = RequestUrl.RESOURCE_TAG_RING+"?logged_in="+(isLoggedIn?1:0);
			HttpToolkit http = new HttpToolkit(urlStr);
			int code = http.DoGet();
			String response = http.GetResponse();
			Log.i(TAG, "code: "+code+" response:"+response);
			if(code == HttpToolkit.SERVER_SUCCESS){
				try {
					tagList = new ArrayList<Tag>();
					JSONArray jsonArray = new JSONArray(response);
                    int size = jsonArray.length();
                    for(int i=0;i<size;i++){
                    	JSONObject obj = jsonArray.getJSONObject(i);
                        Tag tag = new TagParser().parse(obj);
                        tagList.add(tag);
                    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				try {
					JSONObject jsonObject = new JSONObject(response);
					error = jsonObject.optString("error");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return tagList;
		}

		/**
		 * Runs on the UI thread and always hides the waiting layout that onPreExecute showed; a
		 * null result is treated as a failure.
		 */
		protected void onPostExecute(List<Tag> result) {
			mLayoutWaiting.setVisibility(View.GONE);
			if(result != null){
				mAdapter.setData(result);
			}else{
				if(TextUtils.isEmpty(error)){
					error = context.getString(R.string.get_gallery_tag_list_failed);
				}
				Utils.displayToast(error, Toast.LENGTH_SHORT);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLayoutWaiting.setVisibility(View.VISIBLE);
		}
 	 
    }
	
}
