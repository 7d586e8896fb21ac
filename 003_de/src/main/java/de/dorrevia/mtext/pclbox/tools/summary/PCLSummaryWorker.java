/*
 * Builds a page summary of a PCL stream. run parses the whole stream with macro expansion enabled,
 * and the page layout handler calls back into the inner listener. For each page, the listener
 * copies the page number, size selector, duplex mode and side, orientation, and physical width and
 * height into a new summary page. getResult returns the single PCLSummary created in the
 * constructor, so it stays empty until run has finished, and a second run appends more pages to
 * it.
 */
package de.dorrevia.mtext.pclbox.tools.summary;

import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.layout.PCLRawHandlerPageLayout;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;

import java.io.IOException;
import java.io.InputStream;

public class PCLSummaryWorker
{
  private final PCLSummary mSummary;
  private final InputStream mIn;

  public PCLSummaryWorker(InputStream in)
  {
    mSummary = new PCLSummary();
    mIn = in;
  }

  public void run() throws IOException
  {
    PCLRawHandlerPageLayout handler = new PCLRawHandlerPageLayout(new PCLPageLayoutListenerSummary());

    PCLRawParser.PCLRawParserConfig parserConfig = PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingEnabled();

    try (PCLRawParser parser = new PCLRawParser(mIn, handler, parserConfig))
    {
      parser.parseAll();
    }
  }

  public PCLSummary getResult()
  {
    return mSummary;
  }

  /**
   * Inner rather than static so that it can append to the enclosing worker's summary.
   */
  private class PCLPageLayoutListenerSummary implements PCLRawHandlerPageLayout.PCLPageLayoutListener
  {

    @Override
    public void startPage(PCLPageLayout pageLayout) throws IOException
    {
      PCLSummary.PCLSummaryPage summaryPage = new PCLSummary.PCLSummaryPage();
      summaryPage.mPageNumber = pageLayout.mPageNumber;
      summaryPage.mSizeSelector = pageLayout.mSizeSelector;
      summaryPage.mSimplexDuplexMode = pageLayout.mSimplexDuplexMode;
      summaryPage.mDuplexPageSide = pageLayout.mDuplexPageSide;
      summaryPage.mOrientation = pageLayout.mOrientation;
      summaryPage.mSize = new PCLSummary.PCLSummaryDimension(pageLayout.mPageBoundaries.mPhysicalPageWidth,
          pageLayout.mPageBoundaries.mPhysicalPageHeight);

      mSummary.mPages.add(summaryPage);
    }

    @Override
    public void endPage() throws IOException
    {
    }

  }
}
