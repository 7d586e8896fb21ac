package de.dorrevia.mtext.tonic.render.html;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.AbstractIFDocumentHandlerMaker;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * Makes the Tonic HTML document handler for its MIME type, so FOP's renderer factory finds it
 * (registered in META-INF/services).
 */
public class TonicHTMLDocumentHandlerMaker extends AbstractIFDocumentHandlerMaker {

    private static final String[] MIMES = { TonicHTMLRenderer.MIME_TONIC_HTML };

    @Override
    public IFDocumentHandler makeIFDocumentHandler(FOUserAgent userAgent) {
        TonicHTMLDocumentHandler handler = new TonicHTMLDocumentHandler();
        handler.setContext(new IFContext(userAgent));
        return handler;
    }

    @Override
    public boolean needsOutputStream() {
        return true;
    }

    @Override
    public String[] getSupportedMimeTypes() {
        return MIMES;
    }
}
