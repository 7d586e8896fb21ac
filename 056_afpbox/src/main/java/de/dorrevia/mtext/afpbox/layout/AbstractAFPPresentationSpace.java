/*
 * Base class for presentation spaces: subclasses supply the transform steps, unit density and clip
 * rectangle. The final methods compose a parent transform with those steps and map the clip
 * rectangle through the result.
 */
package de.dorrevia.mtext.afpbox.layout;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

public abstract class AbstractAFPPresentationSpace {
	public final AffineTransform getAffineTransform(AffineTransform parent, double dpi) throws AFPException {
		AffineTransform transform = new AffineTransform(parent);
		AFPBoxTransformHandler transformHandler = new AFPBoxTransformHandler.ApplyToTransform(transform);
		try {
			// The parent is copied first, so the caller's transform stays unchanged; AFPException
			// passes through, and any other IOException becomes IllegalStateException.
			applyTransform(transformHandler, dpi);
		} catch (AFPException e) {
			throw e;
		} catch (IOException e) {
			// This should never happen
			throw new IllegalStateException("This shouldn't happen.");
		}
		return transform;
	}

	public abstract Point2D getUnitsPerInch() throws AFPException;

	public abstract void applyTransform(AFPBoxTransformHandler transformHandler, double dpi) throws IOException;

	public abstract Rectangle2D getClipRect() throws AFPException;

	public final Shape getTransformedClipRect(AffineTransform parent, double dpi) throws AFPException {
		Rectangle2D clipRect = getClipRect();
		AffineTransform affineTransform = getAffineTransform(parent, dpi);
		// Returns a Shape, not a rectangle, because rotation can leave the mapped clip area
		// unaligned with the axes.
		return affineTransform.createTransformedShape(clipRect);
	}
}
