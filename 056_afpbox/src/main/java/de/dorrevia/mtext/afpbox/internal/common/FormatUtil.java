/*
 * Turns values into text for diagnostic strings. Integers become hex literals of fixed minimum
 * width, strings go in single quotes, and lists and maps become bracketed blocks with one indented
 * line per element. Each boxed overload prints "null" for null; the int overloads format directly.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import java.util.List;
import java.util.Map;

public class FormatUtil {
	private static final String LITERAL_NULL = "null";
	
	/**
	 * Width is a minimum: 10 gives X'0a', 0x1234 gives X'1234', and a negative int prints its full
	 * two's complement, e.g. -1 gives X'ffffffff'.
	 */
	private static final String FORMAT_BYTE = "X'%02x'";
	private static final String FORMAT_WORD = "X'%04x'";
	private static final String FORMAT_DWORD = "X'%08x'";
	
	private FormatUtil() {
		// nothing here
	}
	
	public static String formatHex2Digit(Integer value) {
		if (value != null) {
			return String.format(FORMAT_BYTE, value);
		} else {
			return LITERAL_NULL;
		}
	}
	
	public static String formatHex2Digit(int value) {
		return String.format(FORMAT_BYTE, value);
	}
	
	public static String formatHex4Digit(Integer value) {
		if (value != null) {
			return String.format(FORMAT_WORD, value);
		} else {
			return LITERAL_NULL;
		}
	}
	
	public static String formatHex4Digit(int value) {
		return String.format(FORMAT_WORD, value);
	}

	public static String formatHex8Digit(Integer value) {
		if (value != null) {
			return String.format(FORMAT_DWORD, value);
		} else {
			return LITERAL_NULL;
		}
	}

	public static String formatHex8Digit(int value) {
		return String.format(FORMAT_DWORD, value);
	}

	public static String formatString(String value) {
		if (value != null) {
			return "\'" + value + "\'";
		} else {
			return LITERAL_NULL;
		}
	}

	public static String formatListPretty(List<?> values) {
		if (values == null) {
			return LITERAL_NULL;
		}
		// An empty list stays on one line as "[]" instead of opening an indented block.
		if (values.isEmpty()) {
			return "[]";
		}
		StringBuilder builder = new StringBuilder();
		builder.append('[');
		boolean first = true;
		for (Object value : values) {
			if (!first) {
				builder.append(',');
			} else {
				first = false;
			}
			
			builder.append("\n    ");
			String valueAsString = String.valueOf(value);
			// Line breaks inside an element are indented as well, so nested pretty output nests
			// visibly: the elements "a" and "b\nc" give "[\n    a,\n    b\n    c\n]".
			valueAsString = valueAsString.replace("\n", "\n    ");
			builder.append(valueAsString);
		}
		builder.append("\n]");
		return builder.toString();
	}

	/**
	 * Uses the list layout with one "key = value" line per entry, in the map's own iteration
	 * order; an empty map also prints "[]".
	 */
	public static String formatMapPretty(Map<?,?> map) {
		if (map == null) {
			return LITERAL_NULL;
		}
		if (map.isEmpty()) {
			return "[]";
		}
		StringBuilder builder = new StringBuilder();
		builder.append('[');
		boolean first = true;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (!first) {
				builder.append(',');
			} else {
				first = false;
			}
			
			builder.append("\n    ");
			String keyAsString = String.valueOf(entry.getKey());
			// Keys and values are indented the same way as list elements.
			keyAsString = keyAsString.replace("\n", "\n    ");
			builder.append(keyAsString);
			builder.append(" = ");
			String valueAsString = String.valueOf(entry.getValue());
			valueAsString = valueAsString.replace("\n", "\n    ");
			builder.append(valueAsString);
		}
		builder.append("\n]");
		return builder.toString();
	}

}
