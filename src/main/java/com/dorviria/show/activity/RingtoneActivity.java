/*
 * Shows a paged list of ringtones for one tag passed in as JSON, and hands a chosen ringtone back
 * to the caller as a JSON string under the "ringtone" extra. onCreate parses the tag, picks the
 * title and whether renaming is offered, wires the CustomListView to a RingtoneListAdapter and
 * starts GetRingtoneListTask. Later pages come from the list's load-next-page callback, which
 * reuses or recreates that task. The task and the callback share mHadLastPage, which stops paging
 * once a short page arrives or the network is missing. Renaming goes through a validating dialog
 * and EditRingtoneNameTask, which updates the adapter on success.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.adapter.RingtoneListAdapter;
import com.dorviria.show.adapter.RingtoneListAdapter.OnOptionListener;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.parser.json.TagParser;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.types.Tag;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.widget.CustomListView;
import im.momo.show.widget.CustomListView.OnLoadNextPageListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingtoneActivity extends BaseActivity implements
		OnItemClickListener {
	private static final String TAG = "RingtoneActivity";
	public static final String EXTRA_TAG = "tag";
	/**
	 * Request code for the audition screen; a RESULT_OK from it is forwarded to this activity's
	 * caller in onActivityResult.
	 */
	public static final int REQUST_CODE_MAKE_RINGTONE = 1;
	/**
	 * Set once the server returns less than a full page or paging is tried without network;
	 * nothing sets it back to false, so no further page is requested for the rest of this
	 * activity's life.
	 */
	private boolean mHadLastPage = false;
	private CustomListView mRingtoneList;
	private RingtoneListAdapter mAdapter;
	private Tag mTag = null;
	private Context mContext = null;
	/**
	 * Kept so a load request can tell whether a fetch is running; an AsyncTask executes only once,
	 * so a finished one is replaced rather than run again.
	 */
	private GetRingtoneListTask mGetRingtoneListTask = null;
	private EditRingtoneNameTask mEditRingtoneNameTask = null;

	/**
	 * Callbacks for the adapter's per-row options.
	 */
	private OnOptionListener mOnOptionListener = new OnOptionListener() {
		@Override
		public void onSetting(RingtoneInfo ringtone) {
			// Serializes the ringtone with RingtoneInfoParser and returns it with RESULT_OK,
			// closing this screen; if serializing fails the user sees a toast and the screen stays
			// open.
			StatisticsUtils.logEvent(Utils.getContext(), "show_ringtone_selected");
			if (ringtone != null) {
				try {
					Intent i = new Intent();
					String ringtoneString = new RingtoneInfoParser()
							.toJSONObject(ringtone).toString();
					i.putExtra("ringtone", ringtoneString);
					setResult(Activity.RESULT_OK, i);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.displayToast(R.string.parse_ringtone_error,
							Toast.LENGTH_SHORT);
				}
			}
		}

		@Override
		public void onAudition(RingtoneInfo ringtone) {
			StatisticsUtils.logEvent(Utils.getContext(), "show_ringtone_audition");
			if (ringtone != null) {
				if (ringtone != null) {
					try {
						// Opens the audition screen with the same JSON extra; its RESULT_OK result
						// is passed straight through by onActivityResult.
						Intent i = new Intent(RingtoneActivity.this,
								MakeRingtoneActivity.class);
						String ringtoneString = new RingtoneInfoParser()
								.toJSONObject(ringtone).toString();
						i.putExtra("ringtone", ringtoneString);
						startActivityForResult(i, REQUST_CODE_MAKE_RINGTONE);

					} catch (JSONException e) {
						e.printStackTrace();
						Utils.displayToast(R.string.parse_ringtone_error,
								Toast.LENGTH_SHORT);
					}

				}
			}
		}

		@Override
		public void onRename(RingtoneInfo ringtone) {

			if (ringtone != null) {
				// Only ringtones with a positive rid can be renamed, because the rid is what
				// EditRingtoneNameTask sends to the server.
				if (ringtone.getRid() > 0) {
					showEditRingtoneNameDialog(ringtone);
				} else {
					Utils.displayToast(R.string.edit_ringtone_rid_error,
							Toast.LENGTH_SHORT);
				}
			} else {
				Utils.displayToast(R.string.edit_ringtone_error,
						Toast.LENGTH_SHORT);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_list_fragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String ringtoneTag = getIntent().getStringExtra(EXTRA_TAG);

		// The tag arrives as a JSON string; a missing tag, an unparseable one and an unnamed
		// custom tag all end the activity with the same toast.
		if (TextUtils.isEmpty(ringtoneTag)) {
			Utils.displayToast(R.string.ringtone_tag_error, Toast.LENGTH_SHORT);
			finish();
		} else {
			try {
				// Any parse exception leaves mTag null, which the next check treats as an error.
				this.mTag = new TagParser().parse(new JSONObject(ringtoneTag));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (this.mTag == null) {
				Utils.displayToast(R.string.ringtone_tag_error,
						Toast.LENGTH_SHORT);
				this.finish();
			} else {
				String title;
				boolean showRenameOption = false;
				// Types 1, 2 and 3 use fixed titles, and only type 2 turns on the rename option in
				// the adapter; any other type must carry its own name to use as the title.
				if (this.mTag.getType() == 1) {
					title = getString(R.string.friend_ringtone_tag);
				} else if (this.mTag.getType() == 2) {
					title = getString(R.string.mine_ringtone_tag);
					showRenameOption = true;
				} else if (this.mTag.getType() == 3) {
					title = getString(R.string.baidu_ringtone_tag);
				} else {
					title = this.mTag.getName();
					if (TextUtils.isEmpty(title)) {
						Utils.displayToast(R.string.ringtone_tag_error,
								Toast.LENGTH_SHORT);
						this.finish();
						// Returning stops the rest of the setup from running on an activity that
						// is already finishing.
						return;
					}
				}
				getSupportActionBar().setTitle(title);

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				mAdapter = new RingtoneListAdapter(inflater, mOnOptionListener,
						showRenameOption);
				mRingtoneList = (CustomListView) findViewById(R.id.list_ringtone);
				// mHadLastPage is still false here, so paging starts enabled and the footer shows
				// the loading text.
				mRingtoneList.setAbleLoadNextPage(!mHadLastPage);
				if (!mHadLastPage) {
					mRingtoneList.setFooterText(getString(R.string.loading_more));
				} else {
					mRingtoneList.setFooterText("");
				}
				mRingtoneList.setAdapter(mAdapter);
				mRingtoneList.setOnItemClickListener(this);
				mRingtoneList.setonRefreshListener(null);
				mContext = this;

				// The adapter is new and empty, so with no network the footer switches at once to
				// the no-items text.
				if (mAdapter.getCount() == 0
						&& HttpToolkit.getActiveNetWorkName(mContext) == null) {
					resetFooterText(mContext);
				}

				mRingtoneList
						.setOnLoadNextPageListener(new OnLoadNextPageListener() {
							@Override
							public void onLoadNextPage() {
								// Without network the list stops paging for good and the footer is
								// recomputed from the current item count.
								if (HttpToolkit
										.getActiveNetWorkName(mContext) == null) {
									mHadLastPage = true;
									mRingtoneList.setAbleLoadNextPage(false);
									resetFooterText(mContext);
								} else {
									if (!mHadLastPage) {
										// A fetch starts only if none is running: a new task when
										// none exists, the existing one if it has not started, or
										// a fresh one once the previous one finished; a RUNNING
										// task makes this call do nothing.
										if (mGetRingtoneListTask == null) {
											mGetRingtoneListTask = new GetRingtoneListTask(
													mContext);
											mGetRingtoneListTask
													.execute(new Void[] {});
										} else if (mGetRingtoneListTask
												.getStatus() == Status.PENDING) {
											mGetRingtoneListTask
													.execute(new Void[] {});
										} else if (mGetRingtoneListTask
												.getStatus() != Status.RUNNING) {
											mGetRingtoneListTask = new GetRingtoneListTask(
													mContext);
											mGetRingtoneListTask
													.execute(new Void[] {});
										}

									}
								}
							}
						});

				// The first page is fetched only when a network is active; otherwise a toast is
				// shown and no fetch starts here.
				if (HttpToolkit.getActiveNetWorkName(mContext) != null) {
					mGetRingtoneListTask = new GetRingtoneListTask(mContext);
					mGetRingtoneListTask.execute(new Void[] {});
				} else {
					Utils.displayToast(R.string.unfound_net_work,
							Toast.LENGTH_SHORT);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showEditRingtoneNameDialog(final RingtoneInfo ringtone) {

		Builder builder = new Builder(this);
		builder.setTitle(getString(R.string.edit_ringtone_name_title));

		// The dialog is pre-filled with the current name, so the user edits rather than retypes
		// it.
		View view = View.inflate(this, R.layout.edit_nickname_view, null);
		final EditText editText = (EditText) view
				.findViewById(R.id.edit_nickname);
		editText.setHint(getString(R.string.edit_ringtone_name_hint));
		if (!TextUtils.isEmpty(ringtone.getName())) {
			editText.setText(ringtone.getName());
		}
		builder.setView(view);
		builder.setNeutralButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// 关闭对话框
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
							dialog.dismiss();
							Utils.hideKeyboard(getApplicationContext(),
									editText);
						} catch (Exception e) {
						}
					}
				});
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed first, so input made only of whitespace counts as
						// empty.
						String name = editText.getText().toString().trim();
						try {
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							// An empty name or one over 50 characters sets an error on the field
							// and clears mShowing, which dismiss() below checks, so the dialog
							// stays open for correction; for example a 51-character name keeps it
							// up with the length error.
							if (TextUtils.isEmpty(name)) {
								editText.setError(getResources().getString(
										R.string.edit_ringtone_name_hint));
								field.set(dialog, false);
							} else if (name.length() > 50) {
								editText.setError(getResources().getString(
										R.string.edit_ringtone_name_length_error));
								field.set(dialog, false);
							} else {
								field.set(dialog, true);
								// Same reuse rule as the list task: while a rename is running this
								// name is not sent.
								if (mEditRingtoneNameTask == null) {
									mEditRingtoneNameTask = new EditRingtoneNameTask(
											RingtoneActivity.this, ringtone.getRid(),
											name);
									mEditRingtoneNameTask.execute(new String[] {});
								} else if (mEditRingtoneNameTask
										.getStatus() == Status.PENDING) {
									mEditRingtoneNameTask
											.execute(new String[] {});
								} else if (mEditRingtoneNameTask
										.getStatus() != Status.RUNNING) {
									mEditRingtoneNameTask = new EditRingtoneNameTask(
											RingtoneActivity.this, ringtone.getRid(),
											name);
									mEditRingtoneNameTask.execute(new String[] {});
								}
							}
							dialog.dismiss();
							Utils.hideKeyboard(getApplicationContext(), editText);
						} catch (Exception e) {
						}
					}
				});
		builder.create().show();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/*
	 * 重置 footer 文本内容
	 */
	private void resetFooterText(Context context) {
		// With no items the footer shows the empty-list message; otherwise it is blank, which also
		// replaces the loading text.
		if (mAdapter.getCount() < 1) {
			mRingtoneList.setFooterText(context
					.getString(R.string.no_ringtone_items));
		} else {
			mRingtoneList.setFooterText("");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUST_CODE_MAKE_RINGTONE) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}

	/**
	 * 获取铃声列表数据
	 * 
	 */
	private class GetRingtoneListTask extends
			AsyncTask<Void, Void, List<RingtoneInfo>> {
		private Context context = null;
		/**
		 * Page size; a page with fewer items than this is taken as the last one. For example,
		 * after pages of 30 and 30, a page of 12 ends paging.
		 */
		private final int size = 30;
		/**
		 * Server error message for the current run, shown by onPostExecute when the result is
		 * null.
		 */
		private String error = "";

		public GetRingtoneListTask(Context context) {
			this.context = context;

		}

		@Override
		protected List<RingtoneInfo> doInBackground(Void... params) {
			// Returns null on a non-success HTTP code and a list, possibly empty, on success; type
			// 2 without login returns an empty list with no request, which onPostExecute treats as
			// the last page.
			List<RingtoneInfo> result = null;
			this.error = "";
			// Offset paging: the next request starts at the number of rows already shown, e.g.
			// pos=60 after two full pages.
			int pos = mAdapter.getCount();
			StringBuilder sb = new StringBuilder();
			if (mTag.getType() == 2) {
				if (!GlobalManager.hasLogined()) {
					return new ArrayList<RingtoneInfo>();
				}
				sb.append(RequestUrl.PERSONALTY_SEARCH_RING);
				// 开始位置
				sb.append("?pos=").append(pos);
				// 每页条数
				sb.append("&size=").append(size);

				if (GlobalManager.hasLogined()) {
					sb.append("&logged_in=").append(1);
				}
			} else if (mTag.getType() == 1) {
				// Type 1 pages by the creation time of the last shown item instead of an offset;
				// when that time is not positive the parameter is left out.
				long timestamp = mAdapter.getLastItemCreateTime();
				sb.append(RequestUrl.PERSONALTY_ALL_RING);
				// 每页条数
				sb.append("?size=").append(size);
				if (timestamp > 0) {
					sb.append("&timestamp=").append(timestamp);
				}
			} else {
				sb.append(RequestUrl.RESOURCE_SEARCH_RING);
				// 开始位置
				sb.append("?pos=").append(pos);
				// 每页条数
				sb.append("&size=").append(size);

				if (GlobalManager.hasLogined()) {
					sb.append("&logged_in=").append(1);
				}
				// Only a non-empty tag name narrows the search.
				if (!TextUtils.isEmpty(mTag.getName())) {

					sb.append("&tag=").append(Uri.encode(mTag.getName()));
				}
			}

			String url = sb.toString();
			Log.i(TAG, "get ringtone url:" + url);
			HttpToolkit http = new HttpToolkit(url);
			int code = http.DoGet();
			String response = http.GetResponse();
			Log.i(TAG, "code: " + code + " response:" + response);
			if (code == HttpToolkit.SERVER_SUCCESS) {
				try {
					// A body that is not a JSON array yields null, and rows that fail to parse
					// are skipped.
					result = new ArrayList<RingtoneInfo>();
					JSONArray jArray = new JSONArray(response);
					final int length = jArray.length();
					for (int i = 0; i < length; i++) {
						try {
							JSONObject json = jArray.optJSONObject(i);
							RingtoneInfo ringtoneInfo = new RingtoneInfoParser()
									.parse(json);
							result.add(ringtoneInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = null;
				}

			} else {
				// On failure the body's "error" field, if any, becomes the message.
				try {
					JSONObject json = new JSONObject(response);
					this.error = json.optString("error");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs on the UI thread; whatever the outcome, the list's loading state is cleared and the
		 * footer is recomputed.
		 */
		protected void onPostExecute(List<RingtoneInfo> result) {
			try {
				if (result != null) {
					if (result.size() < size) {
						mHadLastPage = true;
						mRingtoneList.setAbleLoadNextPage(false);
					}
					mAdapter.addBackData(result);
				} else {
					// Falls back to a generic failure string when the server gave no message.
					if (TextUtils.isEmpty(this.error)) {
						this.error = this.context
								.getString(R.string.get_ringtone_list_failed);
					}
					Utils.displayToast(this.error, Toast.LENGTH_SHORT);
				}
				mRingtoneList.setNotLoadingNextpage();
				resetFooterText(context);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Posts the new name for one rid and returns null on success or an error message otherwise.
	 */
	private class EditRingtoneNameTask extends AsyncTask<String, Void, String> {
		private ProgressDialog mProgressDlg = null;
		private Context context = null;
		private long ringtoneId = 0;
		private String ringtoneName = "";
		private String error = "";

		public EditRingtoneNameTask(Context context, long ringtoneId,
				String ringtoneName) {
			this.context = context;
			this.ringtoneName = ringtoneName;
			this.ringtoneId = ringtoneId;
		}

		@Override
		protected String doInBackground(String... params) {

			// A null result marks success; onPostExecute depends on this.
			error = null;

			HttpToolkit http = new HttpToolkit(RequestUrl.PERSONALTY_MODI_RING);
			try {
				JSONObject param = new JSONObject();
				param.put("rid", this.ringtoneId);
				param.put("name", ringtoneName);
				int code = http.DoPost(param);
				String response = http.GetResponse();
				Log.i("EditRingtoneNameTask", "code=" + code + " response:"
						+ response);

				if (code == HttpToolkit.SERVER_SUCCESS) {
					// success: error stays null
				} else {
					try {
						JSONObject json = new JSONObject(response);
						error = json.getString("error");
					} catch (JSONException e) {
						// A body that is not JSON becomes the message itself, and an empty message
						// falls back to the fixed text below.
						if (!TextUtils.isEmpty(response)) {
							error = response;
						}
					}
					error = TextUtils.isEmpty(error) ? "请求异常，请重试" : error;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Exceptions, such as those from building the JSON or sending the request, also
				// become the message.
				error = TextUtils.isEmpty(e.getMessage()) ? "请求异常，请重试" : e
						.getMessage();
			}
			return error;
		}

		@Override
		protected void onPreExecute() {
			// A non-cancelable progress dialog covers the screen until onPostExecute dismisses it.
			mProgressDlg = ProgressDialog
					.show(context, null, context
							.getString(R.string.edit_ringtone_name_waiting));
			mProgressDlg.setCancelable(false);

		}

		@Override
		protected void onPostExecute(String result) {
			if (this.mProgressDlg != null) {
				this.mProgressDlg.dismiss();
			}
			if (result == null) {
				// On success the adapter row with this rid is updated locally, without fetching
				// the list again.
				mAdapter.editRingtoneName(ringtoneId, this.ringtoneName);
				Utils.displayToast(this.context
						.getString(R.string.edit_ringtone_name_success));

			} else {
				Utils.displayToast(error, Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onDestroy() {

		// cancel(true) makes AsyncTask skip onPostExecute, so a pending fetch does not touch the
		// list or footer after the views are gone.
		if (mGetRingtoneListTask != null) {
			mGetRingtoneListTask.cancel(true);
		}
		if (mEditRingtoneNameTask != null) {
			mEditRingtoneNameTask.cancel(true);
			if (mEditRingtoneNameTask.mProgressDlg != null
					&& mEditRingtoneNameTask.mProgressDlg.isShowing()) {
				mEditRingtoneNameTask.mProgressDlg.dismiss();
			}
		}

		super.onDestroy();
	}

}
