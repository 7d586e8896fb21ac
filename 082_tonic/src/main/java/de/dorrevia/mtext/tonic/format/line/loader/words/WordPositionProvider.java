package de.dorrevia.mtext.tonic.format.line.loader.words;

public class WordPositionProvider {
    /** The offset at the span's end from the beginning. */
    private int mLastSpanOffset;
    /** The currently loaded word length. */
    private int mWordLength;

    public WordPositionProvider(int pLastSpanOffset) {
        mLastSpanOffset = pLastSpanOffset;
    }

    int getLastSpanOffset() {
        return mLastSpanOffset;
    }

    /**
     * For example, last span offset 20 with a 4-char word gives 24.
     */
    int getCurrentSpanOffset() {
        return mLastSpanOffset + mWordLength;
    }

    /**
     * Updates the last span offset by the (old) word length.
     */
    void updateLastSpanOffsetByWordLength() {
        // Does not reset the word length. Call resetWordLength afterwards, or a second update
        // counts the same word again.
        mLastSpanOffset += mWordLength;
    }

    void resetWordLength() {
        mWordLength = 0;
    }

    void incrementWordLength() {
        mWordLength++;
    }

    void incrementWordLength(final int pIncrement) {
        mWordLength += pIncrement;
    }

    void incrementSpanOffset(final int pIncrement) {
        mLastSpanOffset += pIncrement;
    }

    int getWordLength() {
        return mWordLength;
    }
}
