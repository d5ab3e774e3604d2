/*
 * Shows a paged grid of gallery thumbnails fetched from a search endpoint, ordered "latest" or
 * "hot" and optionally filtered by a tag taken from the fragment arguments. onCreate sets up the
 * thumbnail ImageFetcher and the adapter, then starts the first page load. The grid's scroll
 * listener pauses image work during flings and requests the next page when the last cell is
 * visible. Each GetGalleryListTask builds its URL from how many items the adapter already holds,
 * appends the parsed results, and sets the shared mLastPage flag that stops further paging.
 * Tapping an item opens GalleryShowActivity, and an OK result from it is handed to the host
 * activity, which then finishes.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.adapter.GalleryListAdapter;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.cache.ImageCache;
import com.dorviria.show.cache.ImageFetcher;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.GalleryInfoParser;
import com.dorviria.show.types.GalleryInfo;
import com.dorviria.show.util.Utils;

import im.momo.show.utils.CacheLife;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryListFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private static final String TAG = "GalleryListFragment";
	private final int REQUEST_CODE_GALLERY_SHOW = 1;
	public static final String EXTRA_TYPE = "type";
	public static final String GALLERY_TYPE_LATEST = "latest";
	public static final String GALLERY_TYPE_HOT = "hot";

	public static final String EXTRA_TAG = "tag";
	
	/**
	 * Stays "latest" unless onCreate finds exactly one of the two known type strings in the
	 * arguments.
	 */
	private String mGalleryType = GALLERY_TYPE_LATEST;
	private String mGalleryTag = "";

	private GridView mGalleryList;

	private GalleryListAdapter mAdapter;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageFetcher mImageFetcher;
	private CacheLife mCacheLife;// 控制Activity的生命周期来控制图片的加载及退出线程池
	/**
	 * Both the first load started from onCreate and the scroll listener's tasks are kept in this
	 * field.
	 */
	private GetGalleryListTask mGetGalleryListTask = null;
	/**
	 * Set from the background task once a page comes back shorter than the requested size. The
	 * scroll listener checks it before asking for more, and it is passed on to the adapter.
	 */
	private boolean mLastPage = false;
	


	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public GalleryListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// getArguments() must not be null here. For example, "hot" is kept, while a missing value
		// or any other string such as "popular" falls back to "latest".
		String type = getArguments().getString(EXTRA_TYPE);
		if (!TextUtils.isEmpty(type)
				&& (type.equals(GALLERY_TYPE_LATEST) || type
						.equals(GALLERY_TYPE_HOT))) {
			mGalleryType = type;
		} else {
			mGalleryType = GALLERY_TYPE_LATEST;
		}
		
		// May be null when no tag was given; doInBackground uses TextUtils.isEmpty, so null and ""
		// both mean no tag filter.
		mGalleryTag = getArguments().getString(EXTRA_TAG);

		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), "show_thumb_130");
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
													// app memory

		// The ImageFetcher takes care of loading images into our ImageView
		// children asynchronously
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);

		mImageFetcher.setImageFadeIn(true);

		// CacheLife is driven by the onResume, onPause and onDestroy calls below.
		mCacheLife = new CacheLife(mImageFetcher, getActivity());

		mAdapter = new GalleryListAdapter(getActivity(), mImageFetcher);

		// The first page is requested at once only when a network is active. Otherwise only a
		// toast is shown, and onCreateView hides the grid.
		if (HttpToolkit.getActiveNetWorkName(getActivity()) != null) {
			mGetGalleryListTask = new GetGalleryListTask(getActivity());
			mGetGalleryListTask.execute();
		} else {
			Utils.displayToast(getString(R.string.unfound_net_work),
					Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Populate the activity/fragment with the gridview and set the on click
	 * listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.gallery_list_fragment, null);
		mGalleryList = (GridView) v.findViewById(R.id.gallery_list);

		mGalleryList.setAdapter(mAdapter);
		mGalleryList.setOnItemClickListener(this);
		mGalleryList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				// A fling pauses image loading; any other state (idle or touch scrolling) resumes
				// it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
					mImageFetcher.setPauseWork(true);
				else {
					mImageFetcher.setPauseWork(false);
				}
				// This runs on every scroll-state change, not on each scroll step. With 30 items
				// the check passes when position 29 is visible, and no more pages are requested
				// once mLastPage is set.
				if (absListView.getLastVisiblePosition() == absListView
						.getCount() - 1 && !mLastPage) {
					// An AsyncTask can execute only once. A null or finished task is replaced by a
					// new one, a pending one is started, and a running one is left alone, so only
					// one tracked page request runs at a time.
					if (mGetGalleryListTask == null) {
						mGetGalleryListTask = new GetGalleryListTask(
								getActivity());
						mGetGalleryListTask.execute();
					} else if (mGetGalleryListTask.getStatus() == AsyncTask.Status.PENDING) {
						mGetGalleryListTask.execute();
					} else if (mGetGalleryListTask.getStatus() == AsyncTask.Status.RUNNING) {
					} else {
						mGetGalleryListTask = new GetGalleryListTask(
								getActivity());
						mGetGalleryListTask.execute();
					}

				}

			}

			@Override
			public void onScroll(AbsListView absListView,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});

		// Visibility is decided once, from the network state when the view is created.
		if (HttpToolkit.getActiveNetWorkName(getActivity()) == null) {
			mGalleryList.setVisibility(View.GONE);
		} else {
			mGalleryList.setVisibility(View.VISIBLE);
		}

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
		mCacheLife.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mCacheLife.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCacheLife.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		GalleryInfo ri = (GalleryInfo) mAdapter.getItem(position);
		if (ri != null) {
			try {
				Intent i = new Intent(getActivity(), GalleryShowActivity.class);
				// The GalleryInfo travels as a JSON string, which GalleryShowActivity parses back
				// with the same parser.
				String info = new GalleryInfoParser().toJSONObject(ri)
						.toString();
				i.putExtra(GalleryShowActivity.EXTRA_GALLERY, info);
				startActivityForResult(i, REQUEST_CODE_GALLERY_SHOW);
			} catch (JSONException e) {
				e.printStackTrace();
				Utils.displayToast("解析图片信息出错啦", Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A confirmed pick in GalleryShowActivity is passed straight through as the host
		// activity's own result.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_GALLERY_SHOW) {
			getActivity().setResult(resultCode, data);
			getActivity().finish();
		}
	}

	private class GetGalleryListTask extends
			AsyncTask<Void, Void, List<GalleryInfo>> {
		private Context context = null;
		private String error = "";

		public GetGalleryListTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<GalleryInfo > doInBackground(
				Void... params) {
			error = "";
			List<GalleryInfo> wallpaper_list = null;
			// pos is the number of items already in the adapter, so it works as the offset of the
			// next page. For example, the second request asks for "?pos=30&size=30&order=latest".
			int size = 30;
			int pos = mAdapter.getItemCount();
			StringBuilder url_builder = new StringBuilder(RequestUrl.RESOURCE_SEARCH_IMAGE);
			url_builder.append("?pos=").append(pos);
			url_builder.append("&size=").append(size);
			url_builder.append("&order=").append(mGalleryType);
			if (! TextUtils.isEmpty(mGalleryTag)) {
				url_builder.append("&tag=").append(Uri.encode(mGalleryTag));
			}
			if (GlobalManager.hasLogined()) {
				url_builder.append("&logged_in=").append(1);
			}
			String url = url_builder.toString();

			Log.i(TAG, "get gallery url:" + url);

			HttpToolkit tookit = new HttpToolkit(url);
			int code = tookit.DoGet();
			String response = tookit.GetResponse();

			Log.i(TAG, "code: " + code + " response:" + response);

			if (code == HttpToolkit.SERVER_SUCCESS) {
				try {
					// The list is created before the array is parsed. If the body is not a JSON
					// array, null comes back and the failure toast is shown. An
					// item that fails to parse is skipped alone.
					wallpaper_list = new ArrayList<GalleryInfo>();
					JSONArray array = new JSONArray(response);
					int len = array.length();
					for (int i = 0; i < len; i++) {
						try {
							JSONObject json = array.optJSONObject(i);
							GalleryInfo info = new GalleryInfoParser().parse(json);
							wallpaper_list.add(info);
						} catch (JSONException je) {
							je.printStackTrace();
						}
					}
					// Counts the raw array length, not the items parsed. For example, 12 entries
					// is below 30, so this is the last page.
					if (len < size) {
						mLastPage = true;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					wallpaper_list = null;
				}
			} else {
				// On a non-success code the message comes from the body's "error" field, or is the
				// whole body if it isn't JSON, and null is returned.
				try {
					JSONObject json = new JSONObject(response);
					error = json.optString("error");
				} catch (JSONException je) {
					je.printStackTrace();
					error = response;
				}

			}

			return wallpaper_list;
		}

		@Override
		protected void onPostExecute(List<GalleryInfo > wallpaper_list) {
			if (wallpaper_list != null) {
				mAdapter.addData(wallpaper_list);
				mAdapter.setHadLastPage(mLastPage);
			} else {
				// An empty error falls back to a message chosen by the gallery type.
				if (TextUtils.isEmpty(error)) {
					if (mGalleryType.equals(GALLERY_TYPE_LATEST)) {
						error = context.getString(R.string.get_latest_gallery_failed);
					} else {
						error = context.getString(R.string.get_hot_gallery_failed);
					}
				}
				Utils.displayToast(error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

}
