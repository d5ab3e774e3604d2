/*
 * Base screen for editing a show: a picture or video preview, a ringtone and a text label.
 * onCreate binds to FileService, whose finished downloads reach mFileDownloadListener, and reads
 * an optional Show and template from the intent extras. Subclasses then fill the screen through
 * initShowWithImage, initVideoShow and initLabel. Every preview bitmap goes through setImageBmp,
 * which owns and recycles the previous one. Edits set mChanged, which makes back and up ask for
 * confirmation; confirming deletes files under FileToolkit.DIR_SHOW_TEMP before finishing.
 */
package com.dorviria.show.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.parser.json.ShowParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;
import com.dorviria.show.util.StatisticsUtils;
import com.dorviria.show.util.Utils;

import im.momo.show.enums.RequestCode;
import im.momo.show.interfaces.parsers.json.template.TemplateParser;
import im.momo.show.interfaces.types.MediaImage;
import im.momo.show.interfaces.types.template.Template;
import im.momo.show.utils.ShowUtil;
import im.momo.show.widget.RoundImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click and long-click listener for the preview image, the ringtone row, the label
 * row and text, and the image tip; onClick routes each view id to a chooser dialog.
 */
abstract public class EditShowBaseActivity extends EditShowAbstractActivity
                                             implements View.OnClickListener,View.OnLongClickListener{
	
	
	protected static final String TAG = EditShowBaseActivity.class.getName();
	/**
	 * Created when the activity is constructed, so it is tied to that thread's looper, which is
	 * normally the main thread.
	 */
	protected Handler mHandler = new Handler();
	public static final String EXTRA_SHOW = "show";
	public static final String EXTRA_SHOW_VIDEO_PATH = "show_video_path";
	public static final String EXTRA_SHOW_VIDEO_PREVIEW = "show_video_preview";
	/**
	 * Mutable and static, so a change here affects every instance that later calls
	 * changeToTakePhoto.
	 */
	public static String TEMP_FILE_NAME = "camera_temp.jpg";
	/**
	 * Stays null when EXTRA_SHOW is absent, empty or fails to parse; initVideoShow chooses its
	 * branch on this.
	 */
	protected Show mShow = null;
	protected LayoutInflater mInflater = null;
	protected RoundImageView mImagePreview = null;
	protected TextView mTextLabel = null;
	protected LinearLayout mLayoutLabel = null;
	protected TextView mTextEditImageTip = null;
	protected LinearLayout mLayoutEditRingtone = null;
	protected TextView mTextEditRingtone = null;
	protected LinearLayout mLayoutShow = null;

	protected String mImageFilePath = "";
	protected String mImageUrl = "";
	/**
	 * The six ringtone fields below are cleared together by resetApplyingRing.
	 */
	protected String mRingtoneUrl="";
	protected String mRingtoneName="";
	protected String mRingtoneMime="";
	protected long mRingtoneDuration =0;
	protected long mRingtoneRefid =0;
	protected String mRingtoneFilePath="";
	protected String mVideoPath = "";
	protected String mVideoPreview = "";
	/**
	 * Deleted in onDestroy whenever it is non-null.
	 */
	protected File mTempCameraFile = null;
	protected String mShowLabel = "";
	/**
	 * Set by resetApplying and by a label edit that differs from the current one; it decides
	 * whether leaving needs confirmation.
	 */
	protected boolean mChanged = false;
	protected Template mApplyingTemplate;
	/**
	 * Only setImageBmp should assign this, because it recycles the old value.
	 */
	protected Bitmap mImageBitmap=null;

	/**
	 * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
	 * bitmap. It then installs the new one. Passing null just releases the current bitmap, as
	 * onDestroy does.
	 */
	protected void setImageBmp(Bitmap bmp){
		mImagePreview.setImageBitmap(null);
		if(mImageBitmap != null && !mImageBitmap.isRecycled()){
			mImageBitmap.recycle();
			mImageBitmap = null;
		}
		mImageBitmap = bmp;
		mImagePreview.setImageBitmap(bmp);
	}
	
	/**
	 * Works on the 130-size variant of the URL. It queues a download if that file is not cached
	 * and uses any bitmap ShowUtil can return at once. A later download completes through
	 * mFileDownloadListener, which matches the MD5 of this same kind of URL against the file id.
	 */
	protected void initShowWithImage(String imageUrl){
		Log.i(TAG,"initShowWithImage();" + imageUrl);
		String imageUrl130 = ShowUtil.getImageUrl130(imageUrl);
		Log.i(TAG,"initShowWithImage() download;" + imageUrl130);
		downloadImage(imageUrl130);
		Bitmap bmp = ShowUtil.initShowWithImage(imageUrl130, this, mImagePreview);
		if(bmp != null){
			setImageBmp(bmp);
		}
	}
	
	protected  void initLabel(String label) {
		// A null label becomes "" so later equals and isEmpty checks are safe.
		mShowLabel = label == null ? "" : label;
		ShowUtil.initLabel(mShowLabel, mTextLabel, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mInflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		Intent i = new Intent(this, FileService.class);
		i.setAction("start.to.bind");
		// The connection arrives asynchronously and registers the download listener; onDestroy
		// unbinds it.
		bindService(i, this.mServiceConn, Context.BIND_AUTO_CREATE);
		setContentView(R.layout.edit_show_activity);
		getSupportActionBar().setTitle(getActivityTitle());

		mLayoutShow = (LinearLayout) findViewById(R.id.layout_show);

		mImagePreview = (RoundImageView) findViewById(R.id.image_show);
		mImagePreview.setOnClickListener(this);
		mImagePreview.setLongClickable(true);
		mImagePreview.setOnLongClickListener(this);
		

		mLayoutEditRingtone = (LinearLayout) findViewById(R.id.layout_edit_ringtone);
		mTextEditRingtone = (TextView) findViewById(R.id.text_edit_ringtone);
		mLayoutEditRingtone.setOnClickListener(this);

		mTextEditImageTip = (TextView) findViewById(R.id.text_edit_image_tip);
		mTextEditImageTip.setOnClickListener(this);

		mLayoutLabel = (LinearLayout) findViewById(R.id.layout_label);
		mTextLabel = (TextView) findViewById(R.id.text_label);
		mLayoutLabel.setOnClickListener(this);
		mTextLabel.setOnClickListener(this);
		mTextLabel.setText(this.getLabelEditHint());

		// Parse errors are only printed, leaving mShow null.
		if(getIntent().hasExtra(EXTRA_SHOW)){
			String showString = getIntent().getStringExtra(EXTRA_SHOW);
			if (!TextUtils.isEmpty(showString)) {
				try {
					mShow = new ShowParser().parse(new JSONObject(showString));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
		// hasTemplate only checks that the extra exists, not that its value is valid JSON.
		boolean hasTemplate = this.hasTemplate();
		if (hasTemplate){
			try {
				mApplyingTemplate = new TemplateParser().parse(new JSONObject(getIntent().getStringExtra("template")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Shows the local video preview. With an existing show, it takes the ringtone title and label
	 * from it, and an empty label shows the hint. Without a show, the hint text itself becomes
	 * mShowLabel. If setDefaultIfEmpty is true, the default system ringtone is shown. For a
	 * contact it also becomes the applied ringtone.
	 */
	protected void initVideoShow(boolean setDefaultIfEmpty, boolean isContact) {
		setImageBmp(BitmapToolkit.loadLocalFileBitmap(mVideoPreview));
		if (mShow != null) {
			mTextEditRingtone.setText(mShow.getRingtoneTitle());
			mShowLabel = mShow.getLabel();
			if(mShowLabel == null){
				mShowLabel = "";
			}
			
			if (!TextUtils.isEmpty(mShowLabel)) {
				mTextLabel.setText(mShowLabel);
			}else
			{
				mTextLabel.setText(getLabelEditHint());
			}
		} else {
			mShowLabel = getLabelEditHint();
			mTextLabel.setText(mShowLabel);
			// Stays 0 when no file path is resolved or reading the duration throws.
			long duration = 0;
			Ringtone ringtone = RingtoneToolkit
					.getDefaultRingtone(getApplicationContext());
			if (setDefaultIfEmpty == true && ringtone != null) {
				String title = ringtone
						.getTitle(getApplicationContext());
				mTextEditRingtone.setText(title);
				Uri uri = RingtoneToolkit.getDefaultRingtoneUri(getApplicationContext());
				String filePath = RingtoneToolkit.getAudioFilePath(getApplicationContext(), uri);
				Log.i(TAG, "ringtone uri:" + uri);
				Log.i(TAG, "ringtone filePath:" + filePath);
				if (!TextUtils.isEmpty(filePath)) {
					try {
						duration = RingtoneToolkit.getAudioDuration(filePath) / 1000;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.i(TAG, "ringtone duration:" + duration);

				// Takes the URL and MIME type from the user's own show. The local default file is
				// used only when that URL is empty. For example, an own show with an empty URL
				// leaves mRingtoneFilePath as the default ringtone's path, with its measured
				// duration.
				if (isContact) {
					Show show = ShowManager.GetInstance().getMyShow();
					if(show != null){
						mRingtoneUrl = show.getRingtoneUrl();
						mRingtoneMime = show.getRingtoneMime();
					}
					if(TextUtils.isEmpty(mRingtoneUrl)){
						mRingtoneFilePath = filePath;
					}
					mRingtoneDuration = duration;
					mRingtoneName = title;
				}
			} else {
				mTextEditRingtone.setText(getRingtoneEditHint());
			}

		}

	
	}

	/**
	 * The cache key is the MD5 of the URL in DIR_SHOW_IMAGE. A download starts only when that file
	 * is missing, and the progress listener later compares the same MD5 against the reported fid.
	 */
	private void downloadImage(String imageUrl){
		String fid = FileToolkit.calculateMd5(imageUrl);
		FileToolkit ft = new FileToolkit(FileToolkit.DIR_SHOW_IMAGE);
		if(!ft.isExist(fid, "")){
			MediaImage img = new MediaImage();
			img.setUrl(imageUrl);
			ShowUtil.startServiceToDownloadImage(img,getApplicationContext());
		}
	}
	
	
	
	/**
	 * 监听服务的绑定
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
        FileService fileService = null;

        public void onServiceDisconnected(ComponentName name) {
            if (fileService != null) {
                fileService.removeDownloadProgressUpdateListener(mFileDownloadListener);
            }
        }
        // Registers the listener on the service; onServiceDisconnected, also called from
        // onDestroy, removes it.
        public void onServiceConnected(ComponentName name, IBinder service) {
        	Log.i(TAG,"Service Connected");
            fileService = ((FileService.LocalBinder)service).getService();
            fileService.addDownloadProgressUpdateListener(mFileDownloadListener);
            
        }
    };
    
    
    /**
     * 下载progress的监听
     */
    FileService.IDownloadProgressUpdateListener mFileDownloadListener = new FileService.IDownloadProgressUpdateListener(){
		// Acts only on progress 100. The expected URL is the thumbnail of getImageUrl, or else the
		// template image's 130 variant. The bitmap is loaded only when that URL's MD5 equals fid,
		// so completions for other files are ignored. The file is shrunk to 320x480, and an
		// OutOfMemoryError only leaves the preview unchanged.
		@Override
		public void onProgressUpdate(String fid, int progress) {
			String imageUrl = getImageUrlThumb(getImageUrl());
			Log.i(TAG,"fid:"+fid+" progress:" + progress + imageUrl);
			if(progress == 100){
				if(TextUtils.isEmpty(imageUrl)){
					if(mApplyingTemplate !=null){
						String templateImage = mApplyingTemplate.getImage().getUrl();
						imageUrl = ShowUtil.getImageUrl130(templateImage);
					}
				}
				if(!TextUtils.isEmpty(imageUrl)){
					String md5 = FileToolkit.calculateMd5(imageUrl);
					if(md5 != null && fid != null && md5.equals(fid)){
						Bitmap bmp = null;
						BitmapToolkit bt = new BitmapToolkit(FileToolkit.DIR_SHOW_IMAGE, imageUrl,"","");
						String filePath = null;
						filePath = bt.getAbsolutePath();
						
						try{
							bmp = BitmapToolkit.ShrinkBitmap(filePath, 320, 480);
						}catch (OutOfMemoryError e) {
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
						if(bmp != null){
							Log.i(TAG,"load bitmap downloaded");
							setImageBmp(bmp);
						}else{
							Log.e(TAG,"load bitmap failed");
						}
					}else{
						Log.i(TAG,"md5 not equal" + imageUrl);
						Log.i(TAG,"md5 not equal" + md5);
					}
				}
				
			
			}
		}
    };

    /**
     * Null or empty input is returned unchanged; anything else becomes its 130-size variant.
     */
    private String getImageUrlThumb(String imageUrl){
    	
    	if(!TextUtils.isEmpty(imageUrl))
    		imageUrl = ShowUtil.getImageUrl130(imageUrl);
    	return imageUrl;
    }
	public boolean hasTemplate(){

		return getIntent().hasExtra("template");
	}


	@Override
	protected void onResume(){
		super.onResume();
		// Shows or hides the shake hint on every resume, so a change in canShake is picked up when
		// returning to the screen.
		View shakeHint = findViewById(R.id.text_shake_hint);
		if(canShake()){
			shakeHint.setVisibility(View.VISIBLE);
		}else{
			shakeHint.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A false return from delete is ignored; only SecurityException is caught.
		if (mTempCameraFile != null) {
			try{
				mTempCameraFile.delete();
			}catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		
		// unbindService throws if the connection is not bound, so failures are caught and printed.
		try{
			mServiceConn.onServiceDisconnected(null);
			unbindService(mServiceConn);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Releases the last preview bitmap through the same recycle path.
		setImageBmp(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_my_show_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Up acts like back, except that with no changes it finishes without logging getBackAction
		// as onBackPressed does.
		switch(item.getItemId()){
		case android.R.id.home:
			if (mChanged) {
				showBackConfirmDialog();
			} else {
				finish();
			}
			return true;
		default:
			return false;
		}
	}
	/**
	 * Returns false so the long press is not consumed; subclasses can override it.
	 */
	@Override
	public boolean onLongClick(View v){
		return false;
	}
	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.layout_edit_ringtone:
			showEditRingtoneDialog();
			break;
		case R.id.layout_label :
		case R.id.text_label :
			showLabelInputDialog();
			break;
		case R.id.image_show:
		case R.id.text_edit_image_tip:
			showEditImageDialog();
			break;
		}
	}
	/**
	 * Clears the video, preview and image file paths but not mImageUrl, and marks the show as
	 * changed.
	 */
	protected void resetApplying() {
		mVideoPath = "";
		mVideoPreview = "";
		mImageFilePath = "";
		mChanged=true;
	}
	/**
	 * Unlike resetApplying, this does not set mChanged.
	 */
	protected void resetApplyingRing(){
		mRingtoneFilePath = "";
		mRingtoneUrl = "";
		mRingtoneName = "";
		mRingtoneDuration = 0;
		mRingtoneMime = "";
		mRingtoneRefid = 0;
	}
	protected void requestShareOptions(){
		Log.i(TAG, "share request sending");
		ShowUtil.requestShareOption(mShow,this);

	}
	

	/**
	 * The order of these items must match the indices in changeToEditShowImageOrVideo: 0 video, 1
	 * camera, 2 album, 3 template.
	 */
	private void showEditImageDialog() {
		String[] types = new String[] { getString(R.string.chooser_video_take),
				getString(R.string.chooser_camera),
				getString(R.string.chooser_album),
				getString(R.string.chooser_template) };
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setTitle(getString(R.string.edit_show_image));
		builder.setItems(types, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				changeToEditShowImageOrVideo(whichButton);

			}
		}).create().show();

	}
	
	private void changeToEditVideo(){
		
		ShowUtil.changeToEditVideo(this);
	}
	
	private void changeToEditPhoto(){
		ShowUtil.changeToEditPhoto(this);	
	}
	
	private void changeToTakePhoto(){
		ShowUtil.changeToTakePhoto(this,TEMP_FILE_NAME);
	}
	
	private void changeToLoadTemplate(){
		ShowUtil.changeToLoadTemplate(this);
	}
	
	/**
	 * Any index outside 0 to 3 does nothing.
	 */
	private void changeToEditShowImageOrVideo(int indexType){
		if (indexType == 0) {
			changeToEditVideo();
		} else if (indexType == 1) {
			changeToTakePhoto();
		} else if (indexType == 2) {
			changeToEditPhoto();
		} else if (indexType == 3) {
			changeToLoadTemplate();
		}
	}

	/**
	 * Input is trimmed before comparison, and mChanged is set only on a real difference. For
	 * example, current "Hi" with input " Hi " trims to "Hi", so nothing changes. An empty result
	 * shows the edit_label_tip string rather than getLabelEditHint.
	 */
	private void showLabelInputDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setTitle("请输入来电秀文字");
		final View view = mInflater.inflate(R.layout.add_show_text_view,
				null);
		final EditText editText = (EditText) view.findViewById(R.id.edit_show);
		if (!TextUtils.isEmpty(mShowLabel)) {
			editText.setText(mShowLabel);
		}
		builder.setView(view);
		builder.setNeutralButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.hideKeyboard(getApplicationContext(), editText);
					}
				});
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String label = editText.getText().toString()
								.trim();
						if(!label.equals(mShowLabel)){
							mShowLabel = label;
							mChanged = true;
						}
						if (!TextUtils.isEmpty(mShowLabel)) {
							mTextLabel.setText(mShowLabel);
						} else {
							mTextLabel.setText(getString(R.string.edit_label_tip));
						}
						Utils.hideKeyboard(getApplicationContext(), editText);
					}
				});
		builder.create().show();
	}


	
	/**
	 * Each choice starts a picker for a result under its own RequestCode. Failures while starting
	 * are logged instead of closing the screen.
	 */
	private void showEditRingtoneDialog() {
		String[] types = new String[] {
				getString(R.string.chooser_ringtone_system),
				getString(R.string.chooser_ringtone_gallery) };
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setTitle(getString(R.string.edit_ringtone));
		builder.setItems(types, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					if (whichButton == 0) {
						StatisticsUtils.logEvent(Utils.getContext(),
								"guide_select_ringtone_from_system_ringtone");
						Intent intent = new Intent(getApplicationContext(),
								LocalMusicSelectActivity.class);
						startActivityForResult(intent,
								RequestCode.REQUEST_SYSTEM_RINGTONE_PICK);
					} else if (whichButton == 1) {
						StatisticsUtils.logEvent(Utils.getContext(),
								"guide_select_ringtone_from_gallery");
						Intent intent = new Intent(getApplicationContext(),
								RingtoneSearchActivity.class);
						startActivityForResult(intent,
								RequestCode.REQUEST_ONLINE_RIGTONE_PICK);
					}
				} catch (Exception e) {
					Log.e(TAG,e.getMessage());
				}
			}
		}).create().show();
	}

	@Override
	public void onBackPressed() {
		// Unsaved edits lead to the confirmation dialog; otherwise the back action is logged and
		// the default back behaviour runs.
		if (mChanged) {
			showBackConfirmDialog();
		} else {
			StatisticsUtils.logEvent(Utils.getContext(), getBackAction());
			super.onBackPressed();
		}
	}
	/**
	 * Confirming logs the back action and deletes the current image and ringtone files only when
	 * their paths start with DIR_SHOW_TEMP, so files picked from elsewhere survive. It then
	 * finishes the activity. Cancel only dismisses the dialog.
	 */
	protected void showBackConfirmDialog(){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		String title = getString(R.string.prompt);
		String message = getString(R.string.edit_show_back_tip);
		b.setTitle(title);
		b.setMessage(message);
		b.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				StatisticsUtils.logEvent(Utils.getContext(),
						getBackAction());
				// discard temporary files created during this edit
				if (!TextUtils.isEmpty(mImageFilePath)
						&& mImageFilePath
						.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
					File oldFile = new File(mImageFilePath);
					if (oldFile.exists()) {
						try{
							oldFile.delete();
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (!TextUtils.isEmpty(mRingtoneFilePath)
						&& mRingtoneFilePath
						.startsWith(FileToolkit.DIR_SHOW_TEMP)) {
					File oldFile = new File(mRingtoneFilePath);
					if (oldFile.exists()) {
						try{
							oldFile.delete();
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				EditShowBaseActivity.this.finish();
			}

			});
		b.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

			});
		b.show();
	}
}
