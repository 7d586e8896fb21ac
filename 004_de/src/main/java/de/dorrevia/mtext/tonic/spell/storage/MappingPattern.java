/*
 * Splits a pattern string into plain text plus flags for a leading ^ and a trailing $. The raw
 * input is kept and used for equality, hashing and toString.
 */
package de.dorrevia.mtext.tonic.spell.storage;

public class MappingPattern {
    /**
     * Creates a pattern from the given string.
     * @param pattern text
     * @return a pattern
     */
    public static MappingPattern compile(String pattern) {
        int length = pattern.length();
        // Anchors are checked on the raw string before stripping, and an empty pattern gives empty
        // text with no flags. For example, "^ab$" gives text "ab" with both flags set.
        boolean start = length > 0 && pattern.charAt(0) == '^';
        boolean end = length > 0 && pattern.charAt(length - 1) == '$';

        String text = pattern;
        if (start) {
            text = text.substring(1);
        }
        // The $ is stripped from the text left after ^ was removed, so "^$" ends as empty text
        // with both flags set, and a lone "$" gives empty text with only the end flag.
        if (end) {
            text = text.substring(0, text.length() - 1);
        }

        return new MappingPattern(pattern, text, start, end);
    }

    private final String mRaw;
    private final String mText;
    private final boolean mStart;
    private final boolean mEnd;

    private MappingPattern(String raw, String text, boolean start, boolean end) {
        mRaw = raw;
        mText = text;
        mStart = start;
        mEnd = end;
    }

    public String getText() {
        return mText;
    }

    public boolean shouldStartWith() {
        return mStart;
    }

    public boolean shouldEndWith() {
        return mEnd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MappingPattern that = (MappingPattern) o;

        if (mStart != that.mStart) {
            return false;
        }
        if (mEnd != that.mEnd) {
            return false;
        }
        if (!mRaw.equals(that.mRaw)) {
            return false;
        }
        return mText.equals(that.mText);

    }

    @Override
    public int hashCode() {
        int result = mRaw.hashCode();
        result = 31 * result + mText.hashCode();
        result = 31 * result + (mStart ? 1 : 0);
        result = 31 * result + (mEnd ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return mRaw;
    }
}
