package de.dorrevia.mtext.fop.render.svg;

import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;

/**
 * IF Document handler for SVG (overwrites the configurator)
 */
public class SVGDocumentHandler extends org.apache.fop.render.svg.SVGDocumentHandler
{
    /**
     * {@inheritDoc}
     * @see org.apache.fop.render.intermediate.AbstractIFDocumentHandler#getConfigurator()
     */
    public IFDocumentHandlerConfigurator getConfigurator()
    {
        // Each call builds a new configurator from the current user agent.
        return new SVGDocumentHandlerConfigurator(getUserAgent());
    }
}
