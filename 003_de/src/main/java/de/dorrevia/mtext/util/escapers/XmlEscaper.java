package de.dorrevia.mtext.util.escapers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * XML Escaper Utility
 *
 */
public class XmlEscaper {
	/**
	 * Basic XML escape sequences
	 */
	private static final Map<Character, String[]> XML_ESCAPE_PATTERNS;

	static {
		// Each entry holds the named entity first, then the equivalent numeric character
		// reference.
		Map<Character, String[]> map = new HashMap<Character, String[]>();
		// recommended named entity reference
		map.put('&', new String[] { "&amp;", "&#38;" });
		map.put('"', new String[] { "&quot;", "&#34;" });
		map.put('\'', new String[] { "&apos;", "&#39;" });
		map.put('<', new String[] { "&lt;", "&#60;" }); // this < needs to be escaped
		map.put('>', new String[] { "&gt;", "&#62;" });
		XML_ESCAPE_PATTERNS = Collections.unmodifiableMap(map);
	}

	/**
	 * Build a CharEscaper for standard xml character escape patterns.
	 */
	private static CharEscaperBuilder newBasicXmlEscapeBuilder() {
		// Listed control characters map to "", so they are removed. Tab (0x9), line feed (0xA) and
		// carriage return (0xD) are not listed and pass through.
		CharEscaperBuilder builder = new CharEscaperBuilder()
				.addEscape('&', "&amp;")
				.addEscape('<', "&lt;")
				.addEscape('>', "&gt;")
				.addEscape('"', "&quot;")
				.addEscape('\'', "&apos;")
				.addEscapes(new char[] {
				/*
				 * control characters not allowed in xml:
				 * all characters below 0x20 except tab, line feed and carriage return.
				 */
				0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0xB, 0xC, 0xE, 0xF, 0x10,
				0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A,
				0x1B, 0x1C, 0x1D, 0x1E, 0x1F }, ""); // discard
		return builder;
	}

	/**
	 * Singleton basic escaper.
	 */
	private static final CharEscaper XML_ESCAPER = newBasicXmlEscapeBuilder().toEscaper();

	/**
	 * @return the singleton basic xml escaper
	 */
	public static CharEscaper get() {
		// One shared instance, built once when the class loads.
		return XML_ESCAPER;
	}

	/**
	 * getEscapePatterns.
	 * 
	 * @param ch the character to escape
	 * @return an array of strings replacing the indicated char.
	 */
	public static String[] getEscapePatterns(char ch) {
		// Returns null for characters without an entry. The array is copied so callers cannot
		// change the shared patterns.
		String[] list = XML_ESCAPE_PATTERNS.get(ch);
		if (list != null) {
			return Arrays.copyOf(list, list.length);
		}
		return null;
	}
}
