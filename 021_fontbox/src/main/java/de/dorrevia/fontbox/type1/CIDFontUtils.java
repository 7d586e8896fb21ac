package de.dorrevia.fontbox.type1;

public class CIDFontUtils {

	/**
	 * No public instances.
	 */
	private CIDFontUtils() {
		// Nothing to do.
	}

	/**
	 * The numeric value of {@code cid} is formatted in 4-digit hexadecimal
	 * format.
	 */
	public static String formatCID(int cid) {
		return "CID_" + formatCodePoint(cid);
	}

	/**
	 * Accepts 0 to 0xFFFF only. For example, 42 gives "0x002a".
	 */
	public static String formatCodePoint(int codePoint) {
		if ((codePoint > 0xFFFF) || (codePoint < 0)) {
			throw new IllegalArgumentException("Invalid code point: 0x" + Integer.toHexString(codePoint));
		}
		// Formatting to fixed length of 4 hex digits
		return "0x" + formatHex(codePoint);
	}

	// For the time being a simple 4 hex digit encoding is sufficient
	private static String formatHex(int value) {
		char[] hexValue = new char[4];
		hexValue[0] = _digits[(value >> 12) & 0xF];
		hexValue[1] = _digits[(value >> 8)  & 0xF];
		hexValue[2] = _digits[(value >> 4)  & 0xF];
		hexValue[3] = _digits[(value)       & 0xF];
		return new String(hexValue);
	}

	private static final char[] _digits = "0123456789abcdef".toCharArray();
}
