/*
 * Shows a list of Event rows, each with a formatted time and a title. setData replaces the
 * contents with a copy, and addFrontData and addBackData prepend or append batches. Every change
 * that alters the list triggers notifyDataSetChanged, and getView then rebinds rows from the
 * cached views.
 */
package com.dorviria.show.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.types.Event;
import com.dorviria.show.util.DateFormater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventListAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<Event> mDataList = new ArrayList<Event>();
	private boolean scrolling = false;

	
	public EventListAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	public boolean isScrolling() {
		return this.scrolling;
	}

	public void setData(List<Event> dataList) {
		if (dataList == null) {
			dataList = new CopyOnWriteArrayList<Event>();
		}
		mDataList.clear();
		// The old list always belongs to the adapter, so clearing it never touches caller data.
		// The new list is filled with nulls of the same size so that Collections.copy has room.
		// For example, 3 events give [null, null, null] before the copy.
		mDataList = new ArrayList<Event>(Arrays.asList(new Event[dataList.size()]));  
		Collections.copy(mDataList, dataList);
		notifyDataSetChanged();
	}

	/**
	 * Null or empty batches are ignored without notifying; otherwise the batch goes to the top in
	 * its own order.
	 */
	public void addFrontData(List<Event> dataList) {
		if (dataList != null && dataList.size() > 0) {
			mDataList.addAll(0, dataList);
			notifyDataSetChanged();
		}
	}
	
	public void addBackData(List<Event> dataList) {
		if (dataList != null && dataList.size() > 0) {
			mDataList.addAll(dataList);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		int count = getCount();
		// Out-of-range positions yield null instead of throwing.
		if (count == 0 || position < 0 || position > (count - 1)) {
			return null;
		}
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		public TextView timeView;
		public TextView ttileView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.event_list_item, null);
			holder = new ViewHolder();
			holder.timeView = (TextView) convertView
					.findViewById(R.id.text_time);
			holder.ttileView = (TextView) convertView
					.findViewById(R.id.text_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Event event = (Event) getItem(position);
		// Type 3 events wrap over several lines and prefer their text, falling back to the title
		// when the text is empty. All other types show only the title on one line.
		if(event.getType() == 3){
			holder.ttileView.setSingleLine(false);
			if(!TextUtils.isEmpty(event.getText())){
				holder.ttileView.setText(event.getText());
			}else{
				holder.ttileView.setText(event.getTitle());
			}
		}else{
			holder.ttileView.setSingleLine(true);
			holder.ttileView.setText(event.getTitle());
		}
		holder.timeView.setText(DateFormater.getTime(event.getEventTime()));
		
		return convertView;
	}

}
