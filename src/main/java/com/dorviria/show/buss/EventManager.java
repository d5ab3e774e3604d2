/*
 * Stores event history in an SQLite table reached through MyDatabaseHelper, behind a lazily
 * created singleton. addEvent inserts an event only if its id is new and stores the initiator as
 * JSON. getEventHistory reads pages back newest first and parses that JSON, and updateGift
 * rewrites the gift counts inside an event's stored detail JSON. Exceptions are caught and logged,
 * so callers get an empty list, false or no change instead of an exception.
 */
package com.dorviria.show.buss;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorviria.show.db.MyDatabaseHelper;
import com.dorviria.show.parser.json.UserParser;
import com.dorviria.show.types.Event;
import com.dorviria.show.types.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventManager{
	/**
	 * Created on the first GetInstance call and reused afterwards.
	 */
	private static EventManager mInstance = null;
	private String TABLE_EVENT_HISTORY = "event_history";
	private String KEY_EVENT_ID = "event_id";
	private String KEY_INITIATOR = "initiator";
	private String KEY_EVENT_TIME = "event_time";
	private String KEY_TITLE = "title";
	private String KEY_DETAIL = "detail";
	private String KEY_TYPE = "type";
	/**
	 * Reassigned from MyDatabaseHelper at the start of each query method rather than set once.
	 */
	private SQLiteDatabase mDB = null;
	
	public static EventManager GetInstance(){
		if(mInstance == null){
			mInstance = new EventManager();
		}
		return mInstance;
	}
	
	/**
	 * positon is a row offset, not a page number: 0 returns the 30 newest rows, 30 returns rows 31
	 * to 60, and a negative value is treated as 0.
	 */
	public List<Event> getEventHistory(int positon){
		if(positon < 0) positon = 0;
		int pageSize = 30;
		List<Event> eventList = new ArrayList<Event>();
		Cursor cursor = null;
		try{
			mDB = MyDatabaseHelper.getInstance();
			StringBuilder sb = new StringBuilder("select * from " + TABLE_EVENT_HISTORY);
			sb.append(" order by ");
			sb.append(KEY_EVENT_TIME).append(" desc");
			// Uses SQLite's "LIMIT offset,count" form; both values are ints written into the SQL,
			// so no bound arguments are needed.
			sb.append(" limit ").append(positon).append(",").append(pageSize).append(";");
			String sql = sb.toString();
			cursor = mDB.rawQuery(sql, null);
			while(cursor.moveToNext()){
				Event event = new Event();
				long eventId = cursor.getLong(cursor.getColumnIndex(KEY_EVENT_ID));
				String initiatorString = cursor.getString(cursor.getColumnIndex(KEY_INITIATOR));
				long eventTime = cursor.getLong(cursor.getColumnIndex(KEY_EVENT_TIME));
				String title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
				String detail = cursor.getString(cursor.getColumnIndex(KEY_DETAIL));
				int type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
				
				User initiator = null;
				// addEvent stores "" when there is no initiator, and that fails to parse, so the
				// event's initiator is left null while the rest of the event is still returned.
				try {
					initiator = new UserParser().parse(new JSONObject(initiatorString));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				event.setId(eventId);
				event.setInitiator(initiator);
				event.setEventTime(eventTime);
				event.setTitle(title);
				event.setDetail(detail);
				event.setType(type);
				
				eventList.add(event);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return eventList;
	}
	
	public void updateGift(long eventId, long showId, long giftTotal, long giftMine){
		if(eventId < 1 || showId <1){
			return;
		}
		Cursor cursor = null;
		try{
			mDB = MyDatabaseHelper.getInstance();
			StringBuilder sb = new StringBuilder("select * from " + TABLE_EVENT_HISTORY);
			// Rows of type 3 are excluded, so their detail is never rewritten.
			sb.append(" where type <> ").append(3).append(" and ");
			sb.append(KEY_EVENT_ID).append(" = ?;");
			String sql = sb.toString();
			String[] selectionArgs = new String[]{eventId + ""};
			cursor = mDB.rawQuery(sql, selectionArgs);
			while(cursor.moveToNext()){
				String detail = cursor.getString(cursor.getColumnIndex(KEY_DETAIL));
				if(!TextUtils.isEmpty(detail)){
					try{
						JSONObject json = new JSONObject(detail);
						// The detail is rewritten only if its "show" object has the given id; if
						// "show" is not an object, the exception is caught and the row is left as
						// it was.
						if(json != null && json.has("show")){
							JSONObject showJson = json.optJSONObject("show");
							long id = showJson.optLong("id");
							if(id == showId){
								// Replaces the whole "gift" object with {"count": giftTotal,
								// "mine": {"count": giftMine}}, dropping any other fields it had.
								JSONObject giftJson = new JSONObject();
								giftJson.put("count", giftTotal);
								JSONObject giftMineJson = new JSONObject();
								giftMineJson.put("count", giftMine);
								giftJson.put("mine", giftMineJson);
								showJson.put("gift", giftJson);
								json.put("show", showJson);
								detail = json.toString();
								ContentValues values = new ContentValues();  
								values.put(KEY_DETAIL, detail);  
								// Updates by event_id, so every row with that id gets this detail.
								mDB.update(TABLE_EVENT_HISTORY, values, KEY_EVENT_ID + " = ?", selectionArgs);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
	}
	
	public boolean addEvent(Event mEvent){
		if(mEvent ==null || mEvent.getId() < 1){
			return false;
		}
		boolean result = true;
		Cursor cursor = null;
		try{
			mDB = MyDatabaseHelper.getInstance();
			String sql = "select * from event_history where event_id = ?;";
			String[] selectionArgs = new String[]{mEvent.getId() + ""};
			cursor = mDB.rawQuery(sql, selectionArgs);
			// A duplicate id leaves the stored row unchanged and still returns true; false means a
			// database error.
			if(!cursor.moveToNext()){
				ContentValues values = new ContentValues();  
				values.put(KEY_EVENT_ID, mEvent.getId());
				String initiatorString = "";
				if(mEvent.getInitiator() != null){
					try {
						initiatorString = new UserParser().toJSONObject(mEvent.getInitiator()).toString();
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
				values.put(KEY_INITIATOR, initiatorString);
				values.put(KEY_EVENT_TIME, mEvent.getEventTime());
				values.put(KEY_TITLE, mEvent.getTitle());
				values.put(KEY_DETAIL, mEvent.getDetail());
				values.put(KEY_TYPE, mEvent.getType());
				mDB.insert(TABLE_EVENT_HISTORY, null, values);
			}
		}catch(Exception e){
			result = false;
			e.printStackTrace();
		}finally{
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return result;
	}
	
	public boolean deleteAllEvent(){
		boolean result = true;
		try{
			SQLiteDatabase db = MyDatabaseHelper.getInstance();
			// A null where clause deletes every row in the table.
			db.delete(TABLE_EVENT_HISTORY, null, null);
		}catch(Exception e){
			result = false;
			e.printStackTrace();
		}
		return result;
	}
}
