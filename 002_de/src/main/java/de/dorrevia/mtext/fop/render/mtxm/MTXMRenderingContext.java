/*
 * Rendering context handed to image handlers for MTXM output. It carries the shared MTXMGenerator
 * and gives handlers the painter's transform through abstract methods, which MTXMPainter fills in
 * with an anonymous subclass.
 */
package de.dorrevia.mtext.fop.render.mtxm;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRenderingContext;
import org.apache.xmlgraphics.java2d.GraphicContext;

public abstract class MTXMRenderingContext extends AbstractRenderingContext {

	private MTXMGenerator gen;

	public MTXMRenderingContext(FOUserAgent userAgent, MTXMGenerator gen) {
		super(userAgent);
		this.gen = gen;
	}

	public String getMimeType(){
		return "application/X-kw-mtxm";
	}

	public MTXMGenerator getGenerator() {
		return this.gen;
	}

	/**
	 * Implementations map a point through the painter's current transform, so the result depends
	 * on the group nesting at the time of the call.
	 */
	public abstract Point2D transformedPoint(int x, int y);
	public abstract GraphicContext getGraphicContext();

	/**
	 * Reads the transform from getGraphicContext each time it is called, so it follows later
	 * changes to that context.
	 */
	public AffineTransform getTransform() {
		return getGraphicContext().getTransform();
	}

}
