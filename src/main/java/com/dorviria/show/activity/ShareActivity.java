/*
 * Lets the user choose how a show is shared (SMS, timeline, the Sina and Tencent sites, forcing
 * upload on mobile data) and returns those choices to the caller, with the options locked until
 * the user is logged in. onCreate restores the last-used choices from ConfigHelper. When logged
 * out, it masks the options so the submit button leads to the login and nickname screens, and
 * onActivityResult unlocks them once both succeed. A site account is bound on demand, through
 * SinaWeiboActivity or a Tencent SDK login followed by BindWeiboTask (TencentWeiboActivity when
 * that sign-in fails). SaveShowTask uploads a
 * show's local media, creates it on the server and seeds the local caches and ringtones, while
 * ShareTask posts share options for an existing show id. Both tasks write shared fields such as
 * mIntent, the layouts and mHasPublish on the UI thread when they finish.
 */
package com.dorviria.show.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.buss.BindWeiboTask;
import com.dorviria.show.buss.BlockContactManager;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.NicknameManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.buss.UploadFileManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Contact;
import com.dorviria.show.types.GalleryInfo;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.types.Show;
import com.dorviria.show.types.VideoInfo;
import com.dorviria.show.util.ConfigHelper;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;
import com.dorviria.show.util.tencent.TencentAuthoSharePreference;
import com.dorviria.show.util.tencent.TencentWeiboManager;
import com.dorviria.show.util.weibo.AuthoSharePreference;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.weibo.oauthv2.OAuthV2;

import im.momo.show.interfaces.MomoShow;
import im.momo.show.interfaces.MomoShowFactory;
import im.momo.show.interfaces.ShowException;
import im.momo.show.interfaces.parsers.json.post.ShowShareParser;
import im.momo.show.interfaces.types.post.ShowCreate;
import im.momo.show.interfaces.types.post.ShowShareBuilder;
import im.momo.show.utils.ShowSaver;
import im.momo.show.utils.android.DeviceUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = "ShareActivity";
    /**
     * Result-intent key for the show JSON. onCreate reads the incoming show with the literal
     * "show", which equals this key, so the value round-trips under one name.
     */
    public static final String EXTRA_SHOW = "show";
    /**
     * Result-intent key for the share options. On submit while logged in, ShowShareParser
     * serializes a ShowShareBuilder into a JSON string stored under this key.
     */
    public static final String EXTRA_SHARE = "share";
    public static int REQUEST_CODE_SHARE_SHOW = 9;
    
    private Context mContext;
    /**
     * Raw show JSON from the launching intent. It is never parsed here, only echoed back under
     * EXTRA_SHOW when submit returns a result.
     */
    private String mShowJSON;
    /**
     * Show that SaveShowTask publishes; it starts null. checkForPublishShow reads its video URL
     * directly on non-Wi-Fi connections, so it must be non-null before that runs.
     */
    private Show mShow = null;
    /**
     * Option checkboxes. onClick reads all their states at once, and on submit they become the
     * share builder's flags; ConfigHelper holds their last-used values between sessions.
     */
    private CheckBox mCheckSendSms2Friend;
    private CheckBox mCheckPush2TimeLine;
    private CheckBox mCheckShare2Sina;
    private CheckBox mCheckShare2Tencent;
    private CheckBox mCheckMobileNetworkForce;

    
    
    /**
     * Whether the SMS row is offered. onCreate forces it to false before building the layout, and
     * SaveShowTask.onPostExecute picks the row backgrounds from it.
     */
    private boolean mIsShowSendSmsCheck = true;
    /**
     * Passed to SaveShowTask. True publishes the user's own show (no contact data, system default
     * ringtone); false publishes for a contact, which needs a nickname and phone.
     */
    private boolean mIsMyShow = false;
    private String mContactMobile = "";
    /**
     * Contact nickname taken from the nickname dialog. It is accepted there only at 2 to 30
     * characters after trimming, then handed to SaveShowTask.
     */
    private String mNickName = "";
    
    private ShareTask mShareTask = null;
    /**
     * Launching intent, reused as the result intent by the dialogs and ShareTask. After a
     * successful publish, SaveShowTask overwrites its show extra with the server's copy.
     */
    private Intent mIntent = null;
    /**
     * Request codes told apart in onActivityResult. Every result, whatever its code, is also
     * forwarded to the Tencent SDK before they are checked.
     */
    private final int REQ_BIND_SINA_WEIBO = 1;
    private final int REQ_BIND_TENCENT_WEIBO = 2;
    private final int REQ_LOGIN = 3;

    /**
     * Tencent SDK entry point, created in onCreate with the consumer key. It drives the Tencent
     * login in onClick and must see every onActivityResult call.
     */
    private Tencent mTencent ;
    /**
     * Bind task for the Tencent account. The login callback in onClick starts, reuses or replaces
     * it, so that at most one runs at a time.
     */
    private BindWeiboTask mBindWeiboTask = null;
    private Button mBtnSubmit = null;
    /**
     * True once the user is logged in and, after a login done from here, has a nickname. While
     * false, the option rows have no click listeners and submit leads to login instead of
     * returning a result.
     */
    private boolean mHasPublish = true;
    
    /**
     * Login tip and mask shown over the options while logged out. The mask is sized to the
     * options' measured height so it covers exactly them.
     */
    private LinearLayout mLayoutLoginTip = null;
    private LinearLayout mLayoutMask = null;
    private ViewGroup mLayoutSendSms = null;
    private ViewGroup mLayoutPush2TimeLine = null;
    private ViewGroup mLayoutSahre2Sina = null;
    private ViewGroup mLayoutSahre2Tencent = null;
    private ViewGroup mLayoutMobileNetworkForce = null;
    
    private TextView mTextSaveTip = null;
    /**
     * Contact display name used in the progress and success messages and as the nickname dialog's
     * default text. An empty value selects the generic wording.
     */
    private String mContactName = "";
    private SaveShowTask mSaveShowTask = null;
    
    /**
     * Builds the screen in a fixed order: it samples the login state, binds the views, sets
     * defaults, restores saved preferences, and then shows either the unlocked options or the
     * login mask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.share));
        setContentView(R.layout.share_activity);
              
        mIntent = getIntent();
        mContext = ShareActivity.this;
        
        // Login state is sampled once here. Later changes reach this screen only through
        // onActivityResult (REQ_LOGIN) or a successful SaveShowTask.
        mHasPublish = GlobalManager.hasLogined();
        
        // Kept as a string, not parsed; the literal key equals EXTRA_SHOW.
        mShowJSON = mIntent.getStringExtra("show");
        mTextSaveTip = (TextView) findViewById(R.id.text_save_tip);
        if (mHasPublish)
        {
            mTextSaveTip.setText(getString(R.string.save_show_complete));
        }
        else
        {
            mTextSaveTip.setText(getString(R.string.save_to_local));
        }
        
        // Created before any view is wired, so a tap on the Tencent row can always call
        // mTencent.login.
        mTencent = Tencent.createInstance(TencentWeiboManager.oauthConsumeKey, getApplicationContext());
        
        mCheckSendSms2Friend = (CheckBox)findViewById(R.id.check_send_sms);
        mCheckPush2TimeLine = (CheckBox)findViewById(R.id.check_push_to_time_line);
        mCheckShare2Sina = (CheckBox)findViewById(R.id.check_share_to_sina);
        mCheckShare2Tencent = (CheckBox)findViewById(R.id.check_share_to_tencent);
        mCheckMobileNetworkForce = (CheckBox)findViewById(R.id.check_mobile_network_force);
        
        // These defaults are replaced a few lines below by the saved preferences from
        // ConfigHelper.
        mCheckSendSms2Friend.setChecked(true);
        mCheckPush2TimeLine.setChecked(true);
        mCheckShare2Sina.setChecked(false);
        mCheckShare2Tencent.setChecked(false);
        mCheckMobileNetworkForce.setChecked(false);
        mBtnSubmit = (Button)findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(this);
       
        // default false
        mIsShowSendSmsCheck = false;
        mLayoutSendSms = (ViewGroup)findViewById(R.id.layout_send_sms);
        mLayoutPush2TimeLine = (ViewGroup)findViewById(R.id.layout_push_to_time_line);
        mLayoutSahre2Sina = (ViewGroup)findViewById(R.id.layout_share_to_sina);
        mLayoutSahre2Tencent = (ViewGroup)findViewById(R.id.layout_share_to_tencent);
        mLayoutMobileNetworkForce = (ViewGroup)findViewById(R.id.layout_mobile_network_force);
        
        // The force-mobile-upload row is shown only when a network is connected and it is not
        // Wi-Fi. No network, or Wi-Fi, hides it.
        if (DeviceUtil.isNetworkConnected(this) && !DeviceUtil.isWifiConnected(this))
        {
            mLayoutMobileNetworkForce.setVisibility(View.VISIBLE);
        }
        else
        {
            mLayoutMobileNetworkForce.setVisibility(View.GONE);
        }
        
        // Both branches below hide the SMS row and differ in which rows get listeners and
        // backgrounds. Listeners are attached only when logged in, so a logged-out user cannot
        // toggle any option until login succeeds in onActivityResult.
        int padding = getResources().getDimensionPixelSize(R.dimen.share_item_padding);
        if (!mIsShowSendSmsCheck)
        {
            mLayoutSendSms.setVisibility(View.GONE);
            
            if (mHasPublish)
            {
                mLayoutPush2TimeLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bg_selector));
                mLayoutPush2TimeLine.setPadding(padding, padding, padding, padding);
                mLayoutPush2TimeLine.setOnClickListener(this);
                mLayoutSahre2Sina.setOnClickListener(this);
                mLayoutSahre2Tencent.setOnClickListener(this);
                mLayoutMobileNetworkForce.setOnClickListener(this);
            }
            else
            {
                mLayoutPush2TimeLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bottom_bg_selector));
                mLayoutPush2TimeLine.setPadding(padding, padding, padding, padding);
            }
        }
        else
        {
            mLayoutSendSms.setVisibility(View.GONE);
            
            if (mHasPublish)
            {
                mLayoutPush2TimeLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bg_selector));
                mLayoutPush2TimeLine.setPadding(padding, padding, padding, padding);
                mLayoutPush2TimeLine.setOnClickListener(this);
                mLayoutSahre2Sina.setOnClickListener(this);
                mLayoutSahre2Tencent.setOnClickListener(this);
                mLayoutSendSms.setOnClickListener(this);
                mLayoutMobileNetworkForce.setOnClickListener(this);
            }
            else
            {
                mLayoutSendSms.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_middle_bg_selector));
                mLayoutSendSms.setPadding(padding, padding, padding, padding);
            }
        }
        
        // Restores the last-used choices, which ShareTask saves after a successful share. SMS and
        // timeline default to on, and forced mobile upload defaults to off.
        ConfigHelper ch = ConfigHelper.getInstance(mContext);
        mCheckSendSms2Friend.setChecked(ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_SHARE_SMS, true));
        mCheckPush2TimeLine.setChecked(ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_SHARE_TO_TIME_LINE, true));
        mCheckMobileNetworkForce.setChecked(ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_MOBILE_NETWORK_FORCE, false));
        
        
        // A saved Sina choice counts only while an account is still bound. A stored true after
        // unbinding therefore shows as unchecked rather than sharing to an unbound site.
        boolean share2Sina = ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_SHARE_TO_SINA, false);
        if (share2Sina && GlobalManager.isBindSinaWeibo(getApplicationContext()))
        {
            mCheckShare2Sina.setChecked(share2Sina);
        }
        else
        {
            mCheckShare2Sina.setChecked(false);
        }
        
        // Same rule for Tencent: the saved choice counts only while GlobalManager still reports a
        // bound Tencent account.
        boolean share2Tencent = ch.loadBooleanKey(ConfigHelper.CONFIG_KEY_SHARE_TO_TENCENT, false);
        if (share2Tencent && GlobalManager.isBindTencentWeibo(getApplicationContext()))
        {
            mCheckShare2Tencent.setChecked(share2Tencent);
        }
        else
        {
            mCheckShare2Tencent.setChecked(false);
        }
        
       
        
        
        mLayoutLoginTip = (LinearLayout)findViewById(R.id.layout_login_tip);
        mLayoutMask = (LinearLayout)findViewById(R.id.layout_mask);
        LinearLayout mLayoutShareContent = (LinearLayout)findViewById(R.id.layout_share_content);
            
        if (mHasPublish)
        {
            mLayoutMask.setVisibility(View.GONE);
            mLayoutLoginTip.setVisibility(View.GONE);
        }
        else
        {
            // Logged out: submit is relabelled login-and-share and the mask is shown over the
            // options.
            mBtnSubmit.setText(R.string.login_and_share);
            mLayoutMask.setVisibility(View.VISIBLE);
            
            // Measures the options with unspecified specs to get their natural height before any
            // layout pass has run. The mask then gets exactly that height, with its width from
            // MATCH_PARENT.
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);    
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);    
            mLayoutShareContent.measure(w, h);  
            int optionLayoutwidth = mLayoutShareContent.getMeasuredWidth();  
            int optionViewHeight = mLayoutShareContent.getMeasuredHeight();   
            Log.i(TAG, "width:" + optionLayoutwidth + " height:" + optionViewHeight);
            mLayoutMask.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, optionViewHeight));
                        
            mLayoutLoginTip.setVisibility(View.VISIBLE);
        }
        

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No menu ids are handled here, so every item, including the up button enabled in
        // onCreate, goes to the base class.
        switch (item.getItemId())
        {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the submit button and the option rows. Row taps change only the checkboxes; submit
     * either starts login or returns the current choices to the caller.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public void onClick(View v)
    {
        // All checkbox states are captured before the switch. The row cases flip these local
        // copies and write them back, while submit reads them as they were at the tap.
        boolean sendSms = mCheckSendSms2Friend.isChecked();
        boolean push2TimeLine = mCheckPush2TimeLine.isChecked();
        boolean mobileNetworkForce = mCheckMobileNetworkForce.isChecked();
        boolean share2Sina = mCheckShare2Sina.isChecked();
        boolean share2Tencent = mCheckShare2Tencent.isChecked();
        
        
        
        switch (v.getId())
        {
        case R.id.btn_submit:
            
            // The logged-out path never returns a result. It only sends the user to login or
            // nickname setup, and onActivityResult with REQ_LOGIN unlocks the options.
            if (!mHasPublish)
            {
                if (GlobalManager.hasLogined())
                {
                    // Logged in elsewhere but without a nickname: the nickname screen opens with
                    // REQ_LOGIN, so the same result handler checks both conditions afterwards.
                    if (!GlobalManager.hasNickname())
                    {
                        Intent intent = new Intent(this, NameActivity.class);
                        startActivityForResult(intent, REQ_LOGIN);
                    }
                    else
                    {
                        // Logged in with a nickname since onCreate: the options are unlocked here
                        // as after a login result.
                        mHasPublish = true;
                        mBtnSubmit.setText(R.string.ok);
                        mLayoutPush2TimeLine.setOnClickListener(this);
                        mLayoutSahre2Sina.setOnClickListener(this);
                        mLayoutSahre2Tencent.setOnClickListener(this);
                        mLayoutMobileNetworkForce.setOnClickListener(this);
                        mLayoutMask.setVisibility(View.GONE);
                        mLayoutLoginTip.setVisibility(View.GONE);
                    }
                }
                else
                {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, REQ_LOGIN);
                }
            }
            else
            {
                // Logged in: the chosen flags go into a ShowShareBuilder. Nothing is sent from
                // here; the caller receives the serialized options and acts on them.
                ShowShareBuilder builder = ShowShareBuilder.showShare()
                        .withSms(sendSms)
                        .withTimeline(push2TimeLine)
                        .withMobileNetworkUploadForce(mobileNetworkForce);
                
                
                // Site names are added qq first, then weibo. With both checked the array is ["qq",
                // "weibo"]; with neither checked withSites is not called at all.
                if (share2Tencent || share2Sina)
                {
                    ArrayList<String> shares = new ArrayList<String>();
                    if (share2Tencent)
                    {
                        shares.add("qq");
                    }
                    if (share2Sina)
                    {
                        shares.add("weibo");
                    }
                    
                    String[] strArray = new String[shares.size()];
                    shares.toArray();
                    builder.withSites(shares.toArray(strArray));
                }
                
                // The result carries the untouched input show JSON plus the serialized share
                // options. A JSONException while serializing returns RESULT_CANCELED instead, and
                // finish runs in both cases.
                try
                {
                    setResult(RESULT_OK, new Intent().putExtra(ShareActivity.EXTRA_SHOW, mShowJSON)
                            .putExtra(EXTRA_SHARE, new ShowShareParser().toJSONObject(builder.build()).toString() ));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    
                    setResult(RESULT_CANCELED);
                }
                
            
                finish();
            }
            
            break;
        case R.id.layout_send_sms:
        {
            // Row taps toggle the matching checkbox, so the whole row acts as the click target for
            // its option.
            sendSms = !sendSms;
            mCheckSendSms2Friend.setChecked(sendSms);
        }
            break;
        case R.id.layout_mobile_network_force:
        {
            mobileNetworkForce = !mobileNetworkForce;
            mCheckMobileNetworkForce.setChecked(mobileNetworkForce);
        }
            break;
        case R.id.layout_push_to_time_line:
        {
            push2TimeLine = !push2TimeLine;
            mCheckPush2TimeLine.setChecked(push2TimeLine);
        }
            break;
        case R.id.layout_share_to_sina:
            // Turning Sina on needs a bound account. If bound, the box is checked now; otherwise
            // SinaWeiboActivity opens and onActivityResult checks the box after a successful bind.
            // Turning it off never needs binding.
            if(!share2Sina){
            	if(GlobalManager.isBindSinaWeibo(getApplicationContext()))
            	{
            		share2Sina = !share2Sina;
            		mCheckShare2Sina.setChecked(share2Sina);
            	}
            	else
            	{
            		Intent intent = new Intent(this, SinaWeiboActivity.class);
            		startActivityForResult(intent, REQ_BIND_SINA_WEIBO);
            	}
            	
            		
            }
            else
            {
            	share2Sina = !share2Sina;
            	mCheckShare2Sina.setChecked(share2Sina);
            }
            
            break;
        case R.id.layout_share_to_tencent:
        {
            // Same rule for Tencent, but the binding starts with a Tencent SDK login rather than
            // an activity of this app.
            if(!share2Tencent){
                if(GlobalManager.isBindTencentWeibo(getApplicationContext()))
                {
                    share2Tencent = !share2Tencent;
                    mCheckShare2Tencent.setChecked(share2Tencent);
                }
                else
                {
                    IUiListener listener = new BaseUiListener() {
                        protected void doComplete(JSONObject values) 
                        {
                            // A login result is accepted only with a non-empty access_token and an
                            // expires_in of at least 1. A missing expires_in reads as 0, so the
                            // bind is refused with the bind-failed toast.
                            if(values != null ) 
                            {
                                String token = values.optString("access_token");
                                long timeout = values.optLong("expires_in", 0);

                                if(TextUtils.isEmpty(token) || timeout < 1 ) 
                                {   
                                    Utils.displayToast(R.string.bind_tencent_weibo_failed, Toast.LENGTH_SHORT);
                                } else 
                                {

                                    // The bind always asks to follow (isFollow is true). Task
                                    // handling: with no task yet a new one is created; one still
                                    // PENDING is executed; a FINISHED one is replaced; a RUNNING
                                    // one is left alone, and this login result starts nothing.
                                    boolean isFollow = true;
                                    if (mBindWeiboTask == null) {
                                        mBindWeiboTask = new BindWeiboTask(mContext, "qq", token, timeout, isFollow,
                                                mBindWeiboResultListener);
                                        mBindWeiboTask.execute();
                                    } else if (mBindWeiboTask.getStatus() == AsyncTask.Status.PENDING) {
                                        mBindWeiboTask.execute();
                                    } else if (mBindWeiboTask.getStatus() != AsyncTask.Status.RUNNING) {
                                        mBindWeiboTask = new BindWeiboTask(mContext, "qq", token, timeout, isFollow,
                                                mBindWeiboResultListener);
                                        mBindWeiboTask.execute();
                                    }
                                    
                                }
                            }
                            Log.i(TAG, "doComplete:" + values.toString());
                        }

                        // Without QQ sign-in, the account is bound through Tencent Weibo's own
                        // sign-in page, whose result comes back as REQ_BIND_TENCENT_WEIBO.
                        public void onError(UiError e)
                        {
                            Intent intent = new Intent(mContext, TencentWeiboActivity.class);
                            intent.putExtra("oauth", new OAuthV2(TencentWeiboManager.oauthConsumeKey,
                                    TencentWeiboManager.oauthRedirectUri));
                            startActivityForResult(intent, REQ_BIND_TENCENT_WEIBO);
                        }
                    };
                    // Requests the "all" scope. The SDK's result comes back through
                    // onActivityResult, which hands it to mTencent before anything else.
                    mTencent.login(this, "all", listener);
                }
                
            }
            else
            {
                share2Tencent = !share2Tencent;
                mCheckShare2Tencent.setChecked(share2Tencent);
            }
        }
            
            break;
        default:
            break;
        }
    }
    

    /**
     * Adapts the Tencent IUiListener. onComplete logs the response and passes it to the doComplete
     * hook, onError logs the error fields and shows the bind-failed toast, and onCancel only logs.
     */
    private class BaseUiListener implements IUiListener
    {
        
        @Override
        public void onComplete(JSONObject response)
        {
            Log.i(TAG, "BaseUiListener onComplete:" + response.toString());
            doComplete(response);
        }
        
        /**
         * Empty hook; the anonymous listener in onClick overrides it to check the token and start
         * BindWeiboTask.
         */
        protected void doComplete(JSONObject values)
        {
            
        }
        
        @Override
        public void onError(UiError e)
        {
            Log.i(TAG, "code:" + e.errorCode + ", msg:" + e.errorMessage
                    + ", detail:" + e.errorDetail);
            Utils.displayToast(R.string.bind_tencent_weibo_failed, Toast.LENGTH_SHORT);
        }

        @Override
        public void onCancel() 
        {
            Log.i(TAG, "onCancel");
        }

    }
    
    /**
     * Handles results of the login, nickname and Sina bind screens and lets the Tencent SDK see
     * them too. Only RESULT_OK changes anything here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Forwarded first and for every request code, so the Tencent login callback runs even for
        // results the checks below ignore.
        mTencent.onActivityResult(requestCode, resultCode, intent);
        
        if (resultCode == Activity.RESULT_OK)
        {
        	// Binding is checked again rather than trusting RESULT_OK, so the box is checked only
        	// when GlobalManager reports a bound account.
        	if(requestCode == REQ_BIND_SINA_WEIBO)
        	{
        		if(GlobalManager.isBindSinaWeibo(getApplicationContext()))
        		{
        			mCheckShare2Sina.setChecked(true);
        		}
        	}
        	else if (requestCode == REQ_BIND_TENCENT_WEIBO)
        	{
        	    if(GlobalManager.isBindTencentWeibo(getApplicationContext()))
                {
                    mCheckShare2Tencent.setChecked(true);
                }
        	}
        	else if(requestCode == REQ_LOGIN)
            {
        	    // After login, both a login and a nickname are required. A missing nickname shows
        	    // the name-failed toast and leaves the options locked; a failed login shows the
        	    // login-failed toast.
        	    if(GlobalManager.hasLogined())
                {
                    if (!GlobalManager.hasNickname())
                    {
                        Utils.displayToast(R.string.setting_name_failed, Toast.LENGTH_SHORT);
                    }
                    else
                    {
                        // Unlock: mark as logged in, relabel submit to OK, attach the row
                        // listeners onCreate skipped, and hide the mask and tip. mHasPublish was
                        // set just above, so the first branch of each if below is the one taken.
                        mHasPublish = true;
                        mBtnSubmit.setText(R.string.ok);
                        
                        int padding = getResources().getDimensionPixelSize(R.dimen.share_item_padding);
                        if (mHasPublish)
                        {
                            mLayoutPush2TimeLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bg_selector));
                            mLayoutPush2TimeLine.setPadding(padding, padding, padding, padding);
                            mLayoutPush2TimeLine.setOnClickListener(this);
                            mLayoutSahre2Sina.setOnClickListener(this);
                            mLayoutSahre2Tencent.setOnClickListener(this);
                            mLayoutMobileNetworkForce.setOnClickListener(this);
                        }
                        else
                        {
                            mLayoutPush2TimeLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bottom_bg_selector));
                            mLayoutPush2TimeLine.setPadding(padding, padding, padding, padding);
                        }
                        if (mHasPublish)
                        {
                            mLayoutMask.setVisibility(View.GONE);
                            mLayoutLoginTip.setVisibility(View.GONE);
                        }
                        else
                        {
                            mLayoutMask.setVisibility(View.VISIBLE);
                            
                            LinearLayout mLayoutShareContent = (LinearLayout)findViewById(R.id.layout_share_content);
                            
                            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);    
                            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);    
                            mLayoutShareContent.measure(w, h);  
                            int optionLayoutwidth = mLayoutShareContent.getMeasuredWidth();  
                            int optionViewHeight = mLayoutShareContent.getMeasuredHeight();   
                            Log.i(TAG, "width:" + optionLayoutwidth + " height:" + optionViewHeight);
                            mLayoutMask.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, optionViewHeight));
                            
                            
                            mLayoutLoginTip.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                {
                    Utils.displayToast(R.string.login_failed, Toast.LENGTH_SHORT);
                }
            }
        }
    }
    
    /**
     * Offers to keep the show unpublished when there is no network. Save finishes with
     * RESULT_CANCELED and mIntent; Cancel only closes the dialog.
     */
    private void showPublishingNoNetWorkDialog()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(ShareActivity.this);

        b.setTitle(getString(R.string.prompt));
        b.setMessage(getString(R.string.no_net_work_when_publishing));      
        b.setPositiveButton(getString(R.string.save),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setResult(Activity.RESULT_CANCELED, mIntent);
                        finish();
                        finish();
                    }
                });
        b.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
        b.show();
    }
    
    /**
     * Asked before a local video is uploaded over a non-Wi-Fi connection. The first button
     * finishes with RESULT_CANCELED and mIntent, keeping the show local; the second publishes
     * anyway through publishShow.
     */
    private void showPublishingVideoShow2gNetWorkDialog()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(ShareActivity.this);

        b.setTitle(getString(R.string.prompt));
        b.setMessage(getString(R.string.not_wifi_when_publishing));     
        b.setPositiveButton(getString(R.string.save_show_to_local),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setResult(Activity.RESULT_CANCELED, mIntent);
                        finish();
                        finish();
                    }
                });
        b.setNegativeButton(getString(R.string.publish_show),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        publishShow();
                    }
                });
        b.show();
    }
    
    /**
     * Decides whether to ask before publishing. With no active network it shows a toast and stops;
     * on Wi-Fi it publishes at once. Otherwise only a local video file triggers the question:
     * "/sdcard/x.mp4" asks, while "default_show.mp4" or an "http..." URL publishes directly, as
     * does a show without a video.
     */
    private void checkForPublishShow()
    {
        String netWorkName = HttpToolkit.getActiveNetWorkName(getApplicationContext());
        if (netWorkName == null)
        {
            Utils.displayToast(R.string.unfound_net_work, Toast.LENGTH_SHORT);
            return;
        }
        
        if (HttpToolkit.isWifiEnable(getApplicationContext()))
        {
            publishShow();
        }
        else
        {
            // mShow is read without a null check here, so it must be set before this method is
            // reached on a non-Wi-Fi connection.
            String videoUrl = mShow.getVideoUrl();
            if (!TextUtils.isEmpty(videoUrl))
            {
                String videoUrlLowerCase = videoUrl.toLowerCase();
                // Compared against a lowercased copy, so case does not matter. The prefix checked
                // is "http", which covers both http: and https: URLs.
                if (!videoUrlLowerCase.equals("default_show.mp4")
                    && !videoUrlLowerCase.startsWith("http"))
                {
                    showPublishingVideoShow2gNetWorkDialog();
                    return;
                }
            }
            publishShow();
        }
    }
    
    /**
     * Keeps one SaveShowTask at a time. It creates a new task when none exists or the last one
     * FINISHED, executes a PENDING one, and does nothing while one is RUNNING. The task takes
     * mIsMyShow, mNickName and mShow at construction, so reassigning those fields later does not
     * affect a publish under way.
     */
    private void publishShow()
    {
        if (mSaveShowTask == null
                || mSaveShowTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            mSaveShowTask = new SaveShowTask(mIsMyShow, mNickName, mShow);
            mSaveShowTask.execute();
        }
        else if (mSaveShowTask != null && mSaveShowTask.getStatus() == AsyncTask.Status.PENDING)
        {
            mSaveShowTask.execute();
        }
    }
    
    /**
     * Publishes a show. doInBackground uploads local media, creates the show on the server and
     * updates local caches, returning null on success or a user-facing message. onPostExecute then
     * unlocks the options and stores the published show in mIntent.
     */
    private class SaveShowTask extends AsyncTask<String, Void, String>
    {
        private ProgressDialog mProgressDlg = null;
        /**
         * Server's copy of the created show. doInBackground sets it, and downloadSomething and
         * onPostExecute read it.
         */
        Show publishedShow = null;
        
        private boolean isMyShow = false;
        private Show   show = null;
        private String nickname = "";
     
        public SaveShowTask(boolean isMyShow, String nickname, Show show)
        {
            this.isMyShow = isMyShow;
            this.show = show;
            this.nickname = nickname;
        }
        
        /**
         * Runs on the worker thread and returns early with a message on each failure that must
         * stop the publish. Uploads that only degrade the show, such as a failed image upload, do
         * not stop it.
         */
        @Override
        protected String doInBackground(String... params)
        {
            // error stays null on every successful path, and onPostExecute treats null or empty as
            // success.
            String error = null;
            if (show == null)
            {
                error = "设置秀为空，请重试";
            }
            else
            {
                String netWorkName = HttpToolkit.getActiveNetWorkName(Utils.getContext());
                if (netWorkName == null)
                {
                    error = Utils.getContext().getString(R.string.unfound_net_work);
                }
                else
                {
                    // Upload results. Empty strings and 0 mean no image and no local temp file. A
                    // show with a video never fills the image fields, so the video takes
                    // precedence over the image.
                    String imageUrl = "";
                    String imageMime = "";
                    String imageTempLocalPath = "";
                    long imageRefid = 0;
                    String ringtoneTempLocalPath = "";
                    String tempVideoUrl = "";
                
                
                    VideoInfo videoInfo = null;
                    UploadFileManager uf = UploadFileManager.GetInstance();
                    String videoUrl = show.getVideoUrl();
                    if (!TextUtils.isEmpty(videoUrl))
                    {
                        // The original video source is remembered, even when it is a URL, so
                        // downloadSomething can copy it into the cache instead of downloading it.
                        tempVideoUrl = videoUrl;
                        String videoUrlLowerCase = videoUrl.toLowerCase();
                        // Three video cases. The literal "default_show.mp4" uploads the bundled
                        // asset; any other value not starting with "http:" or "https:" is a local
                        // path and is uploaded; such a URL is already on the server and is reused with its
                        // stored metadata, but only if it has a snapshot URL.
                        if (videoUrlLowerCase.equals("default_show.mp4"))
                        {
                            // Upload exceptions are only logged here. The null videoInfo check
                            // after the try turns them into the publish-error message.
                            try
                            {
                                AssetManager am = getAssets();
                                videoInfo = uf.uploadDefaultVideoFile(am);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            
                            if( videoInfo == null)
                            {
                                error = Utils.getContext().getString(R.string.show_video_publish_error);
                                return error;
                            }
                        }
                        else if (!videoUrlLowerCase.startsWith("http:") && !videoUrlLowerCase.startsWith("https:"))
                        {
                            try
                            {
                                
                                // A path that is missing or not a regular file returns the
                                // not-exist message at once, before any upload is tried.
                                File videoFile = new File(videoUrl);
                                if (videoFile != null
                                        && videoFile.exists()
                                        && videoFile.isFile())
                                {
                                    videoInfo = uf.uploadVideoFile(videoFile);
                                }
                                else
                                {
                                    error = Utils.getContext().getString(R.string.show_video_not_exist);
                                    return error;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            
                            if( videoInfo == null)
                            {
                                error = Utils.getContext().getString(R.string.show_video_publish_error);
                                return error;
                            }
                        }
                        else
                        {
                            if (TextUtils.isEmpty(show.getVideoSnapshotUrl()))
                            {
                                error = Utils.getContext().getString(R.string.show_video_snapshort_not_exist);
                                return error;
                            }
                            
                            // No upload for a server-side video. VideoInfo is rebuilt from the
                            // show's own id, URL, MIME type, duration and snapshot fields.
                            videoInfo = new VideoInfo();
                            videoInfo.setId(show.getVideoRefId());
                            videoInfo.setUrl(show.getVideoUrl());
                            videoInfo.setMime(show.getVideoMime());
                            videoInfo.setDuration(show.getVideoDuration());
                            videoInfo.setSnapshotUrl(show.getVideoSnapshotUrl());
                            videoInfo.setSnapshotMime(show.getVideoSnapshotMime());
                        }
                    }
                    else
                    {
                        // The image is used only when the show has no video. A local image is
                        // uploaded and replaced by the server URL and MIME type, and its local
                        // path is kept for cache seeding. If the file is missing or the upload
                        // fails, URL and MIME are cleared and the publish continues without an
                        // image, keeping the show's refid either way.
                        imageUrl = show.getImageUrl();
                        imageMime = show.getImageMime();
                        imageRefid = show.getImageRefId();
                        if (!TextUtils.isEmpty(imageUrl))
                        {
                            String imageUrlLowerCase = imageUrl.toLowerCase();
                            if (!imageUrlLowerCase.startsWith("http:") && !imageUrlLowerCase.startsWith("https:"))
                            {
                                GalleryInfo galleryInfo = null;
                                File file = new File(imageUrl);
                                if (file.exists() && file.isFile())
                                {
                                    try
                                    {
                                        galleryInfo = UploadFileManager.GetInstance().uploadImageFile(file);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                
                                if (galleryInfo != null)
                                {
                                    imageTempLocalPath = imageUrl;
                                    imageUrl = galleryInfo.getUrl();
                                    imageMime = galleryInfo.getMime();
                                }
                                else
                                {
                                    imageUrl = "";
                                    imageMime = "";
                                }
                            }
                        }
                    }
                    
                    // Ringtone fields start from the show. Only a local file that exists is
                    // uploaded, and an upload failure aborts the publish with the exception
                    // message or a fixed fallback text. A local path whose file does not exist is
                    // passed on unchanged.
                    String ringtoneUrl = show.getRingtoneUrl();
                    String ringtoneName = show.getRingtoneTitle();
                    long ringtoneDuration = show.getRingtoneDuration();
                    String ringtoneMime = show.getRingtoneMime();
                    long ringtoneRefid = show.getRingtoneRefId();
                    
                    if (!TextUtils.isEmpty(ringtoneUrl))
                    {
                        String ringtoneUrlLowerCase = ringtoneUrl.toLowerCase();
                        if (!ringtoneUrlLowerCase.startsWith("http:"))
                        {
                            File ringtoneFile = new File(ringtoneUrl);
                            if (ringtoneFile.exists())
                            {
                                try
                                {
                                    RingtoneInfo ringtoneInfo = UploadFileManager.GetInstance().uploadFile(ringtoneFile);
                                    ringtoneTempLocalPath = ringtoneUrl;
                                    ringtoneUrl = ringtoneInfo.getUrl();
                                    ringtoneMime = ringtoneInfo.getMime();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    
                                    if(TextUtils.isEmpty(e.getMessage()))
                                    {
                                        error = "请求异常，请重试";

                                    }
                                    else{
                                        error = e.getMessage();
                                    }
                                    return error;
                                }
                            }
                        }
                    }
                    

                    
                    
                    // Builds the create request from the prepared values through ShowSaver, in the
                    // order ringtone, video, image. videoInfo is null when the show has no video.
                    MomoShow momoShow = MomoShowFactory.getSingleton();
                    ShowCreate showCreate = new ShowCreate();
                    showCreate.setLabel(show.getLabel());
                    
                    ShowSaver.prepareRingtone(showCreate, ringtoneDuration, ringtoneMime, ringtoneUrl, ringtoneName, ringtoneRefid);
                    ShowSaver.prepareVideo(showCreate, videoInfo);
                    ShowSaver.prepareImage(showCreate, imageUrl, imageMime, imageRefid);
                    
                    // A contact's show also carries the contact: the phone comes from the show and
                    // is paired with the nickname from the dialog. A ShowException here aborts
                    // with its message before anything is sent.
                    if (!isMyShow)
                    {                   
                        try
                        {
                            String phone = ShowSaver.getContactPhone(show);
                            ShowSaver.prepareContact(showCreate, nickname, phone);
                        }
                        catch (ShowException e)
                        {
                            error = e.getMessage();
                            return error;
                        }
                    }
                    
                    try
                    {
                        // downloadSomething runs only if the create call returned without a
                        // ShowException, and it runs on this worker thread. A ShowException with
                        // an empty message falls back to a fixed retry text.
                        publishedShow = momoShow.createSingleShow(showCreate);
                        
                        downloadSomething(tempVideoUrl, imageTempLocalPath, ringtoneTempLocalPath);
                    }
                    catch (ShowException e)
                    {
                        error = e.getMessage();
                        if(TextUtils.isEmpty(error))
                        {
                            error = "请求异常，请重试";
                        }
                    }
                    
                    
                }
            }
            
            return error;
        }
        
        /**
         * On the UI thread it first dismisses the progress dialog. An empty result means success,
         * which logs the set_contact_show event, shows a success toast worded by isMyShow and
         * mContactName, and unlocks the options; any other result is shown as a toast.
         */
        @Override
        protected void onPostExecute(String result)
        {
            if (mProgressDlg != null)
            {
                mProgressDlg.dismiss();
            }
            
            if (TextUtils.isEmpty(result))
            {
                StatisticsUtils.logEvent(Utils.getContext(), "set_contact_show");
               
                
                String message = "";
                if (isMyShow) 
                {
                    message = "我的秀成发布功";
                }
                else
                {
                    if(TextUtils.isEmpty(mContactName)){
                        message = "联系人的秀发布成功";
                    }
                    else{
                        message = mContactName + "的秀发布成功";
                    }
                    
                }
                Utils.displayToast(message, Toast.LENGTH_SHORT);
                

                // The options become usable from here: the overlay is hidden and the rows get
                // listeners. The SMS row is shown as the top item only when mIsShowSendSmsCheck is
                // set; otherwise the timeline row gets the standalone background.
                mLayoutMask.setVisibility(View.GONE);
                mLayoutLoginTip.setVisibility(View.GONE);
                
                int padding = getResources().getDimensionPixelSize(R.dimen.share_item_padding);
                if (!mIsShowSendSmsCheck)
                {
                    mLayoutSendSms.setVisibility(View.GONE);
                    mLayoutPush2TimeLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bg_selector));
                    mLayoutPush2TimeLine.setPadding(padding, padding, padding, padding);
                }
                else
                {
                    mLayoutSendSms.setVisibility(View.VISIBLE);
                    mLayoutSendSms.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_top_bg_selector));
                    mLayoutSendSms.setPadding(padding, padding, padding, padding);
                    
                    mLayoutPush2TimeLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bottom_bg_selector));
                    mLayoutPush2TimeLine.setPadding(padding, padding, padding, padding);
                    mLayoutSendSms.setOnClickListener(ShareActivity.this);
                }
                mLayoutPush2TimeLine.setOnClickListener(ShareActivity.this);
                mLayoutSahre2Sina.setOnClickListener(ShareActivity.this);
                mLayoutSahre2Tencent.setOnClickListener(ShareActivity.this);
                
                // The published show replaces the show extra in mIntent, so any later setResult
                // with mIntent hands back the server's version. A JSON failure is only logged and
                // leaves the previous value.
                try
                {
                    String showJsonString = new ShowParser()
                            .toJSONObject(publishedShow).toString();
                    mIntent.putExtra(ShareActivity.EXTRA_SHOW, showJsonString);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                mTextSaveTip.setText(getString(R.string.save_show_complete));
                // From here on submit returns the share options instead of leading to login.
                mHasPublish = true;
            }
            else
            {
                Utils.displayToast(result, Toast.LENGTH_SHORT);
            }

            super.onPostExecute(result);
        }
        
        /**
         * Shows a non-cancelable progress dialog worded for the user's own show or for the
         * contact, generic when mContactName is empty. onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
            String message = "";
            if (isMyShow) 
            {
                message = "正在发布我的秀...";
            }
            else
            {
                if(TextUtils.isEmpty(mContactName)){
                    message = "正在发布联系人的秀...";
                }
                else{
                    message = "正在发布" + mContactName + "的秀...";
                }
                
            }
            mProgressDlg = ProgressDialog.show(ShareActivity.this,
                    ShareActivity.this.getString(R.string.publish_show), message);
            mProgressDlg.setCancelable(false);
        }
        
        /**
         * Runs after a successful create, on the worker thread. It updates the contact-related
         * stores, saves the show through ShowManager, and makes sure video, image and ringtone
         * each have a cached copy named by the MD5 of the published URL. It first copies the
         * original local source and otherwise asks FileService to download the file; temp image
         * and ringtone files under DIR_SHOW_TEMP are deleted once no other show uses them.
         */
        private void downloadSomething(String tempVideoUrl,
                String imageTempLocalPath,
                String ringtoneTempLocalPath)
        {             
            String phone = publishedShow.getMobile();
            // For a contact's show whose phone is longer than 9 characters, the nickname is stored
            // for that number and the number is unblocked if blocked. A 9-character or shorter
            // number skips this step.
            if (!isMyShow && !TextUtils.isEmpty(phone) && phone.length() > 9)
            {
                NicknameManager.GetInstance().addNickname(nickname, phone);
                
                BlockContactManager bcm = BlockContactManager.GetInstance();
                boolean isBlock = bcm.checkIsBlock(phone);
                if (isBlock)
                {
                    bcm.unblockContact(phone);
                }
            }
            
              

            
            ContactManager cm = ContactManager.GetInstance();
            //update contatName
            if (!isMyShow)
            {
                // The owner's contact name is filled in only when the server left it empty:
                // mContactName first, otherwise the name of the address-book contact found by
                // phone.
                if (publishedShow.getOwner() != null
                        && TextUtils.isEmpty(publishedShow.getOwner().getContatName()))
                {
                    String contactName = mContactName;
                    if (TextUtils.isEmpty(contactName) && !TextUtils.isEmpty(phone))
                    {
                        Contact c = cm.getContactBriefByMobile(mContext, phone);
                        if (c != null)
                        {
                            contactName = c.getFormatName();
                        }
                    }
                    if (!TextUtils.isEmpty(contactName))
                    {
                        publishedShow.getOwner().setContatName(contactName);
                    }
                }
            }

            // Status is reset to 0 before storing. For the user's own show it is also marked mine
            // and the saved current-show config key is removed; replaceShow then stores this
            // version in ShowManager.
            publishedShow.setStatus(0);
            if (isMyShow)
            {
                publishedShow.setMine(true);
                ConfigHelper.getInstance(Utils.getContext()).removeKey(ConfigHelper.CONFIG_MY_CURRENT_SHOW);
            }
            ShowManager sm = ShowManager.GetInstance();
            sm.replaceShow(publishedShow);
            
            // Address-book id for the contact's phone. It stays 0 for the user's own show or a
            // missing phone, and 0 later means no per-contact ringtone is set.
            long contactId = 0;
            if (!isMyShow && !TextUtils.isEmpty(phone))
            {
                contactId = cm.getContactIdByMobile(getApplicationContext(), phone);                
            }
            
            String md5 = "";
            FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_VIDEO);
            
            // Video cache: the file name is the MD5 of the published URL with an empty suffix. If
            // it is absent, the original source is copied in (bundled asset or local file; a
            // remote original copies nothing). If it is still absent, FileService downloads the
            // URL with "?filetype=mp4" appended.
            if(!Utils.isEmpty(publishedShow.getVideoUrl())){
                md5 = FileToolkit.calculateMd5(publishedShow.getVideoUrl());
                if (!ft.isExist(md5, ""))
                {
                    if (!Utils.isEmpty(tempVideoUrl))
                    {
                        //save temp video to local cache directory
                        String videoFilePath = ft.getPath(md5, "");
                        try
                        {
                            String tempVideoUrlLowerCase = tempVideoUrl.toLowerCase();
                            if (tempVideoUrlLowerCase.equals("default_show.mp4"))
                            {
                                InputStream is = getAssets().open("default_show.mp4");
                                if (is != null)
                                {
                                    File file = new File(videoFilePath);
                                    FileToolkit.InputStreamToFile(is, file);
                                }
                            }
                            else if (!tempVideoUrlLowerCase.startsWith("http:"))
                            {
                                File videoFile = new File(tempVideoUrl);
                                if (videoFile != null
                                        && videoFile.exists()
                                        && videoFile.isFile())
                                {
                                    File file = new File(videoFilePath);
                                    FileToolkit.copyFile(videoFile, file, false);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    
                    if (!ft.isExist(md5, ""))
                    {
                        Intent intent = new Intent(Utils.getContext(), FileService.class);
                        intent.putExtra("url", publishedShow.getVideoUrl() + "?filetype=mp4");
                        intent.putExtra("fid", md5);
                        intent.putExtra("name", "");
                        intent.putExtra("mime", publishedShow.getVideoMime());
                        intent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_VIDEO);
                        intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                        Utils.getContext().startService(intent);
                    }
                }
            }
            
            
           
            FileToolkit ft2 = new FileToolkit(FileToolkit.DIR_SHOW_IMAGE);
            // Image cache uses the same MD5 naming in DIR_SHOW_IMAGE. If not cached, the uploaded
            // local file is copied in; if already cached, the copy is skipped. In both cases a
            // temp file under DIR_SHOW_TEMP is deleted only when ShowManager reports no other show
            // using it.
            if(!Utils.isEmpty(publishedShow.getImageUrl())){
                md5 = FileToolkit.calculateMd5(publishedShow.getImageUrl());
                if (!ft2.isExist(md5, ""))
                {
                    if (!TextUtils.isEmpty(imageTempLocalPath))
                    {
                        File fromFile = new File(imageTempLocalPath);

                        if (fromFile != null && fromFile.exists())
                        {
                            File toFile = new File(ft2.getPath(md5, ""));
                            FileToolkit.copyFile(fromFile, toFile, true);
                        }     
                        
                        if (imageTempLocalPath.startsWith(FileToolkit.DIR_SHOW_TEMP))
                        {
                            boolean isUsed = sm.checkTempImageIsUsed(imageTempLocalPath);
                            if (!isUsed)
                            {
                                try
                                {
                                    fromFile.delete();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            
                        }
                    }
                }
                else
                {
                    if (!TextUtils.isEmpty(imageTempLocalPath) && imageTempLocalPath.startsWith(FileToolkit.DIR_SHOW_TEMP))
                    {
                        File fromFile = new File(imageTempLocalPath);
                        
                        if (fromFile.exists())
                        {
                            boolean isUsed = sm.checkTempImageIsUsed(imageTempLocalPath);
                            if (!isUsed)
                            {
                                try
                                {
                                    fromFile.delete();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Still missing after the copy: FileService downloads it with the contact id.
                // Present: SaveBlurImage builds the blurred version from the cached image.
                if (!ft2.isExist(md5, ""))
                {
                    Intent intent2 = new Intent(getApplicationContext(), FileService.class);
                    intent2.putExtra("url", publishedShow.getImageUrl());
                    intent2.putExtra("fid", md5);
                    intent2.putExtra("name", "");
                    intent2.putExtra("contactId", contactId);
                    intent2.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_IMAGE);
                    intent2.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                    getApplicationContext().startService(intent2);
                }
                else
                {
                    FileToolkit.SaveBlurImage(publishedShow.getImageUrl(), Utils.getContext());
                    
                }
            }

            // Ringtone cache is keyed by the URL's MD5 plus the ringtone title. A cached file is
            // applied at once, as the system default ringtone for the user's own show or as the
            // contact's ringtone when contactId is above 0.
            if (!TextUtils.isEmpty(publishedShow.getRingtoneUrl()))
            {
                md5 = FileToolkit.calculateMd5(publishedShow.getRingtoneUrl());
                FileToolkit ft3 = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
                if (ft3.isExist(md5, publishedShow.getRingtoneTitle()))
                {
                    String filePath = ft3.getPath(md5, publishedShow.getRingtoneTitle());
                    boolean needDelete = true;
                    if (isMyShow)
                    {
                        RingtoneToolkit.setSystemDefaultRingtone(getApplicationContext(),
                                filePath,
                                publishedShow.getRingtoneMime(),
                                publishedShow.getRingtoneTitle());
                        
                        
                    }
                    else if(contactId > 0)
                    {
                        RingtoneToolkit.setContactRingtone(getApplicationContext(), contactId, 
                                filePath, publishedShow.getRingtoneMime(),
                                publishedShow.getRingtoneTitle());
                    }
                    
                    //need delete temp ringtone file;
                    if (!TextUtils.isEmpty(ringtoneTempLocalPath) && ringtoneTempLocalPath.startsWith(FileToolkit.DIR_SHOW_TEMP))
                    {
                        File fromFile = new File(ringtoneTempLocalPath);
                        if (fromFile.exists())
                        {
                            // A temp ringtone that no other show uses may still have a ringtone
                            // entry. That entry is repointed to the cached file, and the temp file
                            // is deleted only if no entry exists or the repoint succeeds, so a
                            // failed update keeps the file the entry still names.
                            boolean isUsed = sm.checkTempRingtoneIsUsed(ringtoneTempLocalPath);
                            if (!isUsed)
                            {
                                Uri uri = RingtoneToolkit.getRingtoneUri(getApplicationContext(), ringtoneTempLocalPath);
                                if (uri != null)
                                {
                                    needDelete = RingtoneToolkit.updateRingtoneFilePath(getApplicationContext(), uri, filePath);
                                }
                                
                                if (needDelete)
                                {
                                    try
                                    {
                                        fromFile.delete();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }       
                else
                {
                    // Not cached: the temp file is copied into the cache under the same MD5 and
                    // title name, then cleaned up by the same rule as above.
                    if(!TextUtils.isEmpty(ringtoneTempLocalPath))
                    {
                        File fromFile = new File(ringtoneTempLocalPath);
                        if (fromFile != null && fromFile.exists())
                        {
                            String filePath = ft3.getPath(md5, publishedShow.getRingtoneTitle());
                            File toFile = new File(filePath);
                            FileToolkit.copyFile(fromFile, toFile, true);
                            
                            if (ringtoneTempLocalPath.startsWith(FileToolkit.DIR_SHOW_TEMP))
                            {
                                boolean isUsed = sm.checkTempRingtoneIsUsed(ringtoneTempLocalPath);
                                if (!isUsed)
                                {
                                    boolean needDelete = true;
                                    Uri uri = RingtoneToolkit.getRingtoneUri(getApplicationContext(), ringtoneTempLocalPath);
                                    if (uri != null)
                                    {
                                        needDelete = RingtoneToolkit.updateRingtoneFilePath(getApplicationContext(), uri, filePath);
                                    }
                                    
                                    if (needDelete)
                                    {
                                        try
                                        {
                                            fromFile.delete();
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // The copy may have created the cache entry; if so it is applied directly.
                    // Otherwise FileService downloads it and is told to set it as the default
                    // ringtone (own show) or to apply it for contactId.
                    if(ft3.isExist(md5, publishedShow.getRingtoneTitle()))
                    {
                        if (isMyShow)
                        {
                            RingtoneToolkit.setSystemDefaultRingtone(getApplicationContext(),
                                    ft3.getPath(md5, publishedShow.getRingtoneTitle()),
                                    publishedShow.getRingtoneMime(),
                                    publishedShow.getRingtoneTitle());
                        }
                        else if (contactId > 0)
                        {
                            String filePath = ft3.getPath(md5, publishedShow.getRingtoneTitle());
                            RingtoneToolkit.setContactRingtone(getApplicationContext(),
                                    contactId,
                                    filePath,
                                    publishedShow.getRingtoneMime(),
                                    publishedShow.getRingtoneTitle());
                        }
                    }
                    else
                    {
                        if (isMyShow)
                        {
                            Intent intent3 = new Intent(getApplicationContext(), FileService.class);
                            intent3.putExtra("url", publishedShow.getRingtoneUrl());
                            intent3.putExtra("fid", md5);
                            intent3.putExtra("name", publishedShow.getRingtoneTitle());
                            intent3.putExtra("mime", publishedShow.getRingtoneMime());
                            intent3.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
                            intent3.putExtra("setDefaultRingtone", true);
                            intent3.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                            getApplicationContext().startService(intent3);
                        }
                        else
                        {
                            Intent intent3 = new Intent(getApplicationContext(), FileService.class);
                            intent3.putExtra("url", publishedShow.getRingtoneUrl());
                            intent3.putExtra("fid", md5);
                            intent3.putExtra("name", publishedShow.getRingtoneTitle());
                            intent3.putExtra("mime", publishedShow.getRingtoneMime());
                            intent3.putExtra("contactId", contactId);
                            intent3.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);
                            intent3.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                            getApplicationContext().startService(intent3);
                        }
                    }
                }
                 
            }
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // Back finishes without setting a result here, so the caller gets whatever result was last
        // set, or RESULT_CANCELED if none was.
        finish();
    }
    
    /**
     * Confirmation before leaving: OK finishes with RESULT_CANCELED and mIntent, and Cancel only
     * closes the dialog.
     */
    private void showBackConfirmDialog()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(ShareActivity.this);

        String title = getString(R.string.prompt);
        String message = getString(R.string.share_back_tip);
        
        b.setTitle(title);
        b.setMessage(message);      
        b.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setResult(ShareActivity.RESULT_CANCELED, mIntent);
                        finish();
                    }
                });
        b.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
        b.show();
    }
    
    /**
     * Asks for the contact's nickname before publishing. AlertDialog buttons close the dialog
     * after a click, so the handlers set the dialog's private mShowing field through reflection to
     * control whether dismiss takes effect.
     */
    private void showEditNicknameDialog(Show show)
    {     
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = "";
        if(TextUtils.isEmpty(mContactName)){
            title = "设置该联系人的昵称";
        }
        else{
            title = "设置" + mContactName + "的昵称";
        }
        builder.setTitle(title);

        final View view = View.inflate(this, R.layout.edit_nickname_view, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_nickname);
        if(!TextUtils.isEmpty(mContactName)){
            editText.setText(mContactName);
        }
        


        builder.setView(view);

        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    // The field is looked up on the dialog's superclass. Any reflection exception
                    // is swallowed, and in that case the keyboard is not hidden.
                    Field field =  dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // mShowing must be true for dismiss() to actually close the dialog
                    field.set(dialog,true);
                    dialog.dismiss();
                    Utils.hideKeyboard(ShareActivity.this, editText);
                }
                catch (Exception e)
                {
                }
                
            }
        });

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {   
                // The input is trimmed. Empty shows the enter-nickname error; 2 to 30 characters
                // is accepted, so "Li" passes while "L" or a 31-character name shows the length
                // error. Accepted input is stored in mNickName and starts checkForPublishShow.
                String nickname = editText.getText().toString().trim();
                
                try
                {
                    Field field =  dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    if (TextUtils.isEmpty(nickname))
                    {
                        editText.setError(getResources().getString(R.string.input_nickname));
                        // mShowing set to false makes the dismiss below leave the dialog open, so
                        // the error on the field stays visible for correction.
                        field.set(dialog, false);
                    }
                    else if (nickname.length() >= 2 && nickname.length() <= 30)
                    {
                        field.set(dialog, true);
                        mNickName = nickname;
                        checkForPublishShow();
                    }
                    else
                    {
                        editText.setError(getResources().getString(R.string.input_nickname_error_tip));
                        field.set(dialog, false);
                    }
                    dialog.dismiss();
                    Utils.hideKeyboard(ShareActivity.this, editText);
                }
                catch (Exception e)
                {
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }


    /**
     * Receives BindWeiboTask's outcome for the qq bind. On success the token, the expiry and the
     * current time as expiry start are saved as strings, then the binding is checked again so the
     * Tencent box is checked only when GlobalManager sees it. On failure the error text, or the
     * generic bind failure, is shown.
     */
    private BindWeiboTask.BindWeiboResultListener mBindWeiboResultListener = new BindWeiboTask.BindWeiboResultListener() {
        
        @Override
        public void onResult(boolean result, String error, String token, long expiresIn) {
            if (result)
            {
                TencentAuthoSharePreference.putToken(Utils.getContext(), token);
                TencentAuthoSharePreference.putExpires(Utils.getContext(), expiresIn + "");
                TencentAuthoSharePreference.putExpiresStart(Utils.getContext(), System.currentTimeMillis() + "");
                
                
                
                
                if (!GlobalManager.isBindTencentWeibo(Utils.getContext()))
                {
                    Utils.displayToast(R.string.bind_tencent_weibo_failed, Toast.LENGTH_SHORT);
                }
                else
                {
                    mCheckShare2Tencent.setChecked(true);
                }
            }
            else
            {
                if(TextUtils.isEmpty(error))
                {
                    Utils.displayToast(R.string.bind_tencent_weibo_failed, Toast.LENGTH_SHORT);
                }
                else
                {
                    Utils.displayToast(error, Toast.LENGTH_SHORT);
                }
            }
        }
    };
    
    /**
     * Posts share choices for an already-published show id to CALLSHOW_SHARE and reports each
     * channel's outcome. doInBackground returns null when the server accepted the request, keeping
     * the per-channel codes in fields, or an error message otherwise. onPostExecute hides the rows
     * that succeeded and lists the ones that failed.
     */
    private class ShareTask extends AsyncTask<String, Void, String>
    {
        /**
         * Keys of shareMap. A channel without a key counts as not chosen, and its saved preference
         * is left unchanged.
         */
        public static final int SHARE_SMS = 1;
        public static final int PUSH_2_TIMELINE = 2;
        public static final int SHARE_2_SINA = 3;
        public static final int SHARE_2_TENCENT = 4;
        
        private ProgressDialog mProgressDlg = null;
        @SuppressLint("UseSparseArrays") 
        private Map<Integer, Boolean> shareMap = new HashMap<Integer, Boolean>();
        private Context context = null;
        private String contactMobile = "";
        private String error = "";
        private long showId = 0;
        
        /**
         * Per-channel codes from the response body. 0 means the response had no code for that
         * channel, and onPostExecute then skips it.
         */
        private int     shareSmsResult = 0;
        private int     push2TimeLineResult = 0;
        private int     share2SinaResult = 0;
        private int     share2TencentResult = 0;
        
        
        public ShareTask(Context context,
                String contactMobile,
                long showId,
                Map<Integer, Boolean> shareMap)
        {
            this.context = context;
            this.contactMobile = contactMobile;
            this.showId = showId;
            this.shareMap = shareMap;
        }
        
        /**
         * Builds the request JSON from shareMap, posts it, and either saves preferences and reads
         * per-channel codes, or builds an error message.
         */
        @Override
        protected String doInBackground(String... params)
        {
            // error starts as null, so an accepted request returns null; every failure path sets a
            // non-empty message.
            error = null;               
            HttpToolkit http = new HttpToolkit(RequestUrl.CALLSHOW_SHARE);
            
            try
            {
                JSONObject param = new JSONObject();
                param.put("id", showId);
                
                
                
                // sites is sent only when at least one site is chosen, with weibo placed before qq
                // in the array.
                if((shareMap.containsKey(SHARE_2_SINA) && shareMap.get(SHARE_2_SINA))
                        || (shareMap.containsKey(SHARE_2_TENCENT) && shareMap.get(SHARE_2_TENCENT))){
                    JSONArray sitesArray = new JSONArray();
                    
                    if (shareMap.containsKey(SHARE_2_SINA) && shareMap.get(SHARE_2_SINA))
                    {
                        sitesArray.put("weibo");
                    }
                    
                    if (shareMap.containsKey(SHARE_2_TENCENT) && shareMap.get(SHARE_2_TENCENT))
                    {
                        sitesArray.put("qq");
                    }
                    

                    
                    param.put("sites", sitesArray);
                }
                
                
              
                
                // sms is always sent, as 1 only when SMS was chosen and a contact mobile is known,
                // otherwise 0. timeline is sent only when it is true.
                if (shareMap.containsKey(SHARE_SMS)
                        && shareMap.get(SHARE_SMS)
                            && !TextUtils.isEmpty(contactMobile))
                {
                    param.put("sms", 1);
                }
                else
                {
                    param.put("sms", 0);
                }
                if (shareMap.containsKey(PUSH_2_TIMELINE) && shareMap.get(PUSH_2_TIMELINE))
                {
                    param.put("timeline", 1);
                }
                
                
                
                int code = http.DoPost(param);
                String response = http.GetResponse();
                Log.i(TAG, "code=" + code + " response:" + response);
                // Success: each chosen option is saved as the next default, which onCreate reads
                // back. Per-channel codes are then read from the response's sites.qq, sites.weibo,
                // sms and timeline objects; a malformed body is only logged, leaving the codes at
                // 0.
                if (HttpToolkit.SERVER_SUCCESS == code)
                {
                    ConfigHelper ch = ConfigHelper.getInstance(mContext);

                    
                    if (shareMap.containsKey(SHARE_SMS))
                    {
                        if (shareMap.get(SHARE_SMS))
                        {
                            ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_SHARE_SMS, true);
                        }else
                        {
                            ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_SHARE_SMS, false);
                        }
                    }
                    
                    if (shareMap.containsKey(PUSH_2_TIMELINE))
                    {
                        ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_SHARE_TO_TIME_LINE, shareMap.get(PUSH_2_TIMELINE));
                    }
                    
                    if (shareMap.containsKey(SHARE_2_SINA))
                    {
                        ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_SHARE_TO_SINA, shareMap.get(SHARE_2_SINA));
                    }
                    
                    if (shareMap.containsKey(SHARE_2_TENCENT))
                    {
                        ch.saveBooleanKey(ConfigHelper.CONFIG_KEY_SHARE_TO_TENCENT, shareMap.get(SHARE_2_TENCENT));
                    }
                    
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        
                        if (json.has("sites")){
                            JSONObject sitesJson = json.optJSONObject("sites");
                            if (sitesJson != null)
                            {
                                if (sitesJson.has("qq"))
                                {
                                    JSONObject qqJson = sitesJson.optJSONObject("qq");
                                    if (qqJson != null)
                                    {
                                        if (qqJson.has("code"))
                                        {
                                            share2TencentResult = qqJson.optInt("code");
                                        }
                                    }
                                }
                                
                                if (sitesJson.has("weibo"))
                                {
                                    JSONObject sinaJson = sitesJson.optJSONObject("weibo");
                                    if (sinaJson != null)
                                    {
                                        if (sinaJson.has("code"))
                                        {
                                            share2SinaResult = sinaJson.optInt("code");
                                        }
                                    }
                                }   
                            }
                            

                        }
                        
                        if (json.has("sms"))
                        {
                            JSONObject smsJson = json.optJSONObject("sms");
                            if (smsJson != null)
                            {
                                if (smsJson.has("code"))
                                {
                                    shareSmsResult = smsJson.optInt("code");
                                    if(shareSmsResult == 200){
                                        String smsText = smsJson.optString("text");
                                        if (!TextUtils.isEmpty(smsText)
                                                && !TextUtils.isEmpty(contactMobile)
                                                && contactMobile.length() >= 9)
                                        {
                                            
                                        }
                                    }
                                }
                            }  
                        }
                        
                        if (json.has("timeline"))
                        {
                            JSONObject timelineJson = json.optJSONObject("timeline");
                            if (timelineJson != null)
                            {
                                if (timelineJson.has("code"))
                                {
                                    push2TimeLineResult = timelineJson.optInt("code");
                                }
                            }  
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    // Failure: the message comes from the JSON error field, else from the raw body
                    // when it is not JSON, else a fixed retry text.
                    try
                    {
                        JSONObject errorJson = new JSONObject(response);
                        error = errorJson.optString("error");
                        
                    }
                    catch (JSONException e)
                    {
                        if (!TextUtils.isEmpty(response))
                        {
                            error = response;
                        }
                    }
                    
                    if (TextUtils.isEmpty(error))
                    {
                        error = "请求异常，请重试";
                    }
                    
                }
                
            }
            catch (Exception e)
            {
                e.printStackTrace();
                
                // Any exception from building or posting the request ends up as its message, or
                // the fixed fallback when that message is empty.
                if(TextUtils.isEmpty(e.getMessage()))
                {
                    error = "请求异常，请重试";
                }else{
                    error = e.getMessage();
                }
            }
            
            return error;
        }
        
        /**
         * On the UI thread: dismisses the progress dialog, then turns the per-channel codes into
         * hidden rows and failure lines, or shows the request error.
         */
        @Override
        protected void onPostExecute(String result)
        {
            if (mProgressDlg != null)
            {
                mProgressDlg.dismiss();
            }
            
            // null means the request was accepted, so the channel results are handled one by one.
            if (result == null)
            {
                String message = "";
                String newLine = "";
                
                // A code of 200 hides that channel's row, and any other positive code adds a line
                // to message. For example, sms 200 and timeline 500 hide the SMS row and leave a
                // single timeline-failure line.
                if (shareSmsResult > 0)
                {
                    if (shareSmsResult == 200)
                    {
                        mLayoutSendSms.setVisibility(View.GONE);
                    }
                    else
                    {
                        message = message + newLine + mContext.getString(R.string.send_sms_to_friend_failed);
                        newLine = "\n";
                    }
                }
                
                if (push2TimeLineResult > 0)
                {
                    if (push2TimeLineResult == 200)
                    {
                        mLayoutPush2TimeLine.setVisibility(View.GONE);
                    }
                    else
                    {
                        message = message + newLine + mContext.getString(R.string.push_to_time_line_failed);
                        newLine = "\n";
                    }
                }
                
                // A Sina code of 401 or 403 clears its stored auth, unchecks the box and uses the
                // token-failure text; Tencent below follows the same rule with its own
                // preferences.
                if (share2SinaResult > 0)
                {
                    if (share2SinaResult == 200)
                    {
                        mLayoutSahre2Sina.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (share2SinaResult == 401 || share2SinaResult == 403)
                        {
                            AuthoSharePreference.clearAll(mContext);
                            mCheckShare2Sina.setChecked(false);
                            message = message + newLine + mContext.getString(R.string.share_to_sina_token_failed);
                        }
                        else
                        {
                            message = message + newLine + mContext.getString(R.string.share_to_sina_failed);
                        }
                        
                    }
                    newLine = "\n";
                }
                
                if (share2TencentResult > 0)
                {
                    if (share2TencentResult == 200)
                    {
                        mLayoutSahre2Tencent.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (share2TencentResult == 401 || share2TencentResult == 403)
                        {
                            TencentAuthoSharePreference.clearAll(mContext);
                            mCheckShare2Tencent.setChecked(false);
                            message = message + newLine + mContext.getString(R.string.share_to_tencent_token_failed);
                        }
                        else
                        {
                            message = message + newLine + mContext.getString(R.string.share_to_tencent_failed);
                        }
                        
                    }
                }
                
                
                
                
                // When only one row of a pair (SMS and timeline, or Sina and Tencent) is still
                // visible, it gets the standalone background. isShown is also false when a parent
                // is hidden.
                if(mLayoutSendSms.isShown() && !mLayoutPush2TimeLine.isShown()){
                    int padding = getResources().getDimensionPixelSize(R.dimen.share_item_padding);
                    mLayoutSendSms.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bg_selector));
                    mLayoutSendSms.setPadding(padding, padding, padding, padding);
                }
                else if (mLayoutPush2TimeLine.isShown() && !mLayoutSendSms.isShown())
                {
                    int padding = getResources().getDimensionPixelSize(R.dimen.share_item_padding);
                    mLayoutPush2TimeLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bg_selector));
                    mLayoutPush2TimeLine.setPadding(padding, padding, padding, padding);
                }
                
                if(mLayoutSahre2Sina.isShown() && !mLayoutSahre2Tencent.isShown()){
                    int padding = getResources().getDimensionPixelSize(R.dimen.share_item_padding);
                    mLayoutSahre2Sina.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bg_selector));
                    mLayoutSahre2Sina.setPadding(padding, padding, padding, padding);
                }
                else if (mLayoutSahre2Tencent.isShown() && !mLayoutSahre2Sina.isShown())
                {
                    int padding = getResources().getDimensionPixelSize(R.dimen.share_item_padding);
                    mLayoutSahre2Tencent.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bg_selector));
                    mLayoutSahre2Tencent.setPadding(padding, padding, padding, padding);
                }
                // Any failure line keeps the activity open with a dialog, or a long toast if the
                // dialog cannot be shown. No failures means success: a toast, RESULT_OK with
                // mIntent, and finish.
                if (!TextUtils.isEmpty(message))
                {
                    try
                    {
                        Utils.showMessageDialog(mContext, mContext.getString(R.string.share_error), message, mContext.getString(R.string.ok));
                    }
                    catch (Exception e)
                    {
                        Utils.displayToast(message, Toast.LENGTH_LONG);
                    }  
                }
                else
                {
                    Utils.displayToast(context.getString(R.string.share_success));
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }
            else
            {
                // error holds the same text as result here.
                Utils.displayToast(error, Toast.LENGTH_SHORT);
            }
            
            super.onPostExecute(result);
        }
        
        /**
         * Shows a non-cancelable progress dialog on the task's context; onPostExecute dismisses
         * it.
         */
        @Override
        protected void onPreExecute()
        {
            mProgressDlg = ProgressDialog.show(context,
                    null,
                    context.getString(R.string.share_waiting) );
            mProgressDlg.setCancelable(false);
        }
    }
}
