package de.dorrevia.mtext.tonic.utils.shared.hyphenation;

/**
 * The hyphenation points of a word: the indices of the characters before which the word may be
 * hyphenated, relative to the start of the word, in ascending order.
 */
public class Hyphenation {

    private final int[] mHyphenPoints;

    public Hyphenation(int[] hyphenPoints) {
        mHyphenPoints = hyphenPoints;
    }

    /**
     * @return the number of hyphenation points
     */
    public int length() {
        return mHyphenPoints.length;
    }

    /**
     * @param index the number of the hyphenation point
     * @return the index of the character before which the word may be hyphenated
     */
    public int getHyphenPosition(int index) {
        return mHyphenPoints[index];
    }
}
