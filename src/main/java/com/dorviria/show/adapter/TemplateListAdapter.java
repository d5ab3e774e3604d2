/*
 * Lists templates with a preview image, download count and creator name, and owns the ImageFetcher
 * and image cache that load the previews. LifeCircle calls are passed to a CacheLife built on that
 * fetcher, and scroll callbacks pause image loading during flings. refreshData and appendData
 * change mData directly, but the redraw is posted through the Handler by notifySafe.
 */
package com.dorviria.show.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.cache.ImageCache;
import com.dorviria.show.cache.ImageFetcher;
import com.dorviria.show.types.Group;

import im.momo.show.interfaces.types.template.Template;
import im.momo.show.utils.CacheLife;
import im.momo.show.utils.LifeCircle;
import im.momo.show.utils.ShowUtil;

public class TemplateListAdapter extends BaseAdapter implements LifeCircle, AbsListView.OnScrollListener {
	Group<Template> mData = new Group<Template>();
	private LayoutInflater mInflater;
	private ImageFetcher mImageFetcher;
	private CacheLife mCacheLife;
	private Handler mHandler;

	public TemplateListAdapter(FragmentActivity fragmentActivity, Handler handler) {
		mInflater = (LayoutInflater) fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHandler = handler;

		// The cache is named "show_thumb_130" and its memory share is set to 0.25.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(fragmentActivity, "show_thumb_130");
		cacheParams.setMemCacheSizePercent(0.25f);

		int mImageThumbSize = fragmentActivity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		// Thumbnails are sized by R.dimen.image_thumbnail_size.
		mImageFetcher = new ImageFetcher(fragmentActivity, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(fragmentActivity.getSupportFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(true);
		mCacheLife = new CacheLife(mImageFetcher, fragmentActivity);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the template's own id rather than its position.
		return mData.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		Template template = mData.get(position);
		final ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.template_list_item, viewGroup, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.template_preview);
			holder.textView = (TextView) view.findViewById(R.id.template_download_count);
			holder.creatorView = (TextView) view.findViewById(R.id.text_creator);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}

		// only rebind when the recycled view showed a different template
		if (holder.id != template.getId()) {
			// Text and image are set only in this branch, so a recycled view already bound to the
			// same template id skips both the rebind and a new image load.
			holder.textView.setText(String.valueOf(template.getRefCount()));
			holder.creatorView.setText(template.getCreator().getName());
			String imageUrl = template.getImage().getUrl();
			mImageFetcher.loadImage(ShowUtil.getImageUrl130(imageUrl), holder.imageView);
		}
		// Recorded after binding so the next bind of this view can compare against it.
		holder.id = template.getId();
		return view;
	}

	@Override
	public void onCreate() {
		mCacheLife.onCreate();
	}

	@Override
	public void onPause() {
		mCacheLife.onPause();
	}

	@Override
	public void onResume() {
		mCacheLife.onResume();
	}

	@Override
	public void onDestroy() {
		mCacheLife.onDestroy();
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// Pause fetcher to ensure smoother scrolling when flinging
		if (mImageFetcher != null) {
			// Only a fling pauses loading; every other scroll state resumes it.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				mImageFetcher.setPauseWork(true);
			}
			else {
				mImageFetcher.setPauseWork(false);
			}
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

	public void notifySafe() {
		// Posting runs notifyDataSetChanged on the Handler's thread, whichever thread changed the
		// data.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public TemplateListAdapter refreshData(Group<Template> templates) {
		// An empty group leaves the current data in place, and appendData then skips the redraw.
		if (templates.size() > 0) {
			mData.clear();
		}
		return appendData(templates);
	}

	/**
	 * Returns this so calls can be chained; an empty group changes nothing.
	 */
	public TemplateListAdapter appendData(Group<Template> templates) {
		if (templates.size() > 0) {
			mData.addAll(templates);
			notifySafe();
		}
		return this;
	}

	class ViewHolder {
		ImageView imageView;
		TextView textView;
		TextView creatorView;
		long id;
	}
}
