/*
 * Parses a PCL stream lazily and records each page as a replayable paint sequence, so pages can be
 * painted in any order. The constructor connects the raw parser to a handler chain. Its inner
 * callback adds each page's layout on startPage and the page's recorded sequence on endPage to two
 * lists shared with the outer class. Each public query first makes just enough parseNext calls to
 * reach the requested page, then answers from those lists. Once input ends, the parser is closed
 * and dropped.
 */
package de.dorrevia.mtext.pclbox.paint;

import de.dorrevia.mtext.pclbox.exceptions.PCLAssortedException;
import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLRawHandlerPaintDocument;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.recorder.PCLPaintRecorder;
import de.dorrevia.mtext.pclbox.paint.recorder.PCLPaintSequence;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class PCLRandomAccessPagePainter implements Closeable
{
    private final InputStream mIn;

    private PCLRawParser mPCLRawParser; // is set to null if successfully read until end of input stream.
    private PCLPaintContext mContext;

    /**
     * Can hold one entry more than mRenderedPages while a page is between startPage and endPage.
     */
    private List<PCLPageLayout> mPageLayouts = new ArrayList<>();
    private List<PCLPaintSequence> mRenderedPages = new ArrayList<>();

    public PCLRandomAccessPagePainter(InputStream in, PCLPaintContext context) throws IOException
    {
        mIn = in;
        mContext = context;

        final PCLPaintDocumentHandlerRecordSequences paintDocumentHandler = new PCLPaintDocumentHandlerRecordSequences();
        final PCLRawHandlerPaintDocument rawHandler = new PCLRawHandlerPaintDocument(paintDocumentHandler);
        rawHandler.setContext(mContext);

        mPCLRawParser = new PCLRawParser(mIn, rawHandler, PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingEnabled());
    }

    @Override
    public void close() throws IOException
    {
        if (mPCLRawParser == null) return;

        mPCLRawParser.close();
    }

    public int getPageCount() throws IOException
    {
        // Parses to the end of input, so every later query is answered without further reading.
        tryRenderUpToPage(Integer.MAX_VALUE);
        return mRenderedPages.size();
    }

    public PCLPageLayout getPageLayout(int pageIndex) throws IOException
    {
        // pageIndex + 1 is a page count: index 2 needs three finished pages.
        tryRenderUpToPage(pageIndex + 1);
        checkPageAvailable(pageIndex);
        return mPageLayouts.get(pageIndex).clone();
    }

    public void paintPage(int pageIndex, PCLBoxPainter painter) throws IOException
    {
        tryRenderUpToPage(pageIndex + 1);
        checkPageAvailable(pageIndex);
        final PCLPaintSequence renderedPage = mRenderedPages.get(pageIndex);
        renderedPage.play(painter);
    }

    private void checkPageAvailable(int pageIndex) throws PCLAssortedException
    {
        // Both lists must reach the index, because a layout is added at page start but its
        // sequence only at page end; a stream that ends mid-page leaves a layout with no sequence.
        if (mPageLayouts.size() > pageIndex && mRenderedPages.size() > pageIndex) return;

        throw new PCLAssortedException("EOF reached before the selected page was rendered.");
    }

    private void tryRenderUpToPage(int desiredPageCount) throws IOException
    {
        if (mPCLRawParser == null) return;

        while (mRenderedPages.size() < desiredPageCount)
        {
            // A single parseNext call need not finish a page, so the loop repeats until enough
            // sequences exist; false means input is exhausted.
            if (!mPCLRawParser.parseNext())
            {
                // Because the parser is closed here, the public close() later skips the null
                // parser and does nothing.
                mPCLRawParser.close();
                mPCLRawParser = null;
                mContext = null;
                break;
            }
        }
    }

    private class PCLPaintDocumentHandlerRecordSequences implements PCLRawHandlerPaintDocument.PCLPaintDocumentHandler
    {
        /**
         * Set only between startPage and endPage; endPage expects startPage to have run first.
         */
        private PCLPaintRecorder mPaintRecorder = null;

        @Override
        public PCLBoxPainter startPage(PCLPageLayout pageLayout) throws IOException
        {
            mPageLayouts.add(pageLayout);

            mPaintRecorder = new PCLPaintRecorder();
            return mPaintRecorder;
        }

        @Override
        public void endPage() throws IOException
        {
            mRenderedPages.add(mPaintRecorder.getResult());
            mPaintRecorder = null;
        }
    }
}
