/*
 * Accumulates what a line needs to measure its horizontal extent: the summed width of non-space
 * content, a count of spaces and the width one space takes. Operators for parts of a line are
 * merged into one and can be subtracted again. getOverallBlockWidth turns the totals into a width,
 * using an extended space width instead of the single one when it is set.
 */
package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class HorizontalSpacingOperators {

    private int mBlockWidth;
    private int mSpacesCount;
    private int mSingleSpaceWidth;
    /**
     * Null means no extended width was set; the boxed type keeps that apart from zero.
     */
    private Double mExtendedSpaceWidth;

    /**
     * Copies all four values, so the copy can be changed without touching the pattern.
     */
    public HorizontalSpacingOperators(final HorizontalSpacingOperators pattern) {
        this();
        mSingleSpaceWidth = pattern.mSingleSpaceWidth;
        mBlockWidth = pattern.mBlockWidth;
        mSpacesCount = pattern.mSpacesCount;
        mExtendedSpaceWidth = pattern.mExtendedSpaceWidth;
    }

    public HorizontalSpacingOperators() {
    }

    public void mergeWithOperators(final HorizontalSpacingOperators operator) {
        // BlockWidth and SpacesCount aggregate over all spacing operators
        mBlockWidth += operator.mBlockWidth;
        mSpacesCount += operator.mSpacesCount;

        // SingleSpaceWidth keeps the largest single space width of the merged operators
        if (mSingleSpaceWidth < operator.mSingleSpaceWidth) {
            mSingleSpaceWidth = operator.mSingleSpaceWidth;
        }

        // ExtendedSpaceWidth, if set, takes the larger extended space width of the merged operator
        if (operator.mExtendedSpaceWidth != null
                && (mExtendedSpaceWidth == null || mExtendedSpaceWidth.compareTo(operator.getValidExtendedSpaceWidth()) < 0)) {
            mExtendedSpaceWidth = operator.mExtendedSpaceWidth;
        }

    }

    /**
     * Only block width and space count are subtracted. The single and extended space widths keep
     * whatever merging set, so undoing a merge does not shrink them.
     */
    public void decrementOperators(final HorizontalSpacingOperators operator) {
        mBlockWidth -= operator.mBlockWidth;
        mSpacesCount -= operator.mSpacesCount;
    }

    public int getBlockWidth() {
        return mBlockWidth;
    }

    public int getOverallBlockWidth() {
        int totalSpaceWidth = 0;
        // without an extended space width the single space width is used
        if (mExtendedSpaceWidth != null) {
            // Example: block 5000, 3 spaces and extended width 400.5 give 5000 + (int) 1201.5 =
            // 6201. Without the extended width and with a single width of 250, the result is 5000
            // + 750 = 5750.
            totalSpaceWidth = (int) (mSpacesCount * mExtendedSpaceWidth);
        } else {
            totalSpaceWidth = mSpacesCount * mSingleSpaceWidth;
        }
        return getBlockWidth() + totalSpaceWidth;
    }

    /**
     * Leaves both space widths as they are, so only the totals start over.
     */
    public void resetSpacingValue() {
        mBlockWidth = 0;
        mSpacesCount = 0;
    }

    /**
     * Causes the SpacingOperators for the given TextPortion to be reset.
     *
     * @param text                  the text to analyze
     * @param fontMetricsContainer  the metrics for the text
     */
    public void resetSpacingValueBasedOn(final CharSequence text, final FontMetricsContainer fontMetricsContainer) {
        resetSpacingValue();
        // Block width counts every character except plain spaces. Each space goes into the count
        // instead, so it is priced later by getOverallBlockWidth.
        addBlockWidth(fontMetricsContainer.getWordWidthWithoutSpaces(text));
        mSpacesCount += Utils.countCharOccurrenceInString(' ', text);
    }

    public static int getSingleSpaceWidth(final FontMetricsContainer fontMetrics) {
        return fontMetrics.getCharWidth(' ');
    }

    public int getSingleSpaceWidth() {
        return mSingleSpaceWidth;
    }


    @Override
    public String toString() {
        return "SpacingOperators [mBlockWidth=" + mBlockWidth + ", mSpacesCount=" + mSpacesCount
                + ", mSingleSpaceWidth=" + mSingleSpaceWidth + ", mExtendedSpaceWidth=" + mExtendedSpaceWidth + "]";
    }
    public void addBlockWidth(final int blockWidthPiece) {
        mBlockWidth += blockWidthPiece;
    }

    public void setBlockWidth(final int blockWidth) {
        mBlockWidth = blockWidth;
    }

    public void incrementSpacesCount() {
        mSpacesCount++;
    }

    public int getSpacesCount() {
        return mSpacesCount;
    }

    public void setSpacesCount(final int spacesCount) {
        mSpacesCount = spacesCount;
    }

    public void setSingleSpaceWidth(final int singleSpaceWidth) {
        mSingleSpaceWidth = singleSpaceWidth;
    }

    public void setExtendedSpaceWidth(final double wordSpacingValue) {
        mExtendedSpaceWidth = wordSpacingValue;
    }

    private double getValidExtendedSpaceWidth() {
        return mExtendedSpaceWidth == null ? 0 : mExtendedSpaceWidth;

    }

}
