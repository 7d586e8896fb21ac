/*
 * A rendering context for image handlers that carries the user agent and the HTML generator, and
 * reports its own MIME type. Subclasses supply point mapping and the current transform, so
 * handlers can place output in page coordinates.
 */
package de.dorrevia.mtext.fop.render.html;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRenderingContext;

public abstract class HTMLRenderingContext extends AbstractRenderingContext
{
    private final HTMLGenerator gen;

    public HTMLRenderingContext(FOUserAgent userAgent, HTMLGenerator gen)
    {
        super(userAgent);
        this.gen = gen;
    }

    public String getMimeType()
    {
        return "application/X-kw-html";
    }

    public HTMLGenerator getGenerator()
    {
        return gen;
    }

    public HTMLElement getCorrespondingHtmlElement()
    {
        // No element is associated by default.
        return null;
    }

    public abstract Point2D transformedPoint(int x, int y);

    public abstract AffineTransform getTransform();

}
