/*
 * Adjusts a base container's metrics for one element by a fixed height delta, which is added to
 * both the line height and the leading.
 */
package de.dorrevia.mtext.tonic.format.line.helpers;

public class ElementFontMetricsContainer extends FontMetricsContainer {

    private final int mHeightDelta;

    public ElementFontMetricsContainer(final FontMetricsContainer baseMetrics, final int heightDelta,
            final int lineHeightOverride) {
        // Only the base container's metrics and font size are reused; its own line-height override
        // is replaced by the one passed in here.
        super(baseMetrics.mMetrics, baseMetrics.mFontSize, lineHeightOverride);
        mHeightDelta = heightDelta;
    }

    @Override
    public int getLineHeight() {
        return super.getLineHeight() + mHeightDelta;
    }

    @Override
    public int getLeading() {
        return super.getLeading() + mHeightDelta;
    }

    @Override
    public int getPositionCorrection() {
        // no position correction if a height delta is set
        return mHeightDelta == 0 ? super.getPositionCorrection() : 0;
    }

}
