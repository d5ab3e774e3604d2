package com.dorviria.show.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.types.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list of tags (ringtone or image categories): each row shows the tag's name and, when
 * the server gives one, how many items it holds.
 */
public class TagListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<Tag> mDataList = new ArrayList<Tag>();

	public TagListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<Tag> dataList) {
		if (dataList == null) {
			dataList = new ArrayList<Tag>();
		}
		mDataList = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= mDataList.size()) {
			return null;
		}
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.item_tag_list, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.text_tag_name);
			holder.numberView = (TextView) view.findViewById(R.id.text_tag_number);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		Tag tag = mDataList.get(position);
		holder.nameView.setText(tag.getName());
		if (tag.getNumber() > 0) {
			holder.numberView.setText(String.valueOf(tag.getNumber()));
			holder.numberView.setVisibility(View.VISIBLE);
		} else {
			holder.numberView.setVisibility(View.GONE);
		}
		return view;
	}

	static class ViewHolder {
		TextView nameView;
		TextView numberView;
	}
}
