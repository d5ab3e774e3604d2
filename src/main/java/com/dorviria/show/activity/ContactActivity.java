/*
 * Shows one contact's details taken from the starting intent (name, phone, nickname) along with
 * the phone's location and stored short number, and lets the user delete the contact, edit its
 * nickname or set its short number. onCreate normalises the phone and fills the views, and onClick
 * routes taps to confirm or edit dialogs. The OK buttons of those dialogs start AsyncTasks that do
 * the store call off the UI thread, then update the shared fields mNickname or mShortNumber and
 * their TextViews in onPostExecute. A successful delete asks FileService to refresh and returns
 * RESULT_OK with EXTRA_DELETE set to true before finishing.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.BlockContactTask;
import com.dorviria.show.buss.BlockContactTask.BlockContactResultListener;
import com.dorviria.show.buss.ContactShortNumberManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.NicknameManager;
import com.dorviria.show.service.FileService;
import com.dorviria.show.util.PhoneNumberLocation;
import com.dorviria.show.util.Utils;

import java.lang.reflect.Field;

public class ContactActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Keys read from the starting intent; EXTRA_DELETE is instead written into the result intent
	 * on a successful delete.
	 */
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_PHONE = "phone";
	public static final String EXTRA_DELETE = "delete";
	public static final String EXTRA_NICKNAME = "nickname";
	
	private Context mContext;
	/**
	 * These start empty, but onCreate overwrites mName, mPhone and mNickname with getStringExtra,
	 * so they are null when the caller omits an extra.
	 */
	private String mName = "";
	private String mPhone = "";
	private String mPhoneAddress = "";
	private String mNickname = "";
	private String mShortNumber = "";
	
	private Intent mIntent = null;
	private LinearLayout mLayoutPhoneAddrerss = null;
	private LinearLayout mLayoutNickname = null;
	private LinearLayout mLayoutShortNumber = null;
	private TextView mTextName = null;
	private TextView mTextPhone = null;
	private TextView mTextPhoneAddress = null;
	private TextView mTextNickname = null;
	private TextView mTextShortNumber = null;
	private ImageView mImageNicknameArrow = null;
	/**
	 * Each task is kept in a field so a tap while it is still running starts no second task.
	 */
	private SetShortNumberTask mSetShortNumberTask = null;
	private SetContactNickTask mSetContactNickTask = null;
	private BlockContactTask mBlockContactTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_activity);
		mIntent = getIntent();
		// mContext is the activity itself; the delete callback and the short number dialog use it.
		mContext = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mName = mIntent.getStringExtra(EXTRA_NAME);
		final String title = getString(R.string.contact_details);
		getSupportActionBar().setTitle(title);
		mPhone = mIntent.getStringExtra(EXTRA_PHONE);
		mNickname = mIntent.getStringExtra(EXTRA_NICKNAME);
		
		TextView textDeleteContact = (TextView) findViewById(R.id.text_delete_contact);
		textDeleteContact.setTextColor(Color.BLUE);
		textDeleteContact.setText(Html.fromHtml("<u>"+ getString(R.string.delete_contact_title)+ "</u> "));
		textDeleteContact.setOnClickListener(this);
		
		// The country prefix is stripped only when logged in with a phone, e.g. "+86" followed by
		// 11 digits leaves just the 11 digits; in every other case the delete link is hidden.
		if(GlobalManager.hasLogined() && !TextUtils.isEmpty(mPhone)) {
			if(mPhone.startsWith("+86")) {
				mPhone = mPhone.substring(3);
			}else if(mPhone.startsWith("86")) {
				mPhone = mPhone.substring(2);
			}
		
			// After stripping, one fixed number also hides the delete link.
			if(mPhone.equals("13612345678")) {
				textDeleteContact.setVisibility(View.GONE);
			}
		}else {
			textDeleteContact.setVisibility(View.GONE);
		}
		
		mLayoutPhoneAddrerss = (LinearLayout)findViewById(R.id.layout_phone_address);
		mLayoutNickname = (LinearLayout)findViewById(R.id.layout_nickname);
		mLayoutShortNumber =(LinearLayout)findViewById(R.id.layout_short_number);
		
		mTextName = (TextView)findViewById(R.id.text_name);
		mTextPhone = (TextView)findViewById(R.id.text_phone);
		mTextPhoneAddress = (TextView)findViewById(R.id.text_phone_address);
		mTextNickname = (TextView)findViewById(R.id.text_nickname);
		mTextShortNumber = (TextView)findViewById(R.id.text_short_number);
		
		mImageNicknameArrow = (ImageView)findViewById(R.id.image_nickname_arrow);
		mTextName.setText(mName);
		mTextNickname.setText(mNickname);
		String phontText = getString(R.string.mobile);
		// The label is built before the empty check below; if there is no phone, this line is
		// hidden anyway.
		phontText = phontText + ":" + mPhone;
		mTextPhone.setText(phontText);
		
		int padding = getResources().getDimensionPixelSize(R.dimen.share_item_padding);
		
		
		// With no phone, the phone and location rows are hidden, so the nickname row takes the
		// top-row background, and padding is set again after the background swap.
		if(mPhone == null || mPhone.equals("")) {
			mTextPhone.setVisibility(View.GONE);
			mLayoutPhoneAddrerss.setVisibility(View.GONE);
			
			mLayoutNickname.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_top_bg_selector));
			mLayoutNickname.setPadding(padding, padding, padding, padding);
		}else {
			String[] info = PhoneNumberLocation.getInfo(mPhone);
			// The location is the first two entries of getInfo joined, or null when there is no
			// info; mShortNumber stays "" when there is no phone.
			mPhoneAddress = info == null ? null : info[0] + info[1];
			mTextPhoneAddress.setText(mPhoneAddress);
			mShortNumber = ContactShortNumberManager.GetInstance().getShortNumber(mPhone);
		}
		
		mTextShortNumber.setText(mShortNumber);
		mLayoutShortNumber.setOnClickListener(this);
		mLayoutNickname.setOnClickListener(this);
		
		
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
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_delete_contact:{
			showDeleteConfirmDialog(mPhone);
			break;
		}
		case R.id.layout_nickname:{
			showEditNicknameDialog();
			break;
		}
		case R.id.layout_short_number:{
			// Short numbers are stored by phone, so without a phone only a toast is shown.
			if(TextUtils.isEmpty(mPhone) == true) {
				Utils.displayToast(R.string.contact_phone_is_empty, Toast.LENGTH_SHORT);
			}else {
				showEditShortNumberDialog();
			}
			break;
		}
		default:{
			break;
		}
		}
	}
	
	private void showDeleteConfirmDialog(final String phone) {
		final String message = Utils.getContext().getString(R.string.delete_contact_message);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_contact_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								// A new task is built only if none exists or the last one
								// finished; a pending task is executed; a running one is left
								// alone, so repeated OK taps send one delete.
								if (mBlockContactTask == null|| mBlockContactTask.getStatus() == Status.FINISHED) {
									mBlockContactTask = new BlockContactTask(mContext, phone,new BlockContactResultListener() {
																@Override
																public void onResult(boolean isSuccess,String message) {
																	if (isSuccess) {
																		Utils.displayToast(R.string.delete_contact_success, Toast.LENGTH_SHORT);
																		
																		// On success, FileService is asked to refresh the
																		// shown list for this phone with an empty "show"
																		// value, then the caller gets the delete flag and
																		// the activity closes.
																		Intent serviceIntentCons = new Intent(mContext,FileService.class);
																		serviceIntentCons.setAction("com.dorviria.show.ACTION_REFRESH_CONTACT_LIST_SHOW");
																		serviceIntentCons.putExtra("phone", phone);
																		serviceIntentCons.putExtra("show", "");
																		mContext.startService(serviceIntentCons);
																		
																		Intent intent = new Intent();
																		intent.putExtra(EXTRA_DELETE, true);
																		setResult(Activity.RESULT_OK, intent);
																		finish();
																	} else {
																		// On failure the listener's own message is shown and
																		// the activity stays open.
																		Utils.displayToast(message, Toast.LENGTH_SHORT);
																	}
																}
															});
									mBlockContactTask.execute();
								}else if(mBlockContactTask != null&& mBlockContactTask.getStatus() == Status.PENDING) {
									mBlockContactTask.execute();
								}
							}
						});
		builder.show();
	}
	
	
	/**
	 * 编辑联系人昵称
	 */
	private void showEditNicknameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);

		String tempTile = "";

		try {
			// The title includes the contact's name when one is known; if formatting throws, the
			// generic title is used.
			if (mName == null || TextUtils.isEmpty(mName)) {
				tempTile = getString(R.string.set_contact_nickname_title);
			} else {
				tempTile = String.format(
						getString(R.string.set_one_contact_nickname_title),
						mName);
			}
		} catch (Exception e) {
			tempTile = Utils.getContext().getString(
					R.string.set_contact_nickname_title);
		}
		builder.setTitle(tempTile);

		View view = View.inflate(ContactActivity.this,
				R.layout.edit_nickname_view, null);
		final EditText editText = (EditText) view
				.findViewById(R.id.edit_nickname);
		
		if (!TextUtils.isEmpty(mNickname)) {
			editText.setText(mNickname);
		}

		builder.setView(view);
		builder.setNeutralButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Cancel sets mShowing back to true, so dismiss() really closes the
							// dialog even after an invalid OK left it false; any reflection error
							// is swallowed.
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
							dialog.dismiss();
							Utils.hideKeyboard(ContactActivity.this, editText);
						} catch (Exception e) {
						}
					}
				});
		builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Input is trimmed, so spaces alone count as empty.
						String nickname = editText.getText().toString().trim();
						
						try {
							// 通过 mShowing 控制输入有误时对话框保持显示
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							// Invalid input sets an error on the field and mShowing to false, so
							// the dismiss() below leaves the dialog open. For example "a" (length
							// 1) stays open, while a 5-character name marks showing true and
							// starts the task.
							if (TextUtils.isEmpty(nickname)) {
								editText.setError(getResources().getString(R.string.input_nickname));
								field.set(dialog, false);
							}else {
								if(nickname.length() >= 2 && nickname.length() <= 30) {
									field.set(dialog, true);
									mNickname = nickname;
									// Same reuse rule as the delete task: create when absent,
									// execute when pending, replace when finished, skip while
									// running.
									if (mSetContactNickTask == null) {
										mSetContactNickTask = new SetContactNickTask(ContactActivity.this, mPhone, mNickname);
										mSetContactNickTask.execute();
									} else if (mSetContactNickTask.getStatus() == Status.PENDING) {
										mSetContactNickTask.execute();
									} else if (mSetContactNickTask.getStatus() != Status.RUNNING) {
										mSetContactNickTask = new SetContactNickTask (ContactActivity.this, mPhone, mNickname);
										mSetContactNickTask.execute();
									}
								}else {
									editText.setError(getResources().getString(R.string.input_nickname_error_tip));
									field.set(dialog, false);
								}
							}

							// dismiss() is always called; whether the dialog closes depends on the
							// mShowing value set above.
							dialog.dismiss();
							Utils.hideKeyboard(ContactActivity.this, editText);
						} catch (Exception e) {
						}
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * 编辑联系人短号
	 */
	private void showEditShortNumberDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);

		// Uses the activity context held in mContext for the title.
		String tempTile = mContext.getString(R.string.set_short_number_title);

		builder.setTitle(tempTile);

		View view = View.inflate(ContactActivity.this,
				R.layout.edit_short_number_view, null);
		final EditText editText = (EditText) view.findViewById(R.id.edit_set_short_number);
		
		// The edit box is prefilled with the current short number so it can be changed or cleared.
		if (!TextUtils.isEmpty(mShortNumber)) {
			editText.setText(mShortNumber);
		}

		builder.setView(view);
		builder.setNeutralButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
							dialog.dismiss();
							
							Utils.hideKeyboard(getApplicationContext(), editText);
						} catch (Exception e) {
						}
					}
				});
		builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No length check happens here: mShowing is always set true and the dialog
						// closes, and SetShortNumberTask rejects values longer than 6 in the
						// background.
						String shortNumber = editText.getText().toString().trim();
						
						try {
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
							// Same create/execute/replace rule as the nickname task, keyed on
							// mSetShortNumberTask.
							if (mSetShortNumberTask == null) {
								mSetShortNumberTask = new SetShortNumberTask(ContactActivity.this, mPhone, shortNumber);
								mSetShortNumberTask.execute();
							} else if (mSetShortNumberTask.getStatus() == Status.PENDING) {
								mSetShortNumberTask.execute();
							} else if (mSetShortNumberTask.getStatus() != Status.RUNNING) {
								mSetShortNumberTask = new SetShortNumberTask (ContactActivity.this, mPhone, shortNumber);
								mSetShortNumberTask.execute();
							}
							dialog.dismiss();
							
							Utils.hideKeyboard(getApplicationContext(), editText);
						} catch (Exception e) {
						}
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * onPreExecute shows a non-cancelable progress dialog, doInBackground validates and stores,
	 * returning an error text or null, and onPostExecute reads the success flag on the UI thread
	 * to update mShortNumber and its view.
	 */
	private class SetShortNumberTask extends AsyncTask<String, Void, String> {
		private ProgressDialog mProgressDlg = null;
		private Context			context      = null;
		private String			phone        ="";
		private String			shortNumber  ="";

		private boolean			success      = false;

		public SetShortNumberTask(Context context, String phone, String shortNumber) {
			super();
			
			this.context = context;
			this.phone = phone;
			this.shortNumber = shortNumber;
		}

		@Override
		protected String doInBackground(String... params) {
			String error = null;
			// Checks run in order: empty phone, phone shorter than 9, short number longer than 6,
			// then the store call. For example "1234567" (7 chars) fails with the length message
			// without touching the store, while an empty short number passes (length 0) and is
			// written.
			success = false;
			
			 if(TextUtils.isEmpty(phone) == true) {
				error = context.getString(R.string.contact_phone_is_empty);
			 }else if(phone.length() < 9) {
				error = context.getString(R.string.contact_phone_length_error);
			 }else if(shortNumber.length() > 6) {
				error = context.getString(R.string.contact_short_number_length_error);
			 }else {
				 ContactShortNumberManager manager = ContactShortNumberManager.GetInstance();
				 
                 // Replaces any stored short number for this phone; false yields the generic error
                 // text.
                 success = manager.replaceShortNumber(phone, shortNumber);
				 
				 if (!success) {
					error = context.getString(R.string.set_contact_short_number_error);
				 }
			 }
			
			return error;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
			}

			// The field and view are updated on every success, but the toast shows only for a
			// non-empty value, so clearing the short number is silent.
			if (success) {
				mShortNumber = shortNumber;
			
				mTextShortNumber.setText(mShortNumber);
				
				if(!TextUtils.isEmpty(mShortNumber)) {
				   result = context.getString(R.string.set_contact_short_number_success);
				   Utils.displayToast(result, Toast.LENGTH_SHORT);
				}
			} else {
				// A failure with no message falls back to the length error text.
				if (TextUtils.isEmpty(result)) {
					result = context.getString(R.string.contact_short_number_length_error);
				}
				Utils.displayToast(result, Toast.LENGTH_SHORT);
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			final String message = context.getString(R.string.set_contact_short_number_waiting);
			// The progress dialog is shown on the activity rather than the passed context;
			// onPostExecute dismisses it on both outcomes.
			mProgressDlg = ProgressDialog.show(ContactActivity.this, null, message);
			mProgressDlg.setCancelable(false);
			super.onPreExecute();
		}
	}

	/**
	 * Mirrors SetShortNumberTask for nicknames; the background checks repeat the dialog's 2 to 30
	 * character rule, so the store is only called with a length in that range.
	 */
	private class SetContactNickTask extends AsyncTask<String, Void, String> {
		private ProgressDialog mProgressDlg = null;
		private Context			context      = null;
		private String			phone        ="";
		private String			nickname     ="";

		private boolean			success      = false;

		public SetContactNickTask(Context context, String phone, String nickname) {
			super();
			
			this.context = context;
			this.phone = phone;
			this.nickname = nickname;
		}

		@Override
		protected String doInBackground(String... params) {
			String error = null;
			success = false;
			
			 if(TextUtils.isEmpty(phone) == true) {
				error = context.getString(R.string.contact_phone_is_empty);
			 }else if(phone.length() < 9) {
				error = context.getString(R.string.contact_phone_length_error);
			 }else if(TextUtils.isEmpty(nickname) == true) {
				error = context.getString(R.string.input_nickname);
			 }else if(nickname.length() < 2 || nickname.length() > 30) {
				error = context.getString(R.string.input_nickname_tip);
			 }else {
				 NicknameManager manager = NicknameManager.GetInstance();
				 
                 // Arguments go nickname first, then phone.
                 success = manager.addNickname(nickname, phone);
				 
				 if (!success) {
					error = context.getString(R.string.set_nickname_failed);
				 }
			 }
			
			return error;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
			}

			// On success, the toast is shown before mNickname and its TextView take the new value.
			if (success) {
					result = context.getString(R.string.set_nickname_success);
					Utils.displayToast(result, Toast.LENGTH_SHORT);
					
				   mNickname = nickname;
				   mTextNickname.setText(mNickname);
			} else {
				// A failure with no message falls back to the generic failed text.
				if (TextUtils.isEmpty(result)) {
					result = context.getString(R.string.set_nickname_failed);
				}
				Utils.displayToast(result, Toast.LENGTH_SHORT);
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			final String message = context.getString(R.string.set_nickname_wating);
			// The progress dialog is not cancelable, so it blocks input until onPostExecute
			// dismisses it.
			mProgressDlg = ProgressDialog.show(ContactActivity.this, null, message);
			mProgressDlg.setCancelable(false);
			super.onPreExecute();
		}
	}
}
