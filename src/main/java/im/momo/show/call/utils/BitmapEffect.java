package im.momo.show.call.utils;

import android.graphics.Bitmap;

/**
 * Image effects for the call overlay backgrounds.
 */
public class BitmapEffect {

	private static final int PASSES = 3;

	/**
	 * Returns a blurred copy of the source; the source is left as it is. Three box blurs of the
	 * given radius in each direction come close to a gaussian blur. A radius below 1 gives a plain
	 * copy, and null gives null.
	 */
	public static Bitmap fastblur(Bitmap source, int radius) {
		if (source == null) {
			return null;
		}
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] buffer = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < PASSES; pass++) {
			// Rows from pixels into buffer, then columns back into pixels.
			boxBlur(pixels, buffer, w, h, 1, w, radius);
			boxBlur(buffer, pixels, h, w, w, 1, radius);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Averages each pixel with its neighbours along one direction, edges repeated. lines lines of
	 * length pixels each; step is the distance between neighbours and lineStep the distance between
	 * the starts of two lines.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep,
			int radius) {
		int window = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[start + clamp(i, length) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				out[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
						| ((g / window) << 8) | (b / window);
				int leaving = in[start + clamp(i - radius, length) * step];
				int entering = in[start + clamp(i + radius + 1, length) * step];
				a += (entering >>> 24) - (leaving >>> 24);
				r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
				g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
				b += (entering & 0xff) - (leaving & 0xff);
			}
		}
	}

	private static int clamp(int index, int length) {
		return index < 0 ? 0 : (index >= length ? length - 1 : index);
	}
}
