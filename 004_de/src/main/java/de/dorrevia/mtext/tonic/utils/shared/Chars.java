package de.dorrevia.mtext.tonic.utils.shared;

/**
 * Collection of common used character constants.
 */
public class Chars {

  /**
   * Only constants and static helpers are offered, so instances are not allowed.
   */
  private Chars() {
    super();
  }

  /** TAB character '\t' */
  public static final char TAB = '\t';

  /** TAB alternative character '»' */
  public static final char TAB_ALTERNATIVE = '\u00BB';

  /** SPACE character */
  public static final char SPACE = ' ';

  /** SPACE alternative character ' · ' */
  public static final char SPACE_ALTERNATIVE = '·';

  /** SOFT HYPHEN character. */
  public static final char SOFT_HYPHEN = '\u00AD';

  /** SOFT HYPHEN as branch '|' */
  public static final char SOFT_HYPHEN_ALTERNATIVE = '|'; // U+007C

  /** LINE FEED common used character. */
  public static final char LINE_FEED = '\n';

  /** LINE FEED alternative character '¶'. */
  public static final char LINE_FEED_ALTERNATIVE = '\u00B6'; // ¶ PILCROW SIGN

  /** NO-BREAK SPACE */
  public static final char NO_BREAK_SPACE = '\u00A0'; // NON-BREAKING SPACE

  /** NO-BREAK SPACE degree character '°' */
  public static final char NO_BREAK_SPACE_ALTERNATIVE = '\u00B0';

  /** COMMA */
  public static final char COMMA = ',';

  /** Full stop / PERIOD */
  public static final char FULL_STOP = '.';

  /** LEFT CURLY BRACKET */
  public static final char LEFT_BRACE = '{';

  /** RIGHT CURLY BRACKET */
  public static final char RIGHT_BRACE = '}';

  /** HYPHEN-MINUS, commonly used as HYPHEN as well */
  public static final char MINUS = '-';

  /**
   * These five code points are contiguous, and isHyphen relies on that by using the range U+2010
   * to U+2014 instead of listing each constant.
   */
  public static final char HYPHEN = '\u2010';
  public static final char NON_BREAKING_HYPHEN = '\u2011';
  public static final char FIGURE_DASH = '\u2012';
  public static final char EN_DASH = '\u2013';
  public static final char EM_DASH = '\u2014';

  /** U+200B */
  public static final char ZERO_WIDTH_SPACE = '\u200B';

  /** U+2060 */
  public static final char WORD_JOINER = '\u2060';

  /** ♠, Unicode U+2660 */
  public static final char BLACK_SPADE_SUIT = '\u2660';

  /** ♦, Unicode U+2666 */
  public static final char BLACK_DIAMOND_SUIT = '\u2666';

  /**
   * Tests whether or not the specified character is a hyphen.
   *
   * @param ch The character to test
   * @return <code>true</code> if it is a hyphen, else <code>false</code>
   */
  public static boolean isHyphen(final char ch) {
    // Covers SOFT_HYPHEN, MINUS and HYPHEN through EM_DASH, which includes NON_BREAKING_HYPHEN,
    // FIGURE_DASH and EN_DASH. U+2015 is excluded.
    return ch == '\u00AD' // SOFT_HYPHEN
        || ch == '-' // MINUS
        || ch >= '\u2010' && ch <= '\u2014'; // Unicode Hyphen ... Em Dash
  }

  /**
   * <p>
   * Whitespace is SPACE, TAB, LF, FF, CR and NO-BREAK SPACE.
   * </p>
   *
   * <pre>
   * Chars.isWhitespace(' ')      = true
   * Chars.isWhitespace('\n')     = true
   * Chars.isWhitespace('\u00A0') = true
   * Chars.isWhitespace('n')      = false
   * </pre>
   *
   * @param ch the character to check
   * @return true if it is whitespace
   */
  public static boolean isWhitespace(final char ch) {
    // Unlike Character.isWhitespace, this counts NO-BREAK SPACE and does not count vertical tab.
    // ZERO_WIDTH_SPACE and WORD_JOINER are not whitespace here.
    return ch == ' ' // SPACE
        || ch == '\t' // TAB
        || ch == '\n' // LF
        || ch == '\f' || ch == '\r' // CR
        || ch == '\u00A0'; // NBSP
  }
}
