/*
 * Feeds a grid of gallery thumbnails that ends in a row of footer cells while more pages may load.
 * While hadLastPage is false, getCount adds mNumColumns placeholder cells after the real items, so
 * a 3-column grid with 7 items reports 10 cells. getItemViewType marks positions at or past the
 * data size as type 1, and getView builds a disabled footer for those positions. setData replaces
 * the list and addData appends to it, and each image cell hands its URL to the ImageFetcher, whose
 * image size follows setItemHeight.
 */
package com.dorviria.show.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.cache.ImageFetcher;
import com.dorviria.show.types.GalleryInfo;

import im.momo.show.utils.ShowUtil;
import im.momo.show.widget.RoundImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GalleryListAdapter extends BaseAdapter {

	/**
	 * Starts at zero, so the first call to setItemHeight with any nonzero height takes effect.
	 */
	private int mItemHeight = 0;
	private int mNumColumns = 3;
	/**
	 * Height of each footer cell: the theme's action bar size, or R.dimen.grid_view_waiting_height
	 * when that resolves to less than one pixel.
	 */
	private int mActionBarHeight = 0;

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private List<GalleryInfo> mDataList = new ArrayList<GalleryInfo>();
	private AbsListView.LayoutParams mImageViewLayoutParams;

	private ImageFetcher mImageFetcher;

	/**
	 * When true, the footer row is dropped from getCount and every position is built as an image
	 * cell.
	 */
	private boolean hadLastPage = false;

	public GalleryListAdapter(Context context, ImageFetcher fetcher) {
		this.mContext = context;
		this.mImageFetcher = fetcher;
		this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}

		if (mActionBarHeight < 1) {
			mActionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.grid_view_waiting_height);
		}
	}

	public void setData(List<GalleryInfo> dataList) {
		if (dataList == null) {
			dataList = new CopyOnWriteArrayList<GalleryInfo>();
		}

		this.mDataList.clear();
		// Collections.copy needs a destination at least as long as the source, so the new list is
		// pre-filled with dataList.size() nulls and then overwritten; the adapter keeps its own
		// list rather than the caller's.
		this.mDataList = new ArrayList<GalleryInfo>(Arrays.asList(new GalleryInfo[dataList.size()]));
		Collections.copy(this.mDataList, dataList);
		notifyDataSetChanged();
	}

	public void addData(List<GalleryInfo> dataList) {
		if (dataList == null) {
			dataList = new CopyOnWriteArrayList<GalleryInfo>();
		}
		this.mDataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	public List<GalleryInfo> getData() {
		return this.mDataList;
	}

	public void setHadLastPage(boolean hadLastPage) {
		this.hadLastPage = hadLastPage;
	}

	@Override
	public int getCount() {
		if (hadLastPage) {
			return this.mDataList.size();
		} else {
			// Reserves one full row of footer cells, so the waiting views form their own row
			// beneath the images.
			return this.mDataList.size() + this.mNumColumns;
		}
	}

	public int getItemCount() {
		return this.mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		int count = getCount();
		if (count == 0) {
			return null;
		}

		if (position < 0 || position > count - 1) {
			return null;
		}

		// Footer positions fall inside getCount but past the data, so they yield null instead of
		// an item.
		if (position >= this.mDataList.size()) {
			return null;
		}

		return this.mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types of views, the normal image items and the footer row of
		// waiting views
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (position >= this.mDataList.size()) ? 1 : 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		View view = convertView;

		if (hadLastPage || position < this.mDataList.size()) {
			if (view == null) {
				view = this.mInflater.inflate(R.layout.gallery_list_item, null);
			}

			RoundImageView imageView = (RoundImageView) view.findViewById(R.id.image_photo);
			GalleryInfo gallery = (GalleryInfo) getItem(position);
			// ShowUtil turns the item's URL into its 130 variant before loading.
			String imageUrl = ShowUtil.getImageUrl130(gallery.getUrl());

			// The placeholder is set on the fetcher and as the view's background before each load,
			// so a recycled cell shows it instead of its earlier image until the new one arrives.
			mImageFetcher.setLoadingImage(R.drawable.empty_photo);
			imageView.setBackgroundResource(R.drawable.empty_photo);

			mImageFetcher.loadImage(imageUrl, imageView);

		} else {

			// Footer cells are inflated fresh on every call, never reusing convertView, and take
			// the action-bar height.
			view = this.mInflater.inflate(R.layout.list_view_footer, null);
			view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActionBarHeight));

			// only the second footer cell shows the waiting indicator
			if (position == this.mDataList.size() + 1) {
				// With 7 items this is position 8; positions 7, 9 and any others in the footer are
				// set GONE.
				view.setVisibility(View.VISIBLE);
				ProgressBar mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_footer);
				mProgressBar.setVisibility(View.VISIBLE);

				TextView mWaitingTextView = (TextView) view.findViewById(R.id.text_footer);
				mWaitingTextView.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
			view.setEnabled(false);
		}

		return view;
	}

	/**
	 * Sets the item height. Useful for when we know the column width so the height can be set
	 * to match.
	 */
	public void setItemHeight(int height) {
		if (height == this.mItemHeight) {
			return;
		}
		// The new height goes to the fetcher as its image size and the grid is redrawn; an
		// unchanged height returns early without a redraw.
		this.mItemHeight = height;
		this.mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.mItemHeight);
		mImageFetcher.setImageSize(height);
		notifyDataSetChanged();
	}

	public void setNumColumns(int numColumns) {
		// Takes effect at the next getCount; no redraw is triggered here.
		this.mNumColumns = numColumns;
	}

	public int getNumColumns() {
		return this.mNumColumns;
	}

}
