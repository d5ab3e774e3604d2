package com.dorviria.show.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.dorviria.show.R;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.util.Utils;

/**
 * The images of one gallery tag, given as GalleryListFragment.EXTRA_TAG. It hosts a
 * GalleryListFragment for that tag, or with no tag the GalleryTagListFragment that opens it again
 * for the tag picked; an image used in GalleryShowActivity comes back to the
 * fragment, which sets it as this activity's result and finishes it, so the caller
 * (GalleryTagListFragment) gets the RESULT_OK data.
 */
public class GalleryListActivity extends BaseActivity {

	private String mTag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_list);
		mTag = getIntent().getStringExtra(GalleryListFragment.EXTRA_TAG);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (TextUtils.isEmpty(mTag)) {
			getSupportActionBar().setTitle(getString(R.string.gallery_title));
		} else {
			getSupportActionBar().setTitle(mTag);
		}

		if (savedInstanceState == null) {
			// With no tag it is the gallery's start: the tags, whose pick comes back here with one.
			Fragment fragment = TextUtils.isEmpty(mTag) ? new GalleryTagListFragment() : new GalleryListFragment();
			Bundle args = new Bundle();
			args.putString(GalleryListFragment.EXTRA_TYPE, GalleryListFragment.GALLERY_TYPE_LATEST);
			args.putString(GalleryListFragment.EXTRA_TAG, mTag);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.layout_gallery_list, fragment).commit();
		}

		if (HttpToolkit.getActiveNetWorkName(getApplicationContext()) == null) {
			Utils.displayToast(getString(R.string.unfound_net_work), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
