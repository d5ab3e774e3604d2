package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import com.dorviria.show.cache.ImageCache;
import com.dorviria.show.cache.ImageFetcher;

import im.momo.show.widget.CustomListView;
import im.momo.show.widget.GifSurfaceView;

import stubserver.StubServer;

/** The widgets and the image cache that the lists, pages and call screens use. */
@RunWith(ShowTestRunner.class)
@Config(shadows = WidgetsTest.ShadowPostedSurfaceView.class)
public class WidgetsTest {

	@Before
	public void setUp() {
		ShowTestRunner.server();
	}

	@Test
	public void imageFetcherLoadsFromServerThenFromItsCaches() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// An own server, so it can be stopped without touching the one the app's other tests use.
		StubServer server = StubServer.start(0);
		String url = server.baseUrl() + "/media/img1.jpg";
		// Built as the app's lists build it (TemplateListAdapter, GalleryListFragment).
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, "widgets_test");
		params.setMemCacheSizePercent(0.25f);
		ImageFetcher fetcher = new ImageFetcher(activity, 100);
		fetcher.setLoadingImage(R.drawable.empty_photo);
		fetcher.addImageCache(activity.getSupportFragmentManager(), params);
		fetcher.setImageFadeIn(true);

		ImageView first = new ImageView(activity);
		fetcher.loadImage(url, first);
		Bitmap loaded = waitForImage(first);
		// img1.jpg is 240x360, sampled down for a 100 px thumbnail
		assertEquals(120, loaded.getWidth());
		assertEquals(180, loaded.getHeight());

		// Again: from the memory cache, at once.
		ImageView second = new ImageView(activity);
		fetcher.loadImage(url, second);
		assertSame(loaded, ((BitmapDrawable) second.getDrawable()).getBitmap());

		// With the server gone and the memory cache emptied: from the disk cache.
		server.stop();
		fetcher.clearCache();
		ImageView third = new ImageView(activity);
		fetcher.loadImage(url, third);
		assertEquals(120, waitForImage(third).getWidth());
	}

	@Test
	public void gifSurfaceViewDecodesAndLoopsTheGif() throws Exception {
		File gif = new File(RuntimeEnvironment.getApplication().getFilesDir(), "anim.gif");
		Files.copy(Paths.get("stubs/server/media/anim.gif"), gif.toPath());
		GifSurfaceView view = new GifSurfaceView(RuntimeEnvironment.getApplication());
		final boolean[] drawn = new boolean[1];
		view.setShowPlayListener(new GifSurfaceView.ShowPlayListener() {
			@Override
			public void onShowDraw() {
				drawn[0] = true;
			}
		});
		final PostingHolder holder = (PostingHolder) view.getHolder();
		view.playFile(gif.getPath());
		view.surfaceCreated(holder);
		try {
			// The frame centres are red, green and blue; red again means a second pass.
			final List<Integer> looped = Arrays.asList(Color.RED, Color.GREEN, Color.BLUE, Color.RED);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return Collections.indexOfSubList(holder.centres(), looped) >= 0;
				}
			});
			assertTrue(drawn[0]);
		} finally {
			view.surfaceDestroyed(holder);
		}
	}

	@Test
	public void customListViewAsksForNextPageAtItsEndUntilTheLastPage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
		final CustomListView list = new CustomListView(activity);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new ArrayList<String>());
		addPage(adapter);
		list.setAdapter(adapter);
		final int[] asked = new int[1];
		list.setOnLoadNextPageListener(new CustomListView.OnLoadNextPageListener() {
			@Override
			public void onLoadNextPage() {
				asked[0]++;
			}
		});
		activity.setContentView(list);
		idle();
		assertEquals(0, asked[0]); // the end is not in view yet

		scrollToEnd(list);
		assertEquals(1, asked[0]);
		scrollToEnd(list); // while the page loads, no second request
		assertEquals(1, asked[0]);

		// The page comes in, as the screens do it; it is the last one.
		addPage(adapter);
		list.setAbleLoadNextPage(false);
		list.setNotLoadingNextpage();
		scrollToEnd(list);
		assertEquals(1, asked[0]);
	}

	private static void addPage(ArrayAdapter<String> adapter) {
		int from = adapter.getCount();
		for (int i = 0; i < 30; i++) {
			adapter.add("row " + (from + i));
		}
	}

	private static void scrollToEnd(CustomListView list) {
		list.setSelection(list.getCount() - 1);
		idle();
	}

	private static Bitmap waitForImage(final ImageView view) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getDrawable() instanceof TransitionDrawable;
			}
		});
		Drawable shown = ((TransitionDrawable) view.getDrawable()).getDrawable(1);
		Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
		assertNotNull(bitmap);
		return bitmap;
	}

	private static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's surface: what each posted frame shows at its centre. */
	public static class PostingHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		private final Bitmap mScreen = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		private final List<Integer> mCentres = new ArrayList<Integer>();

		@Override
		public Canvas lockCanvas() {
			return new Canvas(mScreen);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			mCentres.add(mScreen.getPixel(32, 32));
		}

		synchronized List<Integer> centres() {
			return new ArrayList<Integer>(mCentres);
		}
	}

	/** Robolectric's surface has no canvas; this one has, so posted frames can be seen. */
	@Implements(SurfaceView.class)
	public static class ShadowPostedSurfaceView extends ShadowSurfaceView {
		private final PostingHolder mHolder = new PostingHolder();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return mHolder;
		}
	}
}
