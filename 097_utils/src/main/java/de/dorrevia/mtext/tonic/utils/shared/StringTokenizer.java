package de.dorrevia.mtext.tonic.utils.shared;

import java.util.NoSuchElementException;

/**
 * Splits a string into tokens at any of the given delimiter characters, like
 * {@code java.util.StringTokenizer}, which shared (client) code cannot use.
 */
public class StringTokenizer {

    private final String mString;
    private final String mDelimiters;
    private final boolean mReturnDelimiters;
    private int mPosition;

    public StringTokenizer(String string, String delimiters) {
        this(string, delimiters, false);
    }

    /**
     * @param returnDelimiters if true, each delimiter is returned as a token of length one
     */
    public StringTokenizer(String string, String delimiters, boolean returnDelimiters) {
        mString = string;
        mDelimiters = delimiters;
        mReturnDelimiters = returnDelimiters;
    }

    public boolean hasMoreTokens() {
        return skipDelimiters(mPosition) < mString.length();
    }

    public String nextToken() {
        mPosition = skipDelimiters(mPosition);
        if (mPosition >= mString.length()) {
            throw new NoSuchElementException();
        }
        int start = mPosition;
        mPosition = scanToken(mPosition);
        return mString.substring(start, mPosition);
    }

    /**
     * Counts the tokens that {@link #nextToken()} can still return, without moving on.
     */
    public int countTokens() {
        int count = 0;
        int position = skipDelimiters(mPosition);
        while (position < mString.length()) {
            position = skipDelimiters(scanToken(position));
            count++;
        }
        return count;
    }

    private boolean isDelimiter(int position) {
        return mDelimiters.indexOf(mString.charAt(position)) >= 0;
    }

    private int skipDelimiters(int position) {
        if (!mReturnDelimiters) {
            while (position < mString.length() && isDelimiter(position)) {
                position++;
            }
        }
        return position;
    }

    private int scanToken(int position) {
        if (mReturnDelimiters && isDelimiter(position)) {
            return position + 1;
        }
        while (position < mString.length() && !isDelimiter(position)) {
            position++;
        }
        return position;
    }
}
