/*
 * Registers a PostScript document handler under a custom MIME type. Each call builds a new
 * PSDocumentHandler, gives it an IFContext on the user agent, and returns it wrapped in a
 * CommonDocumentHandler.
 */
package de.dorrevia.mtext.fop.render.ps;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.AbstractIFDocumentHandlerMaker;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * PS document handler maker.
 */
public class PSDocumentHandlerMaker extends AbstractIFDocumentHandlerMaker {
    private static final String[] MIMES = new String[] {"application/X-kw-postscript"};

    public String[] getSupportedMimeTypes() {
        return MIMES;
    }

    @Override
    public IFDocumentHandler makeIFDocumentHandler(FOUserAgent ua) {
        PSDocumentHandler handler = new PSDocumentHandler();
        // The context is set on the inner handler before it is wrapped.
        handler.setContext(new IFContext(ua));
        CommonDocumentHandler commonHandler = new CommonDocumentHandler(handler);
        return commonHandler;
    }

    @Override
    public boolean needsOutputStream() {
        // True means FOP must supply an output stream before the handler writes.
        return true;
    }
}
