package de.dorrevia.mtext.pclbox.internal.common;

import java.nio.charset.StandardCharsets;

/**
 * Helper class to read and write multiple data types (2, 3, 4 and 8 byte integers)
 * from and to byte arrays, respectively.
 */
public class ByteArrayUtil {

	private ByteArrayUtil() {
	} // nop

	/**
	 * Read single byte at given position.
	 * 
	 * @param b
	 *            byte array.
	 * @param offset
	 *            index of byte in array.
	 * @return unsigned byte value.
	 */
	public static int getByte(final byte[] b, final int offset) {
		// Masking with 0xFF drops the sign extension, so byte 0xFF reads as 255; results are
		// always 0..255.
		return b[offset] & 0xFF;
	}

	/**
	 * Write single byte at given position.
	 * 
	 * @param b
	 *            byte array.
	 * @param offset
	 *            index of byte in array.
	 */
	public static void setByte(final byte[] b, final int offset, final int val) {
		b[offset] = (byte) val;
	}

	/**
	 * Read 2-byte integer at given position.
	 * 
	 * @param b
	 *            byte array.
	 * @param i
	 *            index of first byte in array (high byte).
	 * @return unsigned 2-byte value.
	 */
	public static int getWord(final byte b[], final int i) {
		return getByte(b, i) << 8 | getByte(b, i + 1);
	}

	public static int getShort(final byte b[], final int i) {
		// Unlike getWord, the high byte is not masked, so its sign carries: bytes FF FE read as
		// -2. Range is -32768..32767.
		return b[i] << 8 | getByte(b, i + 1);
	}

	/**
	 * Write 2-byte integer at given position.
	 * 
	 * @param b
	 *            byte array.
	 * @param i
	 *            index of first byte in array (high byte).
	 */
	public static void setWord(final byte b[], final int i, final int val) {
		// Only the low 16 bits of val are written; higher bits are dropped.
		setByte(b, i, (val >>> 8) & 0xFF);
		setByte(b, i + 1, val & 0xFF);
	}

    public static int get3BytesUnsigned(final byte[] b, final int i) {
        return getByte(b, i) << 16 | getByte(b, i + 1) << 8 | getByte(b, i + 2);
    }

    public static int get3BytesSigned(final byte[] b, final int offset) {
        // The unmasked first byte sign-extends, so FF FF FF reads as -1. Range is
        // -8388608..8388607.
        return (b[offset] << 16) | (getByte(b, offset + 1) << 8) | getByte(b, offset + 2);
    }

	public static void set3Bytes(final byte[] b, final int offset, final int val) {
		setByte(b, offset, (val >>> 16) & 0xFF);
		setByte(b, offset + 1, (val >>> 8) & 0xFF);
		setByte(b, offset + 2, val & 0xFF);
	}

	public static long getDWord(final byte b[], final int i) {
		// The long cast on the top byte keeps bit 31 from making the result negative, so FF FF FF
		// FF reads as 4294967295.
		return (long) getByte(b, i) << 24 | getByte(b, i + 1) << 16 | getByte(b, i + 2) << 8 | getByte(b, i + 3);
	}

	public static int getInt(final byte b[], final int i) {
		// Signed counterpart of getDWord: FF FF FF FF reads as -1.
		return b[i] << 24 | getByte(b, i + 1) << 16 | getByte(b, i + 2) << 8 | getByte(b, i + 3);
	}

	public static void setDWord(final byte b[], final int i, final int val) {
		setByte(b, i, (val >>> 24) & 0xFF);
		setByte(b, i + 1, (val >>> 16) & 0xFF);
		setByte(b, i + 2, (val >>> 8) & 0xFF);
		setByte(b, i + 3, val & 0xFF);
	}

	public static long getLong(final byte b[], final int i) {
		// The top five terms need the long cast. Without it, an int shifted by 32 or more wraps,
		// and a byte at or above 0x80 shifted by 24 turns negative and floods the upper bits.
		return (long) getByte(b, i) << 56 | (long) getByte(b, i + 1) << 48 | (long) getByte(b, i + 2) << 40
				| (long) getByte(b, i + 3) << 32 | (long) getByte(b, i + 4) << 24 | getByte(b, i + 5) << 16
				| getByte(b, i + 6) << 8 | getByte(b, i + 7);
	}

	/**
	 * Write 8-byte integer at given position.
	 * 
	 * @param b
	 *            byte array.
	 * @param i
	 *            index of first byte in array (big endian).
	 */
	public static void setQWord(final byte b[], final int i, final long val) {
		setByte(b, i, ((int) (val >>> 56)) & 0xFF);
		setByte(b, i + 1, ((int) (val >>> 48)) & 0xFF);
		setByte(b, i + 2, ((int) (val >>> 40)) & 0xFF);
		setByte(b, i + 3, ((int) (val >>> 32)) & 0xFF);
		setByte(b, i + 4, ((int) (val >>> 24)) & 0xFF);
		setByte(b, i + 5, ((int) (val >>> 16)) & 0xFF);
		setByte(b, i + 6, ((int) (val >>> 8)) & 0xFF);
		setByte(b, i + 7, ((int) val) & 0xFF);
	}

	public static byte[] concat(final byte[]... arrays) {
		int n = 0;
		// An empty argument list yields an empty array. A null element throws
		// NullPointerException.
		for (final byte[] arr : arrays) {
			n += arr.length;
		}
		final byte[] result = new byte[n];
		int offset = 0;
		for (final byte[] arr : arrays) {
			System.arraycopy(arr, 0, result, offset, arr.length);
			offset += arr.length;
		}
		return result;
	}

	public static String getASCII(final byte[] b, final int offset, final int length) {
		// The whole window is checked before scanning, so a short array fails with this message. A
		// negative length passes and yields "".
		if (offset < 0 || (offset + length) > b.length) {
			throw new ArrayIndexOutOfBoundsException(String
					.format("Invalid string position in byte array (start %s, length %s).", offset, length));
		}
		int i;
		// Stops at the first zero byte, so a zero-terminated field gives a string shorter than
		// length.
		for (i = 0; i < length && b[offset + i] != 0; i++);
		return new String(b, offset, i, StandardCharsets.US_ASCII);
	}

}
