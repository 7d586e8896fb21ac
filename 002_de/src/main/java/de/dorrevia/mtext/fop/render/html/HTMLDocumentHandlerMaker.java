package de.dorrevia.mtext.fop.render.html;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.AbstractIFDocumentHandlerMaker;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * The HTML document handler maker can be used to provide a
 * document handler for the HTML document format.
 */
public class HTMLDocumentHandlerMaker extends AbstractIFDocumentHandlerMaker {

    /**
     * Supported output mime types
     */
    private static final String[] MIMES = { "application/X-kw-html" };

    /**
     * @param userAgent user agent
     * @return the created IF document handler
     */
    @Override
    public IFDocumentHandler makeIFDocumentHandler(FOUserAgent userAgent) {
        HTMLDocumentHandler handler = new HTMLDocumentHandler();
        // The context is set before wrapping, so the handler has its user agent before the wrapper
        // or configurator uses it.
        handler.setContext(new IFContext(userAgent));
        CommonDocumentHandler commonHandler = new CommonDocumentHandler(handler);
        // Callers receive the CommonDocumentHandler wrapper, not the HTML handler itself.
        return commonHandler;
    }

    /**
     * @return always true, as HTML needs an output stream to write data to!
     */
    public boolean needsOutputStream() {
        return true;
    }

    /**
     * @return the mime types.
     */
    public String[] getSupportedMimeTypes() {
        // This must match HTMLDocumentHandler.getMimeType. The internal array itself is returned.
        return MIMES;
    }

} // class HTMLDocumentHandlerMaker
