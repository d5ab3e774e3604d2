/*
 * Shows tag tiles in a three-column grid, with each image's size derived from the screen width
 * once, in the constructor. Tag types 1, 2 and 3 show bundled icons in imageOtherView; any other
 * type loads its image URL through the ImageFetcher into imageView, or shows a default icon when
 * it has no URL. Each tile shows exactly one of the two image views. setData keeps the caller's
 * list itself rather than a copy.
 */
package com.dorviria.show.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.buss.AsyncImageLoader;
import com.dorviria.show.cache.ImageFetcher;
import com.dorviria.show.types.Tag;

import im.momo.show.utils.CacheLife;
import im.momo.show.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class RingtoneTagListAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private List<Tag> mDataList = new ArrayList<Tag>();
	private boolean scrolling = false;
	private ImageFetcher mImageFetcher;
	private int mItemWidth = 0;
	private int mItemHeight = 0;
	private CacheLife mCacheLife;

	/**
	 * screenWidth is in pixels and fixes every tile's size for the adapter's lifetime.
	 */
	public RingtoneTagListAdapter(Context context, ImageFetcher fetcher, int screenWidth) {
		this.mContext = context;
		this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.mImageFetcher = fetcher;

		// three columns with four paddings, rounded up
		final int indent = this.mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_padding);
		// Example: screenWidth 1080 and padding 10 leave 1040 pixels; 1040 / 3 = 346, and 346 * 3
		// = 1038 falls short of 1040, so the width rounds up to 347.
		this.mItemWidth = (screenWidth - indent * 4) / 3;
		if (this.mItemWidth * 3 < (screenWidth - indent * 4)) {
			this.mItemWidth++;
		}

		// Height takes the rounded width before windage is subtracted, so a positive windage
		// leaves tiles taller than they are wide.
		this.mItemHeight = this.mItemWidth;

		final int windage = this.mContext.getResources().getDimensionPixelSize(R.dimen.round_image_width_windage);
		this.mItemWidth = this.mItemWidth - windage;
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	public boolean isScrolling() {
		return this.scrolling;
	}

	public void setData(List<Tag> dataList) {
		if (dataList == null) {
			dataList = new ArrayList<Tag>();
		}

		// Stored without copying, so later changes the caller makes to this list show up at the
		// next redraw.
		this.mDataList = dataList;
		notifyDataSetChanged();
	}

	public List<Tag> getData() {
		if (this.mDataList == null) {
			return new ArrayList<Tag>();
		}
		return this.mDataList;
	}

	@Override
	public int getCount() {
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

		return this.mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		View view = convertView;
		ViewHolder holder = null;

		if (view == null) {
			view = this.mInflater.inflate(R.layout.contact_list_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.text_name);
			holder.imageView = (RoundImageView) view.findViewById(R.id.image_photo);
			holder.imageOtherView = (RoundImageView) view.findViewById(R.id.image_other);
			holder.flagView = (ImageView) view.findViewById(R.id.image_flag);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Both image views get the same width and height on every bind, whichever of them ends up
		// visible.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.mItemWidth, this.mItemHeight);
		holder.imageOtherView.setLayoutParams(params);

		LinearLayout.LayoutParams params_2 = new LinearLayout.LayoutParams(this.mItemWidth, this.mItemHeight);
		holder.imageView.setLayoutParams(params_2);

		Tag tag = (Tag) getItem(position);
		holder.nameView.setText(tag.getName());
		if (tag.getType() == 1) {
			// Bundled icons fill the tile with CENTER_CROP while the network image view is hidden.
			holder.imageOtherView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imageOtherView.setImageResource(R.drawable.ic_efriend_ringtone);
			holder.imageOtherView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);

		} else if (tag.getType() == 2) {
			holder.imageOtherView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imageOtherView.setImageResource(R.drawable.ic_mine_ringtone);
			holder.imageOtherView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);
		} else if (tag.getType() == 3) {
			holder.imageOtherView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imageOtherView.setImageResource(R.drawable.ic_baidu_music);
			holder.imageOtherView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(tag.getImageUrl())) {
				String imageUrl = tag.getImageUrl();
				// Points the URL at its 130 variant, so "a.jpg" becomes "a_130.jpg"; replace
				// changes every ".jpg" in the string, and URLs already ending in "_130.jpg" are
				// left alone.
				if (!imageUrl.endsWith("_130.jpg")) {
					imageUrl = imageUrl.replace(".jpg", "_130.jpg");
				}

				holder.imageOtherView.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.VISIBLE);

				// The loading image is set on the fetcher right before each load, so it applies to
				// this request.
				mImageFetcher.setLoadingImage(R.drawable.ic_default_picture);
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
				holder.imageView.setBackgroundResource(R.drawable.picture_bg_top);

				mImageFetcher.loadImage(imageUrl, holder.imageView);

			} else {
				// With no URL, the default picture is centered rather than cropped.
				holder.imageOtherView.setScaleType(ImageView.ScaleType.CENTER);
				holder.imageOtherView.setImageResource(R.drawable.ic_default_picture);
				holder.imageOtherView.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.GONE);
			}
		}

		// The flag icon is hidden on every tile.
		holder.flagView.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Returns whatever loadDrawable returns at call time; the callback crops a loaded drawable
	 * into the view, and shows the centered default picture when it receives null.
	 */
	public Drawable getDrawable(AsyncImageLoader asyncImageLoader, String imageUrl, final ImageView imageView) {
		Drawable drawable = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if (imageDrawable != null) {
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setImageDrawable(imageDrawable);
				} else {
					imageView.setScaleType(ImageView.ScaleType.CENTER);
					imageView.setImageResource(R.drawable.ic_default_picture);
				}
			}
		});
		return drawable;
	}

	static class ViewHolder {
		TextView nameView;
		RoundImageView imageView;
		RoundImageView imageOtherView;
		ImageView flagView;
	}
}
