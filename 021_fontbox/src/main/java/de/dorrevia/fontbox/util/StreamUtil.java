package de.dorrevia.fontbox.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads whole streams of big-endian font data into arrays.
 */
public final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Reads the stream to its end as 16-bit big-endian values; a trailing odd byte is ignored.
	 */
	public static short[] readAllAsShortArray(InputStream in) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(readAll(in));
		short[] result = new short[buffer.remaining() / 2];
		buffer.asShortBuffer().get(result);
		return result;
	}

	/**
	 * Reads the stream to its end as 32-bit big-endian values; 1 to 3 trailing bytes are ignored.
	 */
	public static int[] readAllAsIntArray(InputStream in) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(readAll(in));
		int[] result = new int[buffer.remaining() / 4];
		buffer.asIntBuffer().get(result);
		return result;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}
}
