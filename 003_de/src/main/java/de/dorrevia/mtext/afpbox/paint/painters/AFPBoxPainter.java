package de.dorrevia.mtext.afpbox.paint.painters;

import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.paint.bcoca.AFPPaintBarCode;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

/**
 * <p>
 * Interface used to paint AFP objects to a surface. This interface defines the main methods to interact with the
 * surface.
 * </p>
 * <p>
 * The {@link AFPBoxPainter} keeps an internal state consisting of a {@link AffineTransform transform} and a clip
 * rectangle. The transform is used to move the presentation space to its page position and to convert between units.
 * Anything that is painted outside of the current clip rectangle is not drawn.
 * </p>
 */
public interface AFPBoxPainter extends AFPBoxTransformHandler {
	/**
	 * Callback used within {@link AFPBoxPainter#bypassToG2D(AFPBoxPainterG2DAction, Rectangle2D)}.
	 */
	@FunctionalInterface
	public interface AFPBoxPainterG2DAction {
		/**
		 * For {@link G2DAFPBoxPainter}, the parameter will be the same {@link Graphics2D} instance that was originally
		 * passed to its constructor.
		 * 
		 * @param graphics2D
		 *          the {@link Graphics2D} instance that may be used for special painting operations.
		 * @throws IOException
		 */
		void paintTo(Graphics2D graphics2D) throws IOException;
	}

	/**
	 * Set a new clipping shape. Everything outside of this shape must not be printed.
	 * <p>
	 * The clipping shape is defined in user units according to the present {@link AFPBoxTransformHandler#setTransform(AffineTransform)
	 * transform}.
	 * 
	 * @param clipRectangle
	 *          the new clipping rectangle
	 * @throws IOException
	 */
	public void setClipRect(final Rectangle2D clipRectangle) throws IOException;

	/**
	 * Draw a shape using the specified color and stroke.
	 * 
	 * @param shape
	 *          the shape to be drawn in user units with the present transform.
	 * @param color
	 *          the {@link java.awt.Color color} to be used.
	 * @param stroke
	 *          the {@link java.awt.Stroke stroke} to be used.
	 * @throws IOException
	 */
	public void draw(final Shape shape, final Color color, final BasicStroke stroke) throws IOException;

	/**
	 * Fill a shape using the specified {@link java.awt.Paint paint}.
	 * 
	 * @param shape
	 *          the shape to be filled in user units with the present transform.
	 * @param paint
	 *          the {@link java.awt.Paint paint} to be used.
	 * @throws IOException
	 */
	public void fill(final Shape shape, final Paint paint) throws IOException;

	/**
	 * Draw a glyph vector using the specified color.
	 * 
	 * @param glyphVector
	 *          the positioned glyphs to be painted
	 * @param color
	 *          the text color.
	 * @throws IOException
	 */
	public void drawGlyphVector(final List<AFPPositionedGlyph> glyphVector, final Color color) throws IOException;

	/**
	 * Draw an image at a specific size and position.
	 * 
	 * @param image
	 *          the image to be painted.
	 * @param transform
	 *          the transform the which defines size, position, rotation and shearings.
	 * @throws IOException
	 */
	public void drawImage(final BufferedImage image, final AffineTransform transform) throws IOException;

	/**
	 * Draw a bar code.
	 *
	 * @param paintBarCode
	 *            the bar code to be painted.
	 * @throws IOException
	 */
	public void drawBarCode(final AFPPaintBarCode paintBarCode) throws IOException;

	/**
	 * Expose the {@link Graphics2D graphics interface} used to construct the present instance of {@link AFPBoxPainter
	 * AFPPainter}.
	 * 
	 * @param g2dAction
	 *          {@link AFPBoxPainterG2DAction} to be invoked, containing the {@link Graphics2D graphics interface} used to
	 *          construct the present instance of {@link AFPBoxPainter AFPPainter}.
	 * @param shape
	 *          the area or shape in user units that is to be manipulated.
	 * @throws IOException
	 */
	public void bypassToG2D(final AFPBoxPainterG2DAction g2dAction, final Rectangle2D shape) throws IOException;

	/**
	 * Indicate that processing has begun.
	 * 
	 * @param bnaSf
	 *          the {@link StructuredFieldAccessor} of the begin structured field.
	 * @throws IOException
	 */
	public void begin(final StructuredFieldAccessor bnaSf) throws IOException;

	/**
	 * Indicate that processing has ended.
	 * 
	 * @throws IOException
	 */
	public void end() throws IOException;

	/**
	 * Indicate that an error has occured, with detailed info.
	 * 
	 * @param e
	 *          the exception to report.
	 */
	public void reportError(final Throwable e);
}
