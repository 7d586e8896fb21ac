package de.dorrevia.mtext.pclbox.paint.mergecontrol;

import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLColorPaint;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLShadingPaint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * <p>
 * Represents the whole MergeControl logic.
 * </p>
 */
public class PCLMergeControlHelperForRaster
{

  /**
   * This must match PCLLogicalOperations.DEFAULT_LOGICAL_OPERATION_ID. With an opaque black
   * texture, apply reduces to the source value, e.g. source 100 gives 100.
   */
  private static final int LOGICAL_OPERATION_DEFAULT = 252;

  /**
   * For this id, apply returns the source value regardless of texture and destination.
   */
  private static final int LOGICAL_OPERATION_SOURCE = 204;

  private final PCLLogicalOperation mLogicalOperation;
  private final PCLBoxPainter.PCLBoxPaint mTexturePaint;
  private final MergeStrategy mMergeStrategy;

  public PCLMergeControlHelperForRaster(PCLLogicalOperation logicalOperation, PCLBoxPainter.PCLBoxPaint texturePaint)
  {
    mLogicalOperation = logicalOperation;
    mTexturePaint = texturePaint;
    mMergeStrategy = resolveMergeStrategy(logicalOperation, texturePaint);
  }

  static MergeStrategy resolveMergeStrategy(final PCLLogicalOperation logicalOperation,
      PCLBoxPainter.PCLBoxPaint texturePaint)
  {
    Color color = getColorOrNull(texturePaint);
    if (color != null)
    {
      // An opaque black texture leaves both 204 and 252 equal to plain source drawing, so ordinary
      // SrcOver suffices.
      if (color.getRGB() == 0xFF000000)
      {
        // in this case we only need to handle the source color (= logical operation),
        // because texture is not further refined and only the regular "RGBA-in-RGBA-out"
        // operation gets applied (behaves as "DEFAULT" too)
        switch (logicalOperation.mId)
        {
          case LOGICAL_OPERATION_SOURCE:
          case LOGICAL_OPERATION_DEFAULT:
            return MergeStrategy.DEFAULT;

          default:
            return MergeStrategy.COMPOSITE;
        }
      }
      else
      {
        // rendering approach of texture color and logical operation are complex,
        // use the composite to get both texture and operation at once
        return MergeStrategy.COMPOSITE;
      }
    }
    else if (logicalOperation.mTextureNeeded)
    {
      if (logicalOperation.mDestinationNeeded)
      {
        // texture based logical operations are more complicated, destination needs also be included
        // and the only way to do that is by using a composite (instead of a paint) - but we can
        // re-use the logical operation logic to get both texture and destination at once
        return MergeStrategy.PAINT_AND_COMPOSITE;
      }

      return MergeStrategy.PAINT;
    }

    // When no texture is needed, the composite falls back to Color.BLACK as its texture in
    // createComposite.
    return MergeStrategy.COMPOSITE;
  }

  private static Color getColorOrNull(PCLBoxPainter.PCLBoxPaint paint)
  {
    // Only color and shading paints are examined. Any other paint, or one whose AWT paint is not a
    // Color, counts as having no solid color.
    if (!(paint instanceof PCLColorPaint) && !(paint instanceof PCLShadingPaint))
      return null;

    Paint awtPaint = paint.getAWTPaint(0d, null);
    return awtPaint instanceof Color ? (Color) awtPaint : null;
  }

  enum MergeStrategy
  {
    /**
     * When no additional strategy handling is needed (e.g. for just painting the source image onto
     * a canvas).
     */
    DEFAULT,

    /**
     * When only need to calculate texture and source image and re-use the original texture paint.
     */
    COMPOSITE,

    /**
     * When only need to draw the original texture paint but need fallback composite for
     * synchronization of logical operation.
     */
    PAINT,

    /**
     * When both, the source and texture image, needs to be re-calculated (as paint as well as
     * composite approach is used).
     */
    PAINT_AND_COMPOSITE
  }

  private Composite createComposite()
  {
    switch (mMergeStrategy)
    {
      case DEFAULT:
        return AlphaComposite.SrcOver;

      case COMPOSITE:
        Color color = getColorOrNull(mTexturePaint);
        if (color == null)
          color = Color.BLACK;
        return new PCLMergeControlCompositeForFillTexture(mLogicalOperation, color);

      case PAINT:
        // The logical operation is handed to the paint in drawImage, so the composite here is
        // plain SrcOver.
        return AlphaComposite.SrcOver;

      case PAINT_AND_COMPOSITE:
        // This composite rejects any source color model but PCLCombiningColorModel, so the paint
        // set alongside it must produce that model.
        return new PCLMergeControlCompositeCombining(mLogicalOperation);
    }

    // Every enum value returns above, so this is reached only if a new strategy is added without a
    // case.
    throw new IllegalStateException();
  }

  public void drawImage(Graphics2D g2d, BufferedImage image, AffineTransform transform, double userUnitInPixels,
      RenderingHints hints)
  {
    switch (mMergeStrategy)
    {
      case DEFAULT:
      case COMPOSITE:
        // for source transparency/logical operation we need to create a composite to render the full expression
        g2d.setComposite(createComposite());
        g2d.drawRenderedImage(image, transform);
        break;

      case PAINT:
      case PAINT_AND_COMPOSITE:

        Rectangle originalSizeInImagePixels = new Rectangle(image.getWidth(), image.getHeight());
        // TexturePaint anchors on an axis-aligned rectangle, so a rotated or sheared transform is
        // reduced to its bounding box.
        Rectangle transformedSizeInPoints =
            transform.createTransformedShape(originalSizeInImagePixels).getBounds();

        // for texture transparency/logical operation we need to create a paint and a composite to
        // render the full expression
        Paint awtTexturePaint = mTexturePaint.getAWTPaint(userUnitInPixels, hints);
        Paint awtSourcePaint = new TexturePaint(image, transformedSizeInPoints);

        // Only PAINT passes the logical operation to the paint; PAINT_AND_COMPOSITE applies it in
        // the composite.
        Paint paint = mMergeStrategy == MergeStrategy.PAINT ?
            new PCLMergeControlPaintST(awtSourcePaint, awtTexturePaint, mLogicalOperation) :
            new PCLMergeControlPaintCombining(awtSourcePaint, awtTexturePaint);
        g2d.setPaint(paint);
        g2d.setComposite(createComposite());
        g2d.fill(transformedSizeInPoints);
        break;

      default:
        throw new IllegalStateException();
    }
  }

}
