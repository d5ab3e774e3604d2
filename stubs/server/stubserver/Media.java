/*
 * Part of the stand-in for the app's server (see StubServer): what it needs to know about the
 * files it is sent and serves (type by name or by content, duration, md5).
 */
package stubserver;

import java.security.MessageDigest;
import java.util.Locale;

final class Media {

	private Media() {
	}

	/** The MIME type of a file name, by its extension. */
	static String mimeOf(String name) {
		String n = name.toLowerCase(Locale.US);
		int q = n.indexOf('?');
		if (q >= 0) {
			n = n.substring(0, q);
		}
		String ext = n.substring(n.lastIndexOf('.') + 1);
		switch (ext) {
			case "jpg": case "jpeg": return "image/jpeg";
			case "png": return "image/png";
			case "gif": return "image/gif";
			case "webp": return "image/webp";
			case "mp3": return "audio/mpeg";
			case "wav": return "audio/x-wav";
			case "amr": return "audio/amr";
			case "m4a": return "audio/mp4";
			case "aac": return "audio/aac";
			case "ogg": return "audio/ogg";
			case "mid": case "midi": return "audio/midi";
			case "mp4": return "video/mp4";
			case "3gp": return "video/3gpp";
			case "apk": return "application/vnd.android.package-archive";
			case "json": return "application/json";
			default: return "application/octet-stream";
		}
	}

	/** The extension of an image, by its first bytes; null when the bytes are no image. */
	static String imageExtension(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
			return "jpg";
		}
		if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "png";
		}
		if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
			return "gif";
		}
		if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E'
				&& b[10] == 'B' && b[11] == 'P') {
			return "webp";
		}
		return null;
	}

	/**
	 * Duration in whole seconds (rounded) of a WAV, an MP3 (from its first frame's bit rate) or an
	 * MP4/3GP (from its movie header); 0 when it can't be told.
	 */
	static long durationSeconds(byte[] b, String mime) {
		double seconds = 0;
		if (mime.equals("audio/x-wav")) {
			seconds = wav(b);
		} else if (mime.equals("audio/mpeg")) {
			seconds = mp3(b);
		} else if (mime.startsWith("video/") || mime.equals("audio/mp4")) {
			seconds = mp4(b);
		}
		return Math.round(seconds);
	}

	private static double wav(byte[] b) {
		if (b.length < 12 || b[0] != 'R' || b[8] != 'W') {
			return 0;
		}
		long byteRate = 0;
		for (int i = 12; i + 8 <= b.length;) {
			String id = new String(b, i, 4, java.nio.charset.StandardCharsets.US_ASCII);
			long size = le32(b, i + 4);
			if (id.equals("fmt ") && i + 20 <= b.length) {
				byteRate = le32(b, i + 16);
			} else if (id.equals("data")) {
				return byteRate > 0 ? Math.min(size, b.length - i - 8) / (double) byteRate : 0;
			}
			i += 8 + size + (size & 1);
		}
		return 0;
	}

	private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private static double mp3(byte[] b) {
		int i = 0;
		if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
		}
		for (; i + 4 <= b.length; i++) {
			if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe6) == 0xe2) { // sync, layer III
				boolean mpeg1 = (b[i + 1] & 0x18) == 0x18;
				int index = (b[i + 2] & 0xf0) >> 4;
				if (index == 0 || index == 15) {
					return 0;
				}
				int kbps = (mpeg1 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[index];
				return (b.length - i) * 8.0 / (kbps * 1000.0);
			}
		}
		return 0;
	}

	private static double mp4(byte[] b) {
		for (int i = 4; i + 32 <= b.length; i++) {
			if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
				if (b[i + 4] == 1) {
					long scale = be32(b, i + 24);
					long duration = be32(b, i + 28) << 32 | be32(b, i + 32);
					return scale > 0 ? duration / (double) scale : 0;
				}
				long scale = be32(b, i + 16);
				return scale > 0 ? be32(b, i + 20) / (double) scale : 0;
			}
		}
		return 0;
	}

	private static long le32(byte[] b, int i) {
		return (b[i] & 0xffL) | (b[i + 1] & 0xffL) << 8 | (b[i + 2] & 0xffL) << 16 | (b[i + 3] & 0xffL) << 24;
	}

	private static long be32(byte[] b, int i) {
		if (i + 4 > b.length) {
			return 0;
		}
		return (b[i] & 0xffL) << 24 | (b[i + 1] & 0xffL) << 16 | (b[i + 2] & 0xffL) << 8 | (b[i + 3] & 0xffL);
	}

	static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
