package de.dorrevia.mtext.util;

/**
 * Escaping options telling which mtext special characters are retained instead of being escaped. The options are packed
 * as bit flags in a 32-bit integer.
 */
public class SpecialCharacters {
    /**
     * Each flag occupies its own bit, so flags can be combined with OR. For example, RETAIN_CARET
     * | RETAIN_HASH = 9.
     */
    public static final int RETAIN_CARET = 1;
    public static final int RETAIN_UNDERSCORE = 1 << 1;
    public static final int RETAIN_SEMICOLON = 1 << 2;
    public static final int RETAIN_HASH = 1 << 3;
    public static final int RETAIN_STARTING_DOT = 1 << 4;
    public static final int RETAIN_APOSTROPHE = 1 << 5;
    public static final int RETAIN_LEFT_ANGLE_BRACKET = 1 << 6;

    /** Escape all prespecified special characters. */
    public static final int ESCAPE_ALL = 0;

    /** Retain all prespecified special characters. */
    public static final int RETAIN_ALL = ~0;

    public static final char CARET_CHAR = '^';
    public static final char UNDERSCORE_CHAR = '_';
    public static final char SEMICOLON_CHAR = ';';
    public static final char HASH_CHAR = '#';
    public static final char STARTING_DOT_CHAR = '.';
    public static final char APOSTROPHE_CHAR = '\'';
    public static final char LEFT_ANGLE_BRACKET_CHAR = '<';

    /* Attribute names of the retain options. */
    public static final String ATTRIBUTE_NAME__RETAIN_CARET = "retain-caret";
    public static final String ATTRIBUTE_NAME__RETAIN_UNDERSCORE = "retain-underscore";
    public static final String ATTRIBUTE_NAME__RETAIN_SEMICOLON = "retain-semicolon";
    public static final String ATTRIBUTE_NAME__RETAIN_HASH = "retain-hash";
    public static final String ATTRIBUTE_NAME__RETAIN_STARTING_DOT = "retain-starting-dot";
    public static final String ATTRIBUTE_NAME__RETAIN_APOSTROPHE = "retain-apostrophe";
    public static final String ATTRIBUTE_NAME__RETAIN_LEFT_ANGLE_BRACKET = "retain-left-angle-bracket";

    /**
     * Lists the flags in the same order as the character and attribute name constants. A new flag
     * needs the next free bit (1 << 7) and an entry here.
     */
    public static final int[] RETAIN_ITEMS = { RETAIN_CARET, RETAIN_UNDERSCORE, RETAIN_SEMICOLON, RETAIN_HASH,
            RETAIN_STARTING_DOT, RETAIN_APOSTROPHE, RETAIN_LEFT_ANGLE_BRACKET };

    /**
     * Returns a boolean whether an item of the escaping options is retained or not.
     *
     * @param escapeOptions
     *            encoded integer, that contains which special characters to retain
     * @param item
     *            The item of the escaping options to check, e.g. the {@code RETAIN_UNDERSCORE} flag
     *
     * @return true if to retain the special character, else false
     */
    public static boolean getRetain(int escapeOptions, int item) {
        // If item contains several bits, the result is true when any one of them is set.
        return (escapeOptions & item) != 0;
    }

    /**
     * Sets an item of the escaping options by a boolean to retain or escape.
     *
     * @param escapeOptions
     *            encoded integer, that contains which special characters to retain
     * @param item
     *            The item of the escaping options to check, e.g. the {@code RETAIN_UNDERSCORE} flag
     * @param retainItem
     *            true to retain the special character, false to escape it, null to leave it like it is
     *
     * @return the new escaping options
     */
    public static int setRetainValue(int escapeOptions, int item, Boolean retainItem) {
        // A null value leaves the options as they are. This lets an unset attribute keep the
        // inherited setting.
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
     * Sets an item retain of the escaping options.
     *
     * @param escapeOptions
     *            encoded integer, that contains which special characters to retain
     * @param item
     *            The item of the escaping options to set, e.g. the {@code RETAIN_UNDERSCORE} flag
     *
     * @return the new escaping options
     */
    public static int setRetain(int escapeOptions, int item) {
        // Setting a flag that is already set has no effect. For example, setRetain(0, RETAIN_HASH)
        // returns 8.
        escapeOptions |= item;
        return escapeOptions;
    }

    /**
     * Resets an item retain of the escaping options.
     *
     * @param escapeOptions
     *            encoded integer, that contains which special characters to retain
     * @param item
     *            The item of the escaping options to reset, e.g. the {@code RETAIN_UNDERSCORE} flag
     *
     * @return the new escaping options
     */
    public static int resetRetain(int escapeOptions, int item) {
        // Clears only the given bits. For example, resetRetain(RETAIN_ALL, RETAIN_CARET) returns
        // -2.
        escapeOptions &= ~item;
        return escapeOptions;
    }
}
