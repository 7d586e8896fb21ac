/*
 * Maps a PCL palette onto a Java 2D colour model whose pixels are palette indices of 1, 2, 4 or 8
 * bits. The constructor precomputes two tables for every palette entry: a packed ARGB value, and
 * 8-bit unnormalized components in the palette's colour space. The getters then only look values
 * up in those tables. When transparency is requested, an alpha component is added and opaque white
 * entries become fully transparent. The planes flag decides whether rasters use
 * PCLPlaneSampleModel, with one bit plane per index bit, or a packed-byte
 * MultiPixelPackedSampleModel.
 */
package de.dorrevia.mtext.pclbox.paint.raster;

import de.dorrevia.mtext.pclbox.paint.color.PCLPalette;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public final class PCLIndexedColorModel extends ColorModel
{
   /**
    * Packed ARGB per palette index, already adjusted by the white-to-transparent rule.
    */
   private final int[] mRGBs;
   /**
    * Per index, the colour components followed by alpha when transparent, each scaled to 0..255;
    * for example 0.5 becomes round(127.5) = 128.
    */
   private final int[][] mUnnormalizedComponents;
   private final boolean mPlanes;
   private final boolean mTransparent;

   public PCLIndexedColorModel(PCLPalette palette, boolean planes, boolean transparent)
   {
      // The pixel size is the palette's bits per index rounded up to 1, 2, 4 or 8, and every
      // component gets 8 bits.
      super(roundBitsPerIndex(palette.getBitsPerIndex()),
            makeBits(palette.getColorSpace(), transparent),
            palette.getColorSpace(),
            transparent, // alpha
            false, // alpha premultiplied
            transparent ? Transparency.BITMASK : Transparency.OPAQUE,
            DataBuffer.TYPE_BYTE);

      mPlanes = planes;
      mTransparent = transparent;

      int numColors = palette.getPaletteSize();
      int numComponents = getNumComponents(); // color + alpha
      int numColorComponents = getNumColorComponents(); // only color

      mRGBs = new int[numColors];

      float[][] normalizedComponents = new float[numColors][];
      mUnnormalizedComponents = new int[numColors][numComponents];

      for(int i = 0; i < numColors; i++)
      {
         // Get normalized color components from palette.
         // If transparent then alpha is set to 1 (255 after de-normalization
         // below) to indicate opaque.

         float[] colorComponents = palette.getColor(i).getColorComponents(null);
         // Padding to numComponents adds one zero slot for alpha when transparent, which is set to
         // 1 just below.
         normalizedComponents[i] = Arrays.copyOf(colorComponents, numComponents);

         if(mTransparent)
            normalizedComponents[i][numColorComponents] = 1f;
      }

      for(int pixel = 0; pixel < numColors; pixel++)
      {
         // Formula for de-normalization from float [0..1] to integer [0..255]

         for(int i = 0; i < numComponents; i++)
            mUnnormalizedComponents[pixel][i] = Math.round(normalizedComponents[pixel][i] * 0xff);

         // Get RGB color from palette, de-normalize and combine with alpha

         float[] components = Arrays.copyOf(normalizedComponents[pixel], numColorComponents);
         // The RGB values are scaled by 255, rounded and clamped to 0..255 before being packed.
         float[] rgbComponents = palette.getColorSpace().toRGB(components);

         int r = Math.max(0, Math.min(0xff, Math.round(rgbComponents[0] * 0xff)));
         int g = Math.max(0, Math.min(0xff, Math.round(rgbComponents[1] * 0xff)));
         int b = Math.max(0, Math.min(0xff, Math.round(rgbComponents[2] * 0xff)));
         // With transparency this is 255 at this point, because the normalized alpha was set to
         // 1f.
         int a = mTransparent ? mUnnormalizedComponents[pixel][numColorComponents] : 0xff;
         int rgb = (a << 24 | r << 16 | g << 8 | b);

         // ~0 is 0xffffffff, opaque white with alpha 255.
         if(mTransparent && rgb == ~0)
         {
            // If transparent and white then the pixel becomes the fully
            // transparent 0x00ffffff, so color and alpha are changed.

            mRGBs[pixel] = 0xffffff;
            mUnnormalizedComponents[pixel][numColorComponents] = 0;
         }
         else
            mRGBs[pixel] = rgb;
      }
   }

   /**
    * Examples: 3 gives 4 and 5 gives 8, while any value up to 2 other than 1, including 0, gives
    * 2.
    */
   private static int roundBitsPerIndex(int bitsPerIndex)
   {
      if(bitsPerIndex == 1)
         return 1;

      if(bitsPerIndex <= 2)
         return 2;

      if(bitsPerIndex <= 4)
         return 4;

      if(bitsPerIndex <= 8)
         return 8;

      throw new IllegalArgumentException("Bits per index > 8");
   }

   /**
    * Builds one 8-bit entry per colour space component plus one for alpha; for RGB with
    * transparency this is {8, 8, 8, 8}.
    */
   private static int[] makeBits(ColorSpace colorSpace, boolean transparent)
   {
      int numComponents = colorSpace.getNumComponents() + (transparent ? 1 : 0);
      int[] result = new int[numComponents];
      Arrays.fill(result, 8);
      return result;
   }

   @Override
   public int getRed(int index)
   {
      return mRGBs[index] >>> 16 & 0xff;
   }

   @Override
   public int getGreen(int index)
   {
      return mRGBs[index] >>> 8 & 0xff;
   }

   @Override
   public int getBlue(int index)
   {
      return mRGBs[index] & 0xff;
   }

   @Override
   public int getAlpha(int index)
   {
      // Without transparency the stored top byte is already 0xff, and 255 is returned directly.
      if(mTransparent)
         return mRGBs[index] >>> 24 & 0xff;
      else
         return 0xff; // opaque
   }

   @Override
   public int getRGB(int index)
   {
      return mRGBs[index];
   }

   @Override
   public int getRGB(Object inData)
   {
      // The transfer type is byte, so only the first element is read, masked to 0..255.
      int index = ((byte[]) inData)[0] & 0xff;
      return getRGB(index);
   }

   @Override
   public int[] getComponents(int pixel, int[] components, int offset)
   {
      int numComponents = getNumComponents();

      // A new array is sized offset + numComponents so that the components land at offset.
      if(components == null)
         components = new int[offset + numComponents];

      System.arraycopy(mUnnormalizedComponents[pixel], 0, components, offset, numComponents);
      return components;
   }

   @Override
   public int[] getComponents(Object pixel, int[] components, int offset)
   {
      int pixelInt = ((byte[]) pixel)[0] & 0xff;
      return getComponents(pixelInt, components, offset);
   }

   @Override
   public WritableRaster createCompatibleWritableRaster(int w, int h)
   {
      return Raster.createWritableRaster(createCompatibleSampleModel(w, h), null);
   }

   @Override
   public boolean isCompatibleRaster(Raster raster)
   {
      return isCompatibleSampleModel(raster.getSampleModel());
   }

   @Override
   public SampleModel createCompatibleSampleModel(int w, int h)
   {
      // pixel_bits is the rounded index size; in planar mode it becomes the number of one-bit
      // planes.
      if(mPlanes)
         return new PCLPlaneSampleModel(w, h, pixel_bits);
      else
         return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, pixel_bits);
   }

   @Override
   public boolean isCompatibleSampleModel(SampleModel sm)
   {
      // Planar mode requires one band per index bit, while packed mode requires a single byte band
      // whose bit stride matches.
      if(mPlanes)
         return sm instanceof PCLPlaneSampleModel && sm.getNumBands() == pixel_bits;

      return sm instanceof MultiPixelPackedSampleModel
         && ((MultiPixelPackedSampleModel) sm).getPixelBitStride() == pixel_bits
         && sm.getDataType() == DataBuffer.TYPE_BYTE
         && sm.getTransferType() == DataBuffer.TYPE_BYTE
         && sm.getNumBands() == 1;
   }
}
