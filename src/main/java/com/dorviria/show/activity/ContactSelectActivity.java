/*
 * Lets the user pick one phone number from the device contacts and then opens a screen to view,
 * edit or create a show for that number. LoadLocalContactListTask loads the contacts in the
 * background and makes one row per usable number. It sorts the rows and gives the same list to
 * both the adapter and ContactFilter, so the search header and the alphabetic bar work over that
 * list. A click checks the number against the block list that was loaded with the contacts. A
 * blocked number first goes through UnblockContactTask, which unblocks it on the server, caches
 * the latest show and may start media downloads. Both paths end in itemClickResult, and an OK
 * result from the edit screen is handed back to this activity's caller.
 */
package com.dorviria.show.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.adapter.ContactSelectAdapter;
import com.dorviria.show.buss.BlockContactManager;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Contact;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.PinyinUtils.ContactFilter;
import com.dorviria.show.util.PinyinUtils.PinYinComparator;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.Utils;

import im.momo.show.enums.RequestCode;
import im.momo.show.utils.ShowUtil;
import im.momo.show.widget.AlphabeticBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSelectActivity extends BaseActivity {
    /**
     * Intent extra key whose value is a JSON string; its presence also decides which branch
     * itemClickResult takes.
     */
    public static final String EXTRAS_OPT = "extras_opt";

    private EditText mTxtSearch = null;
    private ListView mList = null;
    private ContactSelectAdapter mAdapter = null;
    private List<Contact> mContactList = new ArrayList<Contact>();
    private TextSearchWatcher mTxtWatcher = new TextSearchWatcher();
    private AlphabeticBar mAlphabeticBar = null;
    private LayoutInflater mInflater;
    private TextView mTxtIndexerView;
    /**
     * Starts empty so clicks made before loading finishes find no block; LoadLocalContactListTask
     * replaces it with the stored block keys.
     */
    private List<String> mBlockLookupList = new ArrayList<String>();
    /**
     * Holds the latest unblock task so that a second click cannot start a parallel one while it is
     * still running.
     */
    private UnblockContactTask mUnblockContactTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_select_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.select_contact));

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The search box lives in a list header, so it scrolls with the rows and sits at list
        // position 0.
        View searchheader = mInflater.inflate(R.layout.contact_select_search_view, null);
        this.mTxtSearch = (EditText) searchheader.findViewById(R.id.txt_contact_search);
        this.mTxtSearch.addTextChangedListener(mTxtWatcher);
        this.mTxtSearch.requestFocus();

        this.mList = (ListView) this.findViewById(R.id.list_contact);
        // The header is added before setAdapter and marked not selectable, so clicks on it never
        // reach a contact row.
        this.mList.addHeaderView(searchheader, null, false);

        this.mAdapter = new ContactSelectAdapter(this);

        this.mList.setOnItemClickListener(new OnListItemClick());
        this.mList.setAdapter(mAdapter);

        mTxtIndexerView = (TextView) this.findViewById(R.id.txt_letter_index);
        mTxtIndexerView.setVisibility(View.GONE);

        mAlphabeticBar = (AlphabeticBar) this.findViewById(R.id.alphabetic_bar);
        mAlphabeticBar.setOnTouchingLetterChangedListener(new LetterListViewListener());

        // Loading starts last, after the adapter, the click listener and the letter bar exist,
        // because its onPostExecute fills the adapter.
        LoadLocalContactListTask task = new LoadLocalContactListTask();
        task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_select_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_search:
                // Position 0 is the search header, so this scrolls back to the box before focusing
                // it and showing the keyboard.
                mList.setSelection(0);
                mTxtSearch.requestFocus();
                Utils.showKeyboard(getApplicationContext(), mTxtSearch);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Reads the JSON in this activity's own launch intent and copies videoPath and videoPreview
     * onto the outgoing intent only when both keys exist; malformed JSON is printed and the intent
     * is left unchanged.
     */
    void addVideoPath(Intent intent) {
        Intent bundle = getIntent();
        if (bundle.hasExtra(EXTRAS_OPT)) {
            try {
                JSONObject object = new JSONObject(bundle.getStringExtra(EXTRAS_OPT));
                if (object.has("videoPath") && object.has("videoPreview")) {
                    intent.putExtra("show_video_path", object.getString("videoPath"));
                    intent.putExtra("show_video_preview", object.getString("videoPreview"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    

    /**
     * Chooses the next screen in a fixed order. A show whose creator and owner are both present
     * with the same positive id opens read-only in ContactShowActivity; for example, creator id 5
     * and owner id 5 gives read-only, while creator id 0 falls through. Otherwise a launch with
     * EXTRAS_OPT goes to EditShowActivity with the video extras. An existing show goes to
     * EditShowActivity without them, and no show at all goes to
     * ShowUtil.getSurpriseToMakeContactShow.
     */
    private void itemClickResult(Show oldShow, String phone, String contactName) {
        boolean showExist = false;
        boolean enableEdit = true;
        if (oldShow != null) {
            showExist = true;
            if (oldShow.getCreator() != null && oldShow.getOwner() != null && oldShow.getCreator().getId() > 0 && oldShow.getCreator().getId() == oldShow.getOwner().getId()) {
                enableEdit = false;
            }
        }

        if (!enableEdit) {
            try {
                Intent intent = new Intent(this, ContactShowActivity.class);
                String content = new ShowParser().toJSONObject(oldShow).toString();
                intent.putExtra("show", content);

                JSONArray phoneArray = new JSONArray();
                // The read-only screen gets the owner's phone from the show, not the clicked
                // number.
                phoneArray.put(oldShow.getOwner().getPhone());
                intent.putExtra("contact_name", contactName);
                intent.putExtra("contact_phone_list", phoneArray.toString());
                ContactSelectActivity.this.startActivity(intent);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else if (getIntent().hasExtra(EXTRAS_OPT)) {
            Intent intent = new Intent(this, EditShowActivity.class);
            JSONArray phoneArray = new JSONArray();
            phoneArray.put(phone);
            intent.putExtra("contact_name", contactName);
            intent.putExtra("contact_phone_list", phoneArray.toString());
            addVideoPath(intent);

            startActivityForResult(intent, RequestCode.RQUEST_CODE_EDIT_CONTACT_SHOW);// -1 ok
        } else if (showExist) {
            Intent intent = new Intent(this, EditShowActivity.class);
            JSONArray phoneArray = new JSONArray();
            phoneArray.put(phone);
            intent.putExtra("contact_name", contactName);
            intent.putExtra("contact_phone_list", phoneArray.toString());
            startActivityForResult(intent, RequestCode.RQUEST_CODE_EDIT_CONTACT_SHOW);// -1 ok
        } else {
            ShowUtil.getSurpriseToMakeContactShow(this, phone, contactName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful edit closes this picker and forwards the edit screen's data; a
        // cancelled edit leaves the list open for another choice.
        if (requestCode == RequestCode.RQUEST_CODE_EDIT_CONTACT_SHOW.ordinal() && resultCode == RESULT_OK) {
            ContactSelectActivity.this.setResult(resultCode, data);
            ContactSelectActivity.this.finish();
        }
    }

    private class OnListItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Adapter positions exclude the header, so the header count is subtracted; with one
            // header, list position 3 is adapter item 2.
            Contact c = (Contact) mAdapter.getItem(position - mList.getHeaderViewsCount());
            if (c != null) {
                String phone = c.getPrimePhoneNumber();
                String contactName = c.getFormatName();
                // Numbers shorter than nine characters are rejected here because the lookup key
                // below needs nine characters; the load task already keeps only numbers longer
                // than eight.
                if (!TextUtils.isEmpty(phone) && phone.length() >= 9) {

                    // Blocked numbers are looked up by the last nine digits, reversed
                    String lookupKey = new StringBuffer(phone).reverse().toString();
                    // For example, 13812345678 reversed is 87654321831, and its first nine
                    // characters give the key 876543218.
                    lookupKey = lookupKey.substring(0, 9);
                    // The block list is only consulted when logged in; otherwise every number goes
                    // straight to the stored show.
                    if (GlobalManager.hasLogined() && mBlockLookupList != null && mBlockLookupList.contains(lookupKey)) {
                        if (HttpToolkit.getActiveNetWorkName(ContactSelectActivity.this) == null) {
                            Utils.displayToast(R.string.unfound_net_work, Toast.LENGTH_SHORT);
                        } else {
                            // A finished task cannot be executed again, so a new one is created; a
                            // task that is still running makes this click do nothing.
                            if (mUnblockContactTask == null || mUnblockContactTask.getStatus() == AsyncTask.Status.FINISHED) {
                                mUnblockContactTask = new UnblockContactTask(ContactSelectActivity.this, phone, contactName);
                                mUnblockContactTask.execute();
                            } else if (mUnblockContactTask != null && mUnblockContactTask.getStatus() == AsyncTask.Status.PENDING) {
                                mUnblockContactTask.execute();
                            }
                        }
                    } else {
                        // Not blocked: the locally stored show for this number, possibly null,
                        // decides the next screen.
                        Show oldShow = ShowManager.GetInstance().getShow(phone);
                        itemClickResult(oldShow, phone, contactName);
                    }
                } else {
                    Utils.displayToast(R.string.contact_phone_length_error, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    private class TextSearchWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit re-filters the list that LoadLocalContactListTask registered with
            // ContactFilter and swaps the result into the adapter.
            List<Contact> filteredData = ContactFilter.doFilter(s.toString());
            mAdapter.SetDataArray(filteredData);
        }
    }

    /**
     * Unblocks one number on the server. On success it fetches that number's latest show, stores
     * it, asks FileService to refresh, and starts Wi-Fi-only media caching, then routes the click
     * through itemClickResult. Being an inner class, it works with the activity's state and
     * methods.
     */
    public class UnblockContactTask extends AsyncTask<Void, Void, Boolean> {
        private String TAG = "DeleteHistoryShowTask";
        private Context mContext = null;

        private ProgressDialog mProgressDlg = null;
        /**
         * Reset at the start of every run; only the early-exit checks set it, and onPostExecute
         * only logs it.
         */
        private String mError = "";
        private String mPhone = "";
        private String mContactName = "";
        /**
         * Stays null unless the latest-show request succeeds and returns at least one item;
         * onPostExecute uses it to choose between the server show and the local one.
         */
        private Show mLatestShow = null;

        public UnblockContactTask(Context context, String phone, String contactName) {
            this.mContext = context;
            this.mPhone = phone;
            this.mContactName = contactName;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String message = mContext.getString(R.string.requesting);
            // The non-cancelable dialog blocks further clicks until onPostExecute dismisses it.
            mProgressDlg = ProgressDialog.show(mContext, null, message);
            mProgressDlg.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean ret = false;
            mError = "";

            if (TextUtils.isEmpty(mPhone)) {
                mError = mContext.getString(R.string.contact_phone_is_empty);
                return false;
            }

            // Strip the country code prefix
            if (mPhone.startsWith("+86")) {
                // For example, +8613812345678 becomes 13812345678. mPhone keeps the stripped form
                // for every later request and for onPostExecute.
                mPhone = mPhone.substring(3);
            } else if (mPhone.startsWith("86")) {
                mPhone = mPhone.substring(2);
            }

            BlockContactManager bcm = BlockContactManager.GetInstance();

            // Network and login are checked again here because they may have changed since the
            // click.
            if (HttpToolkit.getActiveNetWorkName(mContext) == null) {
                mError = mContext.getString(R.string.unfound_net_work);
                return false;
            }

            if (!GlobalManager.hasLogined()) {
                mError = mContext.getString(R.string.no_login_error);
                return false;
            }

            ShowManager sm = ShowManager.GetInstance();
            HttpToolkit http = new HttpToolkit(RequestUrl.GRAPH_UNBLOCK);
            try {
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("mobile", mPhone);
                int code = http.DoPost(paramsJson);
                String response = http.GetResponse();
                if (code == HttpToolkit.SERVER_SUCCESS) {
                    JSONObject json = new JSONObject(response);
                    // The request counts as success only if the server returns success and the
                    // JSON has a result field that is true; any exception also means failure.
                    ret = json.has("result") && json.optBoolean("result");
                }
                if (ret) {
                    // The local block entry is removed only after the server confirms the unblock.
                    bcm.removeBlock(mPhone);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }

            // The latest show is fetched only after a successful unblock; a failure here leaves
            // ret true, so the unblock still counts.
            if (ret) {
                try {
                    StringBuilder url = new StringBuilder(RequestUrl.CALLSHOW_LATEST);
                    url.append("?phone=").append(Uri.encode(mPhone));
                    if (GlobalManager.hasLogined()) {
                        // The logged_in flag is added only when the user is logged in.
                        url.append("&logged_in=").append(1);
                    }

                    HttpToolkit ht = new HttpToolkit(url.toString());
                    int code = ht.DoGet();
                    String response = ht.GetResponse();
                    Log.i(TAG, "code=" + code + " response:" + response);
                    if (code == HttpToolkit.SERVER_SUCCESS) {
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            // Only the first element of the returned array is used.
                            JSONObject showJson = jsonArray.optJSONObject(0);
                            mLatestShow = new ShowParser().parseFromServerJson(showJson);

                            // If the server gives the owner no contact name, the clicked contact's
                            // name is filled in so that later screens can show it.
                            if (mLatestShow != null && mLatestShow.getOwner() != null && TextUtils.isEmpty(mLatestShow.getOwner().getContatName()) && !TextUtils.isEmpty(mContactName)) {
                                mLatestShow.getOwner().setContatName(mContactName);
                            }
                            
                            // The fetched show replaces the stored one; the refresh request to
                            // FileService is only sent when parsing produced a show.
                            sm.replaceShow(mLatestShow);
                            Intent intent = new Intent(mContext, FileService.class);
                            intent.setAction("com.dorviria.show.ACTION_REFRESH_CONTACT_LIST_SHOW");
                            intent.putExtra("phone", mPhone);
                            try {
                                if (mLatestShow != null) {
                                    String content = new ShowParser().toJSONObject(mLatestShow).toString();
                                    intent.putExtra("show", content);
                                    mContext.startService(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // Download the show's media only over Wi-Fi
                                boolean needDownload = false;
                                // needDownload is true only with an active network that is also
                                // Wi-Fi; otherwise no media is fetched here.
                                if (HttpToolkit.getActiveNetWorkName(mContext) != null && HttpToolkit.isWifiEnable(mContext)) {
                                    needDownload = true;
                                }

                                if (needDownload && mLatestShow != null) {
                                    if (!Utils.isEmpty(mLatestShow.getVideoUrl())) {
                                        // Cached files are named by the MD5 of their URL, so the
                                        // same URL maps to the same file and is downloaded only
                                        // once.
                                        String fid = FileToolkit.calculateMd5(mLatestShow.getVideoUrl());

                                        FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_VIDEO);
                                        if (!ft.isExist(fid, "")) {
                                            Intent videoIntent = new Intent(mContext, FileService.class);
                                            // The video request appends filetype=mp4 to the URL,
                                            // while the fid is still taken from the bare URL.
                                            videoIntent.putExtra("url", mLatestShow.getVideoUrl() + "?filetype=mp4");
                                            videoIntent.putExtra("fid", fid);
                                            videoIntent.putExtra("name", "");
                                            videoIntent.putExtra("mime", mLatestShow.getVideoMime());
                                            videoIntent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_VIDEO);

                                            videoIntent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                                            mContext.startService(videoIntent);
                                        }
                                    }

                                    if (!TextUtils.isEmpty(mLatestShow.getImageUrl())) {
                                        String fid = FileToolkit.calculateMd5(mLatestShow.getImageUrl());
                                        FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_IMAGE);
                                        // An image that is already cached is blurred and saved at
                                        // once; otherwise FileService downloads it.
                                        if (ft.isExist(fid, "")) {
                                            FileToolkit.SaveBlurImage(mLatestShow.getImageUrl(), mContext);
                                        } else {
                                            Intent imgIntent = new Intent(mContext, FileService.class);
                                            imgIntent.putExtra("url", mLatestShow.getImageUrl());
                                            imgIntent.putExtra("fid", fid);
                                            imgIntent.putExtra("name", "");
                                            imgIntent.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_IMAGE);

                                            imgIntent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                                            mContext.startService(imgIntent);
                                        }
                                    }

                                    if (!TextUtils.isEmpty(mLatestShow.getRingtoneUrl())) {
                                        ContactManager cm = ContactManager.GetInstance();
                                        // The ringtone is applied only when the number maps to a
                                        // contact id greater than 0; otherwise nothing is
                                        // downloaded or set.
                                        long contactId = cm.getContactIdByMobile(mContext, mPhone);

                                        String fid = FileToolkit.calculateMd5(mLatestShow.getRingtoneUrl());
                                        FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_AUDIO);
                                        String ringtoneTitle = mLatestShow.getRingtoneTitle();
                                        String ringtoneMime = mLatestShow.getRingtoneMime();
                                        String ringtoneFilePath = ft.getPath(fid, ringtoneTitle);

                                        if (contactId > 0) {
                                            if (ft.isExist(fid, ringtoneTitle)) {
                                                Log.i(TAG, "setContactRingtone start contactId:" + contactId);
                                                // The cached file is set as this contact's ringtone
                                                // right away.
                                                RingtoneToolkit.setContactRingtone(mContext, contactId, ringtoneFilePath, ringtoneMime, ringtoneTitle);
                                            } else {
                                                Intent intent1 = new Intent(mContext, FileService.class);
                                                intent1.putExtra("url", mLatestShow.getRingtoneUrl());
                                                intent1.putExtra("fid", fid);
                                                intent1.putExtra("name", ringtoneTitle);
                                                intent1.putExtra("mime", ringtoneMime);
                                                intent1.putExtra("cacheDirectory", FileToolkit.DIR_SHOW_AUDIO);

                                                // contactId and showId travel with the download so
                                                // that the ringtone can be tied to the contact once
                                                // the file arrives.
                                                intent1.putExtra("contactId", contactId);
                                                intent1.putExtra("showId", mLatestShow.getId());

                                                intent1.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
                                                mContext.startService(intent1);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
            }

            // A fetched show goes straight to itemClickResult; otherwise, including after a failed
            // unblock, the local show for the stripped number is used, so the user always moves
            // on.
            if (mLatestShow != null) {
                itemClickResult(mLatestShow, mPhone, mContactName);
            } else {
                if (!result && !TextUtils.isEmpty(mError)) {
                    Log.e(TAG, "unblock contact error:" + mError);
                }
                Show oldShow = ShowManager.GetInstance().getShow(mPhone);
                itemClickResult(oldShow, mPhone, mContactName);
            }
        }
    }
    
    /**
     * Drives the floating letter overlay and jumps the list to the first row for the touched
     * letter.
     */
    private class LetterListViewListener implements AlphabeticBar.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            mTxtIndexerView.setText(s);
            mTxtIndexerView.setVisibility(View.VISIBLE);
            int nPos = mAdapter.getPositionByIndexerLetter(s);
            // -1 means no row has that letter, so the list stays where it is; a found row is
            // offset by the header count.
            if (nPos != -1) {
                mList.setSelection(mList.getHeaderViewsCount() + nPos);
            }
        }

        @Override
        public void onChangeIsTouch(boolean isTouch) {
            // Hides the overlay whenever the touch state changes, whatever isTouch is.
            mTxtIndexerView.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Loads contacts off the UI thread behind a non-cancelable dialog, then sorts them and
	 * publishes them to the adapter and the filter on the UI thread.
	 */
	private class LoadLocalContactListTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mProgressDlg = null;

		@Override
		protected void onPreExecute() {
			mProgressDlg = ProgressDialog.show(ContactSelectActivity.this,
					getString(R.string.select_contact),
					getString(R.string.load_contact_waiting));
			mProgressDlg.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			ContactManager cm = ContactManager.GetInstance();
			mContactList = cm.getAllDisplayContactsList();

			// One list entry per usable phone number
			List<Contact> dataList = new ArrayList<Contact>();
			// Expands each contact into one row per number longer than eight characters, copying
			// the contact's id, name, pinyin and avatar onto it; for example, a contact with
			// 13812345678 and 10086 gives one row.
			for(Contact contact1: mContactList)
			{
				if(contact1.getPhoneList() != null)
				{
					for(String mobile: contact1.getPhoneList())
					{
						if(mobile != null && mobile.equals("") == false && mobile.length()>8)
						{
							Contact c = new Contact();
							c.setContactId(contact1.getContactId());
							c.setPhoneCid(contact1.getPhoneCid());
							c.setFormatName(contact1.getFormatName());
							c.setPrimePhoneNumber(mobile);
							c.setNamePinyin(contact1.getNamePinyin());
							c.setAvatar(contact1.getAvatar());

							dataList.add(c);
						}
					}
				}
			}
			
			mContactList = dataList;
			// The block keys are loaded in the same pass, so clicks can be checked against them
			// once loading is done.
			mBlockLookupList = BlockContactManager.GetInstance().getAllBlock();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDlg != null) {
				try {
					mProgressDlg.dismiss();
				} catch (IllegalArgumentException iae) {
					iae.printStackTrace();
				}
			}

			// The list is sorted before it is handed to both the adapter and ContactFilter, so the
			// first display and later search results share the same pinyin order.
			Collections.sort(mContactList, PinYinComparator.getInstance());
			mAdapter.SetDataArray(mContactList);
			ContactFilter.setToBeFilteredContactsList(mContactList);
			
			ContactFilter.setQuanpinSupported(true);
			ContactFilter.setHandler(null);
			super.onPostExecute(result);
		}
	}
}
