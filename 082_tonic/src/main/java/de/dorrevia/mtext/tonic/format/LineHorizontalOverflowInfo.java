/*
 * Holds a line's horizontal overflow mode and whether its paragraph wraps, with fallbacks when
 * either is unset.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;

public class LineHorizontalOverflowInfo {
    private HorizontalOverflow mHorizontalOverflow;
    private Boolean mParagraphWrapped;

    public LineHorizontalOverflowInfo(HorizontalOverflow horizontalOverflow, Boolean paragraphWrapped) {
        mHorizontalOverflow = horizontalOverflow;
        mParagraphWrapped = paragraphWrapped;
    }

    public HorizontalOverflow getHorizontalOverflow() {
        // A null overflow setting falls back to ERROR.
        return mHorizontalOverflow == null ? HorizontalOverflow.ERROR : mHorizontalOverflow;
    }

    public boolean isParagraphWrapped() {
        // A null flag counts as wrapped, so only an explicit false reports an unwrapped paragraph.
        return mParagraphWrapped == null || mParagraphWrapped;
    }
}
