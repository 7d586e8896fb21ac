/*
 * Supplies FOP with the structured HTML document handler. Each makeIFDocumentHandler call builds a
 * new HTMLStructuredDocumentHandler, gives it an IFContext for the user agent, and returns it
 * wrapped in a CommonDocumentHandler.
 */
package de.dorrevia.mtext.fop.render.html;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.AbstractIFDocumentHandlerMaker;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * 'Maker' class (produces a derived object)
 * Implementation of AbstractIFDocumentHandlerMaker providing the handler
 * that generates html output in the structured mode.
 */
public class HTMLStructuredDocumentHandlerMaker extends AbstractIFDocumentHandlerMaker {

    /**
     * This must match the string the handler's getMimeType returns.
     */
    private static final String[] MIMES = new String[] {
        "application/X-kw-html-structured"
    };
    
    @Override
	public IFDocumentHandler makeIFDocumentHandler(FOUserAgent ua) {
        HTMLStructuredDocumentHandler handler = new HTMLStructuredDocumentHandler();
        // The context is needed because startDocument registers a structure-tree listener on it
        // and page sequences read the structure tree from it.
        handler.setContext(new IFContext(ua));
        IFDocumentHandler commonHandler = new CommonDocumentHandler(handler);
        return commonHandler;
    }

    @Override
	public boolean needsOutputStream() {
        // The handler generates its HTML into this stream.
        return true;
    }
    
    @Override
	public String[] getSupportedMimeTypes() {
        return MIMES;
    }
}
