package de.dorrevia.mtext.afpbox.color.awt;

import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * ColorModel optimized for binary palettes. The palette is built from an AWT color with an
 * added alpha component: pixel 0 is fully transparent, pixel 1 is fully opaque.
 */
public final class BinaryColorModel extends ColorModel
{
    /**
     * Base color of the palette. Its own alpha value is ignored; the alpha value of a pixel
     * depends only on the pixel value.
     */
    public final Color mColor;

    /**
     * Size 2 array. Index 0 is for pixel = 0, index 1 for pixel = 1.
     */
    private final int[] mRGBs;

    /**
     * Unnormalized components for all possible pixel values. First array is size 2 (one entry
     * for each pixel value).
     */
    private final int[][] mUnnormalizedComponents;

    /**
     * Creates a {@link BinaryColorModel}.
     * <p>
     * The given color is the base color of the binary palette. Its color components are used
     * for both pixel values. The real alpha value is 0 or 255 depending on pixel value.
     *
     * @param color Base color of the palette.
     */
    public BinaryColorModel(Color color)
    {
        // One bit per pixel. Each color component and the added alpha use 8 bits. The model is not
        // premultiplied, and transferType 0 is DataBuffer.TYPE_BYTE.
        super(1, makeBits(color), color.getColorSpace(), true, false, Transparency.BITMASK, 0);

        mColor = color;

        int numComponents = getNumComponents();
        int numColorComponents = getNumColorComponents();
        ColorSpace colorSpace = getColorSpace();

        mRGBs = new int[2];

        // Build normalized components for all possible pixel values
        final float[][] normalizedComponents = new float[2][];
        mUnnormalizedComponents = new int[2][numComponents];
        float[] colorComponents = mColor.getColorComponents(null);
        normalizedComponents[0] = Arrays.copyOf(colorComponents, numComponents);
        // Alpha is the last component, at index numColorComponents, after all color components.
        normalizedComponents[0][numColorComponents] = 0f; // Alpha component for pixel = 0
        normalizedComponents[1] = Arrays.copyOf(colorComponents, numComponents);
        normalizedComponents[1][numColorComponents] = 1f; // Alpha component for pixel = 1

        // Build corresponding unnormalized components and RGB values
        for (int pixel = 0; pixel < 2; pixel++)
        {
            for (int i = 0; i < numComponents; i++)
            {
                // Scales 0..1 to 0..255. For example, 0.5 becomes Math.round(127.5) = 128, and
                // alpha becomes 0 for pixel 0 and 255 for pixel 1.
                mUnnormalizedComponents[pixel][i] = Math.round(normalizedComponents[pixel][i] * 255);
            }

            // toRGB expects only color components, so the alpha entry is cut off first.
            float[] rgb = colorSpace.toRGB(Arrays.copyOf(normalizedComponents[pixel], numColorComponents));
            // Clamped because the color space conversion can return values slightly outside 0..1.
            int r = Math.max(0, Math.min(255, Math.round(rgb[0] * 255)));
            int g = Math.max(0, Math.min(255, Math.round(rgb[1] * 255)));
            int b = Math.max(0, Math.min(255, Math.round(rgb[2] * 255)));
            int a = mUnnormalizedComponents[pixel][numColorComponents];

            // Packed as ARGB. With a = 255 the int is negative, which is why the getters shift
            // with >>>.
            mRGBs[pixel] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    @Override
    public int getRed(int pixel)
    {
        // Only the lowest bit selects the palette entry, so any pixel value maps to index 0 or 1
        // without a range exception.
        return (mRGBs[pixel & 1] >>> 16) & 0xff;
    }

    @Override
    public int getGreen(int pixel)
    {
        return (mRGBs[pixel & 1] >>> 8) & 0xff;
    }

    @Override
    public int getBlue(int pixel)
    {
        return mRGBs[pixel & 1] & 0xff;
    }

    @Override
    public int getAlpha(int pixel)
    {
        return (mRGBs[pixel & 1] >>> 24) & 0xff;
    }

    @Override
    public int getRGB(int pixel)
    {
        return mRGBs[pixel & 1];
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

        int numComponents = getNumComponents();
        int numColorComponents = getNumColorComponents();

        float[] normalizedColorComponents = getColorSpace().fromRGB(rgbFloats);

        float[] normalizedComponents = Arrays.copyOf(normalizedColorComponents, numComponents);
        // The color part is converted but ends up ignored, because getDataElement looks only at
        // alpha.
        float alpha = ((rgb >>> 24) & 0xff) / 255F;
        normalizedComponents[numColorComponents] = alpha;

        return getDataElements(normalizedComponents, 0, pixel);
    }

    @Override
    public int[] getComponents(int pixel, int[] components, int offset)
    {
        int numComponents = getNumComponents();
        if (components == null)
        {
            components = new int[offset + numComponents];
        }
        System.arraycopy(mUnnormalizedComponents[pixel & 1], 0, components, offset, numComponents);
        return components;
    }

    @Override
    public int[] getComponents(Object pixel, int[] components, int offset)
    {
        // The byte is sign-extended, which is harmless because getComponents keeps only bit 0.
        int pixelInt = ((byte[]) pixel)[0];
        return getComponents(pixelInt, components, offset);
    }

    @Override
    public int getDataElement(int[] components, int offset)
    {
        int numColorComponents = getNumColorComponents();
        // Bit 7 of the unnormalized alpha decides the pixel. Alpha 0..127 gives 0 and 128..255
        // gives 1.
        return (components[offset + numColorComponents] >>> 7) & 0x1;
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
        // One bit per pixel, eight pixels packed per byte.
        return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, 1);
    }

    @Override
    public boolean isCompatibleSampleModel(SampleModel sm)
    {
        // Single-band byte models of either component or packed layout are accepted.
        if ((!(sm instanceof ComponentSampleModel) && !(sm instanceof MultiPixelPackedSampleModel))
            || sm.getTransferType() != transferType
            || sm.getNumBands() != 1)
        {
            return false;
        }
        return true;
    }

    private static int[] makeBits(Color color)
    {
        // The extra component is alpha.
        int numComponents = color.getColorSpace().getNumComponents() + 1;
        int[] result = new int[numComponents];
        Arrays.fill(result, 8);
        return result;
    }
}
