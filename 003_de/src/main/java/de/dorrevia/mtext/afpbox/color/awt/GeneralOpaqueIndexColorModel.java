/*
 * Turns pixel indices into colours through a palette of unnormalized 0–255 components in any AWT
 * colour space, treating every colour as opaque. The constructor checks the palette and packs each
 * entry into an ARGB value through unnormalizedComponentsToRGB. The getRed/getRGB family then
 * masks the pixel and reads that table. The reverse direction, from components or RGB to a pixel,
 * converts to RGB and searches the table for the nearest entry. Pixels travel as one-byte arrays,
 * and rasters pack pixel_bits bits per sample.
 */
package de.dorrevia.mtext.afpbox.color.awt;

import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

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
 * Opaque indexed ColorModel. The palette is passed into objects of this class as
 * unnormalized color components (without alpha) for every possible pixel value.
 */
public final class GeneralOpaqueIndexColorModel extends ColorModel
{
    /**
     * Unnormalized components for all possible pixel values. First array has an
     * entry for every supported pixel value.
     */
    private final int[][] mUnnormalizedComponents;

    /**
     * RGB values for every possible pixel value.
     */
    private final int[] mRGBs;

    /**
     * Pixel mask for given pixel size.
     */
    private final int mPixelMask;

    /**
     * Creates a {@link GeneralOpaqueIndexColorModel}.
     *
     * @param colorSpace          Color space of the palette colors.
     * @param bitsPerColorPixel   Number of bits per pixel.
     * @param unnormalizedPalette Array of all possible palette colors for one pixel. Length of the array
     *                            must be 2 to the power of bitsPerColorPixel.
     */
    public GeneralOpaqueIndexColorModel(ColorSpace colorSpace, int bitsPerColorPixel, int[][] unnormalizedPalette)
    {
        // Every component is declared 8 bits wide with no alpha, which matches the division by 255
        // in unnormalizedComponentsToRGB.
        super(bitsPerColorPixel, makeBits(colorSpace), colorSpace, false, false, Transparency.OPAQUE,
            DataBuffer.TYPE_BYTE);

        // For example, 2 bits per pixel give 4 palette entries and a mask of 3, so any larger
        // pixel value wraps into the table.
        int lutSize = 1 << bitsPerColorPixel;
        mPixelMask = lutSize - 1;

        if (unnormalizedPalette.length != lutSize)
        {
            throw new IllegalArgumentException(
                String.format("Number of colors in palette (%s) does not match pixel size (%s).", unnormalizedPalette.length,
                    bitsPerColorPixel));
        }
        // The caller's array is kept, not copied. Later edits to it change what getComponents
        // returns, but not the precomputed mRGBs.
        mUnnormalizedComponents = unnormalizedPalette;

        int numColorComponents = getNumColorComponents();
        mRGBs = new int[lutSize];
        for (int index = 0; index < lutSize; index++)
        {
            // Each entry must have exactly as many components as the colour space, because the RGB
            // conversion and getComponents rely on that length.
            if (unnormalizedPalette[index].length != numColorComponents)
            {
                throw new IllegalArgumentException(
                    String.format("Invalid number of components for index %s. Expected %s components but %s found.", index,
                        numColorComponents, unnormalizedPalette[index].length));
            }

            // Convert palette state for this index to RGB
            mRGBs[index] = unnormalizedComponentsToRGB(mUnnormalizedComponents[index]);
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

        // The result is normalized. It goes through the inherited float[] overload of ColorModel,
        // which scales it and ends in the nearest-colour search below.
        float[] normalizedColorComponents = getColorSpace().fromRGB(rgbFloats);

        return getDataElements(normalizedColorComponents, 0, pixel);
    }

    @Override
    public int[] getComponents(int pixel, int[] components, int offset)
    {
        int numComponents = getNumComponents();
        if (components == null)
        {
            components = new int[offset + numComponents];
        }
        // Since there is no alpha, numComponents equals the entry length checked in the
        // constructor, so the copy fills the target exactly.
        System.arraycopy(mUnnormalizedComponents[pixel & mPixelMask], 0, components, offset, numComponents);
        return components;
    }

    @Override
    public int[] getComponents(Object pixel, int[] components, int offset)
    {
        // A Java byte is signed, so a stored 0x80 reads as -128. The mask in the int overload
        // brings it back to index 128 for 8-bit pixels.
        int pixelInt = ((byte[]) pixel)[0];
        return getComponents(pixelInt, components, offset);
    }

    @Override
    public int getDataElement(int[] components, int offset)
    {
        // Get RGB value of components
        int rgb = unnormalizedComponentsToRGB(components);

        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;

        // Find best index
        int nearestIndex = 0;
        // Starts above any reachable distance. The largest possible value, 1000 × 255², is about
        // 65 million and fits in an int. The strict comparison keeps the lowest index on ties.
        int nearestDistance2 = Integer.MAX_VALUE;
        for (int index = 0; index < mUnnormalizedComponents.length; index++)
        {
            int lutRGB = mRGBs[index];
            int lutR = (lutRGB >> 16) & 0xff;
            int lutG = (lutRGB >> 8) & 0xff;
            int lutB = lutRGB & 0xff;

            int diffR = r - lutR;
            int diffG = g - lutG;
            int diffB = b - lutB;

            // Squared RGB distance weighted 299/587/114, so green differences count most. For
            // example, red (200,0,0) scores 11,960,000 against black but 46,487,000 against white,
            // so black is chosen.
            int distance2 = 299 * diffR * diffR + 587 * diffG * diffG + 114 * diffB * diffB;
            if (distance2 < nearestDistance2)
            {
                nearestIndex = index;
                nearestDistance2 = distance2;
            }
        }
        return nearestIndex;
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
        // Several pixels share one byte, for example four 2-bit pixels per byte.
        return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, pixel_bits);
    }

    @Override
    public boolean isCompatibleSampleModel(SampleModel sm)
    {
        // Accepts only single-band byte rasters, whether component or multi-pixel packed. The
        // sample size is not compared here.
        if ((!(sm instanceof ComponentSampleModel) && !(sm instanceof MultiPixelPackedSampleModel))
            || sm.getTransferType() != transferType
            || sm.getNumBands() != 1)
        {
            return false;
        }
        return true;
    }

    private static int[] makeBits(ColorSpace colorSpace)
    {
        int numComponents = colorSpace.getNumComponents();
        int[] result = new int[numComponents];
        Arrays.fill(result, 8);
        return result;
    }

    private int unnormalizedComponentsToRGB(int[] components)
    {
        float[] normalizedComponents = new float[components.length];
        for (int i = 0; i < components.length; i++)
        {
            // For example, component 128 becomes about 0.502 before the colour space converts it.
            normalizedComponents[i] = (float) (components[i]) / 255f;
        }

        float[] rgbFloatArray = getColorSpace().toRGB(normalizedComponents);

        // Conversion can leave the 0–1 range slightly, so each channel is rounded and clamped to
        // 0–255 before packing.
        int r = Math.max(0, Math.min(255, Math.round(rgbFloatArray[0] * 255)));
        int g = Math.max(0, Math.min(255, Math.round(rgbFloatArray[1] * 255)));
        int b = Math.max(0, Math.min(255, Math.round(rgbFloatArray[2] * 255)));
        final int a = 255;

        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
