/*
 * Lists ringtones as rows that each expand into a panel of rename, setting and audition buttons,
 * and forwards the chosen action to an OnOptionListener. getView fills each row's name and a
 * summary line built from duration, tag and creator, stores the row position in each button's tag
 * and wires the panel through enableFor. The static lastOpen field is shared by every adapter
 * instance, so expanding one panel collapses the one opened before it, even in another list.
 * setData copies the caller's list, addBackData appends to it, and editRingtoneName renames an
 * entry in place.
 */
package com.dorviria.show.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.util.DateFormater;
import com.dorviria.show.util.ExpandCollapseAnimation;
import com.dorviria.show.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RingtoneListAdapter extends BaseAdapter {

	/**
	 * Each callback receives the RingtoneInfo at the clicked row; it is skipped when no listener
	 * was given or the stored position no longer maps to an item.
	 */
	public interface OnOptionListener {
		public void onRename(RingtoneInfo ringtone);

		public void onSetting(RingtoneInfo ringtone);

		public void onAudition(RingtoneInfo ringtone);

	}

	/**
	 * Remembers the last expanded panel so the next expansion can collapse it; being static, it is
	 * held until that panel is collapsed or another one replaces it.
	 */
	private static View lastOpen = null;
	private LayoutInflater mInflater = null;
	private OnOptionListener mOptionListener = null;
	private List<RingtoneInfo> mDataList = new ArrayList<RingtoneInfo>();
	private boolean scrolling = false;
	private boolean mShowRenameOption = false;

	public RingtoneListAdapter(LayoutInflater inflater, OnOptionListener listener) {
		this.mInflater = inflater;
		this.mOptionListener = listener;
		this.mShowRenameOption = false;
	}

	public RingtoneListAdapter(LayoutInflater inflater, OnOptionListener listener, boolean showRenameOption) {
		this.mInflater = inflater;
		this.mOptionListener = listener;
		this.mShowRenameOption = showRenameOption;
	}
	
	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	public boolean isScrolling() {
		return this.scrolling;
	}

	public void setData(List<RingtoneInfo> dataList) {
		if (dataList == null) {
			dataList = new ArrayList<RingtoneInfo>();
		}

		this.mDataList.clear();
		// Pre-sized with nulls because Collections.copy needs a destination at least as long as
		// the source; the result is a shallow copy, separate from the caller's list.
		this.mDataList = new ArrayList<RingtoneInfo>(Arrays.asList(new RingtoneInfo[dataList.size()]));
		Collections.copy(this.mDataList, dataList);
		notifyDataSetChanged();
	}

	public void addBackData(List<RingtoneInfo> dataList) {
		// Null or empty input returns at once, with no redraw.
		if (dataList == null || dataList.size() <= 0) {
			return;
		}

		this.mDataList.addAll(dataList);
		notifyDataSetChanged();
	}

	public boolean editRingtoneName(long ringtoneId, String ringtoneName) {

		// Ids below 1 and empty names are rejected without touching the list.
		if (ringtoneId < 1 || TextUtils.isEmpty(ringtoneName)) {
			return false;
		}

		boolean success = false;
		// Only the first entry with a matching id is renamed; any later entry with the same id
		// keeps its old name.
		for (RingtoneInfo ringtone : this.mDataList) {
			if (ringtone.getRid() == ringtoneId) {
				ringtone.setName(ringtoneName);
				success = true;
				break;
			}
		}

		if (success) {
			notifyDataSetChanged();
		}

		return success;
	}

	@Override
	public int getCount() {
		return this.mDataList.size();
	}

	public long getLastItemCreateTime() {
		// Stays 0 for an empty list; otherwise it holds the create time of the last entry.
		long createTime = 0;
		int count = this.mDataList.size();
		if (count > 0) {
			try {
				createTime = mDataList.get(count - 1).getCreateTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return createTime;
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
			view = this.mInflater.inflate(R.layout.ringtone_list_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.text_name);
			holder.infoView = (TextView) view.findViewById(R.id.text_info);
			holder.renameView = (Button) view.findViewById(R.id.btn_rename);
			holder.settingView = (Button) view.findViewById(R.id.btn_setting);
			holder.auditionView = (Button) view.findViewById(R.id.btn_audition);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Set on every bind because a recycled row keeps whatever visibility it had before.
		if (this.mShowRenameOption) {
			holder.renameView.setVisibility(View.VISIBLE);
		} else {
			holder.renameView.setVisibility(View.GONE);
		}

		RingtoneInfo ringtone = (RingtoneInfo) getItem(position);
		holder.nameView.setText(ringtone.getName());

		// Duration is in seconds and is scaled to milliseconds for the formatter, so 30 becomes
		// 30000; the tag and then the creator text are appended after " | " only when present.
		String info = DateFormater.milliSecondsToDisplayTime(ringtone.getDuration() * 1000L);
		if (!TextUtils.isEmpty(ringtone.getTag())) {
			info += " | " + ringtone.getTag();
		}
		if (ringtone.getOwner() != null && !TextUtils.isEmpty(ringtone.getOwner().getName())) {
			String owerMaker = String.format(Utils.getContext().getString(R.string.show_creator), ringtone.getOwner().getName());
			info += " | " + owerMaker;
		}
		holder.infoView.setText(info);

		// Also hides the row's panel, so a recycled row always starts collapsed.
		enableFor(view);

		// Positions travel in the button tags, so each click handler reads the position from the
		// row's latest bind.
		holder.renameView.setTag(position);
		holder.settingView.setTag(position);
		holder.auditionView.setTag(position);

		holder.renameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Turns the tag back into an int; a non-numeric tag is logged and the click is
					// ignored.
					int position = Integer.valueOf(v.getTag().toString());
					RingtoneInfo ringtone = (RingtoneInfo) getItem(position);
					if (ringtone != null && mOptionListener != null) {
						mOptionListener.onRename(ringtone);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});

		holder.settingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int position = Integer.valueOf(v.getTag().toString());
					RingtoneInfo ringtone = (RingtoneInfo) getItem(position);
					if (ringtone != null && mOptionListener != null) {
						mOptionListener.onSetting(ringtone);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});

		holder.settingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int position = Integer.valueOf(v.getTag().toString());
					RingtoneInfo ringtone = (RingtoneInfo) getItem(position);
					if (ringtone != null && mOptionListener != null) {
						mOptionListener.onSetting(ringtone);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});

		holder.auditionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int position = Integer.valueOf(v.getTag().toString());
					RingtoneInfo ringtone = (RingtoneInfo) getItem(position);
					if (ringtone != null && mOptionListener != null) {
						mOptionListener.onAudition(ringtone);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});

		return view;
	}

	public void enableFor(View parent) {
		// Both the click area and the expandable panel are looked up by id in the row layout that
		// getView inflates.
		final View handler = parent.findViewById(R.id.layout_item);
		final View target = parent.findViewById(R.id.layout_expandable);
		enableFor(handler, target);
	}

	public static void enableFor(final View handler, final View target) {
		handler.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Clears any animation left on the clicked view before the new one starts.
				view.setAnimation(null);

				// A visible target collapses, a hidden one expands.
				final int type = target.getVisibility() == View.VISIBLE ? ExpandCollapseAnimation.COLLAPSE
						: ExpandCollapseAnimation.EXPAND;
				// 330 is the duration handed to ExpandCollapseAnimation, and the same value is
				// used when collapsing the previously open panel.
				final Animation anim = new ExpandCollapseAnimation(target, 330, type);

				if (type == ExpandCollapseAnimation.EXPAND) {
					// Expanding a different panel first collapses the previously open one, but
					// only if it is still visible.
					if (lastOpen != null && lastOpen != target) {
						if (lastOpen.getVisibility() == View.VISIBLE) {
							lastOpen.startAnimation(new ExpandCollapseAnimation(lastOpen, 330, ExpandCollapseAnimation.COLLAPSE));
						}
					}

					lastOpen = target;
				} else if (lastOpen == target) {
					// Collapsing the remembered panel clears lastOpen, so the next expansion has
					// nothing to close.
					lastOpen = null;
				}
				view.startAnimation(anim);
			}
		});

		// Runs at setup, not on click, so a freshly bound row starts hidden and its first click
		// expands it.
		target.setVisibility(View.GONE);
	}

	static class ViewHolder {
		TextView nameView;
		TextView infoView;
		Button renameView;
		Button settingView;
		Button auditionView;
	}

}
