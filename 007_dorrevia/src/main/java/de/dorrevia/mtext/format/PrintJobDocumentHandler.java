/*
 * Wraps an FOP intermediate-format document handler so that several documents rendered in one job
 * form one output document. Only the first startDocument reaches the delegate, endDocument is
 * ignored, and endJob closes the delegate document.
 */
package de.dorrevia.mtext.format;

import java.awt.Dimension;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.util.IFDocumentHandlerProxy;

public class PrintJobDocumentHandler extends IFDocumentHandlerProxy implements PrintJobContext.ClosableJobContext
{
    private boolean mFirstJobDocument = true;
    private int mPageCount;

    public PrintJobDocumentHandler(IFDocumentHandler delegate)
    {
        super(delegate);
    }

    @Override
    public void startDocument() throws IFException
    {
        if(mFirstJobDocument)
        {
            super.startDocument();
            mFirstJobDocument = false;
        }
    }

    @Override
    public void endDocument() throws IFException
    {
        // do nothing
    }

    @Override
    public void startPage(int index, String name, String pageMasterName, Dimension size) throws IFException
    {
        // The index and name passed in are ignored; a job-wide counter numbers pages, so the third
        // page overall gets index 2 and name "3".
        int pageIndex = mPageCount;
        mPageCount++;
        super.startPage(pageIndex, Integer.toString(pageIndex + 1), pageMasterName, size);
    }

    @Override
    public void endJob() throws IFException
    {
        super.endDocument();

        mFirstJobDocument = true;
    }
}
