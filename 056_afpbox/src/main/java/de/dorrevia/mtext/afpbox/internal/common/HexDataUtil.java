package de.dorrevia.mtext.afpbox.internal.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Helper class to create byte sequences from hex dumps.
 */
public class HexDataUtil {
	
	private static final char[] HEX_DIGITS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'a', 'b', 'c', 'd', 'e', 'f'};

	private HexDataUtil() {
		// Nothing here
	}
	
	public static DataInputStream hexToDataInputStream(String hexDump) {
		return new DataInputStream(hexToInputStream(hexDump));
	}
	
	public static InputStream hexToInputStream(String hexDump) {
		return new ByteArrayInputStream(hexToBytes(hexDump));
	}
	
	/**
	 * Takes a string with hex code of format &quot;%02X %02X...&quot; and
	 * returns a byte array with the values.
	 * @param hexDump Hex code.
	 * @return Hex code as byte array (or empty array for <code>null</code>).
	 * @see #hexToBytesContinuous(String) 
	 */
	public static byte[] hexToBytes(String hexDump) {
		if (hexDump == null) {
			return new byte[0];
		}
		String trimmedDump = hexDump.trim();
		String[] hexCodes = trimmedDump.isEmpty() ? new String[0] : trimmedDump.split("\\s+");
		byte[] bytes = new byte[hexCodes.length];
		for (int i=0; i<hexCodes.length; ++i) {
			String hexCode = hexCodes[i];
			if (hexCode.length() != 2) {
				throw new IllegalArgumentException(String.format("Invalid hex dump format: Unexpected '%s'", hexCode));
			}
			// Non-hex digits throw NumberFormatException. The cast keeps the low 8 bits, so "ff"
			// becomes -1.
			bytes[i] = (byte) Integer.parseInt(hexCode, 16);
		}
		return bytes;
	}
	
	/**
	 * Takes a string with hex code like <code>1234ABCD</code> and
	 * returns a byte array with the values.
	 * @param hexDump Hex code.
	 * @return Hex code as byte array (or empty array for <code>null</code>).
	 */
	public static byte[] hexToBytesContinuous(String hexDump) {
		if (hexDump == null) {
			return new byte[0];
		}
		// An empty string passes this check and returns an empty array.
		if (hexDump.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid hex dump format: Expected even length.");
		}
		int length = hexDump.length() / 2;
		byte[] bytes = new byte[length];
		for (int i=0; i<length; ++i) {
			String hexCode = hexDump.substring(i*2, (i + 1) * 2);
			bytes[i] = (byte) Integer.parseInt(hexCode, 16);
		}
		return bytes;
	}

	/**
	 * Takes a string with hex code of format &quot;%02X %02X...&quot; and
	 * returns a byte array with the values.
	 * @param hexDump Hex code.
	 * @return Hex code as byte array.
	 */
	public static ByteArray hexToByteArray(String hexDump) {
		return new ByteArray(hexToBytes(hexDump));
	}
	
	/**
	 * Format a byte array as space separated hex dump.
	 * @param bytes Byte array with data.
	 * @param limit Maximum numer of bytes to output.
	 * @return Hex dump as string.
	 */
	public static String bytesToHex(byte[] bytes, int limit) {
		return bytesToHex(bytes, " ", limit);
	}

	/**
	 * Format a byte array as plain hex dump.
	 * @param bytes Byte array with data.
	 * @param limit Maximum numer of bytes to output.
	 * @return Hex dump as string.
	 */
	public static String bytesToHexContinuous(byte[] bytes, int limit) {
		return bytesToHex(bytes, null, limit);
	}
	
	/* package visible */ static String bytesToHex(byte[] bytes, String delimiter, int length) {
		StringBuilder stringBuilder = new StringBuilder();
		int dumpLength = Math.min(bytes.length, length); 
		if (dumpLength > 0) {
			// The byte widens to a sign-extended int before the shift, so the mask keeps only the
			// high nibble. For example, 0xab gives 'a' then 'b'.
			stringBuilder.append(HEX_DIGITS[(bytes[0] >>> 4) & 0xF]);
			stringBuilder.append(HEX_DIGITS[bytes[0] & 0xF]);
		}
		for (int i=1; i<dumpLength; ++i) {
			if (delimiter != null) {
				stringBuilder.append(delimiter);
			}
			stringBuilder.append(HEX_DIGITS[(bytes[i] >>> 4) & 0xF]);
			stringBuilder.append(HEX_DIGITS[bytes[i] & 0xF]);
		}
		if (dumpLength < bytes.length) {
			stringBuilder.append("...");
		}
		return stringBuilder.toString();
	}
	
}
