/*
 * Collects a nickname, label and ringtone for a show and saves it, either as the user's own show
 * or, with the make-contact-show extra, for one contact. onCreate builds the working Show from the
 * intent and preselects a ringtone; row dialogs and onActivityResult update the shared ringtone,
 * nickname and label fields. Complete validates them, copies them into mShow and calls
 * ShowUtil.requestShareOption; a later result under ShareActivity.REQUEST_CODE_SHARE_SHOW leads to
 * checkForPublishShow. The own path runs SaveMyTask and opens MainActivity; the contact path
 * starts a remote and a local save task, which hand the show back to the caller.
 */
package com.dorviria.show.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.NicknameManager;
import com.dorviria.show.buss.SaveContactShowTask;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.parser.json.RingtoneInfoParser;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.User;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;
import com.umeng.analytics.MobclickAgent;

import im.momo.show.interfaces.parsers.json.post.ShowShareParser;
import im.momo.show.interfaces.types.post.ShowShare;
import im.momo.show.utils.ShowUtil;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the nickname, label and ringtone rows and on the Complete button itself.
 */
public class GuideSettingActivity extends Activity implements View.OnClickListener
{
    /**
     * Keys of the media extras read in onCreate; they only fill the Show when EXTRA_SHOW is absent
     * or fails to parse, and they pass through Utils.setStringToBlankIfNull first.
     */
    public static final String EXTRA_IMAGE_PATH   = "image_path";
    public static final String EXTRA_IMAGE_MIME   = "image_mime";
    public static final String EXTRA_VIDEO_PATH   = "video_path";
    /**
     * Defaults to 0 and is stamped onto the show placed in either contact-path result intent.
     */
    public static final String EXTRA_SHOW_TYPE    = "show_type";
    public static final String EXTRA_VIDEO_PREVIEW = "video_preview";
    
    /**
     * A Show serialized as JSON text: parsed with ShowParser on entry, and written the same way
     * into the result intents of the contact path.
     */
    public static String EXTRA_SHOW = "show";
    /**
     * Boolean extra whose value alone sets mUseDefaultRingtone by the end of onCreate; it defaults
     * to false.
     */
    public static String EXTRA_USE_DEFALUT_SYSTEM_RINGTONE = "use_defalut_system_ringtone";
    /**
     * When false, the back key is consumed in onKeyDown and onBackPressed does nothing, so leaving
     * the screen goes through the save flow.
     */
    public static String EXTRA_BACK_ENABLE      = "back_enable";
    /**
     * Contact name and phone, both possibly null; the phone must be longer than 9 characters
     * before Complete looks up, or the local task saves, a nickname for it.
     */
    public static String EXTRA_CONTACT_NAME     = "contact_name";
    public static String EXTRA_CONTACT_PHONE    = "contact_phone";
    /**
     * Selects contact mode, which changes the nickname dialog, the label default, validation, the
     * save tasks and back handling.
     */
    public static String EXTRA_MAKE_CONTACT_SHOW = "make_contact_show";
    
    private static final String TAG = "GuideSettingActivity";
    
    /**
     * Request code for LocalMusicSelectActivity; code 4 is used for RingtoneEditActivity and code
     * 2 (REQUST_CODE_SELECT_NETWORK_RINGTONE) for RingtoneSearchActivity. onActivityResult tests
     * the share code before any of them.
     */
    public static int REQUEST_CODE_SELECT_SYSTEM_RIGNTONE = 3;
    public static int REQUEST_CODE_EDIT_SYSTEM_RIGNTONE   = 4;
    
    private LinearLayout mLayoutNickname = null;
    private LinearLayout mLayoutLabel    = null;
    private LinearLayout mLayoutRingtone = null;
    private TextView     mTextNickname   = null;
    private TextView     mTextLabel      = null;
    private TextView     mTextRingtone   = null;
    private Button       mBtnComplete    = null;
    /**
     * Own nickname, shown in the nickname row; in contact mode it holds the nickname stored for
     * the contact's phone and is still passed to SaveContactShowTask.
     */
    private String       mNickname       = "";
    /**
     * Copied into mShow at Complete; it may be empty, since the label dialog accepts blank input.
     */
    private String       mShowLabel      = "";
    /**
     * The one Show object worked on here: Complete writes the chosen values into it, SaveMyTask
     * reads it and may rewrite its ringtone, and the contact tasks receive this same reference.
     */
    private Show         mShow          = null;
    /**
     * Ringtone source: after any selection at most one of mRingtoneFilePath (local) and
     * mRingtoneUrl (remote) is non-empty, and Complete requires one of them.
     */
    private String       mRingtoneFilePath = "";
    private String       mRingtoneUrl    = "";
    private String       mRingtoneName   = "";
    private String       mRingtoneMime   = "";
    /**
     * Whole seconds on the local paths, where getAudioDuration's milliseconds are divided by 1000;
     * for search results it is copied as RingtoneInfo reports it.
     */
    private long         mRingtoneDuration = 0;
    /**
     * Zero for local files; the id from RingtoneInfo for search results.
     */
    private long         mRingtoneRefid = 0;
    private LayoutInflater mInflater = null;
    private final int    REQUST_CODE_SELECT_NETWORK_RINGTONE = 2;
    
    /**
     * When true, SaveMyTask cuts a local ringtone longer than 40 seconds down to its first 40
     * seconds; each accepted ringtone selection in onActivityResult resets it to false.
     */
    private boolean      mUseDefaultRingtone = false;
    private boolean      mBackEnable         = false;
    /**
     * Intent that started the activity, read in onCreate.
     */
    private Intent       mIntentOrigin       = null;
    private boolean      mMakeContactShow    = false;
    private int          mShowType           = 0;
    private String       mContactName        = "";
    private String       mContactPhone       = "";
    /**
     * Set by the contact nickname dialog or looked up at Complete; the contact save does not start
     * while it is empty.
     */
    private String       mContactNickname     = "";
    
    /**
     * Kept so a second Complete while a save runs does not start another task; see publishMyShow
     * and saveContactShowToLocal.
     */
    private SaveMyTask mSaveMyTask = null;
    private SaveContactShowToLocalTask mSaveContactShowToLocalTask = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView, since Android rejects window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.guide_setting_activity);
        
        mIntentOrigin = getIntent();
        mBackEnable = mIntentOrigin.getBooleanExtra(EXTRA_BACK_ENABLE, false);
        mMakeContactShow = mIntentOrigin.getBooleanExtra(EXTRA_MAKE_CONTACT_SHOW, false);
        mContactName = mIntentOrigin.getStringExtra(EXTRA_CONTACT_NAME);
        mContactPhone = mIntentOrigin.getStringExtra(EXTRA_CONTACT_PHONE);
        mShowType = getIntent().getIntExtra(EXTRA_SHOW_TYPE, 0);
        
        // If the JSON fails to parse, the exception is only logged and mShow stays null, so the
        // media extras below are used instead.
        if (mIntentOrigin.hasExtra(EXTRA_SHOW))
        {
            Intent intent = getIntent();
            String showString = intent.getStringExtra(EXTRA_SHOW);
            try {
                mShow = new ShowParser().parse(new JSONObject(showString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }        
        String imagePath = mIntentOrigin.getStringExtra(EXTRA_IMAGE_PATH);
        String imageMime = mIntentOrigin.getStringExtra(EXTRA_IMAGE_MIME);
        String videoPath = mIntentOrigin.getStringExtra(EXTRA_VIDEO_PATH);
        String videoPreview = mIntentOrigin.getStringExtra(EXTRA_VIDEO_PREVIEW);

        imagePath = Utils.setStringToBlankIfNull(imagePath);
        imageMime = Utils.setStringToBlankIfNull(imageMime);
        videoPath = Utils.setStringToBlankIfNull(videoPath);
        videoPreview = Utils.setStringToBlankIfNull(videoPreview);

        // A passed-in show keeps its own media; only a missing or unparsable one is replaced by a
        // Show built from the separate media extras.
        if (null == mShow)
        {
            mShow = new Show();
            mShow.setImageUrl(imagePath);
            mShow.setImageMime(imageMime);
            mShow.setVideoUrl(videoPath);
            mShow.setVideoSnapshotUrl(videoPreview);
        }
        
        mTextRingtone = (TextView)findViewById(R.id.text_ringtone);
        
        // Own-show mode preselects the device default ringtone, but only when its URI resolves to
        // an existing regular file and its title is readable; otherwise the ringtone sources stay
        // empty unless a passed-in show supplies one below.
        if (!mMakeContactShow)
        {
            Ringtone ringtone = RingtoneToolkit.getDefaultRingtone(
                    this.getApplicationContext());
            if (null != ringtone)
            {
                String ringtoneTitle = "";
                try {
                    // A failure here leaves the title empty, which in turn cancels the
                    // preselection below.
                    ringtoneTitle = ringtone.getTitle(
                        this.getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Uri ringtoneUri = RingtoneToolkit.getDefaultRingtoneUri(
                        this.getApplicationContext());
                String filePath = RingtoneToolkit.getAudioFilePath(
                        this.getApplicationContext(), ringtoneUri);
                Log.i(TAG, "ringtone uri:" + ringtoneUri);
                Log.i(TAG, "ringtone filePath:" + filePath);
                if (!TextUtils.isEmpty(filePath))
                {
                    File file = new File(filePath);
                    if (file.exists()
                        && file.isFile()
                        && !TextUtils.isEmpty(ringtoneTitle))
                    {
                        mUseDefaultRingtone = true;
                        mTextRingtone.setText(ringtoneTitle);
                        mRingtoneUrl = "";
                        mRingtoneFilePath = filePath;
                        mRingtoneName = ringtoneTitle;
                        mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                        mRingtoneRefid = 0;
                        
                        if (null != mRingtoneFilePath)
                        {
                            try {
                                // Milliseconds to whole seconds by integer division, e.g. 28500 ms
                                // gives 28; a failed read leaves the duration at 0.
                                mRingtoneDuration = RingtoneToolkit
                                        .getAudioDuration(mRingtoneFilePath) / 1000;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's extra decides this flag, replacing the value set while probing the default
        // ringtone above; without the extra it is false.
        mUseDefaultRingtone = getIntent().getBooleanExtra(EXTRA_USE_DEFALUT_SYSTEM_RINGTONE, false); 
        // A show handed on (GuideSelectRingtoneActivity) brings the ringtone chosen for it.
        if (mIntentOrigin.hasExtra(EXTRA_SHOW) && !TextUtils.isEmpty(mShow.getRingtoneUrl()))
        {
            // ShowUtil.isLocalFile picks which source field gets the show's ringtone and the other
            // is cleared, so the URL-first test at Complete sees the right one.
            boolean local = ShowUtil.isLocalFile(mShow.getRingtoneUrl());
            mRingtoneUrl = local ? "" : mShow.getRingtoneUrl();
            mRingtoneFilePath = local ? mShow.getRingtoneUrl() : "";
            mRingtoneName = mShow.getRingtoneTitle();
            mRingtoneMime = mShow.getRingtoneMime();
            mRingtoneDuration = mShow.getRingtoneDuration();
            mRingtoneRefid = mShow.getRingtoneRefId();
            mTextRingtone.setText(mRingtoneName);
        }
        
        mLayoutNickname = (LinearLayout)findViewById(R.id.layout_nickname);
        mLayoutLabel = (LinearLayout)findViewById(R.id.layout_label);
        mLayoutLabel.setOnClickListener(this);
        mLayoutRingtone = (LinearLayout)findViewById(R.id.layout_ringtone);
        mLayoutRingtone.setOnClickListener(this);
        // The nickname row stays tappable in contact mode or when the user lacks a login or a
        // nickname; otherwise it is hidden and the label row takes the top-row background and
        // padding, as it is now the first row.
        if (mMakeContactShow ||
                !GlobalManager.hasLogined()
                || !GlobalManager.hasNickname())
        {
            mLayoutNickname.setOnClickListener(this);
        }
        else
        {
            mLayoutNickname.setVisibility(View.GONE);
            int padding = getResources().getDimensionPixelSize(R.dimen.share_item_padding);
            mLayoutLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_top_bg_selector));
            mLayoutLabel.setPadding(padding, padding, padding, padding);
        }
        mTextNickname = (TextView)findViewById(R.id.text_nickname);
        mTextLabel = (TextView)findViewById(R.id.text_label);
        // Contact mode starts with an empty label and its own hint; own mode starts with the
        // default label string.
        if (mMakeContactShow)
        {
            mShowLabel = "";
            mTextLabel.setHint(getString(R.string.edit_contact_show_label_tip));
        }
        else
        {
            mTextLabel.setHint(getString(R.string.edit_label_tip));
            mShowLabel = getString(R.string.label_default);
        }
        mTextLabel.setText(mShowLabel);
        if (mMakeContactShow)
        {
            // Shows any nickname stored for this phone; this does not fill mContactNickname, which
            // Complete looks up separately.
            mNickname = NicknameManager.GetInstance().getNickname(mContactPhone);
        }
        else
        {
            // Own mode falls back to the nickname saved at a previous Complete under
            // CONFIG_GUIDE_INPUT_NICKNAME.
            mNickname = GlobalManager.getNickname();
            if (TextUtils.isEmpty(mNickname))
            {
                ConfigHelper ch = ConfigHelper.getInstance(
                        this.getApplicationContext());
                mNickname = ch.loadKey(ConfigHelper.CONFIG_GUIDE_INPUT_NICKNAME);
            }
        }
        mNickname = Utils.setStringToBlankIfNull(mNickname);
        mTextNickname.setText(mNickname);
        mBtnComplete = (Button)findViewById(R.id.btn_complete);
        mBtnComplete.setOnClickListener(this);
        
        // Analytics event for the own-show guide only.
        if (!mMakeContactShow)
            StatisticsUtils.logEvent(Utils.getContext(), "guide_set_nick_name_share");
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Analytics session tracking, paired with the call in onResume.
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    
        MobclickAgent.onResume(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_nickname:
        {
            // Contact mode edits mContactNickname through its own dialog; own mode edits
            // mNickname.
            if (mMakeContactShow)
                showEditContactNicknameDialog();
            else
                showEditNicknameDialog();
            break;
        }
        case R.id.layout_label:
        {
            showLabelInputDialog();
            break;
        }
        case R.id.layout_ringtone:
        {
            showEditRingtoneDialog();
            break;
        }
        case R.id.btn_complete:
        {
            // Checks run in order: nickname (own mode, and only while the row is visible), then a
            // ringtone source, then that a local file still exists. Each of these failures stops
            // before mShow is touched.
            if (mLayoutNickname.isShown() 
                    && !mMakeContactShow
                    && TextUtils.isEmpty(mNickname))
            {
                Utils.displayToast(getString(R.string.input_nickname),
                        Toast.LENGTH_SHORT);
            }
            else if (TextUtils.isEmpty(mRingtoneUrl)
                    && TextUtils.isEmpty(mRingtoneFilePath))
            {
                Utils.displayToast(R.string.set_ringtone_tip,
                        Toast.LENGTH_SHORT);
            }
            else
            {
                // A remote URL wins over a local path. The local file is checked again because it
                // may have gone since it was selected; if so, the user is sent toward the ringtone
                // search instead.
                if (!TextUtils.isEmpty(mRingtoneUrl))
                {
                    mShow.setRingtoneUrl(mRingtoneUrl);
                }
                else
                {
                    File file = new File(mRingtoneFilePath);
                    if (file.exists() && file.isFile())
                    {
                        mShow.setRingtoneUrl(mRingtoneFilePath);
                    }
                    else
                    {
                        alertToChooseRingtone();
                        break;
                    }
                }
                // Copies the rest of the selection; a refid of 0 and an empty label are passed
                // through as they are.
                mShow.setRingtoneTitle(mRingtoneName);
                mShow.setRingtoneMime(mRingtoneMime);
                mShow.setRingtoneDuration(mRingtoneDuration);
                mShow.setRingtoneRefId(mRingtoneRefid);
                mShow.setLabel(mShowLabel);
                
                if (!mMakeContactShow)
                {
                    // Saves the own nickname so onCreate can prefill it next time, then asks for a
                    // share option; the save itself waits for that result.
                    ConfigHelper ch = ConfigHelper.getInstance(
                            this.getApplicationContext());
                    ch.saveKey(ConfigHelper.CONFIG_GUIDE_INPUT_NICKNAME,
                            mNickname);
                    saveMyShow();
                }
                else
                {
                    // Looks up a stored nickname only for phones longer than 9 characters, e.g. an
                    // 11-digit mobile number qualifies and an 8-digit one does not; the local task
                    // applies the same length test before saving it.
                    if (TextUtils.isEmpty(mContactNickname)
                            && !TextUtils.isEmpty(mContactPhone)
                            && mContactPhone.length() > 9)
                    {
                        mContactNickname = NicknameManager.GetInstance().getNickname(mContactPhone);
                    }
                    
                    // Without a nickname the dialog opens, and Complete must be pressed again
                    // after it is filled.
                    if (TextUtils.isEmpty(mContactNickname))
                    {
                        showEditContactNicknameDialog();
                        break;
                    }
                    saveContactShow();
                }
            }
            break;
        }
        }        
    }
 
    /**
     * Runs on SaveMyTask's worker thread after any cropping, so mShow already carries the cropped
     * ringtone path and duration. The show JSON and nickname go to FileService; if serialization
     * throws, an empty show string is sent.
     */
    private void publishSetting()
    {
        if (null != mShow)
        {
            StatisticsUtils.logEvent(Utils.getContext(),
                    "guide_publish_show");
            String showJsonString = "";
            try {
                showJsonString = new ShowParser().toJSONObject(
                        mShow).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            Intent i = new Intent(getApplicationContext(), FileService.class);
            i.putExtra("show", showJsonString);
            i.putExtra("nickname", mNickname);
            i.setAction("com.dorviria.show.ACTION_GUIDE_TO_SETTING_MY_SHOW");
            getApplicationContext().startService(i);
        }
    }
    
    /**
     * Own nickname dialog. The field is prefilled with the global nickname, then overwritten by
     * mNickname when that is non-empty.
     */
    private void showEditNicknameDialog()
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.reset_nickname));

      View view = View.inflate(this, R.layout.edit_nickname_view, null);
      final EditText editText = (EditText)view.findViewById(R.id.edit_nickname);
      if (!TextUtils.isEmpty(GlobalManager.getNickname()))
          editText.setText(GlobalManager.getNickname());
      if (!TextUtils.isEmpty(mNickname))
          editText.setText(mNickname);
      builder.setView(view);

      builder.setNeutralButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Cancel sets the private mShowing flag, looked up on the dialog class's
                        // superclass, back to true so dismiss() really closes the dialog, since a
                        // rejected OK may have left it false. Exceptions are ignored.
                        Field field = dialog.getClass().getSuperclass()  
                            .getDeclaredField("mShowing");  
                        field.setAccessible(true);  
                        field.set(dialog,true);
                        dialog.dismiss();
                        Utils.hideKeyboard(getApplicationContext(), editText);
                    } catch (Exception e)
                    {
                    }
                }
            });

      builder.setPositiveButton(getString(R.string.ok),
            new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Trimmed input must be 2 to 30 characters: "A" fails with the length tip,
                    // "Al" passes. A rejection sets mShowing to false so the dismiss() below
                    // leaves the dialog open with the error shown.
                    String nickname = editText.getText().toString().trim();
                    // If the reflective lookup throws, the handler ends silently before the
                    // nickname is stored.
                    try {
                        Field field = dialog.getClass().getSuperclass()  
                                .getDeclaredField("mShowing");  
                        field.setAccessible(true);
                        if (TextUtils.isEmpty(nickname))
                        {
                            editText.setError(
                                    getResources().getString(
                                            R.string.input_nickname));
                            field.set(dialog, false);
                        }
                        else if (nickname.length() < 2 || nickname.length() > 30)
                        {
                            editText.setError(
                                    getResources().getString(
                                            R.string.input_nickname_error_tip));
                            field.set(dialog, false);
                        } 
                        else
                        {
                            field.set(dialog, true);
                            mTextNickname.setText(nickname);
                            mNickname = nickname;
                        }
                        dialog.dismiss();
                        Utils.hideKeyboard(getApplicationContext(), editText);
                    } catch (Exception e)
                    {
                    }
               }
            });
      Dialog dlg = builder.create();  
      dlg.show();
    }

    /**
     * Contact nickname dialog with the same 2-to-30-character rules and mShowing handling as the
     * own dialog, but a valid entry goes to mContactNickname and the row text; mNickname is left
     * alone.
     */
    private void showEditContactNicknameDialog()
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      String title = "";
      // The title template is formatted with the contact name; if formatting throws, the
      // unformatted template from the application context is used.
      try {
          if (TextUtils.isEmpty(mContactName))
              title = getString(R.string.set_contact_nickname_title);
          else
              title = String.format(getString(R.string.set_contact_nickname_title), mContactName);
      } catch (Exception e)
      {
          title = Utils.getContext().getString(
                  R.string.set_contact_nickname_title);
      }
      builder.setTitle(title);

      View view = View.inflate(this, R.layout.edit_nickname_view, null);
      final EditText editText = (EditText)view.findViewById(R.id.edit_nickname);
      // Prefills with the contact's name, not with any stored nickname.
      if (!TextUtils.isEmpty(mContactName))
          editText.setText(mContactName);
      builder.setView(view);

      builder.setNeutralButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Field field = dialog.getClass().getSuperclass()  
                                .getDeclaredField("mShowing");  
                        field.setAccessible(true);
                        field.set(dialog,true);
                        dialog.dismiss();
                        Utils.hideKeyboard(GuideSettingActivity.this, editText);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

      builder.setPositiveButton(getString(R.string.ok),
            new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String nickname = editText.getText().toString().trim();
                    try {
                        Field field = dialog.getClass().getSuperclass()  
                                .getDeclaredField("mShowing");  
                        field.setAccessible(true);
                        
                        if (TextUtils.isEmpty(nickname))
                        {
                            editText.setError(
                                    getResources().getString(
                                            R.string.input_nickname));
                            field.set(dialog, false);
                        }
                        else if (nickname.length() < 2 || nickname.length() > 30)
                        {
                            editText.setError(
                                    getResources().getString(
                                            R.string.input_nickname_error_tip));
                            field.set(dialog, false);
                        }
                        else
                        {
                            field.set(dialog, true);
                            mTextNickname.setText(nickname);
                            mContactNickname = nickname;
                        }
                        dialog.dismiss();
                        Utils.hideKeyboard(GuideSettingActivity.this, editText);
                    } catch (Exception e)
                    {
                    }
               }
            });
      Dialog dlg = builder.create();  
      dlg.show();
    }
    
    /**
     * Label dialog with no validation: on OK the trimmed text, even empty, replaces mShowLabel;
     * cancel only hides the keyboard.
     */
    private void showLabelInputDialog()
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.edit_label_title));

      View view = mInflater.inflate(R.layout.add_show_text_view, null);
      final EditText editText = (EditText)view.findViewById(R.id.edit_show);
      if (!TextUtils.isEmpty(mShowLabel))
          editText.setText(mShowLabel);
      builder.setView(view);

      builder.setNeutralButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.hideKeyboard(getApplicationContext(), editText);
                }
            });

      builder.setPositiveButton(getString(R.string.ok),
            new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String label = editText.getText().toString().trim();
                    mShowLabel = label;
                    mTextLabel.setText(mShowLabel);
                    Utils.hideKeyboard(getApplicationContext(), editText);         
               }
            });
      Dialog dlg = builder.create();  
      dlg.show();
    }
    
    /**
     * Item 0 opens LocalMusicSelectActivity (code 3) and item 1 opens RingtoneSearchActivity (code
     * 2); their results arrive in onActivityResult.
     */
    private void showEditRingtoneDialog()
    {
        String[] types = {
            getString(R.string.chooser_ringtone_system),
            getString(R.string.chooser_ringtone_gallery)
            };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_ringtone));
        builder.setItems(types,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                      if (whichButton == 0) {
                          Intent intent = new Intent(GuideSettingActivity.this,
                                  LocalMusicSelectActivity.class);
                          startActivityForResult(intent, REQUEST_CODE_SELECT_SYSTEM_RIGNTONE);
                      }
                      else if (whichButton == 1) {
                          Intent intent = new Intent(GuideSettingActivity.this,
                                  RingtoneSearchActivity.class);
                          startActivityForResult(intent, REQUST_CODE_SELECT_NETWORK_RINGTONE);
                      }
                  }
             }).create().show();
    }
    
    /**
     * Both modes go through the same share request; the mode only matters later, in
     * checkForPublishShow.
     */
    private void saveMyShow() {
        requestShareOption();
    }
    
    private void requestShareOption()
    {
        ShowUtil.requestShareOption(
                mShow, GuideSettingActivity.this);
    }
    
    /**
     * Reached once the share step is over, from onActivityResult or saveShowWithShare. Own mode
     * passes publish=true, though SaveMyTask still skips the upload without a login and a
     * nickname.
     */
    private void checkForPublishShow() {
        if (mMakeContactShow)
        {
            publishContactShow();
        }
        else
        {
            publishMyShow(true);
        }        
    }

    /**
     * An AsyncTask executes at most once, so a finished task is replaced by a new one while a
     * running task is left alone, which keeps repeated calls from saving twice at the same time.
     */
    private void publishMyShow(boolean publish)
    {
        if (null == mSaveMyTask)
        {
            mSaveMyTask = new SaveMyTask(
                    this.getApplicationContext(), publish);
            mSaveMyTask.execute(new String[0]);
        }
        else if (mSaveMyTask.getStatus() == AsyncTask.Status.PENDING)
        {
            mSaveMyTask.execute(new String[0]);
        }
        else if (mSaveMyTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            mSaveMyTask = new SaveMyTask(
                    this.getApplicationContext(), publish);
            mSaveMyTask.execute(new String[0]);
        }            
    }
    
    /**
     * Starts the remote SaveContactShowTask under the same run-once guard, then the local save
     * regardless of the remote task's state. Both work on mShow, and both may end the activity
     * with a result.
     */
    private void publishContactShow()
    {
        if (null == mSaveContactShowTask)
        {
            mSaveContactShowTask = new SaveContactShowTask(this,
                    mNickname,
                    mContactPhone,
                    mContactNickname,
                    mContactName,
                    mShow,
                    mSaveContactShowListener);
            mSaveContactShowTask.execute(new Void[0]);
        }
        else if (mSaveContactShowTask.getStatus() == AsyncTask.Status.PENDING)
        {
            mSaveContactShowTask.execute(new Void[0]);
        }
        else if (mSaveContactShowTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            mSaveContactShowTask = new SaveContactShowTask(this,
                    mNickname,
                    mContactPhone,
                    mContactNickname,
                    mContactName,
                    mShow,
                    mSaveContactShowListener);
            mSaveContactShowTask.execute(new Void[0]);
        }
        saveContactShowToLocal();
    }
    
    /**
     * Saves the user's own show: checks or crops a local ringtone, stores a copy with ShowManager,
     * optionally publishes, and sets a local ringtone as the system default; an empty result means
     * success.
     */
    private class SaveMyTask extends AsyncTask<String, Void, String>
    {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private ProgressDialog mProgressDlg = null;
        private Context context = null;
        private boolean publish = false;
        
        public SaveMyTask(Context context, boolean publish)
        {
            this.context = context;
            this.publish = publish;
        }
        
        @Override
        protected String doInBackground(String... params) {
            // Empty means success; the only non-empty value set here is the unreadable-ringtone
            // message.
            String error = "";
            
            String ringtoneTempLocalPath = "";
            String videoUrl = mShow.getVideoUrl();
            String videoSnapshotUrl = mShow.getVideoSnapshotUrl();
            String imageUrl = mShow.getImageUrl();
            String imageMime = mShow.getImageMime();
            String ringtoneUrl = mShow.getRingtoneUrl();
            String ringtoneName = mShow.getRingtoneTitle();
            String ringtoneMime = mShow.getRingtoneMime();
            long ringtoneDuration = mShow.getRingtoneDuration();

            if (!TextUtils.isEmpty(ringtoneUrl))
            {
                String ringtoneUrlToLower = ringtoneUrl.toLowerCase();
                // A URL that does not start with "http:" or "https:" is treated as a local file
                // path and must exist. Otherwise the task fails with the "unable to read" message, which
                // onPostExecute recognises by comparing strings.
                if (!ringtoneUrlToLower.startsWith("http:") && !ringtoneUrlToLower.startsWith("https:"))
                {
                    ringtoneTempLocalPath = ringtoneUrl;
                   if (!FileToolkit.checkFileIsExist(new File(ringtoneTempLocalPath)))
                   {
                       error = getString(R.string.alert_unable_to_read_system_ringtone);
                       return error;
                   }
                   else
                   {
                       // Only a default-ringtone choice longer than 40 seconds is cut, e.g. a
                       // 95-second ringtone becomes its first 40 seconds. The cut file replaces
                       // the original only when its measured duration is above 0; any failure
                       // keeps the original.
                       if (mUseDefaultRingtone && ringtoneDuration > 40)
                       {
                           String cropRingtoneFilePath = RingtoneToolkit.CropFirst40SecondsSection(
                                   context, ringtoneUrl, ringtoneName);
                           if (!TextUtils.isEmpty(cropRingtoneFilePath))
                           {
                               File destFile = new File(cropRingtoneFilePath);
                               if (destFile.exists() && destFile.isFile())
                               {
                                   try {
                                       long duration = RingtoneToolkit.getAudioDuration(cropRingtoneFilePath);
                                       if (duration > 0)
                                       {
                                           duration = duration / 1000;
                                           ringtoneTempLocalPath = cropRingtoneFilePath;
                                           // The local ringtoneUrl and ringtoneDuration and the
                                           // shared mShow are switched to the cropped file, so
                                           // mMyShow below takes the cropped duration.
                                           ringtoneUrl = cropRingtoneFilePath;
                                           ringtoneDuration = duration;
                                           mShow.setRingtoneDuration(duration);
                                           mShow.setRingtoneUrl(ringtoneTempLocalPath);
                                       }
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   }
                               }
                           }
                       }
                   }
                }
            }
            
            // A new Show holding the copied values is what ShowManager stores. For a video show
            // its image URL becomes the snapshot; status 1 and mine=true are set, and the share
            // choice is carried over.
            Show mMyShow = new Show();
            mMyShow.setRingtoneUrl(ringtoneUrl);
            mMyShow.setRingtoneTitle(ringtoneName);
            mMyShow.setRingtoneDuration(ringtoneDuration);
            mMyShow.setRingtoneMime(ringtoneMime);
            mMyShow.setImageUrl(imageUrl);
            mMyShow.setImageMime(imageMime);
            mMyShow.setVideoUrl(videoUrl);
            if (!TextUtils.isEmpty(videoUrl))
                mMyShow.setImageUrl(videoSnapshotUrl);
            mMyShow.setLabel(mShow.getLabel());
            mMyShow.setStatus(1);
            mMyShow.setMine(true);
            mMyShow.setShare(mShow.getShare());
            
            // Uploading needs a login and a nickname; otherwise the show is only stored locally.
            // onPreExecute tests the same condition to choose its message.
            if (publish && GlobalManager.hasLogined() && GlobalManager.hasNickname())
                publishSetting();
            ShowManager.GetInstance().replaceShow(mMyShow);
            // The blur image is made from the original image URL, not from the video snapshot
            // substituted above.
            FileToolkit.SaveBlurImage(imageUrl, Utils.getContext());

            // Only local ringtones, cropped or not, become the system default here; a remote URL
            // leaves ringtoneTempLocalPath empty.
            if (!TextUtils.isEmpty(ringtoneTempLocalPath))
            {
               File file = new File(ringtoneTempLocalPath);
               if (null != file && file.exists() && file.isFile())
               {
                   RingtoneToolkit.setSystemDefaultRingtone(
                           getApplicationContext(),
                           ringtoneTempLocalPath,
                           ringtoneMime,
                           ringtoneName);
               }
            }
            return error;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Dismissal is guarded because it throws IllegalArgumentException once the activity's
            // window is gone.
            if (null != mProgressDlg)
            {
                try {
                    mProgressDlg.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // Success opens MainActivity and finishes; the unreadable-ringtone message is matched
            // by its text and leads to the ringtone search offer.
            if (TextUtils.isEmpty(result))
            {
                gotoMainActivity();
            }
            else
            {
                if (getString(R.string.alert_unable_to_read_system_ringtone).equals(result))
                {
                    alertToChooseRingtone();
                }
                else
                {
                    Toast.makeText(GuideSettingActivity.this,
                            result, Toast.LENGTH_LONG);
                }
            }
        }
        
        @Override
        protected void onPreExecute() {
            String message = "";
            // Same condition as in doInBackground, checked on the UI thread before the work
            // starts.
            if (publish && GlobalManager.hasLogined() && GlobalManager.hasNickname())
            {
                message = context.getString(R.string.save_my_show_waiting);
            }
            else
            {
                message = context.getString(R.string.save_my_show_to_local_waiting);
            }
            mProgressDlg = ProgressDialog.show(
                    GuideSettingActivity.this,
                    GuideSettingActivity.this.getString(R.string.title_my_show), 
                    message);
            // Not cancelable, so the user waits for the save to end.
            mProgressDlg.setCancelable(false);
            
        }
    }
    
    /**
     * Remote contact save, guarded like the other tasks in publishContactShow.
     */
    private SaveContactShowTask mSaveContactShowTask = null;
    /**
     * Result of the remote contact save. Failure shows the error text; success shows a message
     * with the contact name (or a generic contact title), returns the phone, name and show JSON
     * carrying the caller's show type, and finishes.
     */
    private SaveContactShowTask.OnResultListener mSaveContactShowListener =
            new SaveContactShowTask.OnResultListener()
    {
        @Override
        public void onResult(boolean success, String error, Show show) {
            if (!success)
            {
                Utils.displayToast(error, Toast.LENGTH_SHORT);
            }
            else
            {
                String message = "";
                if (TextUtils.isEmpty(mContactName))
                    message = Utils.getContext().getString(R.string.title_contact)
                        + Utils.getContext().getString(R.string.save_contact_show_success);
                else
                    message = mContactName
                        + Utils.getContext().getString(R.string.save_contact_show_success);
                Utils.displayToast(message, 
                        Toast.LENGTH_SHORT);
                
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CONTACT_PHONE, mContactPhone);
                intent.putExtra(EXTRA_CONTACT_NAME, mContactName);
                if (null != show)
                {
                    show.setType(mShowType);
                    try {
                        String showJsonString = new ShowParser().toJSONObject(
                                show).toString();
                        intent.putExtra(EXTRA_SHOW, showJsonString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };
    
    /**
     * Marked for API level 5, where onBackPressed first exists. Back does nothing unless enabled;
     * in contact mode it asks for confirmation first.
     */
    @TargetApi(5)
    @Override
    public void onBackPressed() {
        if (mBackEnable)
        {
            if (mMakeContactShow)
                showBackConfirmDialog();
            else
                super.onBackPressed();
        }
    }
    
    /**
     * Handles back at key-down: disabled back and contact mode consume the key, the latter after
     * showing the confirmation; own mode passes it on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mBackEnable)
            {
                return true;
            }
            else if (!mMakeContactShow)
            {
                return super.onKeyDown(keyCode, event);
            }
            else
            {
                showBackConfirmDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * OK finishes without setting a result, so the caller gets RESULT_CANCELED; cancel just closes
     * the dialog.
     */
    private void showBackConfirmDialog()
    {
        String title = getString(R.string.prompt);
        String message = getString(R.string.edit_contact_show_back_tip);
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);

        Utils.showMessageDialog(this, title, message, ok, cancel,
                new Utils.OnDialogDismissListener() {

                    @Override
                    public void onOk() {
                        GuideSettingActivity.this.finish();
                    }
                }, 
                new Utils.OnDialogDismissListener() {

                    @Override
                    public void onOk() {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * The share result is handled whatever its result code. A share option parsed from the "share"
     * extra is stored on mShow and the save starts; a cancel, a missing extra or a parse error
     * still starts the save, without one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == ShareActivity.REQUEST_CODE_SHARE_SHOW)
        {
            boolean successShare = false;
            
            if (resultCode == RESULT_OK)
            {
                String extraShare = data.getStringExtra("share");
                if (!TextUtils.isEmpty(extraShare))
                {
                    ShowShareParser parser =
                            new ShowShareParser();
                    
                    try {
                        saveShowWithShare(
                                parser.parse(new JSONObject(extraShare)));
                        successShare = true;
                    } catch (Exception e) {
                    }
                }
            }
            
            if (!successShare)
            {
                checkForPublishShow();
            }
        }
        else if (resultCode == RESULT_OK)
        {
            if (requestCode == REQUEST_CODE_SELECT_SYSTEM_RIGNTONE)
            {   
                // Local pick: the picked URI is resolved to a file path, which must exist.
                if (null != data)
                {
                    Uri pickedRingtoneUri = data.getParcelableExtra(
                            RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    Log.i(TAG, "pickedRingtoneUri:" + pickedRingtoneUri);
                    String filePath = RingtoneToolkit.getAudioFilePath(
                            getApplicationContext(), pickedRingtoneUri);
                    Log.i(TAG, "ringtone uri:" + pickedRingtoneUri);
                    Log.i(TAG, "ringtone filePath:" + filePath);
                    
                    File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
                    if (null == file || !file.exists())
                    {
                        Utils.displayToast(R.string.select_ringtone_nonexistent, Toast.LENGTH_SHORT);
                        return;
                    }
                    
                    // Falls back to the file's own name when the URI gives no display name.
                    String fileName = RingtoneToolkit.getAudioFileName(
                            getApplicationContext(),
                            pickedRingtoneUri);
                    if (TextUtils.isEmpty(fileName))
                    {
                        fileName = file.getName();
                    }

                    // -1 marks an unreadable duration, which is reported like a missing file.
                    int duration = -1;
                    if (!TextUtils.isEmpty(filePath))
                    {
                        try {
                            duration = RingtoneToolkit
                                    .getAudioDuration(filePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    if (duration < 0)
                    {
                        Utils.displayToast(R.string.select_ringtone_nonexistent, Toast.LENGTH_SHORT);
                        return;
                    }
                    
                    // Integer division, e.g. 10900 ms gives 10, so a 10.9-second file skips the
                    // editing branch below.
                    duration = duration / 1000;
                    Log.i(TAG, "ringtone duration:" + duration);
                    
                    // Ringtones over 10 seconds either go to the clip editor or are size-checked.
                    // The extension is the text after the last dot, compared case-sensitively, so
                    // "tone.mp3" is edited while "tone.MP3" or "tone.ogg" is accepted as is when
                    // at most 5 MB (5 * 1024 * 1024 = 5242880 bytes).
                    if (duration > 10)
                    {
                        long size = file.length();
                        String extension = "";
                        String[] components = filePath.split("\\.");
                        if (components.length > 1)
                        {
                            extension = components[components.length - 1].toString();
                        }
                        
                        if (!TextUtils.isEmpty(extension)
                            && (extension.equals("mp3")
                                || extension.equals("3gpp") 
                                || extension.equals("3gp") 
                                || extension.equals("amr")
                                || extension.equals("amr") 
                                || extension.equals("wav")))
                        {   
                            Intent intent = new Intent(this,
                                    RingtoneEditActivity.class);
                            intent.putExtra("ringtone_path", filePath);
                            intent.putExtra("ringtone_name", fileName);
                            startActivityForResult(intent, REQUEST_CODE_EDIT_SYSTEM_RIGNTONE);
                        }
                        else
                        {
                            if (size > 5 * 1024 * 1024)
                            {
                                Utils.displayToast(R.string.select_ringtone_oversize, Toast.LENGTH_SHORT);
                            }
                            else
                            {
                                // Accepting a file first deletes the previous selection if it was
                                // a temp file, then switches to a local source and clears the URL
                                // and refid.
                                mUseDefaultRingtone = false;
                                deleteTempFile(mRingtoneFilePath);
                                
                                mRingtoneFilePath = filePath;
                                mRingtoneUrl = "";
                                mRingtoneName = fileName;
                                mRingtoneDuration = duration;
                                mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                                mRingtoneRefid = 0;
                                mTextRingtone.setText(mRingtoneName);
                            }
                        }                       
                    }
                    else
                    {
                        // Ringtones of 10 seconds or less are accepted without editing or a size
                        // check.
                        mUseDefaultRingtone = false;
                        deleteTempFile(mRingtoneFilePath);

                        mRingtoneFilePath = filePath;
                        mRingtoneUrl = "";
                        mRingtoneName = fileName;
                        mRingtoneDuration = duration;
                        mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                        mRingtoneRefid = 0;
                        mTextRingtone.setText(mRingtoneName);
                    }
                }
            }
            else if (requestCode == REQUEST_CODE_EDIT_SYSTEM_RIGNTONE)
            {
                // Clip editor result. A duration below 1 is measured from the file instead, e.g. a
                // missing extra gives 0 and then 23400 ms becomes 23 seconds. The old temp file is
                // deleted only once the new file is confirmed.
                String filePath = data.getStringExtra("ringtone_path");
                String fileName = data.getStringExtra("ringtone_name");
                long duration = data.getIntExtra("ringtone_duration", 0);
                
                boolean success = false;
                if (!TextUtils.isEmpty(filePath))
                {
                    File file = new File(filePath);
                    if (file.exists() && file.isFile())
                    {
                        deleteTempFile(mRingtoneFilePath);
                        if (duration < 1)
                        {
                            try {
                                duration = RingtoneToolkit
                                        .getAudioDuration(file) / 1000;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        mUseDefaultRingtone = false;
                        mRingtoneFilePath = filePath;
                        mRingtoneUrl = "";
                        mRingtoneName = fileName;
                        mRingtoneDuration = duration;
                        mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                        mRingtoneRefid = 0;
                        mTextRingtone.setText(mRingtoneName);
                        success = true;
                    }
                }
                
                // A missing or non-file path keeps the previous selection and shows the clip
                // failure tip.
                if (!success)
                {
                    Utils.displayToast(R.string.select_ringtone_to_clip_failed, Toast.LENGTH_SHORT);
                }
            }
            else if (requestCode == REQUST_CODE_SELECT_NETWORK_RINGTONE)
            {
                if (null != data)
                {
                    // "ringtone" carries a remote RingtoneInfo: its URL becomes the source and, if
                    // the audio is not yet cached in DIR_SHOW_AUDIO under the URL's MD5 and its
                    // name, FileService is asked to download it.
                    if (data.hasExtra("ringtone"))
                    {
                        RingtoneInfo ringtoneInfo = null;
                        String ringtoneInfoString = data.getStringExtra(
                                "ringtone");
                        try {
                            ringtoneInfo = new RingtoneInfoParser()
                                    .parse(new JSONObject(ringtoneInfoString));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (null != ringtoneInfo
                                && !TextUtils.isEmpty(ringtoneInfo.getUrl()))
                        {
                            mUseDefaultRingtone = false;
                            deleteTempFile(mRingtoneFilePath);
                            
                            mRingtoneFilePath = "";
                            mRingtoneUrl = ringtoneInfo.getUrl();
                            mRingtoneName = ringtoneInfo.getName();
                            mRingtoneDuration = ringtoneInfo.getDuration();
                            mRingtoneMime = ringtoneInfo.getMime();
                            mRingtoneRefid = ringtoneInfo.getId();
                            mTextRingtone.setText(ringtoneInfo.getName());
                            
                            FileToolkit ft = new FileToolkit(
                                    FileToolkit.DIR_SHOW_AUDIO);
                            // The URL's MD5 is the cache file id; the local contact task uses the
                            // same scheme.
                            String md5 = FileToolkit.calculateMd5(mRingtoneUrl);
                            if (!ft.isExist(md5,
                                    mRingtoneName))
                            {
                                Intent intent = new Intent(this,
                                        FileService.class);
                                intent.putExtra("url", mRingtoneUrl);
                                intent.putExtra("fid", md5);
                                intent.putExtra("name", mRingtoneName);
                                intent.putExtra("mime", mRingtoneMime);
                                intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
                                intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                                startService(intent);
                            }
                        }
                        else
                        {
                            Utils.displayToast(R.string.select_ringtone_failed, Toast.LENGTH_SHORT);
                        }
                    }
                    else if (data.hasExtra(BaiduMusicSearchActivity.EXTRA_BAIDU_MUSIC))
                    {
                        RingtoneInfo ringtoneInfo = null;
                        String ringtoneInfoString = data.getStringExtra(
                                BaiduMusicSearchActivity.EXTRA_BAIDU_MUSIC);
                        try {
                            ringtoneInfo = new RingtoneInfoParser()
                                    .parse(new JSONObject(ringtoneInfoString));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        if (null != ringtoneInfo
                                && !TextUtils.isEmpty(ringtoneInfo.getUrl()))
                        {
                            String filePath = ringtoneInfo.getUrl();
                            String fileName = ringtoneInfo.getName(); 
                            Log.i(TAG, "ringtone filePath:" + filePath);
                            Log.i(TAG, "ringtone fileName:" + fileName);
                            
                            File file = new File(filePath);
                            if (!file.exists())
                            {
                                Utils.displayToast(R.string.download_baidu_music_failed, Toast.LENGTH_SHORT);
                                return;
                            }

                            int duration = -1;
                            if (!TextUtils.isEmpty(filePath))
                            {
                                try {
                                    duration = RingtoneToolkit
                                            .getAudioDuration(filePath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            
                            if (duration < 0)
                            {
                                Utils.displayToast(R.string.audio_exceptional, Toast.LENGTH_SHORT);
                                file.delete();
                                return;
                            }
                            
                            // 40999 ms gives 40, which is accepted without the clip editor.
                            duration = duration / 1000;
                            Log.i(TAG, "ringtone duration:" + duration);
                            
                            // Over 40 seconds goes to the clip editor with an extra flag marking
                            // this source; otherwise the file is used as is.
                            if (duration > 40)
                            {
                                Intent intent = new Intent(this,
                                        RingtoneEditActivity.class);
                                intent.putExtra("ringtone_path", filePath);
                                intent.putExtra("ringtone_name", fileName);
                                intent.putExtra("is_baidu_music", true);
                                startActivityForResult(intent, REQUEST_CODE_EDIT_SYSTEM_RIGNTONE);
                            }
                            else
                            {
                                mUseDefaultRingtone = false;
                                deleteTempFile(mRingtoneFilePath);
                                
                                mRingtoneFilePath = filePath;
                                mRingtoneUrl = "";
                                mRingtoneName = fileName;
                                mRingtoneDuration = duration;
                                mRingtoneMime = FileToolkit.getMimeType(mRingtoneFilePath);
                                mRingtoneRefid = 0;
                                mTextRingtone.setText(mRingtoneName);
                            }                            
                        }
                        else
                        {
                            Utils.displayToast(R.string.download_baidu_music_failed, Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Ignored when mShow is null; otherwise the share choice is stored before saving.
     */
    private void saveShowWithShare(ShowShare share) 
    {
        if (null != mShow)
        {
            mShow.setShare(share);
            checkForPublishShow();
        }
    }
    
    /**
     * Deletes only paths starting with DIR_SHOW_TEMP, so a user's own music or a system ringtone
     * used as the source is never removed; empty paths are ignored.
     */
    private void deleteTempFile(String filePath)
    {
        if (!TextUtils.isEmpty(filePath)
                && filePath.startsWith(FileToolkit.DIR_SHOW_TEMP))
        {
            File oldFile = new File(filePath);
            if (oldFile.exists())
            {
                try {
                    oldFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Finishes this screen so back from MainActivity does not return to it.
     */
    private void gotoMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Tells the user the ringtone cannot be read; its single button opens RingtoneSearchActivity
     * under the network request code.
     */
    private void alertToChooseRingtone()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert);
        builder.setMessage(R.string.alert_unable_to_read_system_ringtone);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(GuideSettingActivity.this,
                                RingtoneSearchActivity.class);
                        startActivityForResult(intent, REQUST_CODE_SELECT_NETWORK_RINGTONE);
                    }
                });
        builder.create().show();
    }
    
    /**
     * Same share request as saveMyShow; publishContactShow runs after the share result.
     */
    private void saveContactShow()
    {
        requestShareOption();
    }
    
    /**
     * Same run-once guard as publishMyShow, for the local contact save.
     */
    private void saveContactShowToLocal()
    {   
        if (null == mSaveContactShowToLocalTask)
        {
            mSaveContactShowToLocalTask = new SaveContactShowToLocalTask(
                    GuideSettingActivity.this,
                    mContactPhone, mContactNickname, mContactName, mShow);
            mSaveContactShowToLocalTask.execute(new String[0]);
        }
        else if (mSaveContactShowToLocalTask.getStatus() == AsyncTask.Status.PENDING)
        {
            mSaveContactShowToLocalTask.execute(new String[0]);
        }
        else if (mSaveContactShowToLocalTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            mSaveContactShowToLocalTask = new SaveContactShowToLocalTask(
                    GuideSettingActivity.this,
                    mContactPhone, mContactNickname, mContactName, mShow);
            mSaveContactShowToLocalTask.execute(new String[0]);
        }    
    }
        
    /**
     * Saves a contact's show on the device: stores the nickname, records the show with
     * ShowManager, and either sets the contact's ringtone now or hands image and audio downloads
     * to FileService with the contact id.
     */
    private class SaveContactShowToLocalTask extends AsyncTask<String, Void, String>
    {
        private ProgressDialog mProgressDlg = null;
        private Context context = null;
        private String  contactName = "";
        private String  contactNickname = "";
        private String  contactPhone = "";
        /**
         * This is the activity's mShow itself, so the changes below also reach the object held by
         * SaveContactShowTask.
         */
        private Show contactShow = null;
        
        public SaveContactShowToLocalTask(Context context,
                String contactPhone, String contactNickname,
                String contactName, Show show)
        {
            this.context = context;
            this.contactName = contactName;
            this.contactNickname = contactNickname;
            this.contactPhone = contactPhone;
            this.contactShow = show;
        }
        
        @Override
        protected String doInBackground(String... params) {
            String error = "";
            
            // The nickname is stored only with a non-empty phone longer than 9 characters.
            if (!TextUtils.isEmpty(contactNickname)
                    && !TextUtils.isEmpty(contactPhone))
            {
                if (contactPhone.length() > 9)
                {
                    NicknameManager.GetInstance().addNickname(contactNickname,
                            contactPhone);
                }
            }
            
            // A null show is the only failure set here; onPostExecute shows its message.
            if (null == contactShow)
            {
                error = context.getString(R.string.show_info_error);
            }
            else
            {
                if (!TextUtils.isEmpty(contactShow.getVideoUrl()))
                {
                    contactShow.setImageUrl(contactShow.getVideoSnapshotUrl());
                }
                contactShow.setStatus(1);
                contactShow.setMobile(contactPhone);
                
                // The owner name comes from the activity's current mContactNickname, falling back
                // to the contact name.
                User owner = new User();
                if (TextUtils.isEmpty(mContactNickname))
                {
                    owner.setName(mContactName);
                }
                else
                {
                    owner.setName(mContactNickname);
                }
                owner.setPhone(contactPhone);
                contactShow.setOwner(owner);

                ShowManager.GetInstance().replaceShow(contactShow);
                ContactManager cm = ContactManager.GetInstance();
                // Stays 0 without a phone, and the ringtone assignments below need an id above 0.
                long contactId = 0;
                if (!TextUtils.isEmpty(contactPhone))
                    contactId = cm.getContactIdByMobile(
                        getApplicationContext(), contactPhone);
                
                // Remote images not yet cached in DIR_SHOW_IMAGE are downloaded by FileService;
                // cached or local images get their blur image made right away.
                String url = contactShow.getImageUrl();
                if (!TextUtils.isEmpty(url))
                {
                    String urlToLowerCase = url.toLowerCase();
                    if (urlToLowerCase.startsWith("http:") || urlToLowerCase.startsWith("https:"))
                    {
                        String fid = FileToolkit.calculateMd5(url);
                        FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_IMAGE);
                        if (!ft.isExist(fid, ""))
                        {
                            Intent intent = new Intent(getApplicationContext(), FileService.class);
                            intent.putExtra("url", contactShow.getImageUrl());
                            intent.putExtra("fid", fid);
                            intent.putExtra("name", "");
                            intent.putExtra("contactId", contactId);
                            intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_IMAGE);
                            intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                            getApplicationContext().startService(intent);
                        }
                        else
                        {
                            FileToolkit.SaveBlurImage(url, Utils.getContext());
                        }
                    }
                    else
                    {
                        FileToolkit.SaveBlurImage(url, Utils.getContext());
                    }
                }
                
                // Remote ringtones not yet cached are downloaded with the contact id attached; a
                // cached one, or an existing local file, is set as the contact's ringtone when the
                // contact id is above 0.
                url = contactShow.getRingtoneUrl();
                if (!TextUtils.isEmpty(url))
                {
                    String urlToLowerCase = url.toLowerCase();
                    if (urlToLowerCase.startsWith("http:") || urlToLowerCase.startsWith("https:"))
                    {
                        FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
                        String fid = FileToolkit.calculateMd5(url);
                        if (!ft.isExist(fid, contactShow.getRingtoneTitle()))
                        {
                            Intent intent = new Intent(getApplicationContext(), FileService.class);
                            intent.putExtra("url", url);
                            intent.putExtra("fid", fid);
                            intent.putExtra("name", contactShow.getRingtoneTitle());
                            intent.putExtra("mime", contactShow.getRingtoneMime());
                            intent.putExtra("contactId", contactId);
                            intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
                            intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                            getApplicationContext().startService(intent);
                        }
                        else 
                        {
                            if (contactId > 0)
                            {
                                String filePath = ft.getPath(fid, contactShow.getRingtoneTitle());
                                RingtoneToolkit.setContactRingtone(
                                        getApplicationContext(),
                                        contactId,
                                        filePath,
                                        contactShow.getRingtoneMime(),
                                        contactShow.getRingtoneTitle());
                            }
                        }
                    }
                    else
                    {
                        File file = new File(url);
                        if (file != null && file.exists() && file.isFile())
                        {
                            if (contactId > 0)
                            {
                                RingtoneToolkit.setContactRingtone(
                                        getApplicationContext(),
                                        contactId,
                                        url,
                                        contactShow.getRingtoneMime(),
                                        contactShow.getRingtoneTitle());
                            }
                        }
                    }
                }
            }
            return error;
        } 
        
        @Override
        protected void onPostExecute(String result) {
            if (null != mProgressDlg)
            {
                try {
                    mProgressDlg.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            
            // Success: analytics event, a toast naming the contact if known, and a result intent
            // with phone, name and show JSON carrying the caller's show type; any error text is
            // shown as a toast instead.
            if (TextUtils.isEmpty(result))
            {
                StatisticsUtils.logEvent(Utils.getContext(), "local_set_contact_show");
                
                String message = "";
                if (TextUtils.isEmpty(contactName))
                    message = context.getString(R.string.save_contact_show_to_local_success);
                else
                    message = String.format(context.getString(R.string.save_one_contact_show_to_local_success), contactName);
                
                Utils.displayToast(
                        message, 
                        Toast.LENGTH_SHORT);
                
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CONTACT_PHONE, mContactPhone);
                intent.putExtra(EXTRA_CONTACT_NAME, contactName);
                if (null != contactShow)
                {
                    contactShow.setType(mShowType);
                    contactShow.setStatus(1);
                    try {
                        String showJsonString = new ShowParser().toJSONObject(
                                contactShow).toString();
                        intent.putExtra(EXTRA_SHOW, showJsonString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            else
            {
                Utils.displayToast(result, Toast.LENGTH_SHORT);
            }
        }
        
        @Override
        protected void onPreExecute() {
            // Non-cancelable progress dialog shown while the local save runs.
            mProgressDlg = ProgressDialog.show(
                    GuideSettingActivity.this,
                    GuideSettingActivity.this.getString(R.string.contact_show), 
                    GuideSettingActivity.this.getString(R.string.save_my_show_to_local_waiting));
            mProgressDlg.setCancelable(false);
        } 
    }
}
