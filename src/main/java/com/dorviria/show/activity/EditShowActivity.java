/*
 * Edits a contact's show (image or video, ringtone, label) and saves it locally by filling the
 * hooks of EditShowDataProcessActivity. onCreate seeds the screen from intent extras: a video path
 * pair, a stored show found by the contact's first phone number, or state already held by the base
 * class. Shaking the device asks mAsyncMomoShow for a surprise template, and the listener stores
 * it and redraws through initShow. The save menu checks the image and ringtone, gets a nickname
 * from NicknameManager or a dialog, and then calls requestShareOptions. saveShowWithShare and
 * saveShowWithoutShare both end in SaveShowToLocalTask.
 */
package com.dorviria.show.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.NicknameManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.User;
import com.dorviria.show.types.VideoInfo;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.async.AsyncMomoShow;
import im.momo.show.async.AsyncMomoShowFactory;
import im.momo.show.async.MomoShowAdapter;
import im.momo.show.enums.RequestCode;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.types.MediaImage;
import im.momo.show.interfaces.types.MediaRing;
import im.momo.show.interfaces.types.post.ShowShare;
import im.momo.show.interfaces.types.template.Template;
import im.momo.show.utils.ShowUtil;
import im.momo.show.utils.android.ShakeListener;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;

public class EditShowActivity extends EditShowDataProcessActivity {
	private static final String TAG = EditShowActivity.class.getName();

	public static final String EXTRA_CONTACT_NAME = "contact_name";
	/**
	 * Holds a JSON array string of phone numbers; every method here uses only its first entry.
	 */
	public static final String EXTRA_CONTACT_PHONE_LIST = "contact_phone_list";
	public static final String EXTRA_SHOW_TYPE = "show_type";
	/**
	 * Stays -1 until onShowCreate finds a contact for the phone; saveRing assigns a contact
	 * ringtone only when this is above 0.
	 */
	public long mContactId = -1;
	public String mContactName = "";
	/**
	 * The nickname handed to SaveShowToLocalTask; set from NicknameManager or from the dialog
	 * before saveShow runs.
	 */
	public String mNickName = "";
	private ShakeListener mShakeListener;
	private String mContactPhoneList = "";
	/**
	 * Copied into the show's type by onShowCreate; 0 when the extra is absent.
	 */
	private int mShowType = 0;
	/**
	 * A single task slot that saveShowToLocal reuses or replaces according to the task's status.
	 */
	private SaveShowToLocalTask mSaveShowToLocalTask = null;
	/**
	 * Gets its listener in onCreate and is shut down in onDestroy.
	 */
	private AsyncMomoShow mAsyncMomoShow = AsyncMomoShowFactory
			.getInstance(1);
	/**
	 * Cleared when the screen opens with a video; canShake returns it, so no shake listener is
	 * built in that case.
	 */
	protected boolean canBeShake = true;

	@Override
	protected String getActivityTitle() {
		// A missing or empty name falls back to the generic contact string before it is formatted
		// into the title.
		String title = getIntent().getStringExtra(EXTRA_CONTACT_NAME);
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.title_contact);
		}
		return String
				.format(getString(R.string.title_edit_contact_show), title);
	}

	@Override
	protected String getImageUrl() {
		return mImageUrl;
	}

	@Override
	protected String getBackAction() {
		return "edit_contact_show_back";
	}

	@Override
	protected String getSaveAction() {
		return "local_set_contact_show";
	}

	@Override
	protected String getLabelEditHint() {
		return getString(R.string.edit_contact_show_label_tip);
	}

	@Override
	protected String getRingtoneEditHint() {
		return getString(R.string.contact_show_ringtone_set_none);
	}

	@Override
	protected Show getShowWhenEmpty() {
		// Parses the phone list and looks up the stored show by its first number. A null or
		// malformed list is caught, the phone stays empty, and the method returns null. For
		// example, a list of two numbers looks up only the first.
		String phonesStr = getIntent().getStringExtra(
                EXTRA_CONTACT_PHONE_LIST);
		String phone = "";
		try {
			JSONArray phones = new JSONArray(phonesStr);
			if (phones != null && phones.length() > 0) {
				phone = phones.getString(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (!TextUtils.isEmpty(phone)) {
			return ShowManager.GetInstance().getShow(phone);
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mShowType = getIntent().getIntExtra(EXTRA_SHOW_TYPE, 0);
		mContactId = -1;
		mNickName = "";
		mContactPhoneList = getIntent().getStringExtra(
                EXTRA_CONTACT_PHONE_LIST);
		mContactName = getIntent().getStringExtra(EXTRA_CONTACT_NAME);
		// Both video extras must be present. If either is empty, a toast is shown and the activity
		// finishes, and the early return skips the listener and shake setup below.
		if (this.getIntent().hasExtra("show_video_path")
				&& this.getIntent().hasExtra("show_video_preview")) {
			mVideoPath = getIntent()
					.getStringExtra("show_video_path");
			mVideoPreview = getIntent().getStringExtra(
					"show_video_preview");
			if (TextUtils.isEmpty(mVideoPath)
					|| TextUtils.isEmpty(mVideoPreview)) {
				Utils.displayToast(R.string.video_info_error,
						Toast.LENGTH_SHORT);
				this.finish();
				return;
			}
			// Counts as a change, so the save check never shows the publish tip for a video show.
			mChanged = true;
			this.initVideoShow(true,true);
			// Must be cleared before canShake is checked below, or the shake listener would still
			// be built.
			this.canBeShake = false;
		} else {
			// The stored show is looked up only when the base class left neither a show nor a
			// template. If nothing is found, the preview is blank white and the ringtone line
			// shows the hint.
			if (mShow == null && mApplyingTemplate == null) {
				mShow = this.getShowWhenEmpty();
				
				if (mShow == null) {
					mTextEditRingtone.setText(this.getRingtoneEditHint());
					mImagePreview.setImageResource(R.color.white);
					mLayoutShow.setVisibility(View.VISIBLE);
				} else {
					this.initShow();
				}
			} else {
				this.initShow();
			}
		}

		// The surprise template is stored first, then initShow is posted to the UI thread because
		// it updates views.
		mAsyncMomoShow.addListener(new MomoShowAdapter() {
			@Override
			public void gotTemplateSurprise(final Template template) {
				mApplyingTemplate = template;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EditShowActivity.this.initShow();
					}
				});
			}
		});
		// The shake handler vibrates for 100 ms and requests a template for the first phone and
		// the contact name. Any failure, such as an empty phone list, is swallowed, so the shake
		// does nothing.
		if (this.canShake()) {
			//设置震动
			final Vibrator vibe = (Vibrator) this
					.getSystemService(Context.VIBRATOR_SERVICE);
			try {
				mShakeListener = new ShakeListener(this);
				mShakeListener
						.setOnShakeListener(new ShakeListener.OnShakeListener() {
							public void onShake() {
								vibe.vibrate(100);
								try {
									JSONArray phones = new JSONArray(
											mContactPhoneList);
									String contactPhone = phones.getString(0);
									mAsyncMomoShow.getTemplateSurprise(
											contactPhone, mContactName, GlobalManager
													.hasLogined());
								} catch (Exception ex) {

								}
							}
						});
			} catch (Exception ex) {

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is null when shaking is disabled or its construction threw.
		if (mShakeListener != null) {
			mShakeListener.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mShakeListener != null) {
			mShakeListener.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAsyncMomoShow.shutdown();
	}

	@Override
	protected void initShow() {
		// A template takes precedence over the show. The template branch sets only the preview,
		// ringtone name and label, and leaves the mRingtone fields untouched. The show branch
		// copies those fields so that saving without edits reuses them.
		if (mApplyingTemplate != null) {
			this.initShowWithImage(mApplyingTemplate.getImage().getUrl());

			mTextEditRingtone.setText(mApplyingTemplate.getRing().getName());
			this.initLabel(mApplyingTemplate.getLabel());
		} else if (mShow != null) {
			mRingtoneUrl = mShow.getRingtoneUrl();
			mRingtoneName = mShow.getRingtoneTitle();
			mRingtoneDuration = mShow.getRingtoneDuration();
			mRingtoneMime = mShow.getRingtoneMime();

			String imageUrl = mShow.getImageUrl();
			this.initShowWithImage(imageUrl);
			// An empty ringtone URL shows the hint; otherwise the title string is followed by the
			// ringtone title.
			if (TextUtils.isEmpty(mShow.getRingtoneUrl())) {
				mTextEditRingtone.setText(this.getRingtoneEditHint());
			} else {
				mRingtoneUrl = mShow.getRingtoneUrl();
				mTextEditRingtone.setText(getString(R.string.ringtone_title)
						+ mShow.getRingtoneTitle());
			}
			mTextEditRingtone.setVisibility(View.VISIBLE);
			mLayoutShow.setVisibility(View.VISIBLE);
			this.initLabel(mShow.getLabel());
		}
	}

	@Override
	protected boolean hasDefaultRingtone() {
		// There is no default ringtone or media; getDefaultRing and getDefaultMedia throw
		// ShowException with a message asking the user to choose one.
		return false;
	}

	@Override
	protected String getShowSavedSuccessHint() {
		String hint = "";
		// With no contact name the hint uses a generic wording; otherwise the name is embedded in
		// it.
		if (TextUtils.isEmpty(mContactName)) {
			hint = "本地保存联系人的秀成功";
		} else {
			hint = "本地保存" + mContactName + "的秀成功";
		}
		return hint;
	}

	@Override
	protected MediaRing getDefaultRing() throws ShowException {
		throw new ShowException(getString(R.string.need_select_show_ringtone));
	}

	@Override
	protected VideoInfo getDefaultMedia() throws ShowException {
		throw new ShowException(getString(R.string.need_select_show_image));
	}

	@Override
	protected int beforeShowCreate() {
		return 0;
	}

	@Override
	protected void onShowCreate(final String nickname) {
		// An existing show object is reused, but its id is reset to 0. The phone is the first list
		// entry, or empty if parsing fails.
		if (mShow == null) {
			mShow = new Show();
		}
		mShow.setId(0);
		String phone = "";
		try {
			JSONArray phones = new JSONArray(mContactPhoneList);
			if (phones != null && phones.length() > 0) {
				phone = phones.getString(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		
		mShow.setMobile(phone);
		User owner = new User();
		owner.setName(nickname);
		owner.setContatName(mContactName);
		owner.setPhone(phone);
		mShow.setOwner(owner);
		// The nickname is stored only for phones longer than 9 characters, the same threshold used
		// when it is read back on save. An 11-digit number qualifies; an 8-digit one does not.
		if(!TextUtils.isEmpty(nickname)&&!TextUtils.isEmpty(phone)&&phone.length()>9){
			NicknameManager.GetInstance().addNickname(nickname,phone);
		}
		ContactManager cm = ContactManager.GetInstance(); 
		// With an empty phone, mContactId keeps its previous value.
		if(!TextUtils.isEmpty(phone)){
			this.mContactId = cm.getContactIdByMobile(getApplicationContext(),phone);
		}
		if (mShow != null) {
			// Status 1 is the value the save check accepts without showing the publish tip.
			mShow.setType(mShowType);
			mShow.setStatus(1);
		}
	}
	
	@Override
	protected void saveBlur(String imageUrl){
		// A remote image is cached under the MD5 of its URL in the show image directory. If that
		// file is missing, the download service is started for the show's image URL; otherwise,
		// and for local files, the blur image is saved directly.
		if (!ShowUtil.isLocalFile(imageUrl)) {
			final String md5Name = FileToolkit.calculateMd5(imageUrl);
			final FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_IMAGE);
			if (!ft.isExist(md5Name, "")) {
				ShowUtil.startServiceToDownloadImage(
						(MediaImage) new MediaImage().setUrl(mShow
								.getImageUrl()),
						this.getApplicationContext());
			} else {
				FileToolkit.SaveBlurImage(imageUrl, Utils.getContext());
			}
		} else {
			FileToolkit.SaveBlurImage(imageUrl, Utils.getContext());
		}
		
	}
	
	@Override
	protected void saveRing(MediaRing mediaRing, String ringtoneTempLocalPath) {
		// A remote ringtone is cached under its URL's MD5 plus its title. If the file is cached
		// and the contact is known, it becomes the contact's ringtone. If it is not cached, only a
		// download is started. A local path is used only if it exists as a regular file.
		final String md5Name = FileToolkit.calculateMd5(mShow
				.getRingtoneUrl());
		final FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
		if (!ShowUtil.isLocalFile(mShow.getRingtoneUrl())) {
			if (ft.isExist(md5Name, mShow.getRingtoneTitle())) {
				if (this.mContactId > 0) {
					String filePath = ft.getPath(md5Name,
							mShow.getRingtoneTitle());
					RingtoneToolkit
							.setContactRingtone(
									this.getApplicationContext(),
									this.mContactId,
									filePath,
									mShow.getRingtoneMime(),
									mShow.getRingtoneTitle());
				}	
			} else {
				ShowUtil.startServiceToDownloadRing(
						(MediaRing) new MediaRing()
								.setName(mShow.getRingtoneTitle())
								.setUrl(mShow.getRingtoneUrl())
								.setMime(mShow.getRingtoneMime()),this.getApplicationContext());
			}
		} else {
			String filePath = mShow.getRingtoneUrl();
			final File fromFile = new File(filePath);
			if (fromFile.exists() && fromFile.isFile()) {
			    if(this.mContactId > 0){
					RingtoneToolkit.setContactRingtone(
							this.getApplicationContext(), this.mContactId,
							filePath, mShow.getRingtoneMime(),
							mShow.getRingtoneTitle());
			    }
			}
		}
		// The id found by onShowCreate is preferred. Otherwise the owner's phone is looked up
		// again, and the show's contact id is left unset if nothing matches.
		if(this.mContactId > 0){
			this.mShow.setContactId(this.mContactId);
		}else{
			ContactManager cm = ContactManager.GetInstance(); 
			long cId = cm.getContactIdByMobile(this,mShow.getOwner().getPhone());
			if(cId > 0){
				this.mShow.setContactId(cId);
			}
		}
	}

	@Override
	protected boolean canShake() {
		return this.canBeShake;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Applying a template skips every check. An image is required: without a show, a picked
		// image or video; with a show, a picked image or the show's image URL. A ringtone URL or
		// picked file is also required. An unchanged show whose status is not 1 gets the publish
		// tip.
		case R.id.menu_save: {
			if (mApplyingTemplate == null) {
				if ((mShow == null && TextUtils.isEmpty(mImageFilePath)
						&& TextUtils.isEmpty(mVideoPath))
						|| (mShow != null && TextUtils.isEmpty(mImageFilePath) && TextUtils
								.isEmpty(mShow.getImageUrl()))) {
					Utils.displayToast(R.string.set_image_tip, Toast.LENGTH_SHORT);
					// The break leaves the switch and still returns true, so the menu item counts
					// as handled even when the save is blocked.
					break;
				} else {
					if (TextUtils.isEmpty(mRingtoneUrl)) {
						if (TextUtils.isEmpty(mRingtoneFilePath)) {
							Utils.displayToast(R.string.set_ringtone_tip,
									Toast.LENGTH_SHORT);
							break;
						}
					} else if (mShow != null
							&& mShow.getStatus() != 1
							&& !mChanged) {
						Utils.displayToast(R.string.edit_show_to_publish_tip,
								Toast.LENGTH_SHORT);
						break;
					}
				}
			}
			StatisticsUtils.logEvent(Utils.getContext(),
					"edit_contact_show_save");
			String phone = "";
			try {
				JSONArray phones = new JSONArray(mContactPhoneList);
				if (phones != null && phones.length() > 0) {
					// optString returns an empty string instead of throwing for a bad entry.
					phone = phones.optString(0);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			String nickname = "";
			// Stored nicknames are looked up only for phones longer than 9 characters; every other
			// case opens the dialog.
			if(!TextUtils.isEmpty(phone)&&phone.length()>9){
				nickname = NicknameManager.GetInstance().getNickname(phone);
			}
			if(TextUtils.isEmpty(nickname)){
				this.showEditNicknameDialog();
			}else{
				this.mNickName = nickname;
				this.saveShow();
			}
		}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	//显示并保存秀到本地
	private void saveShow(){
		// A logged-in user without a nickname is sent to NameActivity instead of to the share
		// options.
		if (GlobalManager.hasLogined()) {
			if (!GlobalManager.hasNickname()) {
				final Intent intent = new Intent(EditShowActivity.this,NameActivity.class);
				startActivityForResult(intent, RequestCode.REQUEST_LOGIN);
			} else {
				this.checkForPublishShow();
			}
		} else {
			this.checkForPublishShow();
		}
	}
	//请求分享选项
	private void checkForPublishShow() {
		requestShareOptions();
	}


	// 保存秀到本地
	private void saveShowToLocal(ShowShare share) {
		// A null slot creates and runs a task. A pending task runs with the nickname and share it
		// was built with. A finished task is replaced with the current values. A running task
		// makes this call do nothing, so a second tap during a save is ignored.
		if (mSaveShowToLocalTask == null) {
			mSaveShowToLocalTask = new SaveShowToLocalTask(this.mNickName,share);
			mSaveShowToLocalTask.execute();
		} else if (mSaveShowToLocalTask.getStatus() == AsyncTask.Status.PENDING) {
			mSaveShowToLocalTask.execute();
		} else if (mSaveShowToLocalTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSaveShowToLocalTask = new SaveShowToLocalTask(this.mNickName,share);
			mSaveShowToLocalTask.execute();
		}
	}

	private class SaveShowToLocalTask extends SaveShowBaseTask {
		/**
		 * The nickname is captured when the task is built, so later changes to mNickName do not
		 * affect that task.
		 */
		private String nickname = "";
		public SaveShowToLocalTask(String nickname,ShowShare share) {
			super(share);
			this.nickname = nickname;
		}
		@Override
		protected String getNickname() {
			return nickname;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (TextUtils.isEmpty(result)) {
				
			}
		}
	}
	
    /**
     * The dialog title embeds the contact name when formatting works, and the input is prefilled
     * with that name.
     */
    private void showEditNicknameDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "";
		try {
			if (TextUtils.isEmpty(this.mContactName)) {
				title = this.getString(R.string.set_contact_nickname_title);
			} else {
				title = String.format(this.getString(R.string.set_contact_nickname_title),
						this.mContactName);
			}
		} catch (Exception ex) {
			title = Utils.getContext().getString(R.string.set_contact_nickname_title);
		}
		builder.setTitle(title);
		final View view = View.inflate(this, R.layout.edit_nickname_view, null);
		final EditText editText = (EditText) view.findViewById(R.id.edit_nickname);
		if (!TextUtils.isEmpty(this.mContactName)) {
			editText.setText(this.mContactName);
		}
		builder.setView(view);
		builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					// Sets the private mShowing field of the dialog's superclass to true before
					// dismiss so that the dialog really closes, even if an earlier invalid OK set
					// it to false. Reflection failures are swallowed.
					Field field = dialog.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
					dialog.dismiss();
					Utils.hideKeyboard(EditShowActivity.this, editText);
				} catch (Exception e) {

				}
			}
		});
		builder.setPositiveButton(this.getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed nickname must be 2 to 30 characters long. Setting mShowing
						// to false makes the following dismiss leave the dialog open with the
						// error shown. For example, "A" is rejected and "Ann" saves.
						String nickname = editText.getText().toString().trim();

						try {
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							if (TextUtils.isEmpty(nickname)) {
								editText.setError(getResources().getString(
										R.string.input_nickname));
								field.set(dialog, false);
							} else if (nickname.length() < 2
									|| nickname.length() > 30) {
								editText.setError(getResources().getString(
										R.string.input_nickname_error_tip));
								field.set(dialog, false);
							} else {
								field.set(dialog, true);
								mNickName = nickname;
								saveShow();
							}
							dialog.dismiss();
							Utils.hideKeyboard(EditShowActivity.this, editText);
						} catch (Exception e) {

						}
					}

				});
		builder.create().show();
	}

	@Override
	protected void saveShowWithShare(ShowShare share) {
		// Logs the share's timeline flag, or an empty value when share is null.
		Log.i(TAG, "share request result hit is timeine: " + (share==null?"":share.isTimeline()));
		this.saveShowToLocal(share);
	}

	@Override
	protected void saveShowWithoutShare() {
		// Saves locally with no share.
		this.saveShowToLocal(null);
	}
}
