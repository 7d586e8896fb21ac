package de.dorrevia.mtext.pclbox.paint.painters;

import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperation;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperations;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlHelperForRaster;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlHelperForShape;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLColorPaint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

/** 
 * A PCLBoxPainter based on Graphics2D. 
 */
public final class G2DPCLBoxPainter implements PCLBoxPainter
{
	/**
	 * Every call draws straight into this graphics object, so its transform, clip, color, stroke
	 * and composite change with each call.
	 */
	private final Graphics2D mG2D;
	private final AffineTransform mReferenceToDeviceTransform;
	private final RenderingHints mRenderingHints;
	private double mUserUnitInPixels;
	private PCLLogicalOperation mLogicalOperation;

	/**
	 * 
	 * @param g2d The device graphics.
	 * @param referenceToDeviceTransform The matrix mapping the reference coordinate system values to device
	 *          coordinates.
	 */
	public G2DPCLBoxPainter(Graphics2D g2d, AffineTransform referenceToDeviceTransform)
	{
		mG2D = g2d;
		// Copied, so later changes the caller makes to the passed transform do not shift the
		// output.
		mReferenceToDeviceTransform = new AffineTransform(referenceToDeviceTransform);
		// Hints are read once here and passed to every stroke, paint and merge helper built later.
		mRenderingHints = mG2D.getRenderingHints();
		mLogicalOperation = PCLLogicalOperations.DEFAULT_LOGICAL_OPERATION;
		mG2D.setTransform(mReferenceToDeviceTransform);
		// The square root of the absolute determinant is the average linear scale. A scale of 2 in
		// x and 8 in y has determinant 16, so one unit is 4 pixels. Taking abs keeps mirrored
		// transforms, whose determinant is negative, valid.
		mUserUnitInPixels = Math.sqrt(Math.abs(mReferenceToDeviceTransform.getDeterminant()));
	}

	@Override
	public void setTransform(AffineTransform transform) throws IOException
	{
		AffineTransform userToDeviceTransform = new AffineTransform(transform);
		// preConcatenate maps user space to the reference space first, then to the device. Each
		// call replaces the previous user transform rather than adding to it.
		userToDeviceTransform.preConcatenate(mReferenceToDeviceTransform);

		mG2D.setTransform(userToDeviceTransform);
		mUserUnitInPixels = Math.sqrt(Math.abs(userToDeviceTransform.getDeterminant()));
	}

	@Override
	public void setLogicalOperation(PCLLogicalOperation logicalOperation)
	{
		mLogicalOperation = logicalOperation;
	}

	@Override
	public void setClipRect(Rectangle2D clipRect) throws IOException
	{
		// Graphics2D reads the clip in current user space, so a clip set before a later
		// setTransform stays where it was on the device.
		mG2D.setClip(clipRect);
	}

	@Override
	public void draw(Shape path, Color color, PCLBoxStroke stroke) throws IOException
	{
		mG2D.setStroke(stroke.getAWTStroke(path, mUserUnitInPixels, mRenderingHints));
		// Like fill, stroking applies the logical operation in effect; the null stroke keeps the
		// stroke set above.
		PCLMergeControlHelperForShape mergeControlHelper = new PCLMergeControlHelperForShape(mLogicalOperation,
				new PCLColorPaint(color));

		mergeControlHelper.draw(mG2D, path, null, mUserUnitInPixels, mRenderingHints);
	}

	@Override
	public void fill(Shape shape, PCLBoxPaint texturePaint) throws IOException
	{
		// A new helper on each call picks up the logical operation in effect at that moment.
		PCLMergeControlHelperForShape mergeControlHelper = new PCLMergeControlHelperForShape(mLogicalOperation,
				texturePaint);

		mergeControlHelper.fill(mG2D, shape, mUserUnitInPixels, mRenderingHints);
	}

	/**
	 * Paints the glyph vector, filled with the texture paint and/or stroked with the stroke color.
	 * 
	 * @param glyphVector The glyph vector.
	 * @param texturePaint The paint for filling; if {@code null} the glyphs are not filled.
	 * @param strokeColor The color for stroking; if {@code null} the glyphs are not stroked.
	 * @throws IOException If an I/O error occurs.
	 */
	@Override
	public void drawGlyphVector(List<PCLPositionedCharacter> glyphVector, PCLBoxPaint texturePaint,
			Color strokeColor) throws IOException
	{
		PCLPaintGlyphVectorHelper helper = new PCLPaintGlyphVectorHelper(
				mG2D, mUserUnitInPixels, mLogicalOperation, mRenderingHints);

		helper.drawGlyphVector(glyphVector, texturePaint, strokeColor);
	}

	@Override
	public void drawImage(BufferedImage image, AffineTransform transform, PCLBoxPaint texturePaint) throws IOException
	{
		PCLMergeControlHelperForRaster mergeControlHelper = new PCLMergeControlHelperForRaster(
				mLogicalOperation, texturePaint);

		mergeControlHelper.drawImage(mG2D, image, transform, mUserUnitInPixels, mRenderingHints);
	}
}
