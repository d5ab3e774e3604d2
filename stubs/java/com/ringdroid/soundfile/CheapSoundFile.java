package com.ringdroid.soundfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for com.ringdroid.soundfile.CheapSoundFile, which is not served by any registry (it was
 * only published as application source). It splits an audio file into its frames without decoding
 * it, and writes a range of whole frames to a new file of the same kind, which is how the app cuts
 * a ringtone to length. Read by file extension:
 * <ul>
 * <li>mp3: MPEG audio layer III frames, found by their headers (tags around them and a
 * Xing/Info/VBRI header frame are left out of the cut);</li>
 * <li>wav: RIFF PCM; a frame is 1024 samples of the data chunk;</li>
 * <li>amr: AMR narrow-band as MediaRecorder writes it ("#!AMR\n" and 20 ms frames).</li>
 * </ul>
 */
public class CheapSoundFile {

	/**
	 * Told how much of the file has been read, from 0 to 1; returning false stops the reading,
	 * and the file then holds the frames read so far.
	 */
	public interface ProgressListener {
		boolean reportProgress(double fractionComplete);
	}

	private static final int TYPE_MP3 = 1;
	private static final int TYPE_WAV = 2;
	private static final int TYPE_AMR = 3;

	private static final byte[] AMR_MAGIC = { '#', '!', 'A', 'M', 'R', '\n' };
	/** Frame sizes in bytes, header byte included, of AMR-NB frame types 0 to 15; 0 is invalid. */
	private static final int[] AMR_FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 0, 0, 0, 0, 0, 0, 1 };
	private static final int WAV_SAMPLES_PER_FRAME = 1024;

	private static final int[] MP3_BITRATES_V1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
	private static final int[] MP3_BITRATES_V2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
	private static final int[] MP3_SAMPLE_RATES_V1 = { 44100, 48000, 32000, 0 };

	private final File mFile;
	private int mType;
	private int mSampleRate;
	private int mSamplesPerFrame;
	private int mNumFrames;
	private int[] mFrameOffsets = new int[256];
	private int[] mFrameLengths = new int[256];
	/** The fmt chunk of a wav file, copied into every cut. */
	private byte[] mWavFormat;

	private CheapSoundFile(File file) {
		mFile = file;
	}

	/**
	 * Reads the file at path; null when its extension is not one of mp3, wav and amr.
	 *
	 * @throws IOException when the file cannot be read or holds no frames of its kind
	 */
	public static CheapSoundFile create(String path, ProgressListener listener) throws IOException {
		File file = new File(path);
		String name = file.getName().toLowerCase(Locale.US);
		int type;
		if (name.endsWith(".mp3")) {
			type = TYPE_MP3;
		} else if (name.endsWith(".wav")) {
			type = TYPE_WAV;
		} else if (name.endsWith(".amr")) {
			type = TYPE_AMR;
		} else {
			return null;
		}
		byte[] data = readAll(file);
		CheapSoundFile sound = new CheapSoundFile(file);
		sound.mType = type;
		switch (type) {
		case TYPE_MP3:
			sound.parseMp3(data, listener);
			break;
		case TYPE_WAV:
			sound.parseWav(data, listener);
			break;
		default:
			sound.parseAmr(data, listener);
			break;
		}
		if (sound.mNumFrames == 0) {
			throw new IOException("No audio frames found in " + path);
		}
		return sound;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public int getSamplesPerFrame() {
		return mSamplesPerFrame;
	}

	/**
	 * Writes numFrames whole frames from startFrame on to outputFile, as a file of this file's
	 * kind; a range past the end is cut short at the last frame.
	 */
	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		int start = Math.max(0, Math.min(startFrame, mNumFrames));
		int end = Math.max(start, Math.min(mNumFrames, start + Math.max(0, numFrames)));
		long dataBytes = 0;
		for (int i = start; i < end; i++) {
			dataBytes += mFrameLengths[i];
		}
		RandomAccessFile in = new RandomAccessFile(mFile, "r");
		OutputStream out = new FileOutputStream(outputFile);
		try {
			if (mType == TYPE_AMR) {
				out.write(AMR_MAGIC);
			} else if (mType == TYPE_WAV) {
				writeWavHeader(out, dataBytes);
			}
			byte[] buffer = new byte[4096];
			for (int i = start; i < end; i++) {
				in.seek(mFrameOffsets[i]);
				int left = mFrameLengths[i];
				while (left > 0) {
					int n = in.read(buffer, 0, Math.min(left, buffer.length));
					if (n < 0) {
						throw new IOException("Unexpected end of " + mFile);
					}
					out.write(buffer, 0, n);
					left -= n;
				}
			}
			if (mType == TYPE_WAV && (dataBytes & 1) != 0) {
				out.write(0);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	private void addFrame(int offset, int length) {
		if (mNumFrames == mFrameOffsets.length) {
			mFrameOffsets = Arrays.copyOf(mFrameOffsets, mNumFrames * 2);
			mFrameLengths = Arrays.copyOf(mFrameLengths, mNumFrames * 2);
		}
		mFrameOffsets[mNumFrames] = offset;
		mFrameLengths[mNumFrames] = length;
		mNumFrames++;
	}

	/** Reports progress every 64 frames; false when the listener asks to stop. */
	private boolean progress(ProgressListener listener, int pos, int total) {
		if (listener == null || (mNumFrames & 63) != 0) {
			return true;
		}
		return listener.reportProgress(total == 0 ? 1.0 : (double) pos / total);
	}

	// ----- MP3 -----

	private void parseMp3(byte[] data, ProgressListener listener) {
		int pos = 0;
		if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
			pos = 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
		}
		boolean first = true;
		int chainEnd = -1;
		while (pos + 4 <= data.length) {
			int length = mp3FrameLength(data, pos);
			// Away from the end of the last frame a header counts only when the next header
			// follows it, or the file ends, so that stray sync bits inside other data are skipped.
			if (length <= 0 || pos + length > data.length
					|| (pos != chainEnd && pos + length + 4 <= data.length
					&& mp3FrameLength(data, pos + length) <= 0)) {
				pos++;
				continue;
			}
			chainEnd = pos + length;
			if (first) {
				first = false;
				int version = (data[pos + 1] >> 3) & 3;
				mSampleRate = MP3_SAMPLE_RATES_V1[(data[pos + 2] >> 2) & 3]
						/ (version == 3 ? 1 : version == 2 ? 2 : 4);
				mSamplesPerFrame = version == 3 ? 1152 : 576;
				if (isVbrHeaderFrame(data, pos, length)) {
					pos += length;
					continue;
				}
			}
			addFrame(pos, length);
			pos += length;
			if (!progress(listener, pos, data.length)) {
				return;
			}
		}
	}

	/** The length of the layer III frame whose header is at pos, or 0 when there is none. */
	private static int mp3FrameLength(byte[] data, int pos) {
		if (pos + 4 > data.length || (data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xe0) != 0xe0) {
			return 0;
		}
		int version = (data[pos + 1] >> 3) & 3;
		int layer = (data[pos + 1] >> 1) & 3;
		int bitrateIndex = (data[pos + 2] >> 4) & 0xf;
		int rateIndex = (data[pos + 2] >> 2) & 3;
		int padding = (data[pos + 2] >> 1) & 1;
		if (version == 1 || layer != 1 || MP3_SAMPLE_RATES_V1[rateIndex] == 0) {
			return 0;
		}
		boolean v1 = version == 3;
		int bitrate = (v1 ? MP3_BITRATES_V1 : MP3_BITRATES_V2)[bitrateIndex] * 1000;
		if (bitrate == 0) {
			return 0;
		}
		int rate = MP3_SAMPLE_RATES_V1[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
		return (v1 ? 144 : 72) * bitrate / rate + padding;
	}

	/** Whether the frame carries a Xing, Info or VBRI header instead of sound. */
	private static boolean isVbrHeaderFrame(byte[] data, int pos, int length) {
		int end = Math.min(pos + Math.min(length, 48), data.length) - 4;
		for (int i = pos + 4; i <= end; i++) {
			if ((data[i] == 'X' && data[i + 1] == 'i' && data[i + 2] == 'n' && data[i + 3] == 'g')
					|| (data[i] == 'I' && data[i + 1] == 'n' && data[i + 2] == 'f' && data[i + 3] == 'o')
					|| (data[i] == 'V' && data[i + 1] == 'B' && data[i + 2] == 'R' && data[i + 3] == 'I')) {
				return true;
			}
		}
		return false;
	}

	// ----- WAV -----

	private void parseWav(byte[] data, ProgressListener listener) throws IOException {
		if (data.length < 12 || !tag(data, 0, "RIFF") || !tag(data, 8, "WAVE")) {
			throw new IOException("Not a RIFF WAVE file: " + mFile);
		}
		int pos = 12;
		int blockAlign = 0;
		while (pos + 8 <= data.length) {
			int size = readLE(data, pos + 4, 4);
			int body = pos + 8;
			if (size < 0 || body + size > data.length) {
				size = data.length - body;
			}
			if (tag(data, pos, "fmt ") && size >= 16) {
				int format = readLE(data, body, 2);
				if (format != 1) {
					throw new IOException("Only PCM wav files are read: " + mFile);
				}
				mSampleRate = readLE(data, body + 4, 4);
				blockAlign = readLE(data, body + 12, 2);
				mWavFormat = Arrays.copyOfRange(data, body, body + 16);
			} else if (tag(data, pos, "data") && blockAlign > 0) {
				mSamplesPerFrame = WAV_SAMPLES_PER_FRAME;
				int frameBytes = blockAlign * WAV_SAMPLES_PER_FRAME;
				int usable = size - size % blockAlign;
				for (int off = 0; off < usable; off += frameBytes) {
					addFrame(body + off, Math.min(frameBytes, usable - off));
					if (!progress(listener, body + off, data.length)) {
						return;
					}
				}
				return;
			}
			pos = body + size + (size & 1);
		}
	}

	private void writeWavHeader(OutputStream out, long dataBytes) throws IOException {
		byte[] header = new byte[44];
		System.arraycopy("RIFF".getBytes("US-ASCII"), 0, header, 0, 4);
		writeLE(header, 4, 36 + dataBytes + (dataBytes & 1));
		System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, header, 8, 8);
		writeLE(header, 16, 16);
		System.arraycopy(mWavFormat, 0, header, 20, 16);
		System.arraycopy("data".getBytes("US-ASCII"), 0, header, 36, 4);
		writeLE(header, 40, dataBytes);
		out.write(header);
	}

	private static boolean tag(byte[] data, int pos, String tag) {
		for (int i = 0; i < 4; i++) {
			if (data[pos + i] != tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static int readLE(byte[] data, int pos, int bytes) {
		int value = 0;
		for (int i = bytes - 1; i >= 0; i--) {
			value = (value << 8) | (data[pos + i] & 0xff);
		}
		return value;
	}

	private static void writeLE(byte[] data, int pos, long value) {
		for (int i = 0; i < 4; i++) {
			data[pos + i] = (byte) (value >> (8 * i));
		}
	}

	// ----- AMR -----

	private void parseAmr(byte[] data, ProgressListener listener) throws IOException {
		if (data.length < AMR_MAGIC.length
				|| !Arrays.equals(Arrays.copyOf(data, AMR_MAGIC.length), AMR_MAGIC)) {
			throw new IOException("Not an AMR-NB file: " + mFile);
		}
		mSampleRate = 8000;
		mSamplesPerFrame = 160;
		int pos = AMR_MAGIC.length;
		while (pos < data.length) {
			int length = AMR_FRAME_SIZES[(data[pos] >> 3) & 0xf];
			if (length == 0 || pos + length > data.length) {
				break;
			}
			addFrame(pos, length);
			pos += length;
			if (!progress(listener, pos, data.length)) {
				return;
			}
		}
	}

	private static byte[] readAll(File file) throws IOException {
		long size = file.length();
		if (size > Integer.MAX_VALUE) {
			throw new IOException("File too large: " + file);
		}
		byte[] data = new byte[(int) size];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return read == data.length ? data : Arrays.copyOf(data, read);
		} finally {
			in.close();
		}
	}
}
