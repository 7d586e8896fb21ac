package de.dorrevia.mtext.afpbox.paint.painters;

import de.dorrevia.mtext.afpbox.paint.bcoca.AFPPaintBarCode;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorUtil;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Simple implementation of {@link AFPBoxPainter} that simply forwards all its calls to a {@link Graphics2D} instance.
 */
public final class G2DAFPBoxPainter implements AFPBoxPainter {
	/** The {@link Graphics2D} instance used for painting. */
	private final Graphics2D mG2D;

	/**
	 * Stack used to keep the transform that will be changed / modified when pushing / popping.
	 */
	private final Deque<AffineTransform> mTransformStack = new ArrayDeque<>();

	/**
	 * Construct a new instance of {@link AFPBoxPainter}, using an internal state as defined by {@link AFPBoxPainter}.
	 * 
	 * @param graphics2D
	 *          the {@link Graphics2D} instance to paint to.
	 */
	public G2DAFPBoxPainter(Graphics2D graphics2D) {
		mG2D = graphics2D;
	}

	@Override
	public void setTransform(AffineTransform transform) throws IOException {
		mG2D.setTransform(transform);
	}

	@Override
	public void concatenateTransform(AffineTransform transform) throws IOException {
		mG2D.transform(transform);
	}

	@Override
	public void pushTransform() {
		// Graphics2D.getTransform returns a copy, so later changes to mG2D do not alter the saved
		// entry.
		mTransformStack.push(mG2D.getTransform());
	}

	@Override
	public void popTransform() {
		// Every pop needs a matching earlier push. Popping an empty stack fails here rather than
		// leaving the transform unchanged.
		if (mTransformStack.isEmpty()) {
			throw new IllegalStateException("Transform stack must not be empty at this moment.");
		}
		mG2D.setTransform(mTransformStack.pop());
	}

	@Override
	public void setUnits(double unitsX, double unitsY) throws IOException {
		// the units can only be set for the different coordinates by
		// calculating the correct zoom parameters
		final AffineTransform transform = mG2D.getTransform();
		// The divisor is the current length of one user unit along each axis, rotation included.
		// With scale 2 and no rotation, unitsX 0.5 gives zoom 0.25, so the new scale is 0.5. A
		// zero-length axis makes the zoom infinite or NaN.
		final double zoomX = unitsX / Point2D.distance(0, 0, transform.getScaleX(), transform.getShearY());
		final double zoomY = unitsY / Point2D.distance(0, 0, transform.getShearX(), transform.getScaleY());
		mG2D.scale(zoomX, zoomY);
	}

	@Override
	public void setClipRect(Rectangle2D clipRectangle) throws IOException {
		// The clip is replaced, not intersected, and is read with the transform current at this
		// call, so set the transform first.
		mG2D.setClip(clipRectangle);
	}

	@Override
	public void draw(Shape shape, Color color, BasicStroke stroke) throws IOException {
		// Color and stroke stay set on mG2D after this call.
		mG2D.setColor(color);
		mG2D.setStroke(stroke);
		mG2D.draw(shape);
	}

	@Override
	public void fill(Shape shape, Paint paint) throws IOException {
		mG2D.setPaint(paint);
		mG2D.fill(shape);
	}

	@Override
	public void drawGlyphVector(List<AFPPositionedGlyph> glyphVector, Color color) throws IOException {
		mG2D.setColor(color);
		// Glyphs are painted by filling their combined outline, so the stroke has no effect.
		mG2D.fill(AFPGlyphVectorUtil.toShape(glyphVector));
	}

	@Override
	public void drawImage(BufferedImage image, AffineTransform transform) throws IOException {
		mG2D.drawRenderedImage(image, transform);
	}

	@Override
	public void drawBarCode(AFPPaintBarCode paintBarCode) throws IOException {
		// bar codes are not painted by this painter
	}

	@Override
	public void bypassToG2D(AFPBoxPainterG2DAction g2dAction, Rectangle2D shape) throws IOException {
		// The shape argument is ignored. The action receives mG2D with its current transform and
		// clip, and any state it changes stays in place.
		g2dAction.paintTo(mG2D);
	}

	@Override
	public void begin(StructuredFieldAccessor bnaSf) throws IOException {
		// nothing to do
	}

	@Override
	public void end() {
		// nothing to do
	}

	@Override
	public void reportError(Throwable e) {
		// nothing to do
	}
}
