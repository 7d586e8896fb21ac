package de.dorrevia.mtext.util.escapers;

import java.text.Normalizer;

/**
 * CSS Escaper Utility
 *
 */
public class CSSEscaper {
	/**
	 * Static utility with no instances.
	 */
	private CSSEscaper() {
	}
	/**
	 * Check css style name
	 * 
	 * @param styleName
	 * @return true if style name is valid
	 */
	public static boolean isValidStyleName(String styleName) {
		if (styleName == null) {
			return false;
		}
		int len = styleName.length();
		if (len == 0) {
			return false;
		}
		// A space starts a new name. Each space-separated word must start with an ASCII letter and
		// go on with letters, digits, '_' or '-'. Repeated, leading and trailing spaces pass, so "
		// " alone is valid.
		boolean firstChar = true;
		for (int i = 0; i < styleName.length(); i++) {
			char c = styleName.charAt(i);
			if (c == ' ') {
				firstChar = true;
			} else {
				// is basic letter ascii
				boolean basicLetter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
				// is digit, underscore or hyphen
				boolean digit = (c >= '0' && c <= '9') || c == '_' || c == '-';
				// first digit not allowed!
				if ((firstChar && !basicLetter) || (!digit && !basicLetter)) {
					return false;
				}
				firstChar = false;
			}
		}
		return true;
	}
	/**
	 * Test if identifier is valid
	 * 
	 * @param value
	 * @return true if identifier is valid
	 */
	public static boolean isValidIdentifier(String value) {
		if (value == null) {
			return false;
		}
		int len = value.length();
		if (len == 0) {
			return false;
		}
		// Same rules as isValidStyleName, except that a space is rejected, so the value must be a
		// single name.
		boolean firstChar = true;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// is basic letter ascii
			boolean basicLetter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
			// is digit, underscore or hyphen
			boolean digit = (c >= '0' && c <= '9') || c == '_' || c == '-';
			// first digit not allowed!
			if ((firstChar && !basicLetter) || (!digit && !basicLetter)) {
				return false;
			}
			firstChar = false;
		}
		return true;
	}
	/**
	 * Normalize a style name
	 * 
	 * @param styleName
	 * @return normalized name
	 */
	public static String normalizeStyleName(String styleName) {
		// Empty input is invalid and comes back as "" from the loop below.
		boolean valid = isValidStyleName(styleName);
		if (valid) {
			// no change needed
			return styleName;
		}
		// normalize Ä->A etc.
		styleName = Normalizer.normalize(styleName, Normalizer.Form.NFD);
		// NFD splits an umlaut into a base letter plus a combining mark. The mark is dropped
		// below, so "Ä" yields "A".
		StringBuilder result = new StringBuilder(styleName.length());
		boolean firstChar = true;
		for (int i = 0; i < styleName.length(); i++) {
			char c = styleName.charAt(i);
			if (c == ' ') {
				firstChar = true;
				result.append(' ');
			} else {
				// is basic letter ascii
				boolean basicLetter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
				// is digit, underscore or hyphen
				boolean digit = (c >= '0' && c <= '9') || c == '_' || c == '-';
				// first digit not allowed!
				if (basicLetter || (!firstChar && digit)) {
					result.append(c);
				} else if (firstChar) {
					// An invalid first character becomes 'A', and a leading digit, '_' or '-' is
					// kept after it: "1x" -> "A1x", "#x" -> "Ax". Invalid characters elsewhere are
					// dropped: "a.b" -> "ab".
					result.append('A');
					if (digit) {
						result.append(c);
					}
				}
				firstChar = false;
			}
		}
		return result.toString();
	}
	/**
	 * Normalize a style name for css #name identifier.
	 * 
	 * @param value
	 * @return normalized name
	 */
	public static String normalizeCSSId(String value) {
		// Spaces become '_' first, so the result is one identifier with no spaces: "my id" ->
		// "my_id".
		return normalizeStyleName(value.replace(' ', '_'));
	}
	/**
	 * Escape any special html chars, e.g. <, > etc. in a css a style. See css-syntax spec for details.
	 * 
	 * @param value
	 * @return escaped value
	 */
	public static String escapeCSSString(String value) {
		// null and "" are returned unchanged.
		if (value == null || value.length() == 0) {
			return value;
		}
		StringBuilder	result = new StringBuilder();
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			if (needEscape(c)) {
				result.append("\\");
				// Lowercase hex without padding, e.g. '<' -> "\3c".
				result.append(Integer.toHexString(c));
				// css need trailing space after escape sequence in case of following hexchar
				char next = i+1 < len ? value.charAt(i+1) : 0;
				// A space right after an escape is consumed as its terminator. One is therefore
				// added before a hex digit or a space: "<b" -> "\3c b". At the end, next is 0 and
				// nothing is added.
				if (next == ' ' ||
					(next >= 'a' && next <= 'f') ||
					(next >= 'A' && next <= 'F') ||
					(next >= '0' && next <= '9') ) {
					result.append(' ');
				}
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
	/**
	 * @param c current char
	 * @return true, if char needs an escape sequence
	 */
	private static boolean needEscape(char c) {
		// Only quotes, angle brackets, backslash and line breaks are escaped; everything else
		// passes through.
		if (c == '\'' || c == '"' || c == '<' || c == '>' || c == '\\' ||
				c == '\n' || c == '\r' || c == '\f') {
			return true;
		}
		return false;
	}
}
