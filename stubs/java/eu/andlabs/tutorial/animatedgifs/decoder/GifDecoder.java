/*
 * Stand-in for the GifDecoder library, which is not served: a small GIF87a/GIF89a decoder written
 * from the GIF format for the members that GifSurfaceView calls (read, the per-frame
 * BitmapDecodeCallback, recycleFrames).
 */
package eu.andlabs.tutorial.animatedgifs.decoder;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes every frame of a GIF into a full-size ARGB bitmap, composing each image onto the logical
 * screen according to the previous frame's disposal method.
 * <p>
 * With a {@link BitmapDecodeCallback} set, each frame is handed to the callback as soon as it is
 * decoded and belongs to the callback from then on; the decoder keeps only its delay. Without a
 * callback the frames are kept until {@link #recycleFrames()}.
 */
public class GifDecoder {
	/** The whole stream was decoded. */
	public static final int STATUS_OK = 0;
	/** The stream is not a GIF, or is broken before its first frame. */
	public static final int STATUS_FORMAT_ERROR = 1;
	/** There was no stream to read. */
	public static final int STATUS_OPEN_ERROR = 2;

	private static final int MAX_CODES = 4096;
	/** Delays this short are shown as 100 ms, as browsers do, so such GIFs do not race. */
	private static final int MIN_DELAY = 20;
	private static final int DEFAULT_DELAY = 100;

	public interface BitmapDecodeCallback {
		/**
		 * @param bmp the new frame, owned by the callback
		 * @param lastDelay how long the previous frame should stay, in ms (0 for the first frame)
		 */
		public void onDecoded(Bitmap bmp, int lastDelay);
	}

	private BitmapDecodeCallback mCallback;
	private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
	private final List<Integer> mDelays = new ArrayList<Integer>();

	private InputStream mIn;
	private int mWidth;
	private int mHeight;
	private int[] mGlobalTable;

	// graphic control extension of the coming image
	private int mDisposal;
	private boolean mTransparency;
	private int mTransparentIndex;
	private int mDelay;

	// the logical screen and what the previous frame asked to be done with it
	private int[] mScreen;
	private int[] mSavedScreen;
	private int mLastDisposal;
	private int mLastX, mLastY, mLastW, mLastH;

	public void setBitmapDecodeCallback(BitmapDecodeCallback callback) {
		mCallback = callback;
	}

	/**
	 * Reads the whole stream and closes it.
	 *
	 * @return {@link #STATUS_OK}, {@link #STATUS_FORMAT_ERROR} or {@link #STATUS_OPEN_ERROR}
	 */
	public int read(InputStream is) {
		if (is == null) {
			return STATUS_OPEN_ERROR;
		}
		mIn = new BufferedInputStream(is, 16 * 1024);
		try {
			return readContents();
		} catch (IOException e) {
			// a stream cut short still counts when at least one frame came out of it
			return mDelays.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
		} finally {
			try {
				mIn.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
			mIn = null;
			mScreen = null;
			mSavedScreen = null;
		}
	}

	/** Recycles the frames this decoder still holds. */
	public void recycleFrames() {
		for (Bitmap frame : mFrames) {
			if (frame != null && !frame.isRecycled()) {
				frame.recycle();
			}
		}
		mFrames.clear();
	}

	private int readContents() throws IOException {
		byte[] header = new byte[6];
		readFully(header);
		if (header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
			return STATUS_FORMAT_ERROR;
		}
		mWidth = readShort();
		mHeight = readShort();
		int packed = readByte();
		readByte(); // background color index: cleared areas stay transparent instead
		readByte(); // pixel aspect ratio
		mGlobalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
		if (mWidth <= 0 || mHeight <= 0) {
			return STATUS_FORMAT_ERROR;
		}
		mScreen = new int[mWidth * mHeight];
		mLastDisposal = 0;

		while (true) {
			int code = readByte();
			switch (code) {
			case 0x2C: // image descriptor
				readImage();
				break;
			case 0x21: // extension
				if (readByte() == 0xF9) {
					readGraphicControl();
				} else {
					skipBlocks();
				}
				break;
			default: // 0x3B trailer, or an unknown block that ends what can be read
				return mDelays.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
			}
		}
	}

	private void readGraphicControl() throws IOException {
		readByte(); // block size, always 4
		int packed = readByte();
		mDisposal = (packed >> 2) & 7;
		mTransparency = (packed & 1) != 0;
		mDelay = readShort() * 10;
		mTransparentIndex = readByte();
		skipBlocks();
	}

	private void readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = readByte();
		boolean interlaced = (packed & 0x40) != 0;
		int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : mGlobalTable;

		int minCodeSize = readByte();
		byte[] data = readBlocks();
		byte[] indices = new byte[iw * ih];
		int decoded = decodeLzw(data, minCodeSize, indices);

		applyLastDisposal();
		if (mDisposal == 3) {
			mSavedScreen = mScreen.clone();
		}
		if (table != null) {
			drawImage(indices, decoded, table, ix, iy, iw, ih, interlaced);
		}

		int delay = mDelay < MIN_DELAY ? DEFAULT_DELAY : mDelay;
		int lastDelay = mDelays.isEmpty() ? 0 : mDelays.get(mDelays.size() - 1);
		mDelays.add(delay);

		Bitmap frame = Bitmap.createBitmap(mScreen, mWidth, mHeight, Bitmap.Config.ARGB_8888);
		if (mCallback != null) {
			mCallback.onDecoded(frame, lastDelay);
		} else {
			mFrames.add(frame);
		}

		mLastDisposal = mDisposal;
		mLastX = ix;
		mLastY = iy;
		mLastW = iw;
		mLastH = ih;
		// a graphic control extension applies to the one image after it
		mDisposal = 0;
		mTransparency = false;
		mDelay = 0;
	}

	/** Disposal 2 clears the previous image's area, 3 puts back the screen from before it. */
	private void applyLastDisposal() {
		if (mLastDisposal == 2) {
			int right = Math.min(mLastX + mLastW, mWidth);
			int bottom = Math.min(mLastY + mLastH, mHeight);
			for (int y = mLastY; y < bottom; y++) {
				if (mLastX < right) {
					Arrays.fill(mScreen, y * mWidth + mLastX, y * mWidth + right, 0);
				}
			}
		} else if (mLastDisposal == 3 && mSavedScreen != null) {
			System.arraycopy(mSavedScreen, 0, mScreen, 0, mScreen.length);
		}
	}

	private void drawImage(byte[] indices, int count, int[] table, int ix, int iy, int iw, int ih,
			boolean interlaced) {
		int pass = 0;
		int step = interlaced ? 8 : 1;
		int row = 0;
		for (int i = 0; i < ih; i++) {
			while (interlaced && row >= ih && pass < 3) {
				// passes start at rows 0, 4, 2, 1 with steps 8, 8, 4, 2
				pass++;
				row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
				step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
			}
			int line = interlaced ? row : i;
			row += step;
			int sy = iy + line;
			if (sy < 0 || sy >= mHeight) {
				continue;
			}
			int src = i * iw;
			for (int x = 0; x < iw && src + x < count; x++) {
				int sx = ix + x;
				if (sx >= mWidth) {
					break;
				}
				int index = indices[src + x] & 0xFF;
				if ((mTransparency && index == mTransparentIndex) || index >= table.length) {
					continue;
				}
				mScreen[sy * mWidth + sx] = table[index];
			}
		}
	}

	/**
	 * Variable-length LZW as GIF uses it: codes are read least significant bit first, starting at
	 * minCodeSize + 1 bits and growing to 12.
	 *
	 * @return how many pixel indices were written
	 */
	private static int decodeLzw(byte[] data, int minCodeSize, byte[] out) {
		if (minCodeSize < 1 || minCodeSize > 11) {
			return 0;
		}
		final int clear = 1 << minCodeSize;
		final int end = clear + 1;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] first = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
			first[i] = (byte) i;
		}

		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		int old = -1;
		int written = 0;
		int bits = 0;
		int bitCount = 0;
		int pos = 0;

		while (written < out.length) {
			while (bitCount < codeSize) {
				if (pos >= data.length) {
					return written;
				}
				bits |= (data[pos++] & 0xFF) << bitCount;
				bitCount += 8;
			}
			int code = bits & ((1 << codeSize) - 1);
			bits >>>= codeSize;
			bitCount -= codeSize;

			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			if (old == -1) {
				if (code >= clear) {
					break; // a first code must be a plain color
				}
				out[written++] = (byte) code;
				old = code;
				continue;
			}
			if (code > next || (code == next && next >= MAX_CODES)) {
				break; // corrupt data
			}

			int inCode = code;
			int top = 0;
			if (code == next) {
				// the code being defined right now: previous string plus its own first byte
				stack[top++] = first[old];
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			stack[top++] = (byte) code;

			if (next < MAX_CODES) {
				prefix[next] = (short) old;
				suffix[next] = (byte) code;
				first[next] = first[old];
				next++;
				if (next == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			while (top > 0 && written < out.length) {
				out[written++] = stack[--top];
			}
			old = inCode;
		}
		return written;
	}

	private int[] readColorTable(int size) throws IOException {
		byte[] rgb = new byte[size * 3];
		readFully(rgb);
		int[] table = new int[size];
		for (int i = 0, j = 0; i < size; i++) {
			table[i] = 0xFF000000 | ((rgb[j++] & 0xFF) << 16) | ((rgb[j++] & 0xFF) << 8)
					| (rgb[j++] & 0xFF);
		}
		return table;
	}

	/** Joins a run of data sub-blocks, up to the zero-length terminator. */
	private byte[] readBlocks() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] block = new byte[255];
		int size;
		while ((size = readByte()) > 0) {
			readFully(block, size);
			out.write(block, 0, size);
		}
		return out.toByteArray();
	}

	private void skipBlocks() throws IOException {
		byte[] block = new byte[255];
		int size;
		while ((size = readByte()) > 0) {
			readFully(block, size);
		}
	}

	private int readByte() throws IOException {
		int b = mIn.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	private int readShort() throws IOException {
		return readByte() | (readByte() << 8);
	}

	private void readFully(byte[] buffer) throws IOException {
		readFully(buffer, buffer.length);
	}

	private void readFully(byte[] buffer, int length) throws IOException {
		int done = 0;
		while (done < length) {
			int n = mIn.read(buffer, done, length - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
		}
	}
}
