package de.dorrevia.mtext.afpbox.color.awt;

import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Opaque {@link ColorModel} for color spaces with one color component (and no alpha channel).
 * The {@link ColorSpace} of this {@link ColorModel} therefore also has just one component.
 * <p>
 * The mapping from pixel value to colors is done by lookup table. The maximum pixel size is
 * limited to 8 bit, i.e. a lookup table size of 256.
 */
public final class MultiPixelPackedSingleComponentColorModel extends ColorModel
{
    /**
     * Mask for valid pixel values.
     */
    private final int mPixelMask;

    /**
     * Array that contains a color for every possible pixel value. Use mPixelMask to avoid range
     * exceptions.
     */
    private final int[] mRGBs;

    /**
     * Constructor.
     * <p>
     * The given color space must have exactly one color component.
     *
     * @param colorSpace   {@link ColorSpace} used to interpret values of this {@link ColorModel}. Must
     *                     have exactly one color component (e.g. shall be a greyscale color space).
     * @param pixelSizeInBits Pixel size in bits.
     */
    public MultiPixelPackedSingleComponentColorModel(ColorSpace colorSpace, int pixelSizeInBits)
    {
        // The single component has as many bits as a pixel, so component values range from 0 to
        // 2^bits - 1.
        super(pixelSizeInBits, new int[]{pixelSizeInBits}, colorSpace, false, false, Transparency.OPAQUE,
            DataBuffer.TYPE_BYTE);

        // Only 1, 2, 4 and 8 divide 8, so sizes above 8 fail this check. A size of 0 throws
        // ArithmeticException here instead. The check runs only after the superclass constructor.
        if (8 % pixelSizeInBits != 0)
        {
            throw new IllegalArgumentException(
                String.format("Invalid bits per pixel in %s (%s).", MultiPixelPackedSingleComponentColorModel.class.getSimpleName(),
                    pixelSizeInBits));
        }

        int lutSize = 1 << pixelSizeInBits;
        mPixelMask = lutSize - 1;

        // Build color for every possible pixel value
        mRGBs = new int[lutSize];

        int[] unnormalizedComponents = new int[1];
        float[] normalizedComponents = new float[1];
        for (int pixel = 0; pixel < lutSize; pixel++)
        {
            unnormalizedComponents[0] = pixel;
            // Dividing by the mask rather than the table size makes the top pixel reach 1.0. For
            // example, with 2 bits, pixel 1 gives 0.333 and pixel 3 gives 1.0.
            normalizedComponents[0] = (float) unnormalizedComponents[0] / mPixelMask;

            float[] rgb = colorSpace.toRGB(normalizedComponents);
            // Clamped because toRGB may return values slightly outside 0..1.
            int r = Math.max(0, Math.min(255, Math.round(rgb[0] * 255)));
            int g = Math.max(0, Math.min(255, Math.round(rgb[1] * 255)));
            int b = Math.max(0, Math.min(255, Math.round(rgb[2] * 255)));
            int a = 255;
            mRGBs[pixel] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    @Override
    public int getRed(int pixel)
    {
        return (mRGBs[pixel & mPixelMask] >>> 16) & 0xff;
    }

    @Override
    public int getGreen(int pixel)
    {
        return (mRGBs[pixel & mPixelMask] >>> 8) & 0xff;
    }

    @Override
    public int getBlue(int pixel)
    {
        return mRGBs[pixel & mPixelMask] & 0xff;
    }

    @Override
    public int getAlpha(int pixel)
    {
        return (mRGBs[pixel & mPixelMask] >>> 24) & 0xff;
    }

    @Override
    public int getRGB(int pixel)
    {
        return mRGBs[pixel & mPixelMask];
    }

    @Override
    public int getRGB(Object inData)
    {
        return getRGB(ByteArrayUtil.getByte((byte[]) inData, 0));
    }

    @Override
    public Object getDataElements(int rgb, Object pixel)
    {
        float[] rgbFloats = new float[]{
            ((rgb >>> 16) & 0xff) / 255F, ((rgb >>> 8) & 0xff) / 255F, (rgb & 0xff) / 255F};

        // fromRGB yields one normalized value. The inherited float overload scales it to the
        // 0..mask range before getDataElement.
        float[] normalizedComponents = getColorSpace().fromRGB(rgbFloats);

        return getDataElements(normalizedComponents, 0, pixel);
    }

    @Override
    public int[] getComponents(int pixel, int[] components, int offset)
    {
        if (components == null)
        {
            components = new int[offset + 1];
        }
        // The component is the raw pixel value in 0..mask, not rescaled to 8 bits.
        components[offset] = pixel & mPixelMask;
        return components;
    }

    @Override
    public int[] getComponents(Object pixel, int[] components, int offset)
    {
        // Sign extension of the byte is undone by the mask in getComponents.
        int pixelInt = ((byte[]) pixel)[0];
        return getComponents(pixelInt, components, offset);
    }

    @Override
    public int getDataElement(int[] components, int offset)
    {
        // Out-of-range values wrap instead of clamping. For example, with 2 bits, 5 becomes 1.
        return components[offset] & mPixelMask;
    }

    @Override
    public Object getDataElements(int[] components, int offset, Object pixel)
    {
        if (pixel == null)
        {
            pixel = new byte[1];
        }
        ((byte[]) pixel)[0] = (byte) getDataElement(components, offset);
        return pixel;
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
        return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, pixel_bits);
    }

    @Override
    public boolean isCompatibleSampleModel(SampleModel sm)
    {
        // Stricter than the other models: the raster must be packed with exactly pixel_bits per
        // sample.
        if (!(sm instanceof MultiPixelPackedSampleModel)
            || sm.getTransferType() != transferType
            || sm.getNumBands() != 1
            || sm.getSampleSize(0) != pixel_bits)
        {
            return false;
        }
        return true;
    }
}
