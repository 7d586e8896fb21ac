/*
 * Wraps an OCLHandler so that a job of several documents looks like one document to it:
 * documentStarted is forwarded once, documentEnded is ignored, and endJob sends the single
 * documentEnded. Context, configuration, OCL commands and page events pass straight through; with
 * a null wrapped handler every call does nothing.
 */
package de.dorrevia.mtext.format;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.format.ext.OCLHandler;

import org.w3c.dom.Element;

public class PrintJobOclHandler implements OCLHandler
{
    private OCLHandler mOCLHandler;
    private boolean mFirstJobDocument;

    public PrintJobOclHandler(OCLHandler oclHandler)
    {
        mOCLHandler = oclHandler;
        mFirstJobDocument = true;
    }

    @Override
    public void setContext(ExtensionContext context) throws ExtensionException
    {
        // propagate context only to the real handler
        if(mOCLHandler != null)
            mOCLHandler.setContext(context);
    }

    @Override
    public void configure(Element configuration) throws ExtensionException
    {
        // propagate configuration only to the real handler
        if(mOCLHandler != null)
            mOCLHandler.configure(configuration);
    }

    @Override
    public void handleOCL(String params) throws ExtensionException
    {
        // propagate OCL command only to the real handler
        if(mOCLHandler != null)
            mOCLHandler.handleOCL(params);
    }

    @Override
    public void pageStarted() throws ExtensionException
    {
        if(mOCLHandler != null)
            mOCLHandler.pageStarted();
    }

    @Override
    public void pageEnded() throws ExtensionException
    {
        if(mOCLHandler != null)
            mOCLHandler.pageEnded();
    }

    @Override
    public void documentStarted() throws ExtensionException
    {
        // The flag is cleared even when the wrapped handler is null, and nothing in this class
        // sets it back to true.
        if(mFirstJobDocument)
        {
            mFirstJobDocument = false;
            if(mOCLHandler != null)
                mOCLHandler.documentStarted();
        }
    }

    @Override
    public void documentEnded() throws ExtensionException
    {
        // do nothing
    }

    /**
     * PrintJobContext.endJob calls this after the document handler's endJob.
     */
    public void endJob() throws ExtensionException
    {
        if(mOCLHandler != null)
            mOCLHandler.documentEnded();
    }
}
