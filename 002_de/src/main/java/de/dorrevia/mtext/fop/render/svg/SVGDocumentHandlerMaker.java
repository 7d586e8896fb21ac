package de.dorrevia.mtext.fop.render.svg;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * Maker for SVGDocumentHandler objects overwrites the makeIFDocumentHandler
 * returned type and the supported MIME type
 */
public class SVGDocumentHandlerMaker extends org.apache.fop.render.svg.SVGDocumentHandlerMaker {
    /** the supported mime types */
    private final static String[] MIMES = new String[] {"application/X-kw-svg"};
   
    /**
     * Only the private MIME type is reported, so this maker is chosen for that type and not for
     * plain SVG.
     */
    public String[] getSupportedMimeTypes() {
        return MIMES;  
    }
    public IFDocumentHandler makeIFDocumentHandler(FOUserAgent ua) {
        // The context is set on the SVG handler before wrapping. Callers get the
        // CommonDocumentHandler wrapper, not this class.
        SVGDocumentHandler handler = new SVGDocumentHandler();
        handler.setContext(new IFContext(ua));
        CommonDocumentHandler commonHandler = new CommonDocumentHandler(handler);
        return commonHandler;
    }
}
