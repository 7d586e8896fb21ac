/*
 * Sorts single characters into whitespace, letter-like and other groups. Each group is a lambda,
 * and most of them build on the ones declared before them. getMatcher finds the group that a given
 * character falls in and returns that group's matcher.
 */
package de.dorrevia.mtext.tonic.utils.shared;

public interface CharacterMatcher {

    public static final CharacterMatcher WHITESPACE_MATCHER = c -> Character.isWhitespace(c) || c == Chars.NO_BREAK_SPACE;

    /**
     * This matches every Character.isWhitespace character as well as the soft hyphen. Unlike
     * WHITESPACE_MATCHER, it does not match the no-break space, because Character.isWhitespace is
     * false for that character.
     */
    public static final CharacterMatcher SOFT_HYPHEN_MATCHER = c -> Character.isWhitespace(c) || (c == Chars.SOFT_HYPHEN);

    public static final CharacterMatcher NON_WHITESPACE_MATCHER = c -> !WHITESPACE_MATCHER.matches(c);

    public static final CharacterMatcher NON_WHITESPACE_NON_SEPARATOR_MATCHER = c -> NON_WHITESPACE_MATCHER.matches(c) && c != '-';

    /**
     * Anything that is not a word terminator, whitespace, '-' or an ASCII digit counts as a
     * letter. So non-Latin letters and symbols missing from the terminator list match here too.
     */
    public static final CharacterMatcher LETTER_MATCHER = c -> !Utils.isWordTerminator(c) && NON_WHITESPACE_NON_SEPARATOR_MATCHER.matches(c) && !Utils.isASCIIDigit(c);

    public static final CharacterMatcher NON_WHITESPACE_NON_LETTER_MATCHER = c -> Utils.isWordTerminator(c) || Utils.isASCIIDigit(c) || c == '-';

    public boolean matches(char c);

    public static CharacterMatcher getMatcher(Character ch)  {
        if (ch != null) {
            if (WHITESPACE_MATCHER.matches(ch)) {
                return WHITESPACE_MATCHER;
            } else if (LETTER_MATCHER.matches(ch) || Utils.isFormatterSymbol(ch)) {
                return LETTER_MATCHER;
            }
        }
        // A null character, and any character that is neither whitespace nor letter-like (for
        // example '7', '.' or '-'), falls through to this matcher.
        return NON_WHITESPACE_NON_LETTER_MATCHER;
    }
}
