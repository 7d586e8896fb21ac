package de.dorrevia.mtext.fop.render.txt;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRenderingContext;
import org.apache.xmlgraphics.java2d.GraphicContext;

/**
 * Subclasses supply the graphic context and point transformation. The TXT image handler accepts
 * only this context type.
 */
public abstract class TXTRenderingContext extends AbstractRenderingContext 
{
	private TXTGenerator gen;
	
	public TXTRenderingContext(FOUserAgent userAgent, TXTGenerator gen) 
	{
        super(userAgent);
        this.gen = gen;          
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMimeType() 
	{
		return "application/X-kw-txt";
	}

	/**
	 * @return the gen
	 */
	public TXTGenerator getGenerator() 
	{
		return gen;
	}
	
	/**
	 * Forzar a que lo implementen los hijos
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return the transformed point
	 */
	public abstract Point2D transformedPoint(final int x, final int y);

	public abstract GraphicContext getGraphicContext();
	
    /**
     * {@inheritDoc}
     */
    public AffineTransform getTransform() 
    {
    	// This reads the subclass's graphic context on each call, so it reflects the current group
    	// transform.
    	return this.getGraphicContext().getTransform();
    }
	
}
