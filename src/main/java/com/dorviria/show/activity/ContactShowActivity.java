/*
 * Shows a swipeable history of call shows, either the user's own show or one contact's, and lets
 * the user page through, edit, publish and delete them. onCreate builds the first page list from
 * the launching Intent and ShowManager's cache and hands that same list object to
 * HomePagerAdapter. GetHistoryTask then appends older pages when the last page is selected or the
 * pager is pulled. Fragments built by the adapter call back into publishShow, editShow and
 * deleteShow. Edits come back through onActivityResult, and publishing runs saveShow,
 * checkForPublishShow, SaveShowTask and UploadSingleShowTask, ending in replaceNewShow. A bound
 * FileService reports finished downloads so the affected pages are redrawn.
 */
package com.dorviria.show.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.DeleteHistoryShowTask;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.NicknameManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Group;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.User;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.interfaces.types.post.ShowShare;
import im.momo.show.tasks.UploadShowTaskExecutor;
import im.momo.show.tasks.UploadSingleShowTask;
import im.momo.show.utils.android.DeviceUtil;
import im.momo.show.widget.PullToRefreshViewPager.PullToRefreshBase;
import im.momo.show.widget.PullToRefreshViewPager.PullToRefreshViewPager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulling the pager calls onRefresh, which loads the next older page of history the same way
 * selecting the last page does.
 */
public class ContactShowActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ViewPager> {
	private static final String TAG = "ContactShowActivity";
	public static final String EXTRA_CONTACT_NAME = "contact_name";
	public static final String EXTRA_CONTACT_PHONE_LIST = "contact_phone_list";
	public static final String EXTRA_IS_MY_SHOW = "is_my_show";
	public static final String EXTRA_IS_MY_MAKE = "is_my_make";
	public static final String EXTRA_SHOW = "show";
	public static final String EXTRA_COME_FROM_EVENT_LIST = "come_from_event_list";
	public static final String EXTRA_EVENT_ID = "event_id";
	/**
	 * Used for the action bar title, the progress and toast messages, and the nickname dialog.
	 * When the Intent gives no name for a contact show, onCreate puts a fixed fallback label here.
	 */
	private String mContactName = "";
	/**
	 * A JSON array string of phone numbers taken from the Intent. Its first element serves as the
	 * contact's phone in the edit menu, publishShow and SaveShowTask, and the whole string is
	 * handed back in finishActivity's result.
	 */
	private String mContactPhoneList = "";
	private boolean mComeFromEventList = false;
	/**
	 * Passed unchanged to every page fragment, together with the come-from-event-list flag.
	 */
	private long mEventId = 0;
	/**
	 * Set once in onCreate and passed to each fragment as "enable_edit", so it decides whether the
	 * pages offer editing.
	 */
	private boolean mEnableMake = false;
	/**
	 * The show this screen was opened for. Its owner's phone keys the history requests. Edits,
	 * publishing and replaceNewShow replace it.
	 */
	private Show mShow = null;
	/**
	 * When true, finishActivity returns RESULT_OK with the serialized mShow and the current
	 * history count.
	 */
	private boolean mHadEdit = false;
	private final int REQUEST_CODE_EDIT_SHOW = 1;
	private final int REQUEST_CODE_EDIT_MY_SHOW = 2;
	private final int REQUEST_CODE_CONTACT_DETAILS = 3;
	/**
	 * This same instance becomes HomePagerAdapter's list, so adapter changes show up here.
	 * GetHistoryTask.onPostExecute reads it to detect a lone placeholder page.
	 */
	private Group<Show> mShowList = new Group<Show>();
	/**
	 * Becomes true once no further history can be fetched. It then blocks loads on page selection
	 * and pull, and onCreate and GetHistoryTask disable pull-to-refresh.
	 */
	private boolean mIsLast = false;
	private boolean mIsMyShow = false;
	/**
	 * Only one history request runs at a time. An AsyncTask can execute once only, so a finished
	 * task is replaced rather than re-executed.
	 */
	private GetHistoryTask mGetHistoryTask = null;
	/**
	 * Nickname used as the owner name when publishing a contact's show. It is filled from
	 * NicknameManager or from the nickname dialog.
	 */
	public String mNickName = "";
	/**
	 * Holds the show being published while NameActivity collects the user's nickname.
	 * onActivityResult with REQUEST_CODE_LOGIN resumes publishing from it.
	 */
	public Show mPublishShow = null;
	private final int REQUEST_CODE_LOGIN = 5;
	/**
	 * Denominator of the "current/total" pager label. It starts at 1 or at the show's stored
	 * history count, whichever is larger, and follows the adapter count after loads, edits and
	 * deletes.
	 */
	private int mHistoryCount = 1;
	private DeleteHistoryShowTask mDeleteHistoryShowTask = null;
	private TextView mTextPager;
	private ViewPager mViewPager;
	private HomePagerAdapter mHomePagerAdapter;
	private PullToRefreshViewPager mPullToRefreshViewPager;
	/**
	 * At most one save/publish runs at a time; see publishShow(boolean, String, Show, boolean).
	 */
	private SaveShowTask mSaveShowTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This title is a default. Further down it is replaced by the my-show title or by "<name>"
		// plus a suffix.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.contact_show));
		setContentView(R.layout.contact_show_activity);

		mComeFromEventList = getIntent().getBooleanExtra(
				EXTRA_COME_FROM_EVENT_LIST, false);
		mEventId = getIntent().getLongExtra(EXTRA_EVENT_ID, 0);

		// EXTRA_SHOW carries a show serialized with ShowParser.toJSONObject. If parsing fails,
		// mShow is set back to null and the code falls through to the no-show handling below.
		String showJsonString = "";
		if (getIntent().hasExtra(EXTRA_SHOW)) {
			showJsonString = getIntent().getStringExtra(EXTRA_SHOW);
		}
		if (!TextUtils.isEmpty(showJsonString)) {
			try {
				ShowParser parser = new ShowParser();
				mShow = parser.parse(new JSONObject(showJsonString));
			} catch (Exception e) {
				e.printStackTrace();
				mShow = null;
			}
		}
		mIsMyShow = getIntent().getBooleanExtra(EXTRA_IS_MY_SHOW, false);
		// Without a usable show only my-show mode can go on. It takes the cached own show, or else
		// a new placeholder marked mine and none, so the pager always has a page. Contact mode
		// closes immediately.
		if (mShow == null) {
			if (!mIsMyShow) {
				finish();
				return;
			}
			mShow = ShowManager.GetInstance().getMyShow();
			if (mShow == null) {
				mShow = new Show();
				mShow.setMine(true);
				mShow.setNone(true);
			}
		}
		// Example: a stored history count of 0 or 1 gives 1, and a stored count of 5 gives 5.
		mHistoryCount = 1;
		if (mShow.getHistoryCount() > 1) {
			mHistoryCount = mShow.getHistoryCount();
		}
		// Pages are seeded from ShowManager's cache: the own show list for mine, or the shows
		// cached for the show's mobile for a contact. If the cache is empty, the single mShow page
		// is used.
		mShowList.clear();
		if (mIsMyShow || mShow.isMine()) { // 我的秀
			Group<Show> myShows = ShowManager.GetInstance().getMyShowList();
			if (myShows.size() > 0) {
				mShowList.addAll(myShows);
			} else {
				mShowList.add(mShow);
			}
		} else {
			Group<Show> cShows = ShowManager.GetInstance().getShowListByPhone(
					mShow.getMobile());
			if (cShows.size() > 0) {
				mShowList.addAll(cShows);
			} else {
				mShowList.add(mShow);
			}
		}
		mHadEdit = false;
		mEnableMake = false;
		// My-show mode can always make shows. For a contact, editing is enabled by the test below,
		// which checks for a show created by a different positive-id user for an owner with a
		// phone, or for status 1.
		if (mIsMyShow) {
			mEnableMake = true;
			getSupportActionBar().setTitle("我的秀");
		} else {
			// 别人为该联系人设置的秀或未发布的秀可以编辑
			if ((mShow.getCreator() != null && mShow.getOwner() != null
					&& mShow.getCreator().getId() > 0
					&& mShow.getOwner().getId() > 0
					&& mShow.getCreator().getId() != mShow.getOwner().getId() && !TextUtils
						.isEmpty(mShow.getOwner().getPhone()))
					|| mShow.getStatus() == 1) {
				mEnableMake = true;
			}
			mContactName = getIntent().getStringExtra(EXTRA_CONTACT_NAME);
			mContactPhoneList = getIntent().getStringExtra(
					EXTRA_CONTACT_PHONE_LIST);
			if (TextUtils.isEmpty(mContactName)) {
				mContactName = "联系人";
			}
			String title = mContactName + "的秀";
			getSupportActionBar().setTitle(title);
		}

		// The page counter is hidden when the screen is opened from the event list.
		mTextPager = (TextView) findViewById(R.id.text_pager);
		if (mComeFromEventList) {
			mTextPager.setVisibility(View.GONE);
		} else {
			mTextPager.setVisibility(View.VISIBLE);
		}
		mPullToRefreshViewPager = (PullToRefreshViewPager) findViewById(R.id.pager);
		mPullToRefreshViewPager.setOnRefreshListener(this);
		mViewPager = mPullToRefreshViewPager.getRefreshableView();
		// The adapter keeps mShowList itself, not a copy.
		mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager(),
				mShowList);
		mViewPager.setAdapter(mHomePagerAdapter);
		mViewPager.setCurrentItem(0);
		// The owner's phone is what GetHistoryTask sends for contact shows.
		String phone = "";
		if (mShow != null && mShow.getOwner() != null) {
			phone = mShow.getOwner().getPhone();
		}
		// With no owner phone, my-show mode still pages while logged in, because the request omits
		// the phone for own shows. A contact without a phone cannot page. A non-empty phone leaves
		// mIsLast false.
		if (TextUtils.isEmpty(phone)) {
			if (mIsMyShow) {
				if (GlobalManager.hasLogined()) {
					mIsLast = false;
				} else {
					mIsLast = true;
				}
			} else {
				mIsLast = true;
			}
		}
		// The first request starts from mShow's update time; GetHistoryTask sends it minus one as
		// start_timestamp. An unpublished show (status 1) sends no start, so the list begins at
		// the newest entries.
		if (!mIsLast) {
			long startTimestamp = 0;
			long endTimestamp = 0;
			startTimestamp = mShow.getUpdateTime();
			if (mShow.getStatus() == 1) {
				startTimestamp = 0;
			}
			if (mGetHistoryTask == null) {
				mGetHistoryTask = new GetHistoryTask(ContactShowActivity.this,
						phone, mIsMyShow, startTimestamp, endTimestamp);
				mGetHistoryTask.execute();
			}
		} else {
			mPullToRefreshViewPager.setPullToRefreshEnabled(false);
		}
		// The label reads 1/N, where N is the larger of the stored history count and the number of
		// seeded pages. Example: stored count 3 with 5 cached pages gives "1/5".
		if (mHomePagerAdapter.getCount() > 0) {
			StringBuilder sb = new StringBuilder();
			if (mHomePagerAdapter.getCount() > mHistoryCount) {
				mHistoryCount = mHomePagerAdapter.getCount();
			}
			sb.append(1).append("/").append(mHistoryCount);
			mTextPager.setText(sb.toString());
		}
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Selecting the last page fetches the next batch, using that page's update time as
				// the start timestamp.
				Log.i(TAG, "onPageSelected:" + position);
				int count = mHomePagerAdapter.getCount();
				String phone = "";
				if (mShow != null && mShow.getOwner() != null) {
					phone = mShow.getOwner().getPhone();
				}
				// Here an empty owner phone always ends paging, including in my-show mode while
				// logged in.
				if (TextUtils.isEmpty(phone)) {
					mIsLast = true;
				}
				if (position == count - 1) {
					if (!mIsLast) {
						long startTimestamp = mHomePagerAdapter
								.getStartTimestamp(position);
						long endTimestamp = 0;
						if (mGetHistoryTask == null) {
							mGetHistoryTask = new GetHistoryTask(
									ContactShowActivity.this, phone,
									mIsMyShow, startTimestamp, endTimestamp);
							mGetHistoryTask.execute();
						} else {
							// A PENDING task is started, a RUNNING one is left alone, and a
							// FINISHED one is replaced with a new task for the new start
							// timestamp.
							if (mGetHistoryTask.getStatus() == AsyncTask.Status.PENDING) {
								mGetHistoryTask.execute();
							} else if (mGetHistoryTask.getStatus() != AsyncTask.Status.RUNNING) {
								mGetHistoryTask = new GetHistoryTask(
										ContactShowActivity.this, phone,
										mIsMyShow, startTimestamp,
										endTimestamp);
								mGetHistoryTask.execute();
							}
						}
					}
				}
				// The counter is rewritten on every selection, even when no load is started.
				StringBuilder sb = new StringBuilder();
				sb.append(position + 1).append("/").append(mHistoryCount);
				mTextPager.setText(sb.toString());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Binding lets mServiceConn register mFileDownloadListener with FileService. onDestroy
		// unbinds.
		Intent i = new Intent(this, FileService.class);
		bindService(i, mServiceConn, BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A placeholder page is inserted only when the adapter is empty, so the pager never ends up
	 * with zero pages after a delete.
	 */
	private void addNoneShow(boolean isMine, String phone) {
		int count = mHomePagerAdapter.getCount();
		if (count < 1) {
			Show show = new Show();
			show.setNone(true);
			show.setMine(isMine);
			show.setMobile(phone);
			mHomePagerAdapter.addFirstData(show);
		}
	}

	/**
	 * The contact menu appears only for someone else's show whose owner has a phone. A leading
	 * "+86" (three characters) or "86" (two characters) is stripped before comparing with the one
	 * number that is excluded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mIsMyShow && !mShow.isMine() && mShow.getOwner() != null
				&& !TextUtils.isEmpty(mShow.getOwner().getPhone())) {
			String phone = mShow.getOwner().getPhone();
			if (phone.startsWith("+86")) {
				phone = phone.substring(3);
			} else if (phone.startsWith("86")) {
				phone = phone.substring(2);
			}
			if (!phone.equals("13612345678")) { // 吐槽号码特殊处理
				getMenuInflater().inflate(R.menu.contact_show_activity, menu);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// Up navigation goes through finishActivity so that edits are reported to the caller.
		case android.R.id.home:
			finishActivity();
			break;
		// Opens ContactActivity with the name, a phone and a nickname. The phone comes from the
		// first entry of mContactPhoneList, or else from the first page with a mobile or owner
		// phone. The nickname comes from the first page whose owner has a name.
		case R.id.menu_edit:
			if (!mIsMyShow && !mShow.isMine()) {
				Intent intent = new Intent(this, ContactActivity.class);
				intent.putExtra("name", mContactName);
				String phone = "";
				if (!TextUtils.isEmpty(mContactPhoneList)) {
					try {
						JSONArray ja = new JSONArray(mContactPhoneList);
						if (ja != null) {
							if (ja.length() > 0) {
								phone = ja.optString(0);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String nickName = "";
				int count = mHomePagerAdapter.getCount();
				// The scan stops as soon as both a phone and a nickname have been found. Pages
				// without either are skipped.
				for (int i = 0; i < count; i++) {
					Show s = mHomePagerAdapter.getItemData(i);
					if (s != null) {
						if (TextUtils.isEmpty(phone)
								&& !TextUtils.isEmpty(s.getMobile())) {
							phone = s.getMobile();
							if (!TextUtils.isEmpty(nickName)) {
								break;
							}
						}
						if (TextUtils.isEmpty(nickName)
								&& s.getOwner() != null) {
							if (!TextUtils.isEmpty(s.getOwner().getName())) {
								nickName = s.getOwner().getName();
								if (!TextUtils.isEmpty(phone)) {
									break;
								}
							}
							if (TextUtils.isEmpty(phone)
									&& !TextUtils.isEmpty(s.getOwner()
											.getPhone())) {
								phone = s.getOwner().getPhone();
								if (!TextUtils.isEmpty(nickName)) {
									break;
								}
							}
						}
					}
				}
				// If no page carries an owner name, the nickname is looked up by phone. This runs
				// before the country prefix is stripped below.
				if (TextUtils.isEmpty(nickName)) {
					nickName = NicknameManager.GetInstance().getNickname(phone);
				}
				if (!TextUtils.isEmpty(phone)) {
					if (phone.startsWith("+86")) {
						phone = phone.substring(3);
					} else if (phone.startsWith("86")) {
						phone = phone.substring(2);
					}
				}
				intent.putExtra("phone", phone);
				intent.putExtra("nickname", nickName);
				// The result comes back in onActivityResult. A "delete" flag set to true there
				// closes this screen.
				startActivityForResult(intent, REQUEST_CODE_CONTACT_DETAILS);
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * A result is set only after an edit. The show is stamped with the current mHistoryCount
	 * first, so the caller sees the latest total. If serialization fails, the result still carries
	 * the name and phone list.
	 */
	private void finishActivity() {
		if (mHadEdit && mShow != null) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_CONTACT_PHONE_LIST, mContactPhoneList);
			intent.putExtra(EXTRA_CONTACT_NAME, mContactName);
			if (mShow != null) {
				mShow.setHistoryCount(mHistoryCount);
				try {
					ShowParser parser = new ShowParser();
					String showJsonString = parser.toJSONObject(mShow)
							.toString();
					intent.putExtra(EXTRA_SHOW, showJsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// For an own-show edit, the result is reread from ShowManager rather than from the
			// returned Intent. It replaces a placeholder page, or else the edited unpublished page
			// matched by editingShow's rowid, or else it is put first, removing any older page
			// with the same positive id.
			if (requestCode == REQUEST_CODE_EDIT_MY_SHOW) {
				Show show = ShowManager.GetInstance().getMyShow();
				if (show != null) {
					mHadEdit = true;
					mShow = show;

					boolean result = mHomePagerAdapter.updateMineUnMakeShow(mShow);
					if (!result) {
						result = mHomePagerAdapter.updateUnpublishShow(mShow, editingShow);
					}
					// The counter is redrawn only when the new page pushes the count above
					// mHistoryCount.
					if (!result) {
						mHomePagerAdapter.addEditShowData(show);
						if (mHomePagerAdapter.getCount() > mHistoryCount) {
							mHistoryCount = mHomePagerAdapter.getCount();
							StringBuilder sb = new StringBuilder();
							sb.append(mViewPager.getCurrentItem() + 1).append("/")
									.append(mHistoryCount);
							mTextPager.setText(sb.toString());
						}
					}
					mViewPager.setCurrentItem(0);
				}
			} else if (requestCode == REQUEST_CODE_EDIT_SHOW) {
				String showJsonString = "";
				if (data != null && data.hasExtra(EXTRA_SHOW)) {
					showJsonString = data.getStringExtra(EXTRA_SHOW);
				}
				if (!TextUtils.isEmpty(showJsonString)) {
					try {
						ShowParser parser = new ShowParser();
						Show show = parser.parse(new JSONObject(showJsonString));
						if (show != null) {
							mShow = show;
							mHadEdit = true;
							Intent intent = new Intent(this, FileService.class);
							intent.setAction("com.dorviria.show.ACTION_REFRESH_CONTACT_LIST_SHOW");
							intent.putExtra("phone", mShow.getMobile());
							intent.putExtra("show", showJsonString);
							startService(intent);
							if (mShow.getStatus() == 1) {
								boolean result = mHomePagerAdapter.updateUnpublishShow(mShow, editingShow);
								if (!result) {
									mHomePagerAdapter.addFirstData(show);
								}
							} else {
								boolean result = mHomePagerAdapter.updateNormalShow(show);
								if (!result) {
									mHomePagerAdapter.addFirstData(show);
								}
							}
							mViewPager.setCurrentItem(0);
							StringBuilder sb = new StringBuilder();
							// Example: with 4 pages and mHistoryCount 3 the label becomes "1/4".
							// Otherwise the label is left as it was.
							if (mHomePagerAdapter.getCount() > mHistoryCount) {
								mHistoryCount = mHomePagerAdapter.getCount();
								sb.append(1).append("/").append(mHistoryCount);
								mTextPager.setText(sb.toString());
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == REQUEST_CODE_LOGIN) {
				// Coming back from LoginActivity or NameActivity, publishing resumes only when
				// both login and nickname now exist. It uses the show saved by saveShow.
				if (GlobalManager.hasLogined() && GlobalManager.hasNickname()) {
					if (mPublishShow != null) {
						checkForPublishShow(mIsMyShow, mNickName, mPublishShow);
					}
				}
			} else if (requestCode == REQUEST_CODE_CONTACT_DETAILS) {
				if (data != null && data.hasExtra("delete")) {
					boolean delete = data.getBooleanExtra("delete", false);
					if (delete) {
						finishActivity();
					}
				}
			}
		}
	}

	/**
	 * The service reference is kept so that the listener can be removed when the connection drops.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		FileService fileService = null;

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("file_download", "Service Disconnected");
			if (fileService != null) {
				fileService.removeDownloadProgressUpdateListener(
					ContactShowActivity.this.mFileDownloadListener);
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("file_download", "Service Connected");
			FileService.LocalBinder binder = (FileService.LocalBinder) service;
			fileService = binder.getService();
			fileService.addDownloadProgressUpdateListener(
				ContactShowActivity.this.mFileDownloadListener);
		}
	};
	
	/**
	 * FileService names downloads by the MD5 of the URL, as downloadSomething does. A finished
	 * download (progress 100) is therefore matched against each page's image URL hash.
	 */
	FileService.IDownloadProgressUpdateListener mFileDownloadListener
		= new FileService.IDownloadProgressUpdateListener() {
		@Override
		public void onProgressUpdate(final String fid, int progress) {
			Log.i("file_download", "fid:" + fid + " progress:" + progress);
			// Progress callbacks can still arrive after the activity is torn down, and touching
			// the adapter then is skipped.
			if (ContactShowActivity.this.isActivityDestroyed()) {
				return;
			}
			if (progress == 100) {
				if (!TextUtils.isEmpty(fid)) {
					int count = mHomePagerAdapter.getCount();
					for (int i = 0; i < count; i++) {
						Show show = mHomePagerAdapter.getItemData(i);
						if (show != null && !TextUtils.isEmpty(show.getImageUrl())) {
							String md5 = FileToolkit.calculateMd5(show.getImageUrl());
							if (md5.equals(fid)) {
								try {
									// notifyDataSetChanged makes the pager re-run getItemPosition,
									// which drops fragments still marked as downloading so they
									// are rebuilt with the cached image. Only the first matching
									// page triggers this.
									mHomePagerAdapter.notifyDataSetChanged();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Called from a fragment's publish button. After a network check, own shows go straight to
	 * saveShow. For a contact, a missing nickname is looked up by the first phone in
	 * mContactPhoneList, and only for phones longer than 9 characters. If none is found, the
	 * nickname dialog is shown.
	 */
	public void publishShow(Show show) {
		if (show == null) {
			Utils.displayToast("请求异常，请重试", Toast.LENGTH_SHORT);
			return;
		}
		String netType = HttpToolkit
				.getActiveNetWorkName(getApplicationContext());
		if (netType == null) {
			Utils.displayToast(getString(R.string.unfound_net_work),
					Toast.LENGTH_SHORT);
			return;
		}

		String phone = "";
		try {
			// A null or malformed phone list throws here. The exception is caught and the phone
			// stays empty.
			JSONArray phoneArray = new JSONArray(mContactPhoneList);
			if (phoneArray != null && phoneArray.length() > 0) {
				phone = phoneArray.optString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mIsMyShow) {
			saveShow(mIsMyShow, mNickName, show);
		} else {
			if (TextUtils.isEmpty(mNickName) && !TextUtils.isEmpty(phone)
					&& phone.length() > 9) {
				mNickName = NicknameManager.GetInstance().getNickname(phone);
			}
			if (TextUtils.isEmpty(mNickName)) {
				showEditNicknameDialog(show);
			} else {
				saveShow(mIsMyShow, mNickName, show);
			}
		}
	}

	/**
	 * The page the user last chose to edit. updateUnpublishShow uses its rowid to find that page
	 * again when the edited version comes back. replaceNewShow also sets it, to the previous
	 * mShow.
	 */
	private Show editingShow = null;
	
	/**
	 * Own shows open EditMyShowActivity. A placeholder (none) page is sent without JSON, only its
	 * id. Contact shows open EditShowActivity with the phone list, or with a one-element JSON
	 * array built from the owner's phone when the list is empty.
	 */
	public void editShow(Show show) {
		if (show != null) {
			editingShow = show;
			if (mIsMyShow || show.isMine()) { // 我的秀
				Intent intent = new Intent(this, EditMyShowActivity.class);
				if (!show.isNone()) {
					try {
						ShowParser parser = new ShowParser();
						String showJsonString = parser.toJSONObject(show)
								.toString();
						intent.putExtra(EXTRA_SHOW, showJsonString);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				intent.putExtra("show_id", show.getId());
				startActivityForResult(intent, REQUEST_CODE_EDIT_MY_SHOW);
			} else {
				try {
					Intent intent = new Intent(this, EditShowActivity.class);
					intent.putExtra(EXTRA_CONTACT_NAME, mContactName);
					if (!TextUtils.isEmpty(mContactPhoneList)) {
						intent.putExtra(EXTRA_CONTACT_PHONE_LIST,
								mContactPhoneList);
					} else if (show.getOwner() != null
							&& !TextUtils.isEmpty(show.getOwner().getPhone())) {
						JSONArray phoneArray = new JSONArray();
						phoneArray.put(show.getOwner().getPhone());
						String phoneString = phoneArray.toString();
						intent.putExtra(EXTRA_CONTACT_PHONE_LIST, phoneString);
					}
					ShowParser parser = new ShowParser();
					String showJsonString = parser.toJSONObject(show)
							.toString();
					intent.putExtra(EXTRA_SHOW, showJsonString);
					startActivityForResult(intent, REQUEST_CODE_EDIT_SHOW);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only unpublished shows or shows with a non-negative id are deleted. While a delete task
	 * exists and has not finished, new requests are dropped; a PENDING one is merely started and
	 * keeps its original show.
	 */
	public void deleteShow(Show show) {
		if (show != null) {
			if (show.getStatus() == 1 || show.getId() >= 0) {
				final long showId = show.getId();
				if (mDeleteHistoryShowTask != null
						&& mDeleteHistoryShowTask.getStatus() != AsyncTask.Status.FINISHED) {
					if (mDeleteHistoryShowTask != null) {
						if (mDeleteHistoryShowTask.getStatus() == AsyncTask.Status.PENDING) {
							mDeleteHistoryShowTask.execute();
						}
					}
				} else {
					mDeleteHistoryShowTask = new DeleteHistoryShowTask(
							ContactShowActivity.this, show,
							new DeleteHistoryShowTask.DeleteShowResultListener() {

								@Override
								public void onResult(boolean success,
										Show show, Show latestShow) {
									if (!success) {
										return;
									}
									if (show == null)
										return;
									// The result is marked OK even without data. finishActivity
									// replaces it only if mHadEdit is true.
									ContactShowActivity.this.setResult(RESULT_OK);
									int currentItem = mViewPager
											.getCurrentItem();
									boolean find = false;
									// Published shows are removed by id. Unpublished ones, which
									// have no positive id, are removed by rowid.
									if (show.getId() > 0) {
										find = mHomePagerAdapter
												.deleteHistoryShow(showId);
									} else {
										if (show.getStatus() == 1) {
											find = mHomePagerAdapter.deleteUnpublishShow(show);
										}
									}
									if (find) {
										// The total drops by one but never below 1, then is raised
										// to the page count. Example: total 1 with 2 pages left
										// becomes 0, then 1, then 2.
										mHistoryCount--;
										if (mHistoryCount < 1) {
											mHistoryCount = 1;
										}
										if (mHomePagerAdapter.getCount() > mHistoryCount) {
											mHistoryCount = mHomePagerAdapter
													.getCount();
										}
										StringBuilder sb = new StringBuilder();
										sb.append(
												mViewPager.getCurrentItem() + 1)
												.append("/")
												.append(mHistoryCount);
										mTextPager.setText(sb.toString());
										if (mHomePagerAdapter.getCount() < 1 && latestShow == null) {
											String phone = "";
											if (mShow != null
													&& mShow.getOwner() != null) {
												phone = mShow.getOwner()
														.getPhone();
											}
											boolean isMine = show.isMine();
											addNoneShow(isMine, phone);
										}
									}
									// The server's newest remaining show is reinserted. Any page
									// with its id is removed first. The insert index is one past
									// the last placeholder or unpublished page. getItemData
									// returns null past the shrinking end, so the fixed loop bound
									// is harmless.
									if (latestShow != null) {
										int count = mHomePagerAdapter
												.getCount();
										int insertIndex = 0;
										for (int i = 0; i < count; i++) {
											Show s = mHomePagerAdapter
													.getItemData(i);
											if (s != null) {
												if (s.isNone() || s.getStatus() == 1) {
													insertIndex = i + 1;
												} else {
													if (s.getId() > 0
															&& s.getId() == latestShow
																	.getId()) {
														mHomePagerAdapter.deleteHistoryShow(s
																.getId());
													}
												}
											}
										}
										// addData clamps the index to count. Example: a single
										// unpublished page gives insertIndex 1, so latestShow
										// goes after it.
										mHomePagerAdapter.addData(insertIndex,
												latestShow);
									}
									// Keeps the pager on the same position unless the list got
									// shorter than that position.
									if (currentItem > mHomePagerAdapter
											.getCount() - 1) {
										currentItem = mHomePagerAdapter
												.getCount() - 1;
									}
									try {
										mViewPager.setCurrentItem(currentItem);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					mDeleteHistoryShowTask.execute();
				}
			}
		}
	}

	/**
	 * Prepares a show for upload off the main thread, then uploads it from onPostExecute. The
	 * non-cancelable progress dialog opened in onPreExecute stays up until an error result or an
	 * upload callback dismisses it.
	 */
	private class SaveShowTask extends AsyncTask<String, Void, SaveResult> {
		private ProgressDialog mProgressDlg = null;
		Show publishedShow = null;
		private boolean isMyShow = false;
		private Show show = null;
		private String nickname = "";
		private boolean force = false;

		public SaveShowTask(boolean isMyShow, String nickname, Show show,
				boolean force) {
			this.isMyShow = isMyShow;
			this.show = show;
			this.nickname = nickname;
			this.force = force;
		}

		private SaveResult errorOnly(String error) {
			return new SaveResult().setError(error);
		}

		@Override
		protected SaveResult doInBackground(String... params) {
			SaveResult result = null;
			// A missing show or no active network produces only an error, which onPostExecute
			// shows as a toast.
			if (show == null) {
				String error = "请求异常，请重试";
				result = errorOnly(error);

			} else {
				String netType = HttpToolkit
						.getActiveNetWorkName(Utils.getContext());
				if (netType == null) {
					String error = Utils.getContext().getString(
							R.string.unfound_net_work);
					result = errorOnly(error);
				} else {
					ShowParser parser = new ShowParser();
					Show showed = null;
					try {
						// From here on the code works on the object parsed back from the
						// serialized show, not on the page's own instance.
						showed = parser.parse(parser.toJSONObject(show));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// force comes from the mobile-network confirmation dialog. It sets the share's
					// mobile-network upload flag, creating a ShowShare when the show has none.
					if (force) {
						if (showed.getShare() == null) {
							showed.setShare(new ShowShare()
									.setMobileNetworkUploadForce(true));
						} else if (!showed.getShare()
								.isMobileNetworkUploadForce()) {
							showed.getShare().setMobileNetworkUploadForce(true);
						}
					}
					if (showed.getOwner() == null) {
						showed.setOwner(new User());
					}
					// An owner without a phone gets the first number from mContactPhoneList, or an
					// empty string. The owner's name is always overwritten with the nickname,
					// which may be empty for own shows.
					if (TextUtils.isEmpty(showed.getOwner().getPhone())) {
						String mobile = "";
						if (!TextUtils.isEmpty(mContactPhoneList)) {
							try {
								JSONArray phoneArray = new JSONArray(
										mContactPhoneList);
								mobile = phoneArray.getString(0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						showed.getOwner().setPhone(mobile);
					}
					showed.getOwner().setName(nickname);
					result = new SaveResult().setError("").setShow(showed);
				}
			}

			return result;
		}

		/**
		 * Makes sure the published show's video, image and ringtone are cached under the MD5 of
		 * their URLs. It copies local temporary files when possible and otherwise queues
		 * FileService downloads. The ringtone is applied as the system default for own shows or to
		 * the contact found by phone.
		 */
		private void downloadSomething(String phone, String tempVideoUrl,
				String imageTempLocalPath, String ringtoneTempLocalPath) {
			long contactId = 0;
			// contactId stays 0 for own shows and for unknown phones. With 0, no contact ringtone
			// is set and 0 is passed to FileService.
			if (!isMyShow) {
				if (!TextUtils.isEmpty(phone)) {
					contactId = ContactManager.GetInstance().getContactIdByMobile(
							getApplicationContext(), phone);
				}
			}

			FileToolkit videoToolkit = new FileToolkit(
					FileToolkit.DIR_SHOW_VIDEO);
			if (!Utils.isEmpty(publishedShow.getVideoUrl())) {
				String md5 = FileToolkit.calculateMd5(publishedShow
						.getVideoUrl());
				if (!videoToolkit.isExist(md5, "")) {
					if (!Utils.isEmpty(tempVideoUrl)) {
						String videoFilePath = videoToolkit.getPath(md5, "");
						try {
							String tempVideoUrlLowerCase = tempVideoUrl
									.toLowerCase();
							// "default_show.mp4", compared case-insensitively, is read from the
							// app assets. Any other non-http value is treated as a local file
							// path. http URLs are left to the download below.
							if (tempVideoUrlLowerCase.equals("default_show.mp4")) {
								InputStream is = getAssets().open(
										"default_show.mp4");
								if (is != null) {
									File file = new File(videoFilePath);
									FileToolkit.InputStreamToFile(is, file);
								}
							} else if (!tempVideoUrlLowerCase
									.startsWith("http:")) {
								File videoFile = new File(tempVideoUrl);
								if (videoFile != null && videoFile.exists()
										&& videoFile.isFile()) {
									File file = new File(videoFilePath);
									FileToolkit.copyFile(videoFile, file, false);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The file is checked again because the copy above may have failed. The
					// download URL gets "?filetype=mp4" appended.
					if (!videoToolkit.isExist(md5, "")) {
						Intent intent = new Intent(Utils.getContext(),
								FileService.class);
						intent.putExtra("url",
								publishedShow.getVideoUrl() + "?filetype=mp4");
						intent.putExtra("fid", md5);
						intent.putExtra("name", "");
						intent.putExtra("mime",
								publishedShow.getVideoMime());
						intent.putExtra("cacheDirectory",
								FileToolkit.DIR_SHOW_VIDEO);
						intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
						Utils.getContext().startService(intent);
					}
				}
			}

			FileToolkit imageToolkit = new FileToolkit(
					FileToolkit.DIR_SHOW_IMAGE);
			if (!Utils.isEmpty(publishedShow.getImageUrl())) {
				String md5 = FileToolkit
						.calculateMd5(publishedShow.getImageUrl());
				if (!imageToolkit.isExist(md5, "")) {
					if (!TextUtils.isEmpty(imageTempLocalPath)) {
						File fromFile = new File(imageTempLocalPath);
						if (fromFile != null && fromFile.exists()) {
							File toFile = new File(imageToolkit.getPath(md5, ""));
							FileToolkit.copyFile(fromFile, toFile, true);
						}
						// A temporary image is deleted only when it lies under DIR_SHOW_TEMP and
						// ShowManager reports that no other show still uses it. This applies
						// whether or not the cached copy already existed.
						if (imageTempLocalPath
								.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
							if (!ShowManager.GetInstance()
									.checkTempImageIsUsed(imageTempLocalPath)) {
								try {
									fromFile.delete();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}else {
					if(!TextUtils.isEmpty(imageTempLocalPath)){
						if (imageTempLocalPath.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
							File fromFile = new File(imageTempLocalPath);
							if (fromFile.exists()) {
								if (!ShowManager.GetInstance()
										.checkTempImageIsUsed(imageTempLocalPath)) {
									try {
										fromFile.delete();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
				// A missing image is downloaded with the contact id attached. An image already
				// cached gets its blurred version saved right away.
				if (!imageToolkit.isExist(md5, "")) {
					Intent imageIntent = new Intent(getApplicationContext(),
							FileService.class);
					imageIntent.putExtra("url",
							publishedShow.getImageUrl());
					imageIntent.putExtra("fid", md5);
					imageIntent.putExtra("name", "");
					imageIntent.putExtra("contactId", contactId);
					imageIntent.putExtra("cacheDirectory",
							FileToolkit.DIR_SHOW_IMAGE);
					imageIntent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
					getApplicationContext().startService(imageIntent);
				}else{
					FileToolkit.SaveBlurImage(publishedShow.getImageUrl(),Utils.getContext());
				}
			}
			if (!TextUtils.isEmpty(publishedShow.getRingtoneUrl())) {
				String md5 = FileToolkit.calculateMd5(publishedShow
						.getRingtoneUrl());
				FileToolkit ringtoneToolkit = new FileToolkit(
						FileToolkit.DIR_SHOW_AUDIO);
				// The ringtone file name depends on both the MD5 and the title, so a cached file
				// with another title counts as missing.
				if (ringtoneToolkit.isExist(md5, publishedShow
						.getRingtoneTitle())) { // should set ringtone
					String filePath = ringtoneToolkit.getPath(md5, publishedShow
							.getRingtoneTitle());
					if (isMyShow) {
						RingtoneToolkit.setSystemDefaultRingtone(
								getApplicationContext(), filePath, publishedShow
										.getRingtoneMime(), publishedShow
										.getRingtoneTitle());
					} else if (contactId > 0) {
						RingtoneToolkit.setContactRingtone(
								getApplicationContext(), contactId, filePath,
								publishedShow.getRingtoneMime(), publishedShow
										.getRingtoneTitle());
					}
					if (!TextUtils.isEmpty(ringtoneTempLocalPath)) {
						if (ringtoneTempLocalPath
								.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
							File fromFile = new File(ringtoneTempLocalPath);
							if (fromFile.exists()) {
								if (!ShowManager.GetInstance()
										.checkTempRingtoneIsUsed(
												ringtoneTempLocalPath)) {
									boolean needDelete = true;
									// If the temporary file is registered as a ringtone, that
									// record is repointed to the cached path. The file is deleted
									// when there is no record or when the update returns true.
									Uri uri = RingtoneToolkit.getRingtoneUri(
											getApplicationContext(),
											ringtoneTempLocalPath);
									if (uri != null) {
										needDelete = RingtoneToolkit
												.updateRingtoneFilePath(
														getApplicationContext(),
														uri, filePath);
									}
									if (needDelete) {
										try {
											fromFile.delete();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
				} else {
					if (!TextUtils.isEmpty(ringtoneTempLocalPath)) {
						File fromFile = new File(ringtoneTempLocalPath);
						if (fromFile != null && fromFile.exists()) {
							String filePath = ringtoneToolkit.getPath(md5,
									publishedShow.getRingtoneTitle());
							File toFile = new File(filePath);
							FileToolkit.copyFile(fromFile, toFile, true);
							if (ringtoneTempLocalPath
									.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
								if (!ShowManager.GetInstance()
										.checkTempRingtoneIsUsed(
												ringtoneTempLocalPath)) {
									boolean needDelete = true;
									Uri uri = RingtoneToolkit.getRingtoneUri(
											getApplicationContext(),
											ringtoneTempLocalPath);
									if (uri != null) {
										needDelete = RingtoneToolkit
												.updateRingtoneFilePath(
														getApplicationContext(),
														uri, filePath);
									}
									if (needDelete) {
										try {
											fromFile.delete();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
					if (ringtoneToolkit.isExist(md5, publishedShow
							.getRingtoneTitle())) {
						if (isMyShow) {
							RingtoneToolkit.setSystemDefaultRingtone(
									getApplicationContext(), ringtoneToolkit
											.getPath(md5, publishedShow
													.getRingtoneTitle()),
									publishedShow.getRingtoneMime(),
									publishedShow.getRingtoneTitle());
						} else if (contactId > 0) {
							String filePath = ringtoneToolkit.getPath(md5,
									publishedShow.getRingtoneTitle());
							RingtoneToolkit.setContactRingtone(
									getApplicationContext(), contactId,
									filePath, publishedShow.getRingtoneMime(),
									publishedShow.getRingtoneTitle());
						}
					} else {
						// When the ringtone is still missing, FileService downloads it. Own shows
						// send setDefaultRingtone; contacts send the contact id.
						if (isMyShow) {
							Intent ringtoneIntent = new Intent(
									getApplicationContext(), FileService.class);
							ringtoneIntent.putExtra("url",
									publishedShow.getRingtoneUrl());
							ringtoneIntent.putExtra("fid", md5);
							ringtoneIntent.putExtra("name",
									publishedShow.getRingtoneTitle());
							ringtoneIntent.putExtra("mime",
									publishedShow.getRingtoneMime());
							ringtoneIntent.putExtra(
									"cacheDirectory",
									FileToolkit.DIR_SHOW_AUDIO);
							ringtoneIntent.putExtra(
									"setDefaultRingtone",
									true);
							ringtoneIntent
									.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
							getApplicationContext().startService(
									ringtoneIntent);
						} else {
							Intent ringtoneIntent = new Intent(
									getApplicationContext(), FileService.class);
							ringtoneIntent.putExtra("url",
									publishedShow.getRingtoneUrl());
							ringtoneIntent.putExtra("fid", md5);
							ringtoneIntent.putExtra("name",
									publishedShow.getRingtoneTitle());
							ringtoneIntent.putExtra("mime",
									publishedShow.getRingtoneMime());
							ringtoneIntent.putExtra("contactId",
									contactId);
							ringtoneIntent.putExtra(
									"cacheDirectory",
									FileToolkit.DIR_SHOW_AUDIO);
							ringtoneIntent
									.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
							getApplicationContext().startService(
									ringtoneIntent);
						}
					}
				}
			}
		}

		/**
		 * Runs on the main thread after a successful upload. The previous mShow becomes
		 * editingShow so the old page can be found by rowid, the uploaded result becomes mShow,
		 * and the screen counts as edited for finishActivity.
		 */
		private void replaceNewShow(Show result) {
			editingShow = mShow;
			mShow = result;
			mHadEdit = true;
			if (isMyShow) {
				boolean success = mHomePagerAdapter.updateUnpublishShow(mShow, editingShow);
				Log.i(TAG, "updateUnpublishShow success:" + success);
				if (!success) {
					// If no page matched the old rowid, the uploaded result is put first.
					mHomePagerAdapter.addFirstData(mShow);
					Log.i(TAG, "addFirstData success:" + success);
				}
			} else {
				// Contact shows also ask FileService to refresh the contact-list entry with the
				// new JSON. If serialization fails, an empty string is sent.
				Intent i = new Intent(ContactShowActivity.this, FileService.class);
				i.setAction("com.dorviria.show.ACTION_REFRESH_CONTACT_LIST_SHOW");
				i.putExtra("phone", mShow.getMobile());
				String showJsonString = "";
				if (mShow != null) {
					try {
						ShowParser parser = new ShowParser();
						showJsonString = parser.toJSONObject(mShow).toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				i.putExtra("show", showJsonString);
				startService(i);

				// An unpublished result only replaces the page matching the old rowid. Other
				// results replace a leading unpublished page or are put first.
				if (mShow.getStatus() == 1) {
					mHomePagerAdapter.updateUnpublishShow(mShow, editingShow);
				} else {
					boolean success = mHomePagerAdapter.updateNormalShow(mShow);
					if (!success) {
						mHomePagerAdapter.addFirstData(mShow);
					}
				}
			}
			mViewPager.setCurrentItem(0);
		}

		@Override
		protected void onPostExecute(SaveResult result) {
			// An empty error means doInBackground produced a show. The upload callbacks go through
			// runOnUiThread so the dialog, toasts and adapter are touched on the main thread
			// whatever thread calls back.
			if (TextUtils.isEmpty(result.getError())) {
				UploadSingleShowTask.job(ContactShowActivity.this, result.getShow(),
						new UploadShowTaskExecutor.JobDone() {

					@Override
					public void onSuccess(Show orig, final Show show) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (mProgressDlg != null) {
									mProgressDlg.dismiss();
								}
								StatisticsUtils.logEvent(ContactShowActivity.this, "set_contact_show");
								String message = "";
								if (isMyShow) {
									message = "保存我的秀成功";
								} else {
									if (TextUtils.isEmpty(mContactName)) {
										message = "保存联系人的秀成功";
									} else {
										message = "保存" + mContactName + "的秀成功";
									}
								}
								Utils.displayToast(message, Toast.LENGTH_SHORT);
								replaceNewShow(show);
							}
						});
					}

					@Override
					public void onFailure(Show show) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (mProgressDlg != null) {
									mProgressDlg.dismiss();
								}
								Utils.displayToast("秀发布失败", Toast.LENGTH_SHORT);
							}
						});
					}
				});

			} else {
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
				}
				Utils.displayToast(result.getError(), Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}

		/**
		 * The dialog text names the contact when known. The dialog cannot be cancelled, so the
		 * user waits for the upload result.
		 */
		@Override
		protected void onPreExecute() {
			String message = "";
			if (isMyShow) {
				message = "正在保存我的秀...";
			} else {
				if (TextUtils.isEmpty(mContactName)) {
					message = "正在保存联系人的秀...";
				} else {
					message = "正在保存" + mContactName + "的秀...";
				}
			}
			mProgressDlg = ProgressDialog.show(ContactShowActivity.this,
					getString(R.string.contact_show), message);
			mProgressDlg.setCancelable(false);
		}

	}

	/**
	 * Publishing needs login and a nickname. Without login, LoginActivity is opened. Without a
	 * nickname, the show is kept in mPublishShow and NameActivity is opened. Both return with
	 * REQUEST_CODE_LOGIN.
	 */
	private void saveShow(boolean isMyShow, String nickName, Show show) {
		if (GlobalManager.hasLogined()) {
			if (!GlobalManager.hasNickname()) {
				mPublishShow = show;

				Intent i = new Intent(this, NameActivity.class);
				startActivityForResult(i, REQUEST_CODE_LOGIN);
			} else {
				checkForPublishShow(isMyShow, nickName, show);
			}
		} else {// 如果木有登陆就去登陆
			mPublishShow = show;
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, REQUEST_CODE_LOGIN);
		}
	}

	/**
	 * Cancel sits on the positive button and publishing on the negative one. Publishing from here
	 * passes force, which sets the mobile-network upload flag in SaveShowTask.
	 */
	private void showPublishingVideoShow2gNetWorkDialog(final boolean isMyShow,
			final String nickName, final Show show) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.prompt));
		builder.setMessage(getString(R.string.not_wifi_when_publishing));
		builder.setPositiveButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton(getString(R.string.publish_show),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// upload
						publishShow(isMyShow, nickName, show, true);

					}
				});
		builder.show();
	}

	private void checkForPublishShow(final boolean isMyShow,
			final String nickName, final Show show) {
		// Wi-Fi publishes directly and other connections ask first. With no connection at all it
		// still publishes, leaving SaveShowTask to report the missing network.
		if (DeviceUtil.isNetworkConnected(this)) {
			if (DeviceUtil.isWifiConnected(this)) {// wifi网络，直接上传
				publishShow(isMyShow, nickName, show, false);
			} else {// 2g/3g网络
				showPublishingVideoShow2gNetWorkDialog(isMyShow, nickName,
						show);
			}
		} else {
			publishShow(isMyShow, nickName, show, false);
		}
	}

	private void publishShow(boolean isMyShow, String nickName, Show show,
			boolean force) {
		// A running or pending save blocks new ones, so a second tap while uploading is ignored. A
		// PENDING task is simply started.
		if (mSaveShowTask != null && mSaveShowTask.getStatus() != AsyncTask.Status.FINISHED) {
			if (mSaveShowTask != null) {
				if (mSaveShowTask.getStatus() == AsyncTask.Status.PENDING) {
					mSaveShowTask.execute();
				}
			}
		} else {
			mSaveShowTask = new SaveShowTask(isMyShow, nickName, show, force);
			mSaveShowTask.execute();
		}
	}

	/**
	 * The dialog is prefilled with the contact's name. The reflection below flips the dialog's
	 * private "mShowing" flag from its superclass: with it false, dismiss() leaves the dialog open
	 * so the user can fix the input. Reflection failures are silently ignored.
	 */
	private void showEditNicknameDialog(final Show show) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "";
		if (TextUtils.isEmpty(mContactName)) {
			title = "设置该联系人的昵称";
		} else {
			title = "设置" + mContactName + "的昵称";
		}
		builder.setTitle(title);
		View view = View.inflate(this, R.layout.edit_nickname_view, null);
		final EditText editText = (EditText) view
				.findViewById(R.id.edit_nickname);
		if (!TextUtils.isEmpty(mContactName)) {
			editText.setText(mContactName);
		}
		builder.setView(view);
		builder.setNeutralButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
							dialog.dismiss();
							// 隐藏输入法
							Utils.hideKeyboard(ContactShowActivity.this,
									editText);
						} catch (Exception e) {
						}
					}
				});
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String nickname = editText.getText().toString().trim();
						try {
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");

							field.setAccessible(true);
							if (TextUtils.isEmpty(nickname)) {
								editText.setError(getResources().getString(
										R.string.input_nickname));
								field.set(dialog, false);
							} else {
								// After trimming, nicknames must be 2 to 30 characters long.
								// Example: "A" shows the error tip and keeps the dialog open,
								// while "Al" is stored in mNickName and passed to saveShow.
								if (nickname.length() < 2
										|| nickname.length() > 30) {
									editText.setError(getResources().getString(
											R.string.input_nickname_error_tip));
									field.set(dialog, false);
								} else {
									field.set(dialog, true);
									mNickName = nickname;
									saveShow(mIsMyShow, mNickName, show);
								}
							}
							dialog.dismiss();
							// 隐藏输入法
							Utils.hideKeyboard(ContactShowActivity.this,
									editText);
						} catch (Exception e) {
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Fetches one page of up to 30 history shows from the server, caches them in ShowManager and
	 * appends them to the pager. It also updates the paging flags and the stored history count.
	 */
	private class GetHistoryTask extends AsyncTask<String, Void, List<Show>> {
		private Context context = null;
		private final int limit = 30;
		private boolean isMyShow = false;
		private String phone = "";
		private long startTimestamp = 0;
		private long endTimestamp = 0;
		private String error = "";

		public GetHistoryTask(Context context, String phone, boolean isMyShow,
				long startTimestamp, long endTimestamp) {
			this.context = context;
			this.phone = phone;
			this.isMyShow = isMyShow;
			this.startTimestamp = startTimestamp;
			this.endTimestamp = endTimestamp;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<Show> doInBackground(String... params) {
			List<Show> showList = null;
			// With no network, paging ends at once by setting mIsLast from the background thread,
			// and a null result is returned.
			if (HttpToolkit.getActiveNetWorkName(ContactShowActivity.this) == null) {
				mIsLast = true;
			} else {
				error = null;
				// Example: a contact request with start timestamp 1000 while logged in sends
				// scope=user, the phone, logged_in=1, start_timestamp=999 and limit=30.
				// end_timestamp gets +1 the same way but is always 0 from the shown callers.
				StringBuilder sb = new StringBuilder(
						RequestUrl.CALLSHOW_HISTORY);
				sb.append("?scope=").append("user");
				if (!isMyShow) {
					sb.append("&phone=").append(Uri.encode(phone));
				}
				if (GlobalManager.hasLogined()) {
					sb.append("&logged_in=").append(1);
				}
				if (startTimestamp > 0) {
					sb.append("&start_timestamp=").append(startTimestamp - 1);
				}
				if (endTimestamp > 0) {
					sb.append("&end_timestamp=").append(endTimestamp + 1);
				}
				sb.append("&limit=").append(limit);
				String url = sb.toString();
				Log.i(TAG, "url:" + url);
				HttpToolkit http = new HttpToolkit(url);
				try {
					int code = http.DoGet();
					String response = http.GetResponse();
					Log.i(TAG, "code=" + code + " response:" + response);
					if (code == HttpToolkit.SERVER_SUCCESS) {
						JSONArray ja = new JSONArray(response);
						int length = ja.length();
						ShowParser parser = null;
						JSONObject json = null;
						ShowManager sm = ShowManager.GetInstance();
						showList = new ArrayList<Show>();
						for (int i = 0; i < length; i++) {
							json = ja.optJSONObject(i);
							parser = new ShowParser();
							// Every parsed show is also recorded in ShowManager's history before
							// it is returned.
							Show show = parser.parseFromServerJson(json);
							sm.addShowHistory(show);
							showList.add(show);
						}
					} else {
						// For a non-success code, the response is read as a JSON object with an
						// "error" field. A parse failure here is caught below and yields a null
						// result.
						JSONObject json = new JSONObject(response);
						error = json.optString("error");
						if (TextUtils.isEmpty(error)) {
							error = "请求异常，请重试";
						}
					}
				} catch (JSONException e) {
					showList = null;
					e.printStackTrace();
					error = e.getMessage();
					if (TextUtils.isEmpty(error)) {
						error = "请求异常，请重试";
					}
				} catch (Exception e) {
					showList = null;
					e.printStackTrace();
					error = e.getMessage();
					if (TextUtils.isEmpty(error)) {
						error = "请求异常，请重试";
					}
				}
			}
			return showList;
		}

		@Override
		protected void onPostExecute(List<Show> result) {
			// In every branch, fewer than 30 results marks the last page. Example: 12 results ends
			// paging, while exactly 30 allows another request.
			boolean lastPage = false;
			if (result != null) {
				if (endTimestamp > 0) {
					if (result.size() < limit) {
						mIsLast = true;
						lastPage = true;
					}
				} else if (startTimestamp > 0) {
					if (result.size() < limit) {
						mIsLast = true;
						lastPage = true;
					}
				} else {
					if (result.size() < limit) {
						mIsLast = true;
						lastPage = true;
					}
				}
				// If the pager holds only the placeholder, the shared list is emptied so the first
				// real result takes its place. ShowManager's stored show is replaced with that
				// result, marked as mine in my-show mode.
				if (result.size() > 0) { // 替换none，显示该秀
					if (mShowList.size() == 1 && mShowList.get(0).isNone()) {
						mHomePagerAdapter.mShowList.clear();
						Show firstShow = result.get(0);
						if (isMyShow) {
							firstShow.setMine(true);
						}
						ShowManager.GetInstance().replaceShow(firstShow);
					}
				}
				// addData merges a first result that repeats the first page's id, copying gift
				// counts onto the existing page and dropping the duplicate.
				mHomePagerAdapter.addData(result);
				try {
					mHomePagerAdapter.notifyDataSetChanged();
				} catch (Exception e) {

				}
			} else {
				mIsLast = true;
				String netType = HttpToolkit
						.getActiveNetWorkName(ContactShowActivity.this);
				if (netType == null) {
					try {
						Utils.displayToast(
								ContactShowActivity.this
										.getString(R.string.unfound_net_work),
								Toast.LENGTH_SHORT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (mHomePagerAdapter.getCount() > 0) {
				StringBuilder sb = new StringBuilder();
				// On the last page the total becomes exactly the page count and is stored as
				// final. Otherwise it is only raised. FileService receives the total for contacts
				// with a phone.
				if (lastPage) {
					mHistoryCount = mHomePagerAdapter.getCount();
					ShowManager.GetInstance().updateShowHistoryCount(
							isMyShow, phone, mHistoryCount, true);
				} else {
					if (mHomePagerAdapter.getCount() > mHistoryCount) {
						mHistoryCount = mHomePagerAdapter.getCount();
						ShowManager.GetInstance().updateShowHistoryCount(
								isMyShow, phone, mHistoryCount, false);
					}
				}
				if (!TextUtils.isEmpty(phone)) {
					Intent intent = new Intent(context, FileService.class);
					intent.setAction("com.dorviria.show.ACTION_UPDATE_SHOW");
					intent.putExtra("history_count", mHistoryCount);
					intent.putExtra("phone", phone);
					context.startService(intent);
				}
				sb.append(mViewPager.getCurrentItem() + 1).append("/").append(mHistoryCount);
				mTextPager.setText(sb.toString());
			}
			// After ending the refresh, the pager moves forward one page when the view still
			// reports refreshing and a next page exists.
			mPullToRefreshViewPager.onRefreshComplete();
			int currentItemIndex = mViewPager.getCurrentItem();
			if (mPullToRefreshViewPager.isRefreshing()) {
				if (currentItemIndex < mHomePagerAdapter.getCount() - 1) {
					mViewPager.setCurrentItem(currentItemIndex + 1);
				}
			}
			if (mIsLast) {
				mPullToRefreshViewPager.setPullToRefreshEnabled(false);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Keeps the activity's show list and builds a TemplateShowFragment per show. Through getItemId
	 * and getItemPosition it decides which fragments the ViewPager may reuse after the list
	 * changes.
	 */
	public class HomePagerAdapter extends FragmentPagerAdapter {
		private List<Show> mShowList = new ArrayList<Show>();

		public HomePagerAdapter(FragmentManager fm, List<Show> showList) {
			super(fm);
			if (showList == null) {
				mShowList = new ArrayList<Show>();
			} else {
				mShowList = showList;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return super.isViewFromObject(view, object);
		}

		/**
		 * Both the incoming list and the shared list are changed in place. A first element with
		 * the same id as the current first page is removed from the incoming list after its gift
		 * counts are copied over.
		 */
		public void addData(List<Show> showList) {
			if (showList != null) {
				try {
					if (showList.size() > 0
							&& mShowList != null
							&& mShowList.size() > 0) {
						Show originalShow = mShowList.get(0);
						Show show = showList.get(0);
						if (originalShow.getId() == show.getId()) {
							originalShow.setGiftTotal(show.getGiftTotal());
							originalShow.setGiftMine(show.getGiftMine());
							showList.remove(0);
						}
					}
					mShowList.addAll(showList);
					notifyDataSetChanged();
				} catch (Exception e) {
					Log.e(TAG, "addData fail: " + e.getMessage());
				}
			}
		}

		/**
		 * A leading placeholder page is replaced rather than kept behind the new show.
		 */
		public void addFirstData(Show show) {
			if (show != null) {
				try {
					int count = mShowList.size();
					if (count > 0) {
						Show s = mShowList.get(0);
						if (s != null) {
							if (s.isNone()) {
								mShowList.remove(0);
							}
						}
					}
					mShowList.add(0, show);
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * The index is clamped to the range 0 to count, so a show past the end is appended after
		 * the last page. Example: count 3 and index 5 insert at 3; count 0 inserts at 0.
		 */
		public void addData(int index, Show show) {
			if (show != null) {
				if (index > getCount()) {
					index = getCount();
				}
				try {
					if (index < 0) {
						index = 0;
					}
					mShowList.add(index, show);
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Removes the first page with the same positive id, then puts the show first. Leaving the
		 * loop right after the removal means the iteration never continues over the changed list.
		 */
		public void addEditShowData(Show show) {
			if (show != null) {
				try {
					for (Show s : mShowList) {
						if (s.getId() > 0) {
							if (s.getId() == show.getId()) {
								mShowList.remove(s);
								break;
							}
						}
					}
					mShowList.add(0, show);
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Replaces the first placeholder page. An unpublished show gets the placeholder's id minus
		 * one; example: placeholder id 0 gives -1.
		 */
		public boolean updateMineUnMakeShow(Show show) {
			boolean find = false;
			if (show != null) {
				int size = mShowList.size();
				for (int i = 0; i < size; i++) {
					Show s = mShowList.get(i);
					if (s.isNone()) {
						if (show.getStatus() == 1) {
							show.setId(s.getId() - 1);
						}
						mShowList.set(i, show);
						find = true;
						break;
					}
				}
				if (find) {
					notifyDataSetChanged();
				}
			}
			return find;
		}
		
		/**
		 * Finds the page whose rowid equals the original's, removes it and puts the new show
		 * first. Nothing changes when either argument is null or no rowid matches.
		 */
		public boolean updateUnpublishShow(Show show, Show orig) {
			boolean find = false;
			if (show != null && orig != null) {
				if (show != null) {
					int size = mShowList.size();
					for (int i = 0; i < size; i++) {
						Show s = mShowList.get(i);
						if (s.getRowid() == orig.getRowid()) {
							mShowList.remove(i);
							notifyDataSetChanged();
							find = true;
							break;
						}
					}
					if (find) {
						mShowList.add(0, show);
						notifyDataSetChanged();
					}
				}
			}
			return find;
		}
		
		/**
		 * Only the first page is checked. It is replaced when it is an unpublished show (status
		 * 1).
		 */
		public boolean updateNormalShow(Show show) {
			boolean find = false;
			if (show != null) {
				int size = mShowList.size();
				if (size > 0) {
					Show s = mShowList.get(0);
					if (s.getStatus() == 1) {
						mShowList.set(0, show);
						find = true;
					}
				}
				if (find) {
					notifyDataSetChanged();
				}
			}
			return find;
		}
		
		/**
		 * Returns the first positive id in page order, or 0 when no page has one.
		 */
		public long getLatestShowId() {
			long latestShowId = 0;
			int size = mShowList.size();
			for (int i = 0; i < size; i++) {
				Show s = mShowList.get(i);
				if (s.getId() > 0) {
					latestShowId = s.getId();
					break;
				}
			}
			return latestShowId;
		}

		/**
		 * Ids of 0 or below are never matched, so unpublished shows must go through
		 * deleteUnpublishShow.
		 */
		public boolean deleteHistoryShow(long showId) {
			boolean find = false;
			if (showId > 0) {
				int size = mShowList.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						Show s = mShowList.get(i);
						if (s.getId() == showId) {
							mShowList.remove(i);
							find = true;
							break;
						}
					}
					if (find) {
						notifyDataSetChanged();
					}
				}
			}
			return find;
		}
		
		/**
		 * Only unpublished pages (status 1) are compared, and matching is by rowid.
		 */
		public boolean deleteUnpublishShow(Show show) {
			boolean find = false;
			int size = mShowList.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					Show s = mShowList.get(i);
					if (s.getStatus() == 1) {
						if (show.getRowid() == s.getRowid()) {
							mShowList.remove(i);
							find = true;
							break;
						}
					}
				}
				if (find) {
					notifyDataSetChanged();
				}
			}
			return find;
		}

		/**
		 * Out-of-range positions return null instead of throwing. Callers that loop while deleting
		 * rely on this.
		 */
		public Show getItemData(int position) {
			Show show = null;
			if (position >= 0 && position < mShowList.size()) {
				show = mShowList.get(position);
			}
			return show;
		}

		/**
		 * Each fragment receives its show as JSON plus the edit and event flags. Its callbacks
		 * route back to the activity's publish, edit and delete methods. The gift callback updates
		 * the matching list entry in place so later getItemPosition calls can compare counts.
		 */
		@Override
		public Fragment getItem(int position) {
			TemplateShowFragment fragment = new TemplateShowFragment();
			String showJsonString = "";
			if (position < mShowList.size()) {
				try {
					ShowParser parser = new ShowParser();
					showJsonString = parser.toJSONObject(
							mShowList.get(position)).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_SHOW, showJsonString);
			bundle.putBoolean("enable_edit", mEnableMake);
			bundle.putBoolean(EXTRA_COME_FROM_EVENT_LIST, mComeFromEventList);
			bundle.putLong(EXTRA_EVENT_ID, mEventId);
			fragment.setArguments(bundle);
			fragment.setUpdateGiftCountCallback(new TemplateShowFragment.UpdateGiftCountCallback() {

				@Override
				public void updateGiftCount(long showId, long giftTotal,
						long giftMine) {
					for (Show show : mShowList) {
						if (show.getId() == showId) {
							show.setGiftTotal(giftTotal);
							show.setGiftMine(giftMine);
							break;
						}
					}
				}
			});
			fragment.setPublishShowCallback(new TemplateShowFragment.PublishShowCallback() {

				@Override
				public void publish(Show show) {
					publishShow(show);
				}
			});
			fragment.setEditShowCallback(new TemplateShowFragment.EditShowCallback() {

				@Override
				public void edit(Show show) {
					editShow(show);
				}
			});
			fragment.setDeleteShowCallback(new TemplateShowFragment.DeleteShowCallback() {

				@Override
				public void delete(Show show) {
					deleteShow(show);
				}
			});
			return fragment;
		}

		/**
		 * FragmentPagerAdapter reuses fragments by this id: a positive show id as is, otherwise
		 * minus the rowid, otherwise the show's hashCode. Example: id 42 gives 42, and id 0 with
		 * rowid 3 gives -3.
		 */
		@Override
		public long getItemId(int position) {
			Show show = mShowList.get(position);
			return show != null ? (show.getId() > 0 ? show.getId()
					: show.getRowid() >= 0 ? -show.getRowid() : show.hashCode())
					: super.getItemId(position);
		}

		/**
		 * Returns the update time of the page at that position, used as the next start timestamp.
		 * A null entry gives 0.
		 */
		public long getStartTimestamp(int position) {
			long startTimestamp = 0;
			Show show = mShowList.get(position);
			if (show != null) {
				startTimestamp = show.getUpdateTime();
			}
			return startTimestamp;
		}

		@Override
		public int getCount() {
			return mShowList.size();
		}

		/**
		 * Returns POSITION_NONE (rebuild the fragment) or the page's current index. A first-page
		 * fragment whose gift counts differ is updated in place and its counts are saved, but it
		 * still ends as POSITION_NONE through the final check. Downloading and unpublished
		 * fragments are always rebuilt. Others are located by show id.
		 */
		@Override
		public int getItemPosition(Object object) {
			TemplateShowFragment f = (TemplateShowFragment) object;
			int position = POSITION_NONE;
			if (mShowList != null && (mShowList.size() > 0)) {
				if (f.getShowId() > 0) {
					if (mShowList.get(0) != null) {
						if (mShowList.get(0).getId() == f.getShowId()) {
							if (mShowList.get(0).getGiftTotal() != f
									.getGiftTotal()
									|| mShowList.get(0).getGiftMine() != f
											.getGiftMine()) {
								position = -1;
								f.updateGiftView(mShowList.get(0)
										.getGiftTotal(), mShowList.get(0)
										.getGiftMine());
								ShowManager.GetInstance().updateShowGiftCount(
										mShowList.get(0));
							}
						}
					}
				}
			}
			if (position == POSITION_NONE) {
				if (f.isImageDownloading()) {
					position = POSITION_NONE;
					f.stopImageDownloading();
				} else if (f.getShowStatus() == 1) {
					position = POSITION_NONE;
				} else {
					long showId = f.getShowId();
					if (showId > 0) {
						int count = mShowList.size();
						for (int i = 0; i < count; i++) {
							Show show = mShowList.get(i);
							if (show.getId() == showId) {
								position = i;
								break;
							}
						}
					}
				}
			}
			// -1, set by the gift branch, and any other negative value become POSITION_NONE.
			if (position < 0) {
				position = POSITION_NONE;
			}
			return position;
		}
	}

	/**
	 * Result of SaveShowTask.doInBackground. An empty error string means success and a show is
	 * present. The setters return this so that results can be built in one expression.
	 */
	private class SaveResult {
		private String error;
		private Show show;

		private Show getShow() {
			return show;
		}

		private String getError() {
			return error;
		}

		private SaveResult setError(String error) {
			this.error = error;
			return this;
		}

		private SaveResult setShow(Show show) {
			this.show = show;
			return this;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unbinding is wrapped in a catch because onCreate can finish before ever binding,
			// when a contact show is missing.
			mServiceConn.onServiceDisconnected(null);
			unbindService(mServiceConn);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through finishActivity so that edits are returned to the caller.
		finishActivity();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ViewPager> refreshView) {
		// Loads the batch after the last page, as page selection does. With an empty owner phone,
		// paging continues only while logged in. Otherwise the refresh is ended and pulling is
		// disabled.
		int count = mHomePagerAdapter.getCount();
		String phone = "";
		if (mShow != null && mShow.getOwner() != null) {
			phone = mShow.getOwner().getPhone();
		}
		if (TextUtils.isEmpty(phone)) {
			if (GlobalManager.hasLogined()) {
				mIsLast = false;
			} else {
				mIsLast = true;
			}
		}
		if (!mIsLast) {
			long startTimestamp = mHomePagerAdapter.getStartTimestamp(count - 1);
			long endTimestamp = 0;
			if (mGetHistoryTask == null) {
				mGetHistoryTask = new GetHistoryTask(ContactShowActivity.this,
						phone, mIsMyShow, startTimestamp, endTimestamp);
				mGetHistoryTask.execute();
			} else {
				if (mGetHistoryTask.getStatus() == AsyncTask.Status.PENDING) {
					mGetHistoryTask.execute();
				} else if (mGetHistoryTask.getStatus() != AsyncTask.Status.RUNNING) {
					mGetHistoryTask = new GetHistoryTask(ContactShowActivity.this,
							phone, mIsMyShow, startTimestamp,
							endTimestamp);
					mGetHistoryTask.execute();
				}
			}
		} else {
			mPullToRefreshViewPager.onRefreshComplete();
			mPullToRefreshViewPager.setPullToRefreshEnabled(false);
		}
	}

}
