package de.dorrevia.mtext.pclbox.internal.common;

/**
 * Helper class to create byte sequences from hex dumps and hex dumps from byte sequences.
 */
public class HexDataUtil {

	private static final char[] HEX_DIGITS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'a', 'b', 'c', 'd', 'e', 'f'};

	private HexDataUtil() {
	} // nop

	/**
	 * Takes a string with hex code of format &quot;%02X %02X...&quot; and
	 * returns a byte array with the values.
	 * @param hexDump Hex code.
	 * @return Hex code as byte array (or empty array for <code>null</code>).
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
			bytes[i] = (byte) Integer.parseInt(hexCode, 16);
		}
		return bytes;
	}

	/**
	 * Format a byte array as space separated hex dump; "..." marks a dump cut at the limit.
	 * @param bytes Byte array with data.
	 * @param limit Maximum number of bytes to output.
	 * @return Hex dump as string.
	 */
	public static String bytesToHex(byte[] bytes, int limit) {
		StringBuilder stringBuilder = new StringBuilder();
		int dumpLength = Math.min(bytes.length, limit);
		for (int i=0; i<dumpLength; ++i) {
			if (i > 0) {
				stringBuilder.append(' ');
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
