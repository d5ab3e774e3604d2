/*
 * Lists image tags from the server and opens a tag-filtered gallery list when one is tapped. The
 * list is fetched on the first onResume after onCreate, and only when a network is active and the
 * adapter is empty. GetTagListTask shows a waiting layout while it runs and sends logged_in=0 or
 * 1. It then fills the adapter or shows an error toast. An OK result from the launched
 * GalleryListActivity is handed to the host activity, which then finishes.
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

public class GalleryTagListFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private static final String TAG = "GalleryTagListFragment";
	private TagListAdapter mAdapter;
	/**
	 * Set true in onCreate and cleared when the first fetch starts. If there was no network at
	 * that first resume, it stays true so that a later resume tries again.
	 */
	private boolean mFirstLaunch = false;
	private final int REQUEST_CODE_GALLERY_TAG = 1;

	private ListView mListTag;
	private LinearLayout mLayoutWaiting = null;

	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public GalleryTagListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new TagListAdapter(getActivity());
		mFirstLaunch = true;
	}

	/**
	 * Populate the activity/fragment with the tag list and set the on click
	 * listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.tag_list_fragment, null);
		mLayoutWaiting = (LinearLayout)v.findViewById(R.id.layout_waiting);
		mListTag = (ListView) v.findViewById(R.id.list_tag);
		mListTag.setAdapter(mAdapter);
		mListTag.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// All three conditions must hold, so a resume after a successful or failed fetch does not
		// request the list again.
		if (HttpToolkit.getActiveNetWorkName(getActivity()) != null
				&& mAdapter.getCount() == 0 && mFirstLaunch) {
			mFirstLaunch = false;
			new GetTagListTask(getActivity()).execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Tag tag = (Tag) mAdapter.getItem(position);
		if (tag != null && !TextUtils.isEmpty(tag.getName())) {
			Intent i = new Intent(getActivity(), GalleryListActivity.class);
			// Only the tag name is passed, under the key GalleryListFragment reads as its tag
			// argument.
			i.putExtra(GalleryListFragment.EXTRA_TAG, tag.getName());
			startActivityForResult(i, REQUEST_CODE_GALLERY_TAG);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_GALLERY_TAG) {
			getActivity().setResult(resultCode, data);
			getActivity().finish();
		}
	}

	private class GetTagListTask extends AsyncTask<Void, Void, List<Tag>> {
		private Context context = null;
		private String error = "";

		public GetTagListTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<Tag> doInBackground(Void... params) {
			List<Tag> tagList = null;
			int loggedIn = 0; //未登录
			if (GlobalManager.hasLogined()) {
				loggedIn = 1; //已登录
			}
			String url = RequestUrl.RESOURCE_TAG_IMAGE + "?logged_in=" + loggedIn;

			HttpToolkit tookit = new HttpToolkit(url);
			int code = tookit.DoGet();
			String response = tookit.GetResponse();

			Log.i(TAG, "code: " + code + " response:" + response);

			if (code == HttpToolkit.SERVER_SUCCESS) {
				try {
					// getJSONObject throws on a non-object entry. That ends the loop and keeps the
					// tags parsed so far, so a non-null, possibly partial list is returned.
					tagList = new ArrayList<Tag>();
					JSONArray tagArray = new JSONArray(response);
					int len = tagArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject tagJson = tagArray.getJSONObject(i);
						Tag tag = new TagParser().parse(tagJson);
						tagList.add(tag);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// If the body is not JSON the error stays empty, and onPostExecute falls back to
				// its own message rather than using the raw body.
				try {
					JSONObject json = new JSONObject(response);
					error = json.optString("error");
				} catch (JSONException je) {
					je.printStackTrace();
				}
			}
			return tagList;
		}

		@Override
		protected void onPostExecute(List<Tag> tagList) {
			// The waiting layout is hidden whether the fetch succeeded or failed.
			mLayoutWaiting.setVisibility(View.GONE);
			if (tagList != null) {
				mAdapter.setData(tagList);
			} else {
				if (TextUtils.isEmpty(error)) {
					error = context.getString(R.string.get_gallery_tag_list_failed);
				}
				Utils.displayToast(error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the waiting layout appears before
			// the request is sent.
			mLayoutWaiting.setVisibility(View.VISIBLE);
		}
	}

}
