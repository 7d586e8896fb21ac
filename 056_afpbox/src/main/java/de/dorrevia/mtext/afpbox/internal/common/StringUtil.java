/*
 * Cuts a string at its first NUL character and then drops trailing whitespace, so "AB  \0xyz"
 * gives "AB". Leading whitespace is kept.
 */
package de.dorrevia.mtext.afpbox.internal.common;

public class StringUtil {
	
	private StringUtil() {
		
	}
	
	public static String removePadding(String src) {
		int length = 0;
		while (length < src.length() && src.charAt(length) != '\0') {
			length++;
		}
		while (length > 0 && Character.isWhitespace(src.charAt(length-1))) {
			length--;
		}
		return src.substring(0, length);
	}
	

}
