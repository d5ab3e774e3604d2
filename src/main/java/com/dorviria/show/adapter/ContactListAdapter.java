/*
 * Backs an Android list or grid of Show entries, each drawn as a square photo or a fixed icon, the
 * owner's name and a status badge. Callers load the backing list with setData or the insert
 * methods, then patch single entries with the update and remove methods. Each of those that
 * changes the list calls notifyDataSetChanged, and the view then rebinds rows through getView.
 * Entries are found by type, by id, or by the last nine digits of their mobile number. Web image
 * URLs load through the shared ImageFetcher; other URLs load through a new AsyncImageLoader on
 * each bind.
 */
package com.dorviria.show.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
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
import com.dorviria.show.types.Show;
import com.dorviria.show.types.User;

import im.momo.show.widget.RoundImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Holds the entry for every position. After setData this is the caller's own list object, so
	 * edits made here and by the caller are seen by both.
	 */
	private List<Show> mDataList = new ArrayList<Show>();
	private boolean scrolling = false;

	/**
	 * Side length in pixels of each square image cell. It is computed once in the constructor and
	 * applied to both image views on every bind.
	 */
	private int mItemWidth = 0;
	private ImageFetcher mImageFetcher;

	public ContactListAdapter(Context context, ImageFetcher imageFetcher,
			int width) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mImageFetcher = imageFetcher;
		int margin = mContext.getResources().getDimensionPixelSize(
				R.dimen.grid_item_padding);
		// Splits the width into three cells with four margins and rounds up. For example, width
		// 720 and margin 10 give 700 / 3 = 233; 233 * 3 = 699 is less than 700, so the width
		// becomes 234.
		mItemWidth = (width - margin * 4) / 3;
		if (mItemWidth * 3 < width - margin * 4) {
			mItemWidth += 1;
		}
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	public boolean isScrolling() {
		return this.scrolling;
	}

	/**
	 * Keeps the given list without copying it; null becomes a new empty list.
	 */
	public void setData(List<Show> dataList) {
		if (dataList == null) {
			mDataList = new ArrayList<Show>();
		} else {
			mDataList = dataList;
		}
		notifyDataSetChanged();
	}

	public List<Show> getData(){
		List<Show> showList = new ArrayList<Show>();
		// Collections.copy needs a destination at least as long as the source, so the new list is
		// first filled with nulls of the same size. The result is a separate list that holds the
		// same Show objects.
		showList = new ArrayList<Show>(Arrays.asList(new Show[mDataList.size()]));
		Collections.copy(showList, mDataList);
		return showList;
	}
	
	/**
	 * Inserts the batch, in order, just before the first TYPE_NORMAL entry, or at the end if there
	 * is none. For example, [recommend, normal A] plus [B, C] gives [recommend, B, C, A]. A null
	 * or empty batch changes nothing and sends no notification.
	 */
	public void addNormalShowData(List<Show> dataList) {
		if (dataList != null && dataList.size() > 0) {
			int indexNormal = -1;
			for (int i = 0; i < mDataList.size(); i++) {
				Show item = mDataList.get(i);
				if (item != null && item.getType() == Show.TYPE_NORMAL) {
					indexNormal = i;
					break;
				}
			}
			if (indexNormal < 0) {
				indexNormal = mDataList.size();
			}
			mDataList.addAll(indexNormal, dataList);
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the first TYPE_XIAOMI entry with the given show; with no such entry, the list is
	 * left unchanged.
	 */
	public void updateXiaoMi(Show show) {
		boolean isModify = false;
		int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Show _show = mDataList.get(i);
			if (_show.getType() == Show.TYPE_XIAOMI) {
				mDataList.set(i, show);
				isModify = true;
				break;
			}
		}
		if (isModify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Edits the first type 2 entry in place. With no owner, a new User with the name and phone
	 * becomes its owner.
	 */
	public void updateRecommend(long contactId, String contactName, String phone) {
		boolean isModify = false;
		int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Show _show = mDataList.get(i);
			if (_show.getType() == Show.TYPE_RECOMMEND) {
				// The contact id is always overwritten, even when the owner is only renamed.
				_show.setContactId(contactId);
				if(_show.getOwner() == null){
					User user = new User();
					user.setName(contactName);
					user.setPhone(phone);
					_show.setOwner(user);
				}else{
					_show.getOwner().setName(contactName);
					_show.getOwner().setPhone(phone);
				}
				
				
				isModify = true;
				break;
			}
		}
		if (isModify) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Removes only the first TYPE_RECOMMEND entry and notifies only if one was found.
	 */
	public void removeRecommend() {
		boolean isRemove = false;
		int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Show _show = mDataList.get(i);
			if (_show.getType() == Show.TYPE_RECOMMEND) {
				mDataList.remove(i);
				isRemove = true;
				break;
			}
		}
		if (isRemove) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the phone of the first recommend entry that has an owner, or an empty string when
	 * there is none.
	 */
	public String getCurrentRecommendNumber(){
		String number = "";
		int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Show _show = mDataList.get(i);
			if (_show.getType() == Show.TYPE_RECOMMEND && _show.getOwner() != null) {
				number = _show.getOwner().getPhone();
				break;
			}
		}
		return number;
	}
	
	/**
	 * Behaves exactly as removeRecommend does: it drops the first TYPE_RECOMMEND entry.
	 */
	public void deleteRecommend() {
		boolean isRemove = false;
		int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Show _show = mDataList.get(i);
			if (_show.getType() == Show.TYPE_RECOMMEND) {
				mDataList.remove(i);
				isRemove = true;
				break;
			}
		}
		if (isRemove) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the first TYPE_NORMAL entry whose mobile ends in the same nine characters as show's
	 * mobile. It returns true only when a replacement happened. A null show, or a mobile shorter
	 * than nine characters, returns false at once.
	 */
	public boolean updateData(Show show) {
		boolean result = false;
		if (show == null || TextUtils.isEmpty(show.getMobile())
				|| show.getMobile().length() < 9) {
			return result;
		}
		String phone = show.getMobile();
		// Reversing and keeping the first nine characters yields the last nine, reversed. For
		// example, "13812345678" becomes "87654321831" and then "876543218". Equal keys therefore
		// mean the two numbers share their last nine characters.
		phone = new StringBuffer(phone).reverse().toString().substring(0, 9);
		boolean isModify = false;
		int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Show _show = mDataList.get(i);
			if (TextUtils.isEmpty(_show.getMobile()))
				continue;
			String _phone = new StringBuffer(_show.getMobile()).reverse()
					.toString();
			if (_phone.length() < 9) {
				continue;
			}
			_phone = _phone.substring(0, 9);
			// Entries of other types are skipped even when the number matches.
			if (_show.getType() == Show.TYPE_NORMAL && phone.equals(_phone)) {
				mDataList.set(i, show);
				isModify = true;
				break;
			}
		}
		if (isModify) {
			notifyDataSetChanged();
			result = true;
		}

		return result;
	}

	/**
	 * Matches entries of any type by the last nine characters of mobile. It replaces the first
	 * match with show, or removes that match when show is null.
	 */
	public boolean updateShow(String mobile, Show show) {
		if (TextUtils.isEmpty(mobile) || mobile.length() < 9) {
			return false;
		}
		String phone = new StringBuffer(mobile).reverse().toString();
		phone = phone.substring(0, 9);
		boolean isModify = false;
		int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Show _show = mDataList.get(i);
			String showPhone = _show.getMobile();
			if (TextUtils.isEmpty(showPhone) || showPhone.length() < 9){
				continue;
			}
			String _phone = new StringBuffer(_show.getMobile()).reverse()
					.toString();
			_phone = _phone.substring(0, 9);
			if (phone.equals(_phone)) {
				if (show != null) {
					mDataList.set(i, show);
				} else {
					mDataList.remove(i);
				}
				isModify = true;
				break;
			}
		}
		if (isModify) {
			notifyDataSetChanged();

		} else {
			// With no match and a non-null show, the show goes just before the first TYPE_NORMAL
			// entry whose updateTime is older than show's.
			if (show != null) {
				int index = -1;
				int indexNormal = 0;
				int _size = mDataList.size();

				for (int i = 0; i < _size; i++) {
					Show _show = mDataList.get(i);
					if (_show.getType() == Show.TYPE_NORMAL) {
						if (indexNormal == 0) {
							indexNormal = i;
						}
						// indexNormal starts at 0 and takes the index of the first normal entry
						// found at a nonzero position, so with no normal entries the fallback
						// insert goes to the front.
						if (_show.getUpdateTime() < show.getUpdateTime()) {
							index = i;
							mDataList.add(index, show);
							isModify = true;
							break;
						}
					}
				}
				// The fallback insert still changes the list and notifies, but isModify stays
				// false, so the method returns false here.
				if(!isModify){
					mDataList.add(indexNormal, show);
				}
				notifyDataSetChanged();
			}
		}
		return isModify;
	}

	/**
	 * Any negative argument is rejected. Only the first entry with the matching id gets both
	 * counts, set in place.
	 */
	public boolean updateGift(long showId, long giftTotal, long giftMine) {
		if (showId < 0 || giftTotal < 0 || giftMine < 0) {
			return false;
		}
		boolean isModify = false;
		int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Show show = mDataList.get(i);
			if (show.getId() == showId) {
				show.setGiftTotal(giftTotal);
				show.setGiftMine(giftMine);
				isModify = true;
				break;
			}
		}
		if (isModify) {
			notifyDataSetChanged();
		}
		return isModify;
	}

	public boolean updateShowHistoryCount(String mobile, int showHistory) {
		if (TextUtils.isEmpty(mobile) || mobile.length() < 9) {
			return false;
		}
		String phone = new StringBuffer(mobile).reverse().toString();
		phone = phone.substring(0, 9);
		boolean isModify = false;
		int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Show _show = mDataList.get(i);
			if (TextUtils.isEmpty(_show.getMobile()))
				continue;
			String _phone = new StringBuffer(_show.getMobile()).reverse()
					.toString();
			if (_phone.length() < 9) {
				continue;
			}
			_phone = _phone.substring(0, 9);
			// With no break, every entry whose last nine characters match has its history count
			// set, whatever its type.
			if (phone.equals(_phone)) {
				_show.setHistoryCount(showHistory);
				isModify = true;
			}
		}
		if (isModify) {
			notifyDataSetChanged();
		}
		return isModify;
	}

	/**
	 * Places the show just before the first TYPE_NORMAL entry, or at the end; it returns false
	 * only for a null show or an empty mobile.
	 */
	public boolean addUnPublishShow(Show show) {
		boolean result = false;
		if (show == null || TextUtils.isEmpty(show.getMobile())) {
			return result;
		}
		int index = -1;
		int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Show _show = mDataList.get(i);
			if (_show.getType() == Show.TYPE_NORMAL) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			index = size;
		}
		mDataList.add(index, show);
		notifyDataSetChanged();
		result = true;

		return result;
	}

	/**
	 * Inserts by createTime among the normal entries: the show goes before the first normal entry
	 * it is newer than. If it is newer than none, it goes before the first normal entry; with no
	 * normal entries, it goes at the end. It always returns true once the show and its mobile pass
	 * the check.
	 */
	public boolean addData(Show show) {
		boolean result = false;
		if (show == null || TextUtils.isEmpty(show.getMobile())) {
			return result;
		}
		int index = -1;
		int size = mDataList.size();
		int indexNormal = -1;
		for (int i = 0; i < size; i++) {
			Show _show = mDataList.get(i);
			if (_show.getType() == Show.TYPE_NORMAL) {
				if (show.getCreateTime() > _show.getCreateTime()) {
					index = i;
					break;
				}else{
					if(indexNormal<0){
						indexNormal = i;
					}
				}
			}
		}
		if (index < 0) {
			if(indexNormal<0){
				indexNormal = size;
			}
			mDataList.add(indexNormal, show);
			notifyDataSetChanged();
		} else {
			mDataList.add(index, show);
			notifyDataSetChanged();
		}
		result = true;

		return result;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	/**
	 * Returns the updateTime of the first normal entry whose status is not 1 (the status drawn
	 * with mark_notpublish), or 0 when there is none.
	 */
	public long getLatestSince() {
		long result = 0;

		for (Show show : mDataList) {
			if (show != null && show.getType() == Show.TYPE_NORMAL
					&& show.getStatus() != 1) {
				result = show.getUpdateTime();
				break;
			}
		}
		return result;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions yield null rather than an IndexOutOfBoundsException.
		int count = getCount();
		// 某些情况下的错误抛异常处理
		if (count == 0 || position < 0 || position > (count - 1)) {
			return null;
		}
		return mDataList.get(position);
	}

	/**
	 * Returns the first TYPE_RECOMMEND entry, or null.
	 */
	public Show getRecommendContactItem() {
		Show show = null;
		for (Show _show : mDataList) {
			if (_show.getType() == Show.TYPE_RECOMMEND) {
				show = _show;
				break;
			}
		}
		return show;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever entries are inserted or removed.
		return position;
	}

	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView nameView;
		public RoundImageView imageView;
		public RoundImageView imageOtherView;
		public ImageView flagView;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_list_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.text_name);
			holder.imageView = (RoundImageView) convertView
					.findViewById(R.id.image_photo);
			holder.imageOtherView = (RoundImageView) convertView
					.findViewById(R.id.image_other);
			holder.flagView = (ImageView) convertView
					.findViewById(R.id.image_flag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Layout params are reset on every bind, so each recycled row takes the square size from
		// mItemWidth.
		holder.imageOtherView.setLayoutParams(new LinearLayout.LayoutParams(
				mItemWidth, mItemWidth));
		holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(
				mItemWidth, mItemWidth));
		
		Show show = (Show) getItem(position);
		
		// The name is the owner's contact name if set, else the owner's name, else empty.
		String contactName = "";
		if(show.getOwner() != null){
			if (!TextUtils.isEmpty(show.getOwner().getContatName())) {
				contactName = show.getOwner().getContatName();
			} else if (!TextUtils.isEmpty(show.getOwner().getName())) {
				contactName = show.getOwner().getName();
			} 
		}
		holder.nameView.setText(contactName);

		if (show.getType() == Show.TYPE_NORMAL) { // 普通状况更新
			if (!TextUtils.isEmpty(show.getImageUrl())) {
				String tempUrl = show.getImageUrl();
				// Only http and https URLs, in any letter case, go through ImageFetcher, which is
				// given the 130-pixel variant of the file.
				if (tempUrl.toLowerCase().startsWith("http:") || tempUrl.toLowerCase().startsWith("https:")) {
					if (!tempUrl.endsWith("_130.jpg")) {
						// replace changes every ".jpg" in the string, for example "a/b.jpg" to
						// "a/b_130.jpg".
						tempUrl = tempUrl.replace(".jpg", "_130.jpg");
					}
					holder.imageOtherView.setVisibility(View.GONE);
					holder.imageView.setVisibility(View.VISIBLE);
					// The loading image is set on the shared fetcher right before each load, so it
					// affects every load that fetcher starts.
					mImageFetcher.setLoadingImage(R.drawable.ic_default_picture);

					holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
					holder.imageView
							.setBackgroundResource(R.drawable.picture_bg_top);

					mImageFetcher.loadImage(tempUrl, holder.imageView);
				} else {
					// For other URLs, the placeholder is shown first. A drawable returned at once
					// replaces it here; otherwise the callback in getDrawable fills the view
					// later.
					holder.imageOtherView.setVisibility(View.GONE);
					holder.imageView.setVisibility(View.VISIBLE);
					holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
					holder.imageView
							.setBackgroundResource(R.drawable.picture_bg_top);
					holder.imageView
							.setImageResource(R.drawable.ic_default_picture);
					AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
					Drawable drawable = getDrawable(asyncImageLoader, tempUrl,
							holder.imageView);
					// 如果有缓存的化就直接加载
					if (drawable != null) {
						holder.imageView.setImageDrawable(drawable);
					}
				}
			} else {
				holder.imageOtherView
						.setImageResource(R.drawable.ic_default_picture);
				holder.imageOtherView.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.GONE);
			}
		} else if (show.getType() == Show.TYPE_XIAOMI) { // 小咪头像
			// TYPE_XIAOMI images skip the scheme check and always go through ImageFetcher.
			if (!TextUtils.isEmpty(show.getImageUrl())) {
				String tempUrl = show.getImageUrl();
				if (!tempUrl.endsWith("_130.jpg")) {
					tempUrl = tempUrl.replace(".jpg", "_130.jpg");
				}
				holder.imageOtherView.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.VISIBLE);
				mImageFetcher.setLoadingImage(R.drawable.ic_default_picture);

				holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
				holder.imageView.setBackgroundResource(R.drawable.picture_bg_top);
				mImageFetcher.loadImage(tempUrl, holder.imageView);
			} else {
				holder.imageOtherView
						.setImageResource(R.drawable.ic_default_picture);
				holder.imageOtherView.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.GONE);
			}
		} else if (show.getType() == Show.TYPE_RECOMMEND) { // 推荐的imageView
			holder.imageOtherView
					.setImageResource(R.drawable.add_contact_show_selector);
			holder.imageOtherView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);
		} else if (show.getType() == Show.TYPE_SET_CONTACT) { // 选择来秀
			holder.imageOtherView
					.setImageResource(R.drawable.select_contact_for_show_selector);
			holder.imageOtherView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);
		} else {
			holder.imageOtherView
					.setImageResource(R.drawable.ic_default_picture);
			holder.imageOtherView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);
		}

		// Status 1, 2 and 3 choose the not-published, new and changed badges; any other value
		// hides the badge.
		if (show.getStatus() == 1) {
			holder.flagView.setImageResource(R.drawable.mark_notpublish);
			holder.flagView.setVisibility(View.VISIBLE);
		} else if (show.getStatus() == 2) {
			holder.flagView.setImageResource(R.drawable.mark_new);
			holder.flagView.setVisibility(View.VISIBLE);
		} else if (show.getStatus() == 3) {
			holder.flagView.setImageResource(R.drawable.mark_change);
			holder.flagView.setVisibility(View.VISIBLE);
		} else {
			holder.flagView.setVisibility(View.GONE);
		}
		return convertView;
	}

	private int getItemWidth(ImageView imageView) {
		// Measures the view with no size limit and logs the result, returning only the measured
		// width.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		imageView.measure(w, h);
		int width = imageView.getMeasuredWidth();
		int hight = imageView.getMeasuredHeight();
		Log.i("ContactListAdapter", "width:" + width + " height:" + hight);

		return width;
	}

	/**
	 * Returns whatever loadDrawable hands back at once. When the image arrives later, the callback
	 * sets it with CENTER_CROP, or falls back to the default picture with CENTER when the drawable
	 * is null.
	 */
	public Drawable getDrawable(AsyncImageLoader asyncImageLoader,
			String contactImgUrl, final ImageView imageView) {
		Drawable drawable = asyncImageLoader.loadDrawable(contactImgUrl,
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						if (imageDrawable != null) {
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageView.setImageDrawable(imageDrawable);
						} else {
							imageView.setScaleType(ImageView.ScaleType.CENTER);
							imageView
									.setImageResource(R.drawable.ic_default_picture);
						}
					}
				});
		return drawable;
	}

	public void clear() {
		// Clears the list in place; after setData, this also empties the caller's list.
		mDataList.clear();
		notifyDataSetChanged();
	}
}
