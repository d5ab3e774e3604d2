/*
 * Plays a single gallery image passed in as JSON, downloading it through FileService first when it
 * is not already stored. The file id is the MD5 of the image URL. It is used both to look for the
 * file in DIR_SHOW_IMAGE and to match download progress reports. Binding to FileService registers
 * mFileDownloadListener; when it reports 100 for the matching id, the downloading layout gives way
 * to the GIF view and the file plays. The "use" menu item returns the gallery info as an OK
 * result, but only once the downloading layout is hidden.
 */
package com.dorviria.show.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.parser.json.GalleryInfoParser;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.GalleryInfo;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.Utils;

import im.momo.show.widget.GifSurfaceView;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryShowActivity extends BaseActivity implements
		View.OnClickListener {

	public static final String EXTRA_GALLERY = "gallery";

	private GifSurfaceView mGifView;
	private GalleryInfo mGalleryInfo = null;
	private LinearLayout mLayoutDownloading = null;

	private ServiceConnection mServiceConn = new ServiceConnection() {
		// Kept so that a disconnect can unregister the listener; it is set only in
		// onServiceConnected.
		FileService fileService = null;

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (fileService != null) {
				fileService
						.removeDownloadProgressUpdateListener(mFileDownloadListener);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("file_download", "Service Connected");
			FileService.LocalBinder binder = (FileService.LocalBinder) service;
			fileService = binder.getService();
			fileService
					.addDownloadProgressUpdateListener(mFileDownloadListener);
		}
	};

	FileService.IDownloadProgressUpdateListener mFileDownloadListener = new FileService.IDownloadProgressUpdateListener() {

		@Override
		public void onProgressUpdate(String fid, int progress) {
			Log.i("file_download", "fid:" + fid + " progress:" + progress);
			// Only completion is acted on; other progress values are just logged. The id check
			// ignores reports for files other than this one.
			if (progress == 100) {
				// 判断fid是否相等
				String checkFid = FileToolkit.calculateMd5(mGalleryInfo
						.getUrl());
				if (!TextUtils.isEmpty(checkFid)
						&& !TextUtils.isEmpty(fid)
						&& checkFid.equals(fid)) {
					mGifView.setVisibility(View.VISIBLE);
					mLayoutDownloading.setVisibility(View.GONE);
					FileToolkit f_toolkit = new FileToolkit(
							FileToolkit.DIR_SHOW_IMAGE);
					// The file's presence is checked again before playing, so a completed report
					// with no file on disk leaves the view empty.
					boolean isFileExist = f_toolkit.isExist(checkFid, "");
					if (isFileExist) {
						mGifView.playFile(mGalleryInfo.getUrl());
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_show_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle(getString(R.string.gallery_title));
		Intent i = new Intent(this, FileService.class);
		// Bound before the gallery data is parsed, so the listener can be registered before the
		// download below starts. onDestroy unbinds it even when onCreate ends in finish().
		bindService(i, mServiceConn, BIND_AUTO_CREATE);

		if (getIntent().hasExtra(EXTRA_GALLERY)) {
			String gallery = getIntent().getStringExtra(EXTRA_GALLERY);
			try {
				mGalleryInfo = new GalleryInfoParser().parse(new JSONObject(
						gallery));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// A missing extra, bad JSON or an empty URL all end here, before any view lookups.
		if (mGalleryInfo == null || TextUtils.isEmpty(mGalleryInfo.getUrl())) {
			Utils.displayToast("解析图片信息出错啦", Toast.LENGTH_SHORT);
			finish();
		} else {
			mLayoutDownloading = (LinearLayout) findViewById(R.id.layout_downloading);
			mLayoutDownloading.setVisibility(View.GONE);
			mGifView  = (GifSurfaceView)findViewById(R.id.image_gif_url);
			// Same key that onProgressUpdate recomputes to match completed downloads.
			String fid = FileToolkit.calculateMd5(mGalleryInfo.getUrl());
			FileToolkit f_toolkit = new FileToolkit(
					FileToolkit.DIR_SHOW_IMAGE);
			boolean isFileExist = f_toolkit.isExist(fid, "");
			if (isFileExist) {
				mGifView.playFile(mGalleryInfo.getUrl());
			} else {
				mGifView.setVisibility(View.GONE);
				mLayoutDownloading.setVisibility(View.VISIBLE);
				// The download request is carried entirely by these extras and the action string.
				Intent service_intent = new Intent(this, FileService.class);
				service_intent.putExtra("url", mGalleryInfo.getUrl());
				service_intent.putExtra("fid", fid);
				service_intent.putExtra("name", "");
				service_intent.putExtra("cacheDirectory",
						FileToolkit.DIR_SHOW_IMAGE);
				service_intent.setAction("com.dorviria.show.ACTION_DOWNLOAD_FILE");
				startService(service_intent);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery_show_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_use:
			// A visible downloading layout means the image has not finished downloading.
			if (mLayoutDownloading.isShown()) {
				Utils.displayToast("图片尚未下载完毕，请稍候..", Toast.LENGTH_SHORT);
			} else {
				String gallery_info = "";
				// If serialization fails, an empty string is still returned as the OK result.
				try {
					gallery_info = new GalleryInfoParser().toJSONObject(
							mGalleryInfo).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent data = new Intent();
				data.putExtra(EXTRA_GALLERY, gallery_info);
				setResult(Activity.RESULT_OK, data);
				finish();
			}

			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		mServiceConn.onServiceDisconnected(null);
		unbindService(mServiceConn);
	}
}
