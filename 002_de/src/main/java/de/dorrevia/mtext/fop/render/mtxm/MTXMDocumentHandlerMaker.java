/*
 * Lets FOP create MTXM output handlers: each call builds a new MTXMDocumentHandler with a context
 * from the user agent and returns it wrapped in a CommonDocumentHandler.
 */
package de.dorrevia.mtext.fop.render.mtxm;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.AbstractIFDocumentHandlerMaker;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * Maker for {@link MTXMDocumentHandler}
 *
 */
public class MTXMDocumentHandlerMaker extends AbstractIFDocumentHandlerMaker {

    /**
     * Same string as MTXMDocumentHandler.getMimeType, which the configurator uses as the key for
     * the renderer configuration.
     */
    private static final String[] MIMES = new String[] {"application/X-kw-mtxm"};

    /**
     * {@inheritDoc}
     */
    @Override
    public IFDocumentHandler makeIFDocumentHandler(FOUserAgent userAgent) {
        MTXMDocumentHandler handler = new MTXMDocumentHandler();
        handler.setContext(new IFContext(userAgent));
        CommonDocumentHandler commonHandler = new CommonDocumentHandler(handler);
        return commonHandler;
    }

    /**
     * {@inheritDoc}
     */
    public boolean needsOutputStream() {
        return true;
    }

    public String[] getSupportedMimeTypes() {
        return MIMES;
    }
}
