/*
 * A Composite that applies a logical operation per pixel, using the drawn image as the source and
 * one fixed color as the texture for every pixel. Source channels are read through the source
 * color model, so any source layout is accepted. Each pixel the source affects is combined with
 * the destination channel by channel, blended by source alpha and written as opaque; all other
 * pixels are copied unchanged.
 */
package de.dorrevia.mtext.pclbox.paint.mergecontrol;

import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class PCLMergeControlCompositeForFillTexture implements Composite
{

  /**
   * The operation applied to each color channel of every composed pixel.
   */
  private final PCLLogicalOperation mLogicalOperation;
  /**
   * Stands in for the texture at every pixel; its alpha controls the skip test and its RGB is fed
   * to the operation.
   */
  private final Color mColor;

  public PCLMergeControlCompositeForFillTexture(PCLLogicalOperation logicalOperation, Color color)
  {
    mLogicalOperation = logicalOperation;
    mColor = color;
  }

  @Override
  public CompositeContext createContext(final ColorModel srcColorModel, final ColorModel dstColorModel,
      RenderingHints hints)
  {
    return new CompositeContext()
    {

      @Override
      public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
      {
        // Caches are taken from pixel (0,0) so each matches its raster's own element type, and
        // they are reused for every pixel.
        Object srcDataCache = src.getDataElements(0, 0, null);
        Object dstDataCache = dstIn.getDataElements(0, 0, null);
        Object outDstDataCache = dstOut.getDataElements(0, 0, null);

        // Only the overlap of src and dstIn is processed; pixels outside it are left untouched.
        int minY = Math.min(src.getHeight(), dstIn.getHeight());
        int minX = Math.min(src.getWidth(), dstIn.getWidth());

        for (int y = 0; y < minY; y++)
        {
          for (int x = 0; x < minX; x++)
          {
            src.getDataElements(x, y, srcDataCache);
            // Reading through the source model's getters turns any pixel layout into 0..255 RGBA
            // values.
            int sourceA = srcColorModel.getAlpha(srcDataCache);
            int sourceR = srcColorModel.getRed(srcDataCache);
            int sourceG = srcColorModel.getGreen(srcDataCache);
            int sourceB = srcColorModel.getBlue(srcDataCache);
            // The texture alpha is the same for every pixel because it comes from the fixed color.
            int textureA = mColor.getAlpha();

            dstIn.getDataElements(x, y, dstDataCache);

            // no need to calculate values for pixels which aren't affected
            // by the source
            if (sourceA == 0 || (textureA == 0 && (sourceR != 255 || sourceG != 255 || sourceB != 255)))
            {
              // The destination pixel is copied unchanged, because dstOut may be a separate raster
              // from dstIn.
              dstOut.setDataElements(x, y, dstDataCache);
              continue;
            }

            int textureR = mColor.getRed();
            int textureG = mColor.getGreen();
            int textureB = mColor.getBlue();

            // TODO: take a closer look if there is a way to speed up
            int destinationR = dstColorModel.getRed(dstDataCache);
            int destinationG = dstColorModel.getGreen(dstDataCache);
            int destinationB = dstColorModel.getBlue(dstDataCache);
            int destinationA = dstColorModel.getAlpha(dstDataCache);

            // Example: destinationB 55 with destinationA 51 gives 255 + (-200 * 51) / 255 = 255 -
            // 40 = 215.
            if (destinationA < 255)
            {
              // ensure alpha color is rendered onto white first
              destinationR = 255 + (destinationR - 255) * destinationA / 255;
              destinationG = 255 + (destinationG - 255) * destinationA / 255;
              destinationB = 255 + (destinationB - 255) * destinationA / 255;
            }

            // With a fixed texture color, only the source and destination vary from pixel to
            // pixel.
            int r = mLogicalOperation.apply(textureR, sourceR, destinationR);
            int g = mLogicalOperation.apply(textureG, sourceG, destinationG);
            int b = mLogicalOperation.apply(textureB, sourceB, destinationB);

            // apply alpha for source color
            if (sourceA != 255)
            {
              // Example: destinationG 100, g 250 and sourceA 102 give 100 + (150 * 102) / 255 =
              // 100 + 60 = 160.
              r = destinationR + (r - destinationR) * sourceA / 255;
              g = destinationG + (g - destinationG) * sourceA / 255;
              b = destinationB + (b - destinationB) * sourceA / 255;
            }

            int rgb = (255 << 24) + (r << 16) + (g << 8) + b;

            // The opaque ARGB result is converted to the destination model's data elements before
            // writing.
            dstColorModel.getDataElements(rgb, outDstDataCache);
            dstOut.setDataElements(x, y, outDstDataCache);
          }
        }
      }

      // No resources are held across calls, so there is nothing to free.
      @Override
      public void dispose()
      {
      }
    };
  }

}
