/*
 * Settings screen that shows toggles for outgoing and incoming call displays, account rows,
 * version info and help links, and writes each toggle straight to ConfigHelper. onCreate binds
 * FileService, wires click listeners and shows or hides rows by login state and device checks.
 * onResume and most clicks call refresh, which rereads the stored flags and redraws the
 * checkboxes, so stored config rather than view state is what the user finally sees. Version
 * checks run on a plain thread and post results back through mHandler, while logout and nickname
 * edits run as AsyncTasks behind non-cancelable progress dialogs. The FileService binding supplies
 * the save task that blocks logout while it runs, and onDestroy releases the binding.
 */
package com.dorviria.show.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.BlockContactManager;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.EventManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.SaveGuideShowTask;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.buss.UpgradeMgr;
import com.dorviria.show.cache.Utils;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.service.CallAlertReceiver;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.UpgradeInfo;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.StatisticsUtils;

import im.momo.show.call.overlay.OutgoingCallOverlay;
import im.momo.show.enums.IntentAction;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks itself; onClick switches on the id of the clicked row or button.
 */
public class OptionActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Checkbox views for each toggle; they are found in onCreate after the version lookup and
	 * reloaded from stored config by refresh.
	 */
	private CheckBox mCheckAlwaysUnlock;
	private CheckBox mCheckFullIncoming;
	private CheckBox mCheckHalfIncoming;
	private CheckBox mCheckOutgoingCall;
	private CheckBox mCheckOutgoingCallVibrate;
	private TextView mTextNickName = null;
	private TextView mTextVersion = null;
	private Button mBtnLogout = null;
	/**
	 * Filled from FileService in onServiceConnected; it stays null until the binding completes,
	 * and logout is refused while it is RUNNING.
	 */
	private SaveGuideShowTask mSaveGuideShowTask = null;
	/**
	 * Last logout task started; a new one is built only when this is null or FINISHED.
	 */
	private LogoutTask mLogoutTask = null;
	/**
	 * Rows hidden when not logged in, and hidden again by LogoutTask.onPostExecute after a logout.
	 */
	private LinearLayout mLayoutLogout = null;
	private LinearLayout mLayoutAccount = null;
	private LinearLayout mLayoutNickname = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.menu_settings));
		setContentView(R.layout.option_activity);
		
		Intent serviceIntent = new Intent(this, FileService.class);
		// BIND_AUTO_CREATE starts FileService if needed; the connection hands back the save task
		// that is checked before logout, and onDestroy unbinds it.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		findViewById(R.id.layout_check_upgrade).setOnClickListener(this);
		findViewById(R.id.layout_feedback).setOnClickListener(this);
		findViewById(R.id.layout_about).setOnClickListener(this);
		findViewById(R.id.layout_full_incoming).setOnClickListener(this);
		findViewById(R.id.layout_outgoing_call).setOnClickListener(this);
		findViewById(R.id.layout_always_unlock).setOnClickListener(this);
		findViewById(R.id.layout_half_incoming).setOnClickListener(this);
		findViewById(R.id.layout_half_resize).setOnClickListener(this);
		findViewById(R.id.layout_faq).setOnClickListener(this);
		mLayoutLogout = (LinearLayout) findViewById(R.id.layout_logout);
		
		View unlockSelector = findViewById(R.id.layout_unlock_selector);
		// The unlock selector shows, with its click listener, from Gingerbread on.
		if (Utils.hasGingerbread()) {
			unlockSelector.setVisibility(View.VISIBLE);
			unlockSelector.setOnClickListener(this);
		} else {
			unlockSelector.setVisibility(View.GONE);
		}
		View vib = findViewById(R.id.layout_outgoing_answered_vibrate);
		// The answered-call vibrate row and its listener appear only when
		// OutgoingCallOverlay.isLogReadable() returns true; otherwise the row is GONE but its
		// checkbox is still found and refreshed.
		if (OutgoingCallOverlay.isLogReadable()) {
			vib.setVisibility(View.VISIBLE);
			vib.setOnClickListener(this);
		} else {
			vib.setVisibility(View.GONE);
		}
		
		mTextNickName = (TextView) findViewById(R.id.text_nickname);
		mTextVersion = (TextView) findViewById(R.id.text_version);
		mLayoutAccount = (LinearLayout) findViewById(R.id.layout_account);
		mLayoutNickname = (LinearLayout) findViewById(R.id.layout_nickname);
		// Account number and nickname rows show only for a logged-in user, and only then can the
		// nickname row open the edit dialog.
		if (GlobalManager.hasLogined())
		{
			TextView accountTextView = (TextView) findViewById(R.id.text_account);
			accountTextView.setText(GlobalManager.getMobile());
			String displayNickname = com.dorviria.show.util.Utils.CutDisplayName(GlobalManager.getNickname());
			mTextNickName.setText(displayNickname);
			mLayoutAccount.setVisibility(View.VISIBLE);
			mLayoutNickname.setVisibility(View.VISIBLE);
			mLayoutNickname.setOnClickListener(this);
		}
		else
		{
			mLayoutAccount.setVisibility(View.GONE);	
			mLayoutNickname.setVisibility(View.GONE);
		}
		
		String versionName;
		try {
			// On NameNotFoundException onCreate returns here, before the checkboxes and logout
			// button are looked up.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// Shown as the title string followed directly by versionName, with no separator added
		// here.
		mTextVersion.setText(getString(R.string.current_version_title) + versionName);
		
		mCheckOutgoingCall = (CheckBox) findViewById(R.id.check_outgoing_call);
		mCheckOutgoingCallVibrate = (CheckBox) findViewById(R.id.check_outgoing_answered_vibrate);
		mCheckFullIncoming = (CheckBox) findViewById(R.id.check_full_incoming);
		mCheckHalfIncoming = (CheckBox) findViewById(R.id.check_half_incoming);
		mCheckAlwaysUnlock = (CheckBox) findViewById(R.id.check_always_unlock);
		
		mBtnLogout = (Button) findViewById(R.id.btn_logout);
		if (GlobalManager.hasLogined())
		{
			mLayoutLogout.setVisibility(View.VISIBLE);
			mBtnLogout.setOnClickListener(this);
		}
		else
		{
			mLayoutLogout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rereads config each time the screen returns, so the toggles match stored values after
		// coming back from any other screen.
		refresh();
	}

	private void refresh() 
	{
		ConfigHelper ch = ConfigHelper.getInstance(getApplicationContext());
		// Each flag defaults to true when it has never been saved.
		boolean outgoingCall = ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_OUTGOING_CALL, true);
		boolean outgoingCallVibrate = ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_OUTGOING_CALL_VIBRATE, true);
		
		boolean incomingCall = ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_CALL, true);
		// At most one mode box ends checked: with incoming on, isHalf picks half or full; with
		// incoming off both are false. Example: incoming true and isHalf false gives full checked,
		// half unchecked.
		boolean halfIncoming = incomingCall && CallAlertReceiver.isHalf(getApplicationContext());
		boolean fullIncoming = incomingCall && !halfIncoming;
		
		boolean alwaysUnlock = ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_ALWAYS_UNLOCK, true);		

		mCheckOutgoingCall.setChecked(outgoingCall);
		mCheckOutgoingCallVibrate.setChecked(outgoingCallVibrate);
		mCheckFullIncoming.setChecked(fullIncoming);
		mCheckHalfIncoming.setChecked(halfIncoming);
		// Re-enabling both mode boxes here undoes the setEnabled(false) done in the mode click
		// branches, since those branches end in refresh.
		mCheckFullIncoming.setEnabled(true);
		mCheckHalfIncoming.setEnabled(true);
		mCheckAlwaysUnlock.setChecked(alwaysUnlock);
		
		// The resize row is usable only in half mode and the unlock selector only in full mode;
		// either mode flag already implies incomingCall.
		setEnable(findViewById(R.id.layout_half_resize), incomingCall && halfIncoming);
		setEnable(findViewById(R.id.layout_unlock_selector), incomingCall && fullIncoming);
	}
	
	/**
	 * Enables the view and, when it is a group whose first child is a TextView, colors that child
	 * deep_black when enabled or deep_gray when not; other children keep their color.
	 */
	private void setEnable(View view, boolean enable) {
		view.setEnabled(enable);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			if (vg.getChildCount() > 0 && vg.getChildAt(0) instanceof TextView) {
				int color = getResources().getColor(R.color.deep_black);
				int gray = getResources().getColor(R.color.deep_gray);
				// Reads back isEnabled after setEnabled above, so the color matches the enable
				// argument.
				color = vg.isEnabled() ? color : gray;
				((TextView)vg.getChildAt(0)).setTextColor(color);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret;
		switch (item.getItemId()) 
		{
			// The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen.
			case android.R.id.home:
				finish();
				ret = true;
				break;
				
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	public void onClick(View v) 
	{
		// One ConfigHelper for the toggle branches; after the switch, refresh reloads every
		// checkbox from what was saved, so the saved value, not the local setChecked, decides what
		// stays on screen.
		ConfigHelper ch = ConfigHelper.getInstance(getApplicationContext());
		switch(v.getId())
		{
			case R.id.layout_nickname:
				showEditNicknameDialog();
				break;
				
			case R.id.layout_full_incoming: {
				// checked is the state before this click. The full box is flipped locally; turning
				// full on disables the half box and clears the half flag so the next refresh
				// resolves to full.
				boolean checked = mCheckFullIncoming.isChecked();
				mCheckFullIncoming.setChecked(!checked);
				if (checked) {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "close_incoming_Call_full_setting");
				} else {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "open_incoming_Call_full_setting");
					mCheckHalfIncoming.setEnabled(false);
					ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_CALL_HALF, false);
				}
				// Equals half-is-checked OR full-was-off. Example: full on and half off, then a
				// click: checked is true and half false, so incoming is saved false and both modes
				// go off; clicking from off saves true.
				boolean incoming = !(!mCheckHalfIncoming.isChecked() && checked);
				ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_CALL, incoming);
				if (incoming) {
					// The event names follow the saved value: "open" is logged
					// when incoming is saved true.
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "open_incoming_Call_setting");
				} else {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "close_incoming_Call_setting");
				}
				break;
			}
			case R.id.layout_half_incoming: {
				// Mirror of the full branch: turning half on disables the full box and sets the
				// half flag; incoming is saved false only when half was on and full is off.
				boolean checked = mCheckHalfIncoming.isChecked();
				mCheckHalfIncoming.setChecked(!checked);
				if (checked) {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "close_incoming_Call_half_setting");
				} else {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "open_incoming_Call_half_setting");
					mCheckFullIncoming.setEnabled(false);
					ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_CALL_HALF, true);
				}
				boolean incoming = !(!mCheckFullIncoming.isChecked() && checked);
				ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_CALL, incoming);
				if (incoming) {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "open_incoming_Call_setting");
				} else {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "close_incoming_Call_setting");
				}
				break;
			}
			case R.id.layout_unlock_selector: {
				Intent intent = new Intent(this, UnlockSelectorActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.layout_half_resize: {
				Intent intent = new Intent(this, IncomingHalfResizeActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.layout_always_unlock:
			{
				// The value is written as the inverse of the box before the box itself is flipped;
				// the event name follows the prior state.
				ConfigHelper confi = ConfigHelper.getInstance(getApplicationContext());
				boolean alwaysUnlock = mCheckAlwaysUnlock.isChecked();
				confi.saveBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_ALWAYS_UNLOCK, !alwaysUnlock);
				mCheckAlwaysUnlock.setChecked(!alwaysUnlock);
				if (alwaysUnlock) {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "close_incoming_always_unlock_setting");
				} else {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "open_incoming_always_unlock_setting");
				}
			}
				break;
				
			case R.id.layout_outgoing_answered_vibrate:
				// Same invert, save, flip pattern as the other simple toggles; close is logged
				// when the box was checked before the click.
				boolean answered = mCheckOutgoingCallVibrate.isChecked();
				ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_OUTGOING_CALL_VIBRATE, !answered);
				mCheckOutgoingCallVibrate.setChecked(!answered);
				if (answered) {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "close_outgoing_Call_vibrate_setting");
				} else {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "open_outgoing_Call_vibrate_setting");
				}
				break;
				
			case R.id.layout_outgoing_call:
			{
				boolean outgoingCall = mCheckOutgoingCall.isChecked();
				ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_OUTGOING_CALL, !outgoingCall);
				mCheckOutgoingCall.setChecked(!outgoingCall);
				if (outgoingCall) {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "close_outgoing_Call_setting");
				} else {
					StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "open_outgoing_Call_setting");
				}
			}
				break;
				
			case R.id.layout_check_upgrade:
				// A null active network name means no connection: a toast is shown and the method
				// returns, skipping the wait dialog and the refresh at the end of onClick.
				if(HttpToolkit.getActiveNetWorkName(getApplicationContext()) == null)
				{
					com.dorviria.show.util.Utils.displayToast(getString(R.string.unfound_net_work), Toast.LENGTH_SHORT);
					return;
				}
				com.dorviria.show.util.Utils.showWaitDialog(getString(R.string.txt_option_version_check), this);
				
				// The upgrade request runs off the main thread; its result is posted through
				// mHandler, created with the activity on the main thread, so the dialog and toasts
				// are built there.
				new Thread(){
					public void run() {	
						int versionCode;
						try {
							versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							return;
						}
						
						// postUpgrade receives the installed versionCode as a string.
						final UpgradeInfo uinfo = UpgradeMgr.GetInstance().postUpgrade(String.valueOf(versionCode));
						mHandler.post(new Runnable() {
							public void run() {
								com.dorviria.show.util.Utils.hideWaitDialog();
								
								// A non-null result becomes a confirm dialog with size, version,
								// remark and date; null shows the no-update toast instead.
								if(uinfo != null)
								{
									String message = getString(R.string.upgrade_size) + ": " + com.dorviria.show.util.Utils.formatSize2String(Long.valueOf(uinfo.fileSize)) + "\n" +
											getString(R.string.upgrade_version) + ": " + uinfo.currentVersion + "\n" +
											getString(R.string.upgrade_remark) + ": " + uinfo.remark + "\n" +
											getString(R.string.upgrade_date) + ": ";
									try
									{
										// publishDate is read as seconds and scaled to
										// milliseconds before formatting, e.g. 1 becomes 1000; if
										// parsing or formatting throws, the raw publishDate text
										// is appended instead.
										message += com.dorviria.show.util.Utils.formatDateToNormalRead(String.valueOf(Long.valueOf(uinfo.publishDate).longValue() * 1000L));
									}
									catch(Exception e)
									{
										e.printStackTrace();
										message += uinfo.publishDate;
									}
									new AlertDialog.Builder(OptionActivity.this)
									.setTitle(getString(R.string.is_upgrade_new_version))
									.setMessage(message)
									.setIcon(android.R.drawable.ic_dialog_info)					
									.setPositiveButton(getString(R.string.ok), 
											new DialogInterface.OnClickListener()
												{
										            public void onClick(DialogInterface dialog, int which)
										            {
										            	// Confirming hands the download address to
										            	// UpgradeMgr.down; the dialog closes on either
										            	// button.
										            	UpgradeMgr.down(OptionActivity.this, uinfo.downloadUrl);
										            }
										         }
									       )       
									.setNegativeButton(getString(R.string.cancel), 
          										 new DialogInterface.OnClickListener()
														{
          											public void onClick(DialogInterface dialog, int which)
          											{
          												dialog.dismiss();
          											}
														}
          											)
									.show(); 
								}
								else
								{
                                    com.dorviria.show.util.Utils.displayToast(getString(R.string.txt_option_version_no), Toast.LENGTH_SHORT); 
								}
							}
						});
					}
				}.start();
				break;
			
			case R.id.layout_feedback:{
				Intent intent = new Intent(this , FeedbackActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.layout_faq: {
				Intent intent = new Intent(this, HelpActivity.class);
				// HelpActivity receives a title and a page address as extras.
				intent.putExtra(HelpActivity.EXTARS_TITLE, getString(R.string.faq));
				intent.putExtra(HelpActivity.EXTARS_WEBVIEW_URL , "http://m.showapp.example/t/call/faq");
				startActivity(intent);
				break;
			}	
			case R.id.layout_about:{
				Intent intent = new Intent(this , AboutActivity.class);
				startActivity(intent);
				break;
			}
			
			case R.id.btn_logout:
			{
				// Logout is refused with a toast while the FileService save task is RUNNING; if
				// the service has not connected yet the field is null and the confirm dialog
				// opens.
				if (mSaveGuideShowTask != null && mSaveGuideShowTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					com.dorviria.show.util.Utils.displayToast(R.string.guide_publish_show_waiting, Toast.LENGTH_SHORT);
				}
				else
				{
					showLogoutConfirmDialog();
				}
				break;
			}
		}
		// Runs after every branch except the no-network return, resyncing all checkboxes and row
		// enablement from config.
		refresh();
	}
	
	private void showLogoutConfirmDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.logout));
		b.setMessage(getString(R.string.logout_confirm_message));
		b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				StatisticsUtils.logEvent(com.dorviria.show.util.Utils.getContext(), "logout");
				// Ignores repeat confirms while a logout task is pending or running; an AsyncTask
				// instance can execute only once, so a fresh one is built each time.
				if(mLogoutTask == null || mLogoutTask.getStatus() == AsyncTask.Status.FINISHED)
				{
					mLogoutTask = new LogoutTask(OptionActivity.this);
					mLogoutTask.execute();
				}	
			}
		});
		// Empty listener: the button just closes the dialog with no other effect.
		b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		b.show();
	}
	
	private void showEditNicknameDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.reset_nickname));
		// The edit field comes from an inflated layout and is prefilled with the current nickname
		// when one is set.
		View view = View.inflate(this, R.layout.edit_nickname_view, null);
		final EditText editText = (EditText) view.findViewById(R.id.edit_nickname);
		if (!TextUtils.isEmpty(GlobalManager.getNickname())) 
		{
			editText.setText(GlobalManager.getNickname());
		}
		builder.setView(view);

		builder.setNeutralButton(getString(R.string.cancel), 
								new DialogInterface.OnClickListener()
								{	
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										try 
										{
											// Forcing mShowing back to true lets dismiss close the
											// dialog even after an invalid OK press set it false;
											// any reflection failure is swallowed and the keyboard
											// is then left up.
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
											dialog.dismiss();
											com.dorviria.show.util.Utils.hideKeyboard(getApplicationContext(), editText);
										} catch (Exception e) {}
									}
								});
		
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String name = editText.getText().toString().trim();
				// Length is measured after trim, so valid names have 2 to 30 characters. Example:
				// " ab " trims to "ab" and passes; "a" fails; all blanks trims to empty and gets
				// the separate empty-name message.
				boolean accepted = name.length() >= 2 && name.length() <= 30;
				try 
				{
					// Setting mShowing to false keeps the dialog open on invalid input
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					if (!TextUtils.isEmpty(name)) 
					{
						if (name.length() >= 2 && name.length() <= 30) 
						{
							field.set(dialog, true);
						} 
						else 
						{
							editText.setError(getResources().getString(R.string.input_nickname_error_tip));// 输入2-30个字
							field.set(dialog, false);
						}
					}
					else
					{
						editText.setError(getResources().getString(R.string.input_nickname));
						field.set(dialog, false);
					}
					// dismiss is called on every path; the mShowing value set above decides
					// whether the dialog really closes.
					dialog.dismiss();
					com.dorviria.show.util.Utils.hideKeyboard(getApplicationContext(),
							editText);					
				} catch (Exception e) {}
				// accepted repeats the length rule outside the try, so the rename request still
				// starts if the reflection step threw.
				if (accepted)
				{
					new EditNicknameTask(OptionActivity.this, name).execute();
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

	/**
	 * No message is handled; the Handler only serves to post the upgrade result onto the main
	 * thread.
	 */
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				
			}
		};
	};
	
	/**
	 * Keeps the bound service locally and copies its save task into the activity field; disconnect
	 * changes nothing, so the last task reference stays.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		
		FileService fileService = null;

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("file_download", "Service Connected");

			FileService.LocalBinder lb = (FileService.LocalBinder)service;
			fileService = lb.getService();
			mSaveGuideShowTask = fileService.getSaveGuideShowTask();
		}
		
	};
	
	
	/**
	 * Clears the session and cached shows, contacts, events and blocks in the background, asks
	 * FileService to refresh shows and reload the contact list, and broadcasts the logout.
	 */
	private class LogoutTask extends AsyncTask<String, Void, String>
	{
		private ProgressDialog mProgressDlg = null;
		private Context context = null;
		private String error = "";

		public LogoutTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params)
		{
			// error is set to null and not reassigned, so the result passed on is always null.
			error = null;
			GlobalManager.logout(context);
			ShowManager.GetInstance().deleteAllNormalShow();
			ShowManager.GetInstance().deleteShowHistoryFriend();
			ContactManager.GetInstance().deleteCacheContact();
			EventManager.GetInstance().deleteAllEvent();
			BlockContactManager.GetInstance().deleteAllBlock();
			
			// 更新我的show和联系人SHOW列表状态
			{
				Intent intent = new Intent(context, FileService.class);
				intent.setAction("com.dorviria.show.ACTION_REFRESH_MY_SHOW");
				context.startService(intent);
			}
			
			{
				Intent intent = new Intent(context, FileService.class);
				intent.setAction("com.dorviria.show.ACTION_RELOAD_CONTACT_LIST_SHOW");
				context.startService(intent);
			}
			IntentAction.sendLogoutBroadCast(context);
			return error;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The progress dialog from onPreExecute is non-cancelable, so this dismiss is what
			// frees the screen.
			if(mProgressDlg != null)
			{
				mProgressDlg.dismiss();
			}
			
			com.dorviria.show.util.Utils.displayToast(context.getString(
					R.string.logout_success));
			
			// Reaches the outer activity's rows because the task is an inner class; a further
			// FileService intent then reports the login state change from the main thread.
			mLayoutLogout.setVisibility(View.GONE);
			mLayoutAccount.setVisibility(View.GONE);
			mLayoutNickname.setVisibility(View.GONE);
			
			{
				Intent intent = new Intent(getApplicationContext(), FileService.class);
				intent.setAction("com.dorviria.show.ACTION_LOGIN_STATUS_CHANGED");
				startService(intent);
			}
			
			super.onPostExecute(result);
		}

		protected void onPreExecute()
		{
			mProgressDlg = ProgressDialog.show(context, null, context.getString(R.string.logout_waitiing));
			mProgressDlg.setCancelable(false);
		}
	}
	
	/**
	 * Posts the new nickname and returns null on success or an error message; onPostExecute stores
	 * the name only when the result is null.
	 */
	private class EditNicknameTask extends AsyncTask<String, Void, String>
	{
		private ProgressDialog mProgressDlg = null;
		private Context context = null;
		private String nickname = "";
		private String error = "";

		public EditNicknameTask(Context context, String nickname)
		{
			this.context = context;
			this.nickname = nickname;
		}

		@Override
		protected String doInBackground(String... params)
		{
			error = null;
			HttpToolkit http = new HttpToolkit(RequestUrl.UPDATE_NAME);
			try
			{
				JSONObject param = new JSONObject();
				// Request body is a JSON object with the single key nickname.
				param.put("nickname", nickname);

				int code = http.DoPost(param);
				String response = http.GetResponse();
				Log.i("EditNicknameTask", "code=" + code + " response:" + response);

				// A SERVER_SUCCESS code leaves error null, which marks success.
				if (code == HttpToolkit.SERVER_SUCCESS)
				{
				}
				else
				{
				    try
				    {
                  // On failure, error comes from the response's JSON error field; a non-JSON body
                  // becomes the message itself, and an empty result falls back to the fixed text.
                  JSONObject json = new JSONObject(response);
                  error = json.optString("error");
				    } catch (JSONException e)
				    {
				      if (!TextUtils.isEmpty(response))
				      {
				        error = response;
				      }
				    }
				    
					error = TextUtils.isEmpty(error) ? "请求异常，请重试" : error;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Network or JSON errors use the exception message, with the same fixed text when
				// that message is empty.
				error = TextUtils.isEmpty(e.getMessage()) ? "请求异常，请重试" : e.getMessage();
			}
			return error;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (mProgressDlg != null)
			{
				mProgressDlg.dismiss();
			}
			if (result == null)
			{
				// On success the name is saved in GlobalManager and shown as typed.
				GlobalManager.setNickname(nickname);
				mTextNickName.setText(nickname);
				com.dorviria.show.util.Utils.displayToast(context.getString(R.string.edit_nickname_success));
			} else
			{
				// error holds the same string as result here.
				com.dorviria.show.util.Utils.displayToast(error, Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}

		protected void onPreExecute()
		{
			mProgressDlg = ProgressDialog.show(context, null, context.getString(R.string.edit_nickname_waiting));
			mProgressDlg.setCancelable(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		try
		{
			// unbindService throws if the connection is not bound, so the call is wrapped and the
			// failure only logged.
			unbindService(mServiceConn);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
}
