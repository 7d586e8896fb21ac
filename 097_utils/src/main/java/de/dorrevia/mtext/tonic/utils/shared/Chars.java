/*
 * Named character constants used for text handling, plus two classification helpers. Five of the
 * characters (tab, space, soft hyphen, line feed and no-break space) each have a paired
 * _ALTERNATIVE constant. isHyphen and isWhitespace test only against fixed sets of characters
 * listed in this class.
 */
package de.dorrevia.mtext.tonic.utils.shared;

public class Chars {

    private Chars() {
    }

    public static final char TAB = '\t';

    public static final char TAB_ALTERNATIVE = '\u00BB';

    public static final char SPACE = ' ';

    public static final char SPACE_ALTERNATIVE = '\u00B7';

    public static final char SOFT_HYPHEN = '\u00AD';

    public static final char SOFT_HYPHEN_ALTERNATIVE = '|';

    public static final char LINE_FEED = '\n';

    public static final char LINE_FEED_ALTERNATIVE = '\u00B6';

    public static final char NO_BREAK_SPACE = '\u00A0';

    public static final char NO_BREAK_SPACE_ALTERNATIVE = '\u00B0';

    public static final char COMMA = ',';

    public static final char FULL_STOP = '.';

    public static final char LEFT_BRACE = '{';

    public static final char RIGHT_BRACE = '}';

    public static final char MINUS = '-';

    public static final char HYPHEN = '\u2010';

    public static final char NON_BREAKING_HYPHEN = '\u2011';

    public static final char FIGURE_DASH = '\u2012';

    public static final char EN_DASH = '\u2013';

    public static final char EM_DASH = '\u2014';

    public static final char ZERO_WIDTH_SPACE = '\u200B';

    public static final char WORD_JOINER = '\u2060';

    public static final char BLACK_SPADE_SUIT = '\u2660';

    public static final char BLACK_DIAMOND_SUIT = '\u2666';

    public static boolean isHyphen(char ch) {
        // The range check covers U+2010 through U+2014: hyphen, non-breaking hyphen, figure dash,
        // en dash and em dash. The soft hyphen and ASCII minus lie outside that range, so they are
        // tested separately.
        return ch == SOFT_HYPHEN || ch == MINUS || (ch >= HYPHEN && ch <= EM_DASH);
    }

    public static boolean isWhitespace(char ch) {
        // Only these six characters count as whitespace, which differs from
        // Character.isWhitespace. For example, U+2003 is whitespace there but not here, and the
        // no-break space is whitespace here but not there.
        return ch == SPACE || ch == TAB || ch == LINE_FEED || ch == 0xc || ch == '\r' || ch == NO_BREAK_SPACE;
    }
}
