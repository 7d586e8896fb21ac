/*
 * Paints a list of positioned characters by turning each into a shape and passing it to
 * merge-control helpers built from the configured logical operation. For each character, the shape
 * is filled with the texture paint first and then outlined in the stroke color, so the outline
 * lies on top of the fill. Either step is skipped when its paint is null. The outline width comes
 * from computeStrokeWidth, which grows with the character's font size and transform.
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

public class PCLPaintGlyphVectorHelper {
  private final Graphics2D mG2D;
  /**
   * Passed unchanged to every fill and draw call; this class does not use the value itself.
   */
  private final double mUserUnitInPixels;
  private final PCLLogicalOperation mLogicalOperation;
  private final RenderingHints mRenderingHints;

  public PCLPaintGlyphVectorHelper(Graphics2D g2d, double userUnitInPixels, PCLLogicalOperation logicalOperation, RenderingHints renderingHints) {
    mG2D = g2d;
    mUserUnitInPixels = userUnitInPixels;
    mLogicalOperation = logicalOperation;
    mRenderingHints = renderingHints;
  }

  public void drawGlyphVector(
      List<PCLPositionedCharacter> glyphVector,
      PCLBoxPainter.PCLBoxPaint texturePaint,
      Color strokeColor) throws IOException {
    for (PCLPositionedCharacter positionedCharacter : glyphVector) {
      Shape shape = positionedCharacter.toShape();
      // Characters without an outline shape produce nothing, neither fill nor stroke.
      if (shape != null) {
        if (texturePaint != null) {
          PCLMergeControlHelperForShape helper =
            new PCLMergeControlHelperForShape(mLogicalOperation, texturePaint);
          helper.fill(mG2D, shape, mUserUnitInPixels, mRenderingHints);
        }
        if (strokeColor != null) {
          // A fresh helper wrapping a solid color paint is built for each character, so the stroke
          // uses the same logical operation as the fill.
          PCLMergeControlHelperForShape helper =
            new PCLMergeControlHelperForShape(mLogicalOperation, new PCLColorPaint(strokeColor));
          double strokeWidth = computeStrokeWidth(positionedCharacter);
          BasicStroke stroke = new BasicStroke((float)strokeWidth);
          helper.draw(mG2D, shape, stroke, mUserUnitInPixels, mRenderingHints);
        }
      }
    }
  }

  /**
   * Uses the font height when it is non-zero and the font scale factor otherwise as the vertical
   * size. For example, with height 12 under a transform that scales by 2, (0,12) maps 24 units
   * away from the mapped origin, giving 24 * 0.0125 = 0.3.
   */
  private static double computeStrokeWidth(PCLPositionedCharacter character) {
    PCLFontDescriptor fontDescriptor = character.mFont.getFontDescriptor();
    double scaleFactor = fontDescriptor.mHeight != 0 ? fontDescriptor.mHeight : fontDescriptor.mScaleFactor;
    Point2D p1 = character.mTransform.transform(new Point2D.Float(0, 0), null);
    Point2D p2 = character.mTransform.transform(new Point2D.Double(0.0, scaleFactor), null);
    // Stroke width is a fixed fraction of the transformed font height
    return p1.distance(p2) * 0.0125;
  }
}
