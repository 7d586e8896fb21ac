package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;

/**
 * Cumulates information about line analysis in order to find out
 * where a horizontal overflow happens to be solved.
 */
public class LineHorizontalOverflowInfo
{
    private HorizontalOverflow mHorizontalOverflow;
    private Boolean mParagraphWrapped;

    public LineHorizontalOverflowInfo(HorizontalOverflow horizontalOverflow, Boolean paragraphWrapped)
    {
        mHorizontalOverflow = horizontalOverflow;
        mParagraphWrapped = paragraphWrapped;
    }

    /**
     * Gets the horizontal overflow.
     *
     * @return The overflow or ERROR if not set.
     */
    public HorizontalOverflow getHorizontalOverflow()
    {
        // A missing overflow setting is treated as ERROR.
        return mHorizontalOverflow == null ? HorizontalOverflow.ERROR : mHorizontalOverflow;
    }

    /** Returns true unless the paragraph was explicitly marked as not wrapped. */
    public boolean isParagraphWrapped()
    {
        // Null counts as wrapped. Only an explicit false returns false.
        if (mParagraphWrapped == null || mParagraphWrapped.booleanValue())
            return true;
        else
            return false;
    }
}
