/*
 * Backs a list of RingtoneInfo items that callers replace or append to. It also wires each row's
 * handler view to toggle an expandable toolbar with a 330 ms animation. A static reference to the
 * last opened toolbar, shared by all instances, lets the row that opens collapse the one that was
 * open before.
 */
package com.dorviria.show.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.util.ExpandCollapseAnimation;

import java.util.ArrayList;
import java.util.List;

public class TopicRingtoneListAdapter extends BaseAdapter {

    /**
     * Holds the toolbar last expanded through any adapter instance, or null once that toolbar is
     * collapsed through its own handler.
     */
    private static View lastOpen = null;
    private LayoutInflater mInflater = null;
    private OnOptionListener mOptionListener = null;
    private List<RingtoneInfo> mDataList = new ArrayList<RingtoneInfo>();

    /**
     * 列表项交互监听器
     */
    public interface OnOptionListener {
        void onAudition(RingtoneInfo ringtoneInfo);

        void onSetting(RingtoneInfo ringtoneInfo);
    }

    public TopicRingtoneListAdapter(LayoutInflater inflater, OnOptionListener listener) {
        mInflater = inflater;
        mOptionListener = listener;
    }

    /**
     * Keeps the caller's list itself; null becomes an empty list.
     */
    public void setData(List<RingtoneInfo> dataList) {
        if (dataList == null) {
            mDataList = new ArrayList<RingtoneInfo>();
        } else {
            mDataList = dataList;
        }
        notifyDataSetChanged();
    }

    public void addBackData(List<RingtoneInfo> dataList) {
        if (dataList != null && dataList.size() > 0) {
            mDataList.addAll(dataList);
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return mDataList.size();
    }

    public Object getItem(int position) {
        return mDataList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
          return null;
    }

    static class ViewHolder {
        TextView infoView;
        TextView nameView;
        Button auditionView;
        Button settingView;
    }

    /**
     * Looks up the handler and toolbar by id inside the row; if either is missing, the static
     * overload gets null.
     */
    public void enableFor(View parent) {
        View handler = parent.findViewById(R.id.layout_item);
        View itemToolbar = parent.findViewById(R.id.layout_expandable);

        enableFor(handler, itemToolbar);
    }

    /**
     * The target starts GONE, and each click reads its visibility: visible means collapse,
     * anything else means expand. Expanding collapses a different lastOpen that is still visible
     * and records the target, and collapsing the recorded target clears lastOpen.
     */
    public static void enableFor(View handler, final View target) {
        handler.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears any animation left on the clicked view before a new one starts.
                v.setAnimation(null);
                // 0 展开，1 收起
                int type = target.getVisibility() == View.VISIBLE ? ExpandCollapseAnimation.COLLAPSE : ExpandCollapseAnimation.EXPAND;

                Animation anim = new ExpandCollapseAnimation(target, 330, type);

                if (type == ExpandCollapseAnimation.EXPAND) {
                    if (lastOpen != null && lastOpen != target && lastOpen.getVisibility() == View.VISIBLE) {
                        lastOpen.startAnimation(new ExpandCollapseAnimation(lastOpen, 330, ExpandCollapseAnimation.COLLAPSE));
                    }
                    lastOpen = target;
                } else {
                    if (lastOpen == target) {
                        lastOpen = null;
                    }
                }

                v.startAnimation(anim);
            }

        });

        target.setVisibility(View.GONE);
    }
}
