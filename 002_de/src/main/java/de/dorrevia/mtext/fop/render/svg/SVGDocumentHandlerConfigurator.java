package de.dorrevia.mtext.fop.render.svg;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.PrintRendererConfigurator;

/**
 * Configurator of the SVG document handler: the fonts of the renderer configuration stored under
 * the handler's MIME type, as FOP sets them up for its print renderers.
 */
public class SVGDocumentHandlerConfigurator extends PrintRendererConfigurator {

    public SVGDocumentHandlerConfigurator(FOUserAgent userAgent) {
        super(userAgent);
    }
}
