package de.dorrevia.mtext.pclbox.paint.mergecontrol;

import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Represents a ColorModel that is designed to hold two sets of RGBA-information in a single
 * ColorModel object for merging texture and source pixel in a next step. The source values are
 * stored first, the texture values last.
 */
public class PCLCombiningColorModel extends ComponentColorModel
{

  public static class CombinedColorSpace extends ColorSpace
  {
    private static final long serialVersionUID = 1L;

    private CombinedColorSpace()
    {
      // The eight components hold two RGBA sets per pixel. Indices 0 to 3 are the source and 4 to
      // 7 are the texture, so a pixel takes 8 bytes.
      super(TYPE_8CLR, 8 /* two RGBA colors in one instance */);
    }

    @Override
    public float[] toRGB(float[] colorvalue)
    {
      // Only the first four components, the source RGBA, are returned. The texture components are
      // dropped.
      return new float[]
        { colorvalue[0], colorvalue[1], colorvalue[2], colorvalue[3] };
    }

    @Override
    public float[] fromRGB(float[] rgbvalue)
    {
      // Conversions into this space are not supported, so any caller relying on them fails at
      // runtime.
      throw new IllegalStateException();
    }

    @Override
    public float[] toCIEXYZ(float[] colorvalue)
    {
      throw new IllegalStateException();
    }

    @Override
    public float[] fromCIEXYZ(float[] colorvalue)
    {
      throw new IllegalStateException();
    }
  }

  public PCLCombiningColorModel()
  {
    // ComponentColorModel does not store them internally in a single 32bit value
    super(new CombinedColorSpace(), false, false, OPAQUE, DataBuffer.TYPE_BYTE);
  }

  /**
   * An int pixel cannot carry eight byte components, so all per-int channel getters reject the
   * call.
   */
  @Override
  public int getRed(int pixel)
  {
    throw new IllegalArgumentException();
  }

  @Override
  public int getGreen(int pixel)
  {
    throw new IllegalArgumentException();
  }

  @Override
  public int getBlue(int pixel)
  {
    throw new IllegalArgumentException();
  }

  @Override
  public int getAlpha(int pixel)
  {
    throw new IllegalArgumentException();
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
    int numComponents = getNumComponents();

    // Pixel-interleaved layout: the bands of a pixel are consecutive bytes, so the scanline stride
    // is w * 8 (w = 10 gives 80).
    int[] bandOffsets = new int[numComponents];
    for (int i = 0; i < numComponents; i++)
      bandOffsets[i] = i;

    return new ComponentSampleModel(this.transferType, w, h, numComponents, w * numComponents,
        bandOffsets);
  }

  @Override
  public boolean isCompatibleSampleModel(SampleModel sm)
  {
    // Only the sample model type and band count are checked, not the offsets or the transfer type.
    return sm instanceof ComponentSampleModel && sm.getNumBands() == getNumComponents();
  }

}
