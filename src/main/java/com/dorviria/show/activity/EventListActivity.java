/*
 * Shows a paged list of the user's events, loading each page from the server when a network is
 * active and from EventManager's stored history when not. Each load runs on an AsyncTask that uses
 * the adapter's current count as the next offset, appends what it gets, and marks the last page
 * once a page comes back with fewer than 30 events. A bound FileService pushes gift and praise
 * counts into a map keyed by show id. The item click handler uses that map to update a show's
 * counts before opening ContactShowActivity. onDestroy unbinds the service and clears the map.
 */
package com.dorviria.show.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.adapter.EventListAdapter;
import com.dorviria.show.buss.EventManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.EventParser;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Event;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.Utils;

import im.momo.show.widget.CustomListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListActivity extends BaseActivity {
    private final String TAG = "EventListActivity";
    private CustomListView mList;
    private EventListAdapter mAdapter;
    /**
     * Set once a page comes back shorter than a full page. After that the paging listener starts
     * no task and the list stops asking for more pages.
     */
    private boolean mHadLastPage = false;
    /**
     * Kept between loads so that a new page request starts only when no task of the same kind is
     * still running.
     */
    private GetEventListTask mGetEventListTask = null;
    private GetEventHistoryTask mGetEventHistoryTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_list_activity);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(getString(R.string.my_messages));

        // While bound, the connection registers the gift and praise listeners that fill
        // mEditShowGiftMap. onDestroy releases the binding.
        Intent i = new Intent(this, FileService.class);
        bindService(i, mServiceConn, Context.BIND_AUTO_CREATE);

        mList = (CustomListView) findViewById(R.id.list_event);
        mAdapter = new EventListAdapter(this);
        mList.setOnItemClickListener(new OnListItemClick());
        // mHadLastPage is always false at this point in a fresh create, so paging is enabled and
        // the footer shows the loading text.
        mList.setAbleLoadNextPage(!mHadLastPage);
        if(!mHadLastPage){
            mList.setFooterText(getString(R.string.loading_more));
        }else{
            mList.setFooterText("");
        }
        mList.setAdapter(mAdapter);
        mList.setonRefreshListener(null);
        // The adapter was just created, so its count is 0. With no network, the footer switches to
        // the empty-list text before the history load finishes.
        if(mAdapter.getCount() == 0 && HttpToolkit.getActiveNetWorkName(this) == null){
            resetFooterText(this);
        }
        // Picks the source on each request: stored history when no network name is reported, the
        // server otherwise. A task runs only if none exists yet, the existing one is still
        // PENDING, or the previous one has finished. A finished one is replaced because an
        // AsyncTask instance can execute only once. A RUNNING task is left alone, so the same
        // offset is not requested twice.
        mList.setOnLoadNextPageListener(new CustomListView.OnLoadNextPageListener(){
            @Override
            public void onLoadNextPage()
            {
                if(HttpToolkit.getActiveNetWorkName(EventListActivity.this) == null){
                    if(!mHadLastPage){
                        if(mGetEventHistoryTask == null){
                            mGetEventHistoryTask = new GetEventHistoryTask(EventListActivity.this);
                            mGetEventHistoryTask.execute();
                        }else if(mGetEventHistoryTask.getStatus() == AsyncTask.Status.PENDING){
                            mGetEventHistoryTask.execute();
                        }else if(mGetEventHistoryTask.getStatus() != AsyncTask.Status.RUNNING){
                            mGetEventHistoryTask = new GetEventHistoryTask(EventListActivity.this);
                            mGetEventHistoryTask.execute();
                        }
                    }
                }else{
                    if(!mHadLastPage){
                        if(mGetEventListTask == null){
                            mGetEventListTask = new GetEventListTask(EventListActivity.this);
                            mGetEventListTask.execute();
                        }else if(mGetEventListTask.getStatus() == AsyncTask.Status.PENDING){
                            mGetEventListTask.execute();
                        }else if(mGetEventListTask.getStatus() != AsyncTask.Status.RUNNING){
                            mGetEventListTask = new GetEventListTask(EventListActivity.this);
                            mGetEventListTask.execute();
                        }
                    }
                }
            }});

        // Loads the first page, choosing its source the same way the paging listener does.
        if(HttpToolkit.getActiveNetWorkName(this) == null){
            Utils.displayToast(getString(R.string.unfound_net_work));
            mGetEventHistoryTask = new GetEventHistoryTask(this);
            mGetEventHistoryTask.execute();
        }else{
            mGetEventListTask = new GetEventListTask(this);
            mGetEventListTask.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case  android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called after every load, whether it succeeded or not. It shows the no-items text when the
     * adapter is empty and clears the footer otherwise.
     */
    private void resetFooterText(Context context){
        if(this.mAdapter.getCount() < 1){
            this.mList.setFooterText(context.getString(R.string.no_event_items));
        }else{
            this.mList.setFooterText("");
        }
    }

    /**
     * Fetches one page from the server. The offset is the number of events already shown, so with
     * 60 loaded the query carries pos=60&size=30.
     */
    private class GetEventListTask extends AsyncTask<Void, Void, List<Event>>{

        private final int size = 30;
        private Context context = null;
        private String error = "";

        public GetEventListTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Event> doInBackground(Void... params) {
            List<Event> eventList = null;
            error = "";
            // The adapter count only grows in onPostExecute, and two tasks of this kind never run
            // at once, so the offset cannot change while the request is in flight.
            int pos = mAdapter.getCount();
            StringBuilder sb = new StringBuilder(RequestUrl.CALLSHOW_EVENTS);
            sb.append("?pos=").append(pos);
            sb.append("&size=").append(size);
            // Logged-in requests carry logged_in=1. Otherwise the device guid identifies the
            // caller.
            if(GlobalManager.hasLogined()){
                sb.append("&logged_in=").append(1);
            }else{
                sb.append("&guid=").append(GlobalManager.getGuid());
            }
            String url = sb.toString();
            Log.i(TAG, "get ringtone url:"+url);
            HttpToolkit http = new HttpToolkit(url);
            int code = http.DoGet();
            String response = http.GetResponse();
            Log.i(TAG, "code: "+code+" response:"+response);
            // A successful body is one JSON object holding an array for each event category. The
            // arrays are merged and sorted newest first. A malformed body makes the result null,
            // which onPostExecute reports as an error.
            if(code == HttpToolkit.SERVER_SUCCESS){
                try{
                    eventList = new ArrayList<Event>();
                    JSONObject json = new JSONObject(response);;
                    // each response key holds one event type (1 to 5)
                    eventList.addAll(parseEventList(json, "create_show_4_me", 1));
                    eventList.addAll(parseEventList(json, "gift", 2));
                    eventList.addAll(parseEventList(json, "system", 3));
                    eventList.addAll(parseEventList(json, "relation_user_join", 4));
                    eventList.addAll(parseEventList(json, "relation_user_refresh_show", 5));
                    Collections.sort(eventList, EventComparator.getInstance());
                }catch(JSONException e){
                    e.printStackTrace();
                    eventList = null;
                }
            }else{
                try{
                    JSONObject json = new JSONObject(response);
                    error = json.optString("error");
                }catch(JSONException e){
                    e.printStackTrace();
                    error = response;
                }
            }
            return eventList;
        }

        /**
         * Returns an empty list when the key is missing or its array is absent or empty. Each
         * object entry is parsed, tagged with the given type and also registered with
         * EventManager. Entries that are not objects are skipped.
         */
        private List<Event> parseEventList(JSONObject json, String key, int eventtype) throws JSONException{
            List<Event> eventList = new ArrayList<Event>();
            if(json != null && !TextUtils.isEmpty(key) && json.has(key)){
                JSONArray jArray = json.optJSONArray(key);
                if(jArray != null && jArray.length() > 0){
                    EventManager em = EventManager.GetInstance();
                    Event event = null;
                    int lenght = jArray.length();
                    for (int i = 0; i < lenght; i++) {
                        JSONObject jObject = jArray.optJSONObject(i);
                        if (jObject != null) {
                            event = new EventParser().parse(jObject);
                            event.setType(eventtype);
                            em.addEvent(event);
                            eventList.add(event);
                        }
                    }
                }
            }
            return eventList;
        }

        @Override
        protected void onPostExecute(List<Event> list) {
            if(list != null){
                // The size compared is the total merged from all five categories. For example, a
                // response with 12 events in total counts as the last page and turns paging off.
                if(list.size() < size){
                    mHadLastPage =  true;
                    mList.setAbleLoadNextPage(false);
                }
                mAdapter.addBackData(list);
            }else{
                if(TextUtils.isEmpty(error)){
                    error = "获取我的消息失败";
                }
                Utils.displayToast(error, Toast.LENGTH_SHORT);
            }
            // Runs on success and failure alike, so a failed load still ends the loading state and
            // updates the footer.
            mList.setNotLoadingNextpage();
            resetFooterText(context);
        }
    }

    /**
     * Offline counterpart of GetEventListTask: it reads stored history starting at the adapter's
     * current count and applies the same 30-item last-page rule. doInBackground never fills error,
     * so a null result always shows the fixed fallback message.
     */
    private class GetEventHistoryTask extends AsyncTask<Void, Void, List<Event>>{
        private final int size = 30;
        private Context context = null;
        private String error = "";
        public GetEventHistoryTask(Context context){
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Event> doInBackground(Void... params) {
            error = "";
            int positon = mAdapter.getCount();
            return EventManager.GetInstance().getEventHistory(positon);
        }

        @Override
        protected void onPostExecute(List<Event> list) {
            if(list != null){
                if(list.size() < size){
                    mHadLastPage =  true;
                    mList.setAbleLoadNextPage(false);
                }
                mAdapter.addBackData(list);
            }else{
                if(TextUtils.isEmpty(error)){
                    error = "获取我的消息失败";
                }
                Utils.displayToast(error, Toast.LENGTH_SHORT);
            }
            mList.setNotLoadingNextpage();
            resetFooterText(context);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws when the connection is not registered. That exception is caught and
        // logged, so teardown continues to the map clear.
        try{
            mServiceConn.onServiceDisconnected(null);
            unbindService(mServiceConn);
        }catch(Exception e){
            e.printStackTrace();
        }

        if(mEditShowGiftMap != null){
            mEditShowGiftMap.clear();
        }
    }

    /**
     * Orders events newest first by event time. Equal times compare as 0, and because
     * Collections.sort is stable, such events keep the order in which the categories were merged.
     */
    private static class EventComparator implements Comparator<Event> {
        private static EventComparator instance = null;

        public static EventComparator getInstance(){
            if(instance == null){
                instance = new EventComparator();
            }
            return instance;
        }

        public EventComparator() {
            super();
        }

        @Override
        public int compare(Event event1, Event event2) {
            long eventtime1 = event1.getEventTime();
            long eventtime2 = event2.getEventTime();
            // Example: times 200 and 100 give -1, so the event at 200 sorts first. The values are
            // compared directly rather than subtracted, so a large gap between two long times
            // cannot overflow an int result.
            return (eventtime1 > eventtime2 ? -1 : (eventtime1==eventtime2 ? 0 : 1));
        }                               
    }

    private class OnListItemClick implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                long arg3){
            // The click position counts header rows, so the header count is subtracted to get the
            // adapter index. With one header, row position 3 maps to item 2.
            Event event = (Event)mAdapter.getItem(arg2 - mList.getHeaderViewsCount());
            if(event != null){
                // system events open the feedback screen
                if(event.getType() == 3){
                    Intent intent = new Intent(EventListActivity.this, FeedbackActivity.class);
                    startActivity(intent);
                }else if(!TextUtils.isEmpty(event.getDetail())){
                    try{
                        JSONObject detailJson = new JSONObject(event.getDetail());
                        if(detailJson != null && detailJson.has("show")){
                            JSONObject json = detailJson.optJSONObject("show");
                            Show show = new ShowParser().parseFromServerJson(json);
                            String phone = show.getMobile();
                            String name = "";
                            if(show.getOwner() != null){
                                name = show.getOwner().getName();
                            }
                            // Counts received from FileService replace those stored in the event
                            // detail, so the opened screen reflects updates that arrived while
                            // this list was open. Ids of 0 or less are never looked up.
                            if(show.getId() > 0 && mEditShowGiftMap.containsKey(show.getId())){
                                Show s = mEditShowGiftMap.get(show.getId());
                                if(s != null){
                                    show.setGiftTotal(s.getGiftTotal());
                                    show.setGiftMine(s.getGiftMine());
                                }
                            }
                            // The extras are the show as JSON, the owner's name (empty when there
                            // is no owner), the single phone number wrapped in a JSON array, and a
                            // flag marking this list as the origin.
                            Intent intent = new Intent(EventListActivity.this, ContactShowActivity.class);
                            String showJsonString = new ShowParser().toJSONObject(show).toString();
                            intent.putExtra("show", showJsonString);
                            JSONArray phoneArray = new JSONArray();
                            phoneArray.put(phone);
                            intent.putExtra("contact_name", name);
                            intent.putExtra("contact_phone_list", phoneArray.toString());
                            intent.putExtra("come_from_event_list", true);
                            startActivity(intent);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Filled by the FileService callbacks and keyed by show id. Each gift update replaces the
     * entry for its id. Cleared in onDestroy.
     */
    private Map<Long, Show> mEditShowGiftMap = new HashMap<Long, Show>();
    private ServiceConnection mServiceConn = new ServiceConnection() {
        // Held so that a disconnect can unregister the same two listeners. It stays null until the
        // first connection.
        FileService fileService = null;

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            if (fileService != null)
            {
                fileService.removeShowUpdateListener(mShowUpdateListener);
                fileService.removeShowRefreshGiftListener(mRefreshShowGiftListener);
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.i("file_download", "Service Connected");
            // The cast requires the returned binder to be FileService's LocalBinder.
            FileService.LocalBinder localBinder = (FileService.LocalBinder)service;
            fileService = localBinder.getService();
            fileService.addShowUpdateListener(mShowUpdateListener);
            fileService.addShowRefreshGiftListener(mRefreshShowGiftListener);
        }
    };

    /**
     * Records a show's gift total and the user's own gift count, replacing any earlier entry.
     */
    private FileService.IRefreshShowGiftListener mRefreshShowGiftListener = new FileService.IRefreshShowGiftListener() {
        @Override
        public void onRrefresh(long showId, long giftTotal, long giftMine) {
            Show show = new Show();
            show.setGiftMine(giftMine);
            show.setGiftTotal(giftTotal);
            mEditShowGiftMap.put(showId, show);
        }
    };

    private FileService.IShowUpdateListener mShowUpdateListener = new FileService.IShowUpdateListener() {
        @Override
        public void onHistoryCountUpdate(String phone, int count) {
        }

        // FileService passes its gift_total and gift_mine extras here, so they are kept as the
        // gift counts, which the click handler copies into the show.
        @Override
        public void onPraiseCountUpdate(long showId, long praiseTotal, long praiseMine) {
            if(mEditShowGiftMap != null){
                Show show = new Show();
                show.setGiftMine(praiseMine);
                show.setGiftTotal(praiseTotal);
                mEditShowGiftMap.put(showId, show);
            }
        }
    };

}
