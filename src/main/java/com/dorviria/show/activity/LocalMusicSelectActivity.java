package com.dorviria.show.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.util.DateFormater;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the audio files on the phone (MediaStore.Audio) and returns the one tapped with RESULT_OK
 * and its content URI as RingtoneManager.EXTRA_RINGTONE_PICKED_URI, the way the system ringtone
 * picker answers, so callers read both the same way.
 */
public class LocalMusicSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "LocalMusicSelectActivity";

	private ListView mListMusic = null;
	private TextView mTextEmpty = null;
	private LinearLayout mLayoutWaiting = null;
	private MusicAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_music_select);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.local_music_select_title));

		mListMusic = (ListView) findViewById(R.id.list_music);
		mTextEmpty = (TextView) findViewById(R.id.text_empty);
		mLayoutWaiting = (LinearLayout) findViewById(R.id.layout_waiting);
		mAdapter = new MusicAdapter(this);
		mListMusic.setAdapter(mAdapter);
		mListMusic.setOnItemClickListener(this);

		new LoadMusicTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Music music = (Music) mAdapter.getItem(position);
		if (music != null) {
			Intent data = new Intent();
			data.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
					ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music.id));
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	private static class Music {
		long id;
		String title;
		String artist;
		long duration;
	}

	/** Reads the external audio rows that have a file and a length, sorted by title. */
	private class LoadMusicTask extends AsyncTask<Void, Void, List<Music>> {
		@Override
		protected void onPreExecute() {
			mLayoutWaiting.setVisibility(View.VISIBLE);
			mTextEmpty.setVisibility(View.GONE);
		}

		@Override
		protected List<Music> doInBackground(Void... params) {
			List<Music> list = new ArrayList<Music>();
			String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.DATA };
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						projection, null, null, MediaStore.Audio.Media.TITLE + " ASC");
				while (cursor != null && cursor.moveToNext()) {
					if (TextUtils.isEmpty(cursor.getString(4))) {
						continue;
					}
					Music music = new Music();
					music.id = cursor.getLong(0);
					music.title = cursor.getString(1);
					music.artist = cursor.getString(2);
					music.duration = cursor.getLong(3);
					list.add(music);
				}
			} catch (Exception e) {
				Log.e(TAG, "query music error: " + e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Music> result) {
			mLayoutWaiting.setVisibility(View.GONE);
			mAdapter.setData(result);
			mTextEmpty.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private static class MusicAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Music> mData = new ArrayList<Music>();

		MusicAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		void setData(List<Music> data) {
			mData = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= mData.size()) {
				return null;
			}
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.item_local_music, parent, false);
			}
			Music music = mData.get(position);
			((TextView) view.findViewById(R.id.text_title)).setText(music.title);
			String info = music.artist == null || "<unknown>".equals(music.artist) ? "" : music.artist;
			if (music.duration > 0) {
				String time = DateFormater.milliSecondsToDefaultTimer(music.duration);
				info = TextUtils.isEmpty(info) ? time : info + "  " + time;
			}
			((TextView) view.findViewById(R.id.text_info)).setText(info);
			return view;
		}
	}
}
