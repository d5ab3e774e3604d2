/*
 * Backs a timeline list of Show items and binds each row's photo, names, time, gift count and
 * buttons. Callers replace the list, put newer items at the head or older ones at the tail, and
 * read the update times at either end to page. getView sizes the square photo from the row width
 * and works out a name-column width once, then keeps it. Tapping the heart counts a gift locally
 * at once and posts it in a background task. A long press by the creator or owner leads through
 * two dialogs to a delete task, and a successful delete removes the item here.
 */
package com.dorviria.show.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.activity.LoginActivity;
import com.dorviria.show.activity.NameActivity;
import com.dorviria.show.buss.DeleteShowFromTimeLineShowTask;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.cache.ImageFetcher;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.DateFormater;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.utils.ShowUtil;
import im.momo.show.widget.MarqueeTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeLineAdapter extends BaseAdapter {
    
    private static final String TAG = "TimeLineAdapter";

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private ImageFetcher mImageFetcher;

    private List<Show> mDataList = new ArrayList<Show>();
    /**
     * Only stored and returned here; nothing in getView reads it.
     */
    private boolean scrolling = false;
    
    private int mWidthPixels = 0;
    /**
     * Set once in the constructor as the row width minus the timeline's left and right padding,
     * e.g. 720 - 16 - 16 = 688, and used for both sides of the square photo.
     */
    private int mImageWidth = 0;
    /**
     * Stays 0 until the first bound row works it out; a value below 1 makes the next getView work
     * it out again.
     */
    private int mNameTextWidth = 0;
    /**
     * Handed to every preview that the play button starts, so a change applies at the next tap
     * without redrawing.
     */
    private boolean isManaging = false;

    public TimeLineAdapter(Context context, ImageFetcher imageFetcher, int widthPixels) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mImageFetcher = imageFetcher;
        this.mWidthPixels = widthPixels;
        
        int paddingLeft = mContext.getResources().getDimensionPixelSize(R.dimen.time_line_padding_left);
        int paddingRight = mContext.getResources().getDimensionPixelSize(R.dimen.time_line_padding_right);
        Log.i(TAG, "paddingLeft:" + paddingLeft);
        Log.i(TAG, "info paddingLeft:" + mContext.getResources().getDimensionPixelSize(R.dimen.time_line_info_padding_left));
        mImageWidth = mWidthPixels - paddingLeft - paddingRight;
    }
    
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }
    
    public boolean isScrolling() {
        return scrolling;
    }
    
    /**
     * Keeps the caller's list object itself, not a copy, so later adds, deletes and clear() also
     * change that list; null is swapped for an empty list.
     */
    public void setData(List<Show> dataList) {
        this.mDataList = dataList != null ? dataList : new ArrayList<Show>();
        notifyDataSetChanged();
    }
    
    /**
     * Inserts the batch at index 0 in its own order, so the head item, which getEndTimestamp
     * reads, becomes the first item of the batch; an empty or null batch is ignored without a
     * redraw.
     */
    public void addFrontData(List<Show> dataList) {
        if (dataList != null && dataList.size() > 0) {
            this.mDataList.addAll(0, dataList);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Appends at the tail, which getStartTimestamp reads; an empty or null batch is ignored.
     */
    public void addBackData(List<Show> dataList) {
        if (dataList != null && dataList.size() > 0) {
            this.mDataList.addAll(dataList);
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return mDataList.size();
    }
    
    /**
     * Returns null instead of throwing when the position is out of range, e.g. position 3 with 3
     * items.
     */
    public Object getItem(int position) {
        int count = getCount();
        if (count == 0 || position < 0 || position > count - 1) {
            return null;
        }
        return mDataList.get(position);
    }
    
    /**
     * Update time of the head item, or 0 when the list is empty.
     */
    public long getEndTimestamp() {
        long timestamp = 0;
        if (mDataList.size() > 0) {
            timestamp = mDataList.get(0).getUpdateTime();
        }
        
        return timestamp;
    }
    
    /**
     * Update time of the tail item, or 0 when the list is empty.
     */
    public long getStartTimestamp() {
        long timestamp = 0;
        int size = mDataList.size();
        if (size > 0) {
            timestamp = mDataList.get(size - 1).getUpdateTime();
        }
        
        return timestamp;
        
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Ids below 1 are ignored. Only the first Show with a matching id is removed, and the loop
     * breaks right after the removal, because going on through a for-each after changing the list
     * would throw ConcurrentModificationException.
     */
    private boolean deleteItem(long showId) {
        boolean found = false;
        if (showId >= 1) {
            for (Show show : mDataList) {
                if (show.getId() == showId) {
                    mDataList.remove(show);
                    found = true;
                    break;
                }
            }
            
            if (found) {
                notifyDataSetChanged();
            }
        }
        return found;
    }
    
    /**
     * 更新作品礼物数据
     * 
     * @param showId 作品ID
     * @param giftTotal 该作品的礼物总数
     * @param giftMine 自己送给该作品的礼物总数
     * @return 是否已更新
     */
    public boolean updateShowGift(long showId, long giftTotal, long giftMine) {
        boolean found = false;
        if (showId >= 1) {
            // Changes the matching Show in place; that object is the same one held in whatever
            // list was passed to setData.
            for (Show show : mDataList) {
                if (show.getId() == showId) {
                    show.setGiftTotal(giftTotal);
                    show.setGiftMine(giftMine);
                    found = true;
                    break;
                }
            }
            
            if (found) {
                notifyDataSetChanged();
            }
        }
        return found;
    }

    /**
     * A new row is inflated and its child views are looked up once into a ViewHolder kept as the
     * row's tag; a recycled row takes its holder back from the tag. Because recycled rows keep the
     * last item's state, every view below is set again on each call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.time_line_item, null);

            holder = new ViewHolder();
            holder.layoutInfoContainerView = (LinearLayout) convertView.findViewById(R.id.layout_info_container);
            
            holder.timeView = (TextView) convertView.findViewById(R.id.text_time);
            holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
            
            holder.priseCountView = (TextView) convertView.findViewById(R.id.text_prise_count);
            holder.heartView = (ImageButton) convertView.findViewById(R.id.image_prise);
            holder.priseView = (LinearLayout) convertView.findViewById(R.id.layout_prise);
            
            holder.playView = (Button) convertView.findViewById(R.id.btn_play);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_photo);
            holder.labelView = (MarqueeTextView) convertView.findViewById(R.id.text_label);
            
            holder.creatorView = (MarqueeTextView) convertView.findViewById(R.id.text_creator);
            holder.videoHint = (ImageView) convertView.findViewById(R.id.video_hint);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 作品图片为正方形，边长为屏幕宽度减去左右边距
        holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(mImageWidth, mImageWidth));
        
        // The name width is worked out on the first bound row: the row width minus the info
        // paddings, less the play button's width, halved, minus the container padding. For
        // example, 720 - 20 - 20 = 680, then (680 - 120) / 2 - 10 = 270. If the result is not
        // positive, no width is set and the next call tries again.
        if (mNameTextWidth < 1) {
            int infoPaddingLeft = mContext.getResources().getDimensionPixelSize(R.dimen.time_line_info_padding_left);
            int infoPaddingRight = mContext.getResources().getDimensionPixelSize(R.dimen.time_line_info_padding_right);
            
            Log.i(TAG, "demension infoPaddingLeft:" + infoPaddingLeft);
            Log.i(TAG, "demension infoPaddingRight:" + infoPaddingRight);
            
            int bgWidth = mWidthPixels - infoPaddingLeft - infoPaddingRight;
            // UNSPECIFIED specs let the button report the size it wants before it has been laid
            // out.
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            holder.playView.measure(w, h);
            int previewWidth = holder.playView.getMeasuredWidth();
            Log.i(TAG, "previewWidth:" + previewWidth);
            
            int paddingLeft = mContext.getResources().getDimensionPixelSize(R.dimen.time_line_info_container_padding_right);
            Log.i(TAG, "demension padding:" + paddingLeft);
            
          mNameTextWidth = (bgWidth - previewWidth) / 2 - paddingLeft;
            Log.i(TAG, "mNameTextWidth:" + mNameTextWidth);
            if (mNameTextWidth > 0) {
                holder.nameView.setLayoutParams(new LinearLayout.LayoutParams(mNameTextWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else {
            holder.nameView.setLayoutParams(new LinearLayout.LayoutParams(mNameTextWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        Show show = (Show) getItem(position);
        
        // Ids default to 0 and names to empty, so a missing owner or creator hides the creator
        // line and leaves the name blank.
        long uid = 0;
        long creatorId = 0;
        String name = "";
        String creator = "";
        if (show.getCreator() != null) {
            creatorId = show.getCreator().getId();
            creator = show.getCreator().getName();
        }
        if (show.getOwner() != null) {
            name = show.getOwner().getName();
            uid = show.getOwner().getId();
        }
        // 创作者不是拥有者时显示创作者
        if (creatorId > 0 && creatorId != uid && !TextUtils.isEmpty(creator)) {
            creator = Utils.CutDisplayName(creator);
            holder.creatorView.setText(creator + "杰作");
            holder.creatorView.setVisibility(View.VISIBLE);
        } else {
            holder.creatorView.setVisibility(View.GONE);
        }
        
        // 视频显示
        if (TextUtils.isEmpty(show.getVideoUrl())) {
            holder.videoHint.setVisibility(View.GONE);
        } else {
            holder.videoHint.setVisibility(View.VISIBLE);
        }

        holder.nameView.setText(name);
        // INVISIBLE keeps the label's space in the layout, which GONE would give up.
        holder.labelView.setVisibility(View.INVISIBLE);
        holder.timeView.setText(DateFormater.getTime(show.getUpdateTime()));

        // With no image URL, the placeholder is set so that a recycled row does not keep the
        // previous item's photo.
        if (show.getImageUrl() != null && show.getImageUrl().length() > 0) {
            String imageUrl = ShowUtil.getImageUrl130(show.getImageUrl());
            mImageFetcher.loadImage(imageUrl, holder.imageView);
        } else {
            holder.imageView.setImageResource(R.drawable.empty_photo);
        }
        
        // The count is hidden while there are no gifts.
        if (show.getGiftTotal() > 0) {
            holder.priseCountView.setText("" + show.getGiftTotal());
            holder.priseCountView.setVisibility(View.VISIBLE);
        } else {
            holder.priseCountView.setVisibility(View.GONE);
        }
        
        // Once the user has given a gift, the heart is disabled; PriseListener also refuses when
        // giftMine is not 0.
        if (show.getGiftMine() > 0) {
            holder.heartView.setEnabled(false);
        } else {
            holder.heartView.setEnabled(true);
        }
        
        // Rows are recycled, so each clickable view carries its current position as a tag, and its
        // listener reads the tag at click time to find the item.
        holder.heartView.setTag(position);
        holder.heartView.setOnClickListener(new PriseListener());
        
        holder.priseView.setTag(position);
        holder.priseView.setOnClickListener(new PriseListener());
        
        holder.playView.setText("");
        holder.playView.setTag(position);
        holder.playView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // The tag is the Integer set at bind time; it is turned into text and parsed back.
                int position = Integer.valueOf(view.getTag().toString());
                Show show = (Show) getItem(position);
                if (show != null) {
                    StatisticsUtils.logEvent(Utils.getContext(), "time_line_preview");
                    ShowUtil.startPreview(mContext, show, isManaging);
                }
            }
        });
        
        holder.imageView.setTag(position);
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View view) {
                int position = Integer.valueOf(view.getTag().toString());
                Show show = (Show) getItem(position);
                // Only a logged-in user whose uid matches the creator or the owner of a stored
                // show (id at least 1) is offered deletion. Returning false leaves the long click
                // unconsumed.
                if (GlobalManager.hasLogined() && show != null && show.getId() >= 1 && show.getCreator() != null && show.getOwner() != null) {
                    if (show.getCreator().getId() == GlobalManager.getUid() || show.getOwner().getId() == GlobalManager.getUid()) {
                        deleteShow(show);
                    }
                }
                return false;
            }
        });
        
        // These two listeners capture the Show bound in this call rather than reading a tag.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                ShowUtil.startUserTimeLineActivity(view.getContext(), show.getOwner());
            }
        });
        
        holder.creatorView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                ShowUtil.startUserTimeLineActivity(view.getContext(), show.getCreator());
            }
        });
        
        return convertView;
    }
    
    /**
     * Does nothing when the user has already given to this show or its id is not positive. Without
     * a login it opens the login screen, and without a nickname it opens the name screen.
     * Otherwise it starts the gift task and raises both counts by one before the server answers,
     * then redraws, which disables the heart.
     */
    private class PriseListener implements View.OnClickListener {
        
        @Override
        public void onClick(View view) {
            int position = Integer.valueOf(view.getTag().toString());
            Show show = (Show) getItem(position);
            
            long showId = show.getId();
            if (show.getGiftMine() == 0 && showId > 0) {
                if (GlobalManager.hasLogined()) {
                    if (GlobalManager.hasNickname()) {
                        new GiveGiftTask(showId).execute();
                        show.setGiftTotal(show.getGiftTotal() + 1);
                        show.setGiftMine(show.getGiftMine() + 1);
                        notifyDataSetChanged();
                    } else {
                        Intent intent = new Intent(mContext, NameActivity.class);
                        mContext.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(intent);
                }
            }
        }

    }
    
    /**
     * The task returns null on success and an error message otherwise.
     */
    private class GiveGiftTask extends AsyncTask<String, Void, String> {
        private long showId = 0;
        private String error = "";
        private Show targetShow = null;
        
        public GiveGiftTask(long showId) {
            this.showId = showId;
        }

        @Override
        protected String doInBackground(String... args) {
            // Cleared to null, so a successful post returns null and onPostExecute shows nothing.
            error = null;
            String url = RequestUrl.CALLSHOW_GIVE_GIFT;
            HttpToolkit http = new HttpToolkit(url);
            try {
                // The request body is {"id": showId, "gift": [{"id": 1, "num": 1}]}.
                JSONObject paramJson = new JSONObject();
                paramJson.put("id", showId);
                
                JSONArray giftArray =new JSONArray();
                JSONObject giftJson = new JSONObject();
                giftJson.put("id", 1);
                giftJson.put("num", 1);
                giftArray.put(giftJson);
                paramJson.put("gift", giftArray);
                
                int code = http.DoPost(paramJson);
                String response = http.GetResponse();
                Log.i(TAG, "code=" + code + " response:" + response);
                
                // On success, the Show looked up before the task ran is passed to ShowManager; if
                // that lookup found nothing, ShowManager is not told.
                if (code == HttpToolkit.SERVER_SUCCESS) {
                    // The Show was looked up in onPreExecute, on the UI thread.
                    if (targetShow != null) {
                        ShowManager.GetInstance().updateGiftCount(targetShow);
                        ShowManager.GetInstance().updateShowGiftCount(showId);
                    }
                } else if (TextUtils.isEmpty(error)) {
                    // The message comes from the response's "error" field when the body is JSON,
                    // or from the raw response text when it is not. If both are empty, a fixed
                    // default message is used.
                    try {
                        JSONObject errorJson = new JSONObject(response);
                        error = errorJson.optString("error");
                    } catch (JSONException e) {
                        if (!TextUtils.isEmpty(response)) {
                            error = response;
                        }
                    }
                    error = TextUtils.isEmpty(error) ? "请求异常，请重试" : error;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = TextUtils.isEmpty(e.getMessage()) ? "请求异常，请重试" : e.getMessage();
            }
            return error;
        }

        @Override
        protected void onPostExecute(String result) {
            // A toast appears only when an error message is present.
            if (result != null) {
                if (!TextUtils.isEmpty(error)) {
                    Utils.displayToast(error, Toast.LENGTH_SHORT);
                }
            }
            
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            for (Show show : mDataList) {
                if (show.getId() == showId) {
                    targetShow = show;
                    break;
                }
            }
        }
        
    }
    
    /**
     * The child views of one row, looked up once when it is inflated.
     */
    static class ViewHolder {
        TextView timeView;
        TextView nameView;
        
        TextView priseCountView;
        ImageButton heartView;
        LinearLayout priseView;
        
        ImageView imageView;
        Button playView;
        LinearLayout layoutInfoContainerView;
        MarqueeTextView labelView;
        
        MarqueeTextView creatorView;
        ImageView videoHint;
    }
    
    /**
     * Requires a show with a non-negative id and an active network. It shows a one-item options
     * list, and picking item 0 opens the confirmation dialog.
     */
    private void deleteShow(final Show show) {
        if (show != null && show.getId() >= 0 && HttpToolkit.getActiveNetWorkName(mContext) != null) {
            String[] types = new String[] {mContext.getString(R.string.delete_time_line_show)};
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.options));
            builder.setItems(types, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (whichButton == 0) {
                        showDeleteConfirmDialog(show.getId());
                    }
                }
            });
            builder.create().show();
        }
    }
    
    /**
     * The network is checked again when OK is pressed, since it may have dropped while the dialog
     * was open. A reported success with a positive id removes the item through deleteItem, which
     * redraws.
     */
    private void showDeleteConfirmDialog(final long showId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.delete_time_line_show);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.delete_time_line_show_tip);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (HttpToolkit.getActiveNetWorkName(mContext) == null) {
                    Utils.displayToast(mContext.getString(R.string.unfound_net_work), Toast.LENGTH_SHORT);
                } else {
                    new DeleteShowFromTimeLineShowTask(mContext, showId, new DeleteShowFromTimeLineShowTask.DeleteShowResultListener() {
                        @Override
                        public void onResult(boolean isSuccess, long id) {
                            if (isSuccess && id > 0) {
                                deleteItem(id);
                            }
                        }
                    }).execute();
                }
            }
        });
        builder.show();
    }
    
    /**
     * Returns this so it can be chained after the constructor.
     */
    public TimeLineAdapter setManaging(boolean managing) {
        this.isManaging = managing;
        return this;
    }
    
    /**
     * Empties the list in place; if it came from setData, the caller's list is emptied too.
     */
    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }
}
