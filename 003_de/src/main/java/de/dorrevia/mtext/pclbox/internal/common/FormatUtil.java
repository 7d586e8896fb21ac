package de.dorrevia.mtext.pclbox.internal.common;

/**
 * Formats values for messages and dumps.
 */
public class FormatUtil {

	private FormatUtil() {
	} // nop

	/**
	 * Formats a byte value as hex, e.g. 0x1b gives X'1b'.
	 */
	public static String formatByte(int value) {
		return String.format("X'%02x'", value);
	}

	/**
	 * Formats bytes as ASCII text. Printable characters (0x20 to 0x7e) are kept; every other byte
	 * is shown as its hex value in angle brackets, e.g. "AB<0d><0a>".
	 */
	public static String formatAsASCII(byte[] data) {
		StringBuilder stringBuilder = new StringBuilder(data.length);
		for (byte b : data) {
			int value = b & 0xFF;
			if (value >= 0x20 && value <= 0x7e) {
				stringBuilder.append((char) value);
			} else {
				stringBuilder.append(String.format("<%02x>", value));
			}
		}
		return stringBuilder.toString();
	}
}
