/*
 * Defines one-bit flags, one for each of seven special characters, that combine into a single int
 * of options, plus the matching char constants and attribute-name strings. The static helpers
 * test, set and clear flags on such an int and return the new value rather than holding state.
 */
package de.dorrevia.mtext.util;

public class SpecialCharacters {

	/**
	 * Each flag is the previous one shifted left by a bit, giving 1, 2, 4 … 64, so any set of
	 * flags can be ORed together without overlap.
	 */
	public static final int RETAIN_CARET = 1;
	public static final int RETAIN_UNDERSCORE = RETAIN_CARET << 1;
	public static final int RETAIN_SEMICOLON = RETAIN_UNDERSCORE << 1;
	public static final int RETAIN_HASH = RETAIN_SEMICOLON << 1;
	public static final int RETAIN_STARTING_DOT = RETAIN_HASH << 1;
	public static final int RETAIN_APOSTROPHE = RETAIN_STARTING_DOT << 1;
	public static final int RETAIN_LEFT_ANGLE_BRACKET = RETAIN_APOSTROPHE << 1;

	/**
	 * Zero has no bit set, so getRetain is false for every item; -1 has all 32 bits set in two's
	 * complement, so getRetain is true for every item.
	 */
	public static final int ESCAPE_ALL = 0;
	public static final int RETAIN_ALL = -1;

	public static final char CARET_CHAR = '^';
	public static final char UNDERSCORE_CHAR = '_';
	public static final char SEMICOLON_CHAR = ';';
	public static final char HASH_CHAR = '#';
	public static final char STARTING_DOT_CHAR = '.';
	public static final char APOSTROPHE_CHAR = '\'';
	public static final char LEFT_ANGLE_BRACKET_CHAR = '<';

	public static final String ATTRIBUTE_NAME__RETAIN_CARET = "retain-caret";
	public static final String ATTRIBUTE_NAME__RETAIN_UNDERSCORE = "retain-underscore";
	public static final String ATTRIBUTE_NAME__RETAIN_SEMICOLON = "retain-semicolon";
	public static final String ATTRIBUTE_NAME__RETAIN_HASH = "retain-hash";
	public static final String ATTRIBUTE_NAME__RETAIN_STARTING_DOT = "retain-starting-dot";
	public static final String ATTRIBUTE_NAME__RETAIN_APOSTROPHE = "retain-apostrophe";
	public static final String ATTRIBUTE_NAME__RETAIN_LEFT_ANGLE_BRACKET = "retain-left-angle-bracket";

	/**
	 * Holds all seven flags in declaration order, for callers that loop over each flag.
	 */
	public static final int[] RETAIN_ITEMS = new int[] {
			RETAIN_CARET,
			RETAIN_UNDERSCORE,
			RETAIN_SEMICOLON,
			RETAIN_HASH,
			RETAIN_STARTING_DOT,
			RETAIN_APOSTROPHE,
			RETAIN_LEFT_ANGLE_BRACKET
	};

	/**
	 * True when any bit of item is also set in escapeOptions; for example options 5 and item 4
	 * give true.
	 */
	public static boolean getRetain(int escapeOptions, int item) {
		return (escapeOptions & item) != 0;
	}

	/**
	 * A null retainItem returns the options unchanged, so callers can pass "not specified" without
	 * changing the value.
	 */
	public static int setRetainValue(int escapeOptions, int item, Boolean retainItem) {
		if (retainItem != null) {
			if (retainItem) {
				escapeOptions = setRetain(escapeOptions, item);
			} else {
				escapeOptions = resetRetain(escapeOptions, item);
			}
		}
		return escapeOptions;
	}

	/**
	 * Example: setRetain(1, 4) returns 5.
	 */
	public static int setRetain(int escapeOptions, int item) {
		return escapeOptions | item;
	}
	
	/**
	 * Example: resetRetain(5, 4) returns 1; clearing a bit that is already clear returns the value
	 * unchanged.
	 */
	public static int resetRetain(int escapeOptions, int item) {
		return escapeOptions & ~item;
	}
}
