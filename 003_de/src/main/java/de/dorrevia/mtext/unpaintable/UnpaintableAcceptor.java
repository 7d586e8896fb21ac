package de.dorrevia.mtext.unpaintable;

import java.awt.Composite;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;

/**
 * Tells which graphics operations an output device can paint itself. Everything it rejects is
 * painted by the UnpaintableProcessor as a workaround bitmap instead.
 */
public interface UnpaintableAcceptor
{
	/** Called with the current rendering hints before the operations are asked about. */
	void setRenderingHints(RenderingHints renderingHints);

	/** Whether the rendering hint takes part in the evaluation state. */
	boolean isRenderingHintForEvaluationState(RenderingHints.Key hintKey);

	boolean isStrokeSupported(Stroke stroke, Paint paint, Composite composite);

	/** @param stroke the stroke of a drawn shape, or null for a filled shape */
	boolean isShapeSupported(Shape shape, Stroke stroke);

	boolean isPaintSupported(Paint paint, Composite composite);

	boolean isImageSupported(Image image, AffineTransform transform, Composite composite);

	boolean isImageClippingSupported(Image image);

	boolean isRenderedImageSupported(RenderedImage image, AffineTransform transform, Composite composite);

	boolean isRenderedImageClippingSupported(RenderedImage image);

	boolean isRenderableImageSupported(RenderableImage image, AffineTransform transform, Composite composite);

	boolean isRenderableImageClippingSupported(RenderableImage image);
}
