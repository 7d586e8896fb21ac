/*
 * Creates handlers for the "application/X-kw-txt" MIME type. Each call makes a fresh
 * TXTDocumentHandler, gives it its own IFContext for the user agent and returns it wrapped in a
 * CommonDocumentHandler.
 */
package de.dorrevia.mtext.fop.render.txt;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.AbstractIFDocumentHandlerMaker;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

public class TXTDocumentHandlerMaker extends AbstractIFDocumentHandlerMaker {

    /** the supported mime types */
    private final static String[] MIMES = new String[] {"application/X-kw-txt"};

    public IFDocumentHandler makeIFDocumentHandler(FOUserAgent ua) {
        TXTDocumentHandler handler = new TXTDocumentHandler();
        handler.setContext(new IFContext(ua));
        CommonDocumentHandler commonHandler = new CommonDocumentHandler(handler);
        return commonHandler;
    }

    /**
     * Returning true tells FOP to supply an output stream, which TXTDocumentHandler.startDocument
     * needs to build its TXTGenerator.
     */
    public boolean needsOutputStream() {
        return true;
    }

    public String[] getSupportedMimeTypes() {
        return MIMES;
    }
}
