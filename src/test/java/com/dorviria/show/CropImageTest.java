package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static com.dorviria.show.ShowSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.dorviria.show.activity.CropImageActivity;
import com.dorviria.show.activity.ImagePreviewActivity;

/** Cropping a picture for a show: the square frame, and the preview of the chosen fractions. */
@RunWith(ShowTestRunner.class)
public class CropImageTest {

	@Before
	public void setUp() {
		ShowTestRunner.server();
		sdCard();
	}

	@Test
	public void cropSavesTheSquareFrameOfThePicture() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
				.putExtra(CropImageActivity.EXTRA_IMAGE_PATH, picture("tall.jpg", 600, 800).getPath());
		final CropImageActivity crop = start(CropImageActivity.class, intent);
		waitFor("crop view", () -> crop.findViewById(R.id.layout_root).getVisibility() == View.VISIBLE);
		shadowOf(crop).clickMenuItem(R.id.menu_save);
		waitFor("cropped", crop::isFinishing);
		BitmapFactory.Options size = bounds(shadowOf(crop).getResultIntent()
				.getStringExtra(CropImageActivity.EXTRA_IMAGE_PATH));
		assertEquals(size.outWidth, size.outHeight, 2);
		assertTrue(size.outWidth > 590);
	}

	@Test
	public void previewCutsTheFractionsOfTheTurnedPicture() throws Exception {
		// what the crop screen sends: the picture turned a quarter, then its right half, top quarter
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class)
				.putExtra("image_path", picture("tall.jpg", 600, 800).getPath())
				.putExtra("rotate_degree", 90).putExtra("is_crop", true)
				.putExtra("x_ratio", 0.5f).putExtra("y_Ratio", 0f)
				.putExtra("width_Ratio", 0.5f).putExtra("height_Ratio", 0.25f);
		final ImagePreviewActivity preview = start(ImagePreviewActivity.class, intent);
		waitFor("preview", () -> ((ImageView) preview.findViewById(R.id.image_preview)).getDrawable() != null);
		shadowOf(preview).clickMenuItem(R.id.menu_save);
		waitFor("saved", preview::isFinishing);
		BitmapFactory.Options size = bounds(shadowOf(preview).getResultIntent()
				.getStringExtra(CropImageActivity.EXTRA_IMAGE_PATH));
		assertEquals(400, size.outWidth, 1);
		assertEquals(150, size.outHeight, 1);
	}

	private static BitmapFactory.Options bounds(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}
}
