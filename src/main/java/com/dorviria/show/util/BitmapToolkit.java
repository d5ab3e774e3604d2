package com.dorviria.show.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Decoding, shrinking, rotating and cropping of image files. An instance names the cached copy
 * of a remote media URL: folder + MD5 of the URL + the two name parts, the same file that
 * FileToolkit.getPath(calculateMd5(url), "") gives for empty parts.
 */
public class BitmapToolkit {
	private static final String TAG = "BitmapToolkit";

	public static final String DIR_SHOW_IMAGE = FileToolkit.DIR_SHOW_IMAGE;
	public static final String DIR_SHOW_VIDEO = FileToolkit.DIR_SHOW_VIDEO;

	/** Longest side decoded when an image is loaded "whole", to keep memory bounded. */
	private static final int MAX_DECODE_SIDE = 4096;

	private final File mFile;

	public BitmapToolkit(String dir, String url, String namePrefix, String nameSuffix) {
		FileToolkit ft = new FileToolkit(dir);
		mFile = new File(ft.getPath(FileToolkit.calculateMd5(url), nullToEmpty(namePrefix)
				+ nullToEmpty(nameSuffix)));
	}

	public boolean isExist() {
		return mFile.isFile() && mFile.length() > 0;
	}

	public String getAbsolutePath() {
		return mFile.getAbsolutePath();
	}

	public String getName() {
		return mFile.getName();
	}

	/**
	 * Decodes a local image file within 320x480, the size shows are displayed at; null when it
	 * cannot be decoded or memory runs out.
	 */
	public Bitmap loadLocalBitmap(String path) {
		try {
			return ShrinkBitmap(path, 320, 480);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "out of memory: " + path);
			return null;
		}
	}

	/**
	 * Decodes the file so that neither side exceeds width x height by more than the power-of-two
	 * sampling allows. Null when the file cannot be decoded.
	 */
	public static Bitmap ShrinkBitmap(String path, int width, int height) {
		BitmapFactory.Options bounds = decodeBounds(path);
		if (bounds == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Decodes the file no wider than width, keeping its aspect ratio.
	 */
	public static Bitmap ShrinkBitmap(String path, int width) {
		BitmapFactory.Options bounds = decodeBounds(path);
		if (bounds == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, Integer.MAX_VALUE);
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		return scaleToMaxWidth(bitmap, width);
	}

	public static Bitmap ShrinkBitmap(Resources res, int resId, int width, int height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, bounds);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (bounds.outWidth > 0 && bounds.outHeight > 0) {
			opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
		}
		return BitmapFactory.decodeResource(res, resId, opts);
	}

	/**
	 * For the crop screen: the image no wider than maxWidth.
	 */
	public static Bitmap ShrinkCropBitmap(String path, int maxWidth) {
		try {
			return ShrinkBitmap(path, maxWidth);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "out of memory: " + path);
			return null;
		}
	}

	/**
	 * As ShrinkCropBitmap, for the image turned clockwise by degree: the width limit applies to
	 * the turned image.
	 */
	public static Bitmap ShrinkCropBitmapWithRotate(String path, int degree, int maxWidth) {
		try {
			BitmapFactory.Options bounds = decodeBounds(path);
			if (bounds == null) {
				return null;
			}
			boolean sideways = isSideways(degree);
			int turnedWidth = sideways ? bounds.outHeight : bounds.outWidth;
			int turnedHeight = sideways ? bounds.outWidth : bounds.outHeight;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize(turnedWidth, turnedHeight, maxWidth, Integer.MAX_VALUE);
			Bitmap decoded = BitmapFactory.decodeFile(path, opts);
			if (decoded == null) {
				return null;
			}
			Bitmap turned = rotate(decoded, degree);
			return scaleToMaxWidth(turned, maxWidth);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "out of memory: " + path);
			return null;
		}
	}

	/**
	 * Crops a part of the image as it looks turned clockwise by degree. The four values are
	 * fractions (0 to 1) of the turned image; the result is turned too.
	 */
	public static Bitmap cropLocalFileBitmapWithRotate(String path, int degree, float xRatio,
			float yRatio, float widthRatio, float heightRatio) {
		Bitmap source = loadLocalFileBitmap(path);
		if (source == null) {
			return null;
		}
		try {
			// Map the rectangle back onto the file as stored, so only the cropped part is turned.
			float x;
			float y;
			float w;
			float h;
			switch (normalizeDegree(degree)) {
			case 90:
				x = yRatio;
				y = 1 - xRatio - widthRatio;
				w = heightRatio;
				h = widthRatio;
				break;
			case 180:
				x = 1 - xRatio - widthRatio;
				y = 1 - yRatio - heightRatio;
				w = widthRatio;
				h = heightRatio;
				break;
			case 270:
				x = 1 - yRatio - heightRatio;
				y = xRatio;
				w = heightRatio;
				h = widthRatio;
				break;
			default:
				x = xRatio;
				y = yRatio;
				w = widthRatio;
				h = heightRatio;
				break;
			}
			int srcW = source.getWidth();
			int srcH = source.getHeight();
			int left = clamp(Math.round(x * srcW), 0, srcW - 1);
			int top = clamp(Math.round(y * srcH), 0, srcH - 1);
			int cropW = clamp(Math.round(w * srcW), 1, srcW - left);
			int cropH = clamp(Math.round(h * srcH), 1, srcH - top);
			Bitmap cropped = Bitmap.createBitmap(source, left, top, cropW, cropH);
			if (cropped != source) {
				source.recycle();
			}
			return rotate(cropped, degree);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "out of memory: " + path);
			source.recycle();
			return null;
		}
	}

	/**
	 * The whole image turned clockwise by degree.
	 */
	public static Bitmap loadLocalFileBitmapWithRotate(String path, int degree) {
		Bitmap source = loadLocalFileBitmap(path);
		if (source == null) {
			return null;
		}
		try {
			return rotate(source, degree);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "out of memory: " + path);
			source.recycle();
			return null;
		}
	}

	/**
	 * Decodes the file, sampled down only when a side is over MAX_DECODE_SIDE or memory runs out.
	 */
	public static Bitmap loadLocalFileBitmap(String path) {
		BitmapFactory.Options bounds = decodeBounds(path);
		if (bounds == null) {
			return null;
		}
		int sample = sampleSize(bounds.outWidth, bounds.outHeight, MAX_DECODE_SIDE, MAX_DECODE_SIDE);
		for (int tries = 0; tries < 3; tries++) {
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = sample;
				return BitmapFactory.decodeFile(path, opts);
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "out of memory at sample size " + sample + ": " + path);
				sample *= 2;
			}
		}
		return null;
	}

	/**
	 * A new bitmap turned clockwise by degree; the source is left as it is.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		if (bitmap == null) {
			return null;
		}
		if (normalizeDegree(degree) == 0) {
			return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig()
					: Bitmap.Config.ARGB_8888, true);
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
				true);
	}

	/**
	 * The clockwise turn stored in the photo's EXIF orientation: 0, 90, 180 or 270.
	 */
	public static int getDegree(String path) {
		if (TextUtils.isEmpty(path)) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			Log.w(TAG, "no exif: " + path);
			return 0;
		}
	}

	/**
	 * The shorter side of the image file, or 0 when it cannot be read.
	 */
	public static int MinWidthOrHeightOfBitmap(String path) {
		BitmapFactory.Options bounds = decodeBounds(path);
		if (bounds == null) {
			return 0;
		}
		return Math.min(bounds.outWidth, bounds.outHeight);
	}

	public static boolean isWidthOver640Px(String path) {
		BitmapFactory.Options bounds = decodeBounds(path);
		return bounds != null && bounds.outWidth > 640;
	}

	/**
	 * JPEG bytes of the bitmap.
	 */
	public static byte[] BitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static BitmapFactory.Options decodeBounds(String path) {
		if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		return bounds;
	}

	/**
	 * The power of two that brings width x height within maxWidth x maxHeight.
	 */
	private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sample = 1;
		if (maxWidth <= 0 || maxHeight <= 0) {
			return sample;
		}
		while (width / sample > maxWidth || height / sample > maxHeight) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap scaleToMaxWidth(Bitmap bitmap, int maxWidth) {
		if (bitmap == null || maxWidth <= 0 || bitmap.getWidth() <= maxWidth) {
			return bitmap;
		}
		int height = Math.max(1, Math.round(bitmap.getHeight() * (maxWidth / (float) bitmap.getWidth())));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * Turns source and recycles it when a new bitmap was made.
	 */
	private static Bitmap rotate(Bitmap source, int degree) {
		if (normalizeDegree(degree) == 0) {
			return source;
		}
		Bitmap turned = rotateBitmap(source, degree);
		if (turned != source) {
			source.recycle();
		}
		return turned;
	}

	private static int normalizeDegree(int degree) {
		return ((degree % 360) + 360) % 360;
	}

	private static boolean isSideways(int degree) {
		int d = normalizeDegree(degree);
		return d == 90 || d == 270;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
