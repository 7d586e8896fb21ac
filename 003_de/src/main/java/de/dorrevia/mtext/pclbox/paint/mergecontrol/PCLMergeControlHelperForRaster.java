/*
 * Draws a raster image under a PCL logical operation and a texture paint. The constructor picks
 * one strategy from the two, and each drawImage call uses it. Solid-color textures are handled by
 * drawing the image directly under a composite. Patterned textures that the operation reads turn
 * the image into a texture paint, combine it with the pattern paint, and fill the image's bounds.
 * A combining composite is added when the destination is also read.
 */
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

public class PCLMergeControlHelperForRaster {
    /**
     * This truth table yields the source alone.
     */
    private static final int LOGICAL_OPERATION_SOURCE = 0xCC;
    /**
     * This table is texture OR source, so with a texture of 0 it also yields the source.
     */
    private static final int LOGICAL_OPERATION_DEFAULT = 0xFC;

    enum MergeStrategy {
        DEFAULT,
        COMPOSITE,
        PAINT,
        PAINT_AND_COMPOSITE,
    }

    private final PCLLogicalOperation mLogicalOperation;
    private final PCLBoxPainter.PCLBoxPaint mTexturePaint;
    private final MergeStrategy mMergeStrategy;


    public PCLMergeControlHelperForRaster(PCLLogicalOperation logicalOperation, PCLBoxPainter.PCLBoxPaint texturePaint) {
        mLogicalOperation = logicalOperation;
        mTexturePaint = texturePaint;
        mMergeStrategy = resolveMergeStrategy(logicalOperation, texturePaint);
    }

    static MergeStrategy resolveMergeStrategy(PCLLogicalOperation logicalOperation, PCLBoxPainter.PCLBoxPaint texturePaint) {
        Color color = getColorOrNull(texturePaint);

        if (color != null) {
            // Every channel of opaque black is 0, and both tables then give the source alone, so
            // plain source-over drawing is enough.
            if (color.getRGB() == 0xff000000) {
                switch (logicalOperation.mId) {
                    case LOGICAL_OPERATION_SOURCE:
                    case LOGICAL_OPERATION_DEFAULT:
                        return MergeStrategy.DEFAULT;
                    default:
                        return MergeStrategy.COMPOSITE;
                }
            } else {
                return MergeStrategy.COMPOSITE;
            }
        } else if (logicalOperation.mTextureNeeded) {
            if (logicalOperation.mDestinationNeeded) {
                return MergeStrategy.PAINT_AND_COMPOSITE;
            } else {
                return MergeStrategy.PAINT;
            }
        } else {
            // The operation does not read the texture, so the lack of a single color does not
            // matter.
            return MergeStrategy.COMPOSITE;
        }
    }

    private static Color getColorOrNull(PCLBoxPainter.PCLBoxPaint paint) {
        Color color;

        // Only these two paint kinds are asked for a color, with scale 0 and no hints; any result
        // that is not a Color yields null.
        if (paint instanceof PCLColorPaint || paint instanceof PCLShadingPaint) {
            Paint awtPaint = paint.getAWTPaint(0d, null);

            if (awtPaint instanceof Color) {
                color = (Color) awtPaint;
            } else {
                color = null;
            }
        } else {
            color = null;
        }

        return color;
    }

    private Composite createComposite() {
        switch (mMergeStrategy) {
            case DEFAULT:
                return AlphaComposite.SrcOver;
            case COMPOSITE: {
                Color color = getColorOrNull(mTexturePaint);
                if (color == null) {
                    // A null color reaches this line only through the branch where the operation
                    // does not read the texture, so black here cannot change the result.
                    color = Color.BLACK;
                }
                return new PCLMergeControlCompositeForFillTexture(mLogicalOperation, color);
            }
            case PAINT:
                return AlphaComposite.SrcOver;
            case PAINT_AND_COMPOSITE:
                return new PCLMergeControlCompositeCombining(mLogicalOperation);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Sets the composite, and on the paint paths also the paint, of g2d and leaves them set after
     * returning.
     */
    public void drawImage(Graphics2D g2d, BufferedImage image, AffineTransform transform, double userUnitInPixels, RenderingHints renderingHints) {
        switch (mMergeStrategy) {
            case DEFAULT:
            case COMPOSITE:
                g2d.setComposite(createComposite());
                g2d.drawRenderedImage(image, transform);
                break;
            case PAINT:
            case PAINT_AND_COMPOSITE: {
                Rectangle originalSizeInImagePixels = new Rectangle(
                        image.getWidth(),
                        image.getHeight()
                );

                // These are the axis-aligned integer bounds of the transformed image in g2d user
                // space.
                Rectangle transformedSizeInPoints = transform.createTransformedShape(originalSizeInImagePixels).getBounds();
                Paint awtTexturePaint = mTexturePaint.getAWTPaint(userUnitInPixels, renderingHints);
                // Anchoring the texture at those bounds makes one tile cover exactly the area
                // filled below.
                Paint awtSourcePaint = new TexturePaint(image, transformedSizeInPoints);
                Paint paint = mMergeStrategy == MergeStrategy.PAINT ?
                        new PCLMergeControlPaintST(
                                awtSourcePaint, awtTexturePaint, mLogicalOperation
                        ) :
                        new PCLMergeControlPaintCombining(
                                awtSourcePaint, awtTexturePaint
                        );

                g2d.setPaint(paint);
                g2d.setComposite(createComposite());
                // Only the image's bounds are filled, so drawing is confined to that area.
                g2d.fill(transformedSizeInPoints);
                break;
            }
            default:
                throw new IllegalStateException();
        }
    }
}
