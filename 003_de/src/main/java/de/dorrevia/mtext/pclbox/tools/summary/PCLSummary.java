package de.dorrevia.mtext.pclbox.tools.summary;

import de.dorrevia.mtext.pclbox.layout.PCLDuplexPageSide;
import de.dorrevia.mtext.pclbox.layout.PCLPageOrientation;
import de.dorrevia.mtext.pclbox.layout.PCLPageSize;
import de.dorrevia.mtext.pclbox.layout.PCLSimplexDuplexMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a PCL document: one entry per page, as {@link PCLSummaryWorker} collects them.
 */
public final class PCLSummary
{
  public List<PCLSummaryPage> mPages = new ArrayList<>();

  /**
   * Page setup as it stood when the page started.
   */
  public static final class PCLSummaryPage
  {
    public int mPageNumber;
    public PCLPageSize mSizeSelector;
    public PCLSimplexDuplexMode mSimplexDuplexMode;
    public PCLDuplexPageSide mDuplexPageSide;
    public PCLPageOrientation mOrientation;
    /**
     * Physical page size, in the units of the page boundaries.
     */
    public PCLSummaryDimension mSize;
  }

  public static final class PCLSummaryDimension
  {
    public final double mWidth;
    public final double mHeight;

    public PCLSummaryDimension(double width, double height)
    {
      mWidth = width;
      mHeight = height;
    }
  }
}
