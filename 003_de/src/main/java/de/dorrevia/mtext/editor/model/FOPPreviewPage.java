/*
 * Wraps one page index of a renderer. Geometry and output control are asked from the renderer on
 * every call, while the start and end offsets are fetched once and cached with -1 as the "not yet
 * computed" sentinel.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.render.IPreviewRenderer;

public class FOPPreviewPage implements IPreviewPage
{
    public FOPPreviewPage(int pageIndex, IPreviewRenderer previewRenderer)
    {
        mPreviewRenderer = previewRenderer;
        mPageIndex = pageIndex;
    }

    @Override
    public boolean isLandscape()
    {
        // Landscape only when the height is strictly smaller than the width, so a square page
        // counts as portrait.
        if (mPreviewRenderer.getPageHeight(mPageIndex) < mPreviewRenderer.getPageWidth(mPageIndex))
            return true;
        else
            return false;
    }

    @Override
    public int getEndOffset()
    {
        // If the renderer itself returns -1, the sentinel never clears and the renderer is asked
        // again on each call; the same holds for the start offset.
        if (mEndOffset == -1)
            mEndOffset = mPreviewRenderer.getEndOffset(mPageIndex);
        return mEndOffset;
    }

    @Override
    public int getStartOffset()
    {
        if (mStartOffset == -1)
            mStartOffset = mPreviewRenderer.getStartOffset(mPageIndex);
        return mStartOffset;
    }

    @Override
    public String getFeederName()
    {
        // The feeder is the paper source from this page's output control, and it is null when the
        // renderer gives no output control.
        OutputControl outputControl = getOutputControl();
        if (outputControl == null)
            return null;
        return outputControl.getPaperSource();
    }

    @Override
    public OutputControl getOutputControl()
    {
        return mPreviewRenderer.getOutputControl(mPageIndex);
    }

    @Override
    public DuplexMode getDuplexMode()
    {
        OutputControl outputControl = getOutputControl();
        if (outputControl != null) {
            return outputControl.getDuplexMode();
        } else {
            return null;
        }
    }

    @Override
    public PageSide getPageSide()
    {
        OutputControl outputControl = getOutputControl();
        if (outputControl != null) {
            return outputControl.getPageSide();
        } else {
            return null;
        }
    }

    private IPreviewRenderer mPreviewRenderer;

    private int mPageIndex;

    private int mStartOffset = -1;

    private int mEndOffset = -1;
}
