/*
 * A Composite that runs a logical operation on each pixel. Source and texture colors come packed
 * together in one pixel of the PCLCombiningColorModel layout, and the destination color comes from
 * the destination raster. compose visits every source pixel and copies through pixels the source
 * does not affect. Otherwise it flattens a translucent destination onto white, applies the
 * operation per channel and blends the result by source alpha. It then writes an opaque pixel.
 */
package de.dorrevia.mtext.pclbox.paint.mergecontrol;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class PCLMergeControlCompositeCombining implements Composite
{

  /**
   * The operation applied to each color channel by every context this composite creates.
   */
  private final PCLLogicalOperation mLogicalOperation;

  public PCLMergeControlCompositeCombining(PCLLogicalOperation logicalOperation)
  {
    mLogicalOperation = logicalOperation;
  }

  @Override
  public CompositeContext createContext(final ColorModel srcColorModel, final ColorModel dstColorModel,
      RenderingHints hints)
  {
    // compose reads bytes 4 to 7 of each source pixel as the texture color, a layout only
    // PCLCombiningColorModel provides, so any other source model is refused.
    if (!(srcColorModel instanceof PCLCombiningColorModel))
      throw new IllegalStateException();

    return new CompositeContext()
    {

      @Override
      public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
      {
        // Eight bytes per pixel: source RGBA at indices 0 to 3 and texture RGBA at indices 4 to 7.
        byte[] srcDataCache = new byte[8];
        // Allocated once per compose call from pixel (0,0) and then refilled in place for each
        // pixel, so the loop does not allocate.
        Object dstDataCache = dstIn.getDataElements(0, 0, null);
        Object outDstDataCache = dstOut.getDataElements(0, 0, null);

        for (int y = 0; y < src.getHeight(); y++)
        {
          for (int x = 0; x < src.getWidth(); x++)
          {
            src.getDataElements(x, y, srcDataCache);
            int sourceA = srcDataCache[3] & 255;
            int sourceR = srcDataCache[0] & 255;
            int sourceG = srcDataCache[1] & 255;
            int sourceB = srcDataCache[2] & 255;
            int textureA = srcDataCache[7] & 255;

            dstIn.getDataElements(x, y, dstDataCache);

            // no need to calculate values for pixels which aren't affected
            // by the source
            if (sourceA == 0 || (textureA == 0 && (sourceR != 255 || sourceG != 255 || sourceB != 255)))
            {
              // The unchanged destination pixel is still written, because dstOut can be a
              // different raster from dstIn.
              dstOut.setDataElements(x, y, dstDataCache);
              continue;
            }

            int textureR = srcDataCache[4] & 255;
            int textureG = srcDataCache[5] & 255;
            int textureB = srcDataCache[6] & 255;

            // TODO: take a closer look if there is a way to speed up
            int destinationR = dstColorModel.getRed(dstDataCache);
            int destinationG = dstColorModel.getGreen(dstDataCache);
            int destinationB = dstColorModel.getBlue(dstDataCache);
            int destinationA = dstColorModel.getAlpha(dstDataCache);

            // Example: destinationR 0 with destinationA 128 gives 255 + (-255 * 128) / 255 = 255 -
            // 128 = 127, halfway toward white.
            if (destinationA < 255)
            {
              // ensure alpha color is rendered onto white first
              destinationR = 255 + (destinationR - 255) * destinationA / 255;
              destinationG = 255 + (destinationG - 255) * destinationA / 255;
              destinationB = 255 + (destinationB - 255) * destinationA / 255;
            }

            // Each channel is combined on its own with the same operation; apply returns a value
            // scaled back to 0..255.
            int r = mLogicalOperation.apply(textureR, sourceR, destinationR);
            int g = mLogicalOperation.apply(textureG, sourceG, destinationG);
            int b = mLogicalOperation.apply(textureB, sourceB, destinationB);

            // apply alpha for source color
            if (sourceA != 255)
            {
              // Example: destinationR 200, r 0 and sourceA 51 give 200 + (-200 * 51) / 255 = 200 -
              // 40 = 160.
              r = destinationR + (r - destinationR) * sourceA / 255;
              g = destinationG + (g - destinationG) * sourceA / 255;
              b = destinationB + (b - destinationB) * sourceA / 255;
            }

            // Alpha is forced to 255, so every written pixel is opaque.
            int rgb = (255 << 24) + (r << 16) + (g << 8) + b;

            // Converts the packed ARGB value into the destination model's own data elements before
            // writing.
            dstColorModel.getDataElements(rgb, outDstDataCache);
            dstOut.setDataElements(x, y, outDstDataCache);
          }
        }
      }

      // Nothing to release, since all buffers are local to compose.
      @Override
      public void dispose()
      {
      }
    };
  }

}
