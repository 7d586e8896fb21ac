/*
 * Paints a list of positioned characters onto a Graphics2D one glyph at a time. Each character is
 * turned into a shape and handed to a shape merge-control helper built with the logical operation
 * given at construction. Each glyph is first filled with the texture paint and then outlined in
 * the stroke color; either step is skipped when its argument is null. The stroke width is derived
 * from the glyph's own font size and transform, so outlines scale with the text.
 */
package de.dorrevia.mtext.pclbox.paint.painters;

import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperation;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlHelperForShape;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLColorPaint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.List;

public class PCLPaintGlyphVectorHelper
{
	private final Graphics2D mG2D;
	private final double mUserUnitInPixels;
	private final PCLLogicalOperation mLogicalOperation;
	private final RenderingHints mRenderingHints;

	public PCLPaintGlyphVectorHelper(Graphics2D g2d, double userUnitInPixels, PCLLogicalOperation logicalOperation,
			RenderingHints renderingHints)
	{
		mG2D = g2d;
		mUserUnitInPixels = userUnitInPixels;
		mLogicalOperation = logicalOperation;
		mRenderingHints = renderingHints;
	}

	public void drawGlyphVector(List<PCLPositionedCharacter> glyphVector, PCLBoxPainter.PCLBoxPaint texturePaint,
			Color strokeColor) throws IOException
	{
		for (PCLPositionedCharacter positionedCharacter : glyphVector)
		{
			Shape shape = positionedCharacter.toShape();
			// Characters without an outline get neither fill nor stroke.
			if (shape == null) continue;

			if (texturePaint != null)
			{
				PCLMergeControlHelperForShape mergeControlHelper = new PCLMergeControlHelperForShape(
						mLogicalOperation, texturePaint);

				mergeControlHelper.fill(mG2D, shape, mUserUnitInPixels, mRenderingHints);
			}
			if (strokeColor != null)
			{
				PCLMergeControlHelperForShape mergeControlHelper = new PCLMergeControlHelperForShape(
						mLogicalOperation, new PCLColorPaint(strokeColor));

				// A fresh helper and stroke are made per glyph because the width depends on each
				// character's font and transform.
				double strokeWidth = computeStrokeWidth(positionedCharacter);
				BasicStroke stroke = new BasicStroke((float) strokeWidth);
				mergeControlHelper.draw(mG2D, shape, stroke, mUserUnitInPixels, mRenderingHints);
			}
		}
	}

	/** Stroke width as a fraction of the transformed font height (or scale factor). */
	private static double computeStrokeWidth(PCLPositionedCharacter character)
	{
		PCLFontDescriptor fontDescriptor = character.mFont.getFontDescriptor();
		// A font height of zero falls back to the descriptor's scale factor as the reference
		// length.
		double scaleFactor = fontDescriptor.mHeight != 0 ? fontDescriptor.mHeight : fontDescriptor.mScaleFactor;
		Point2D ptStart = character.mTransform.transform(new Point2D.Float(0, 0), null);
		Point2D ptEnd = character.mTransform.transform(new Point2D.Double(0, scaleFactor), null);

		// Example: height 10 under a transform scaling by 2 puts the mapped points 20 units apart,
		// giving a stroke width of 20 * 0.0125 = 0.25.
		double strokeWidth = ptStart.distance(ptEnd) * 0.0125;
		return strokeWidth;
	}
}
