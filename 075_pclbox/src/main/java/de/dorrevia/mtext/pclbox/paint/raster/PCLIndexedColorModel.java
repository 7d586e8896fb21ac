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

/**
 * Class <code>PCLIndexedColorModel</code> specifies how indices values are translated into mapped colors associated to these indices.
 */
public final class PCLIndexedColorModel extends ColorModel {
    private final int[] mRGBs;
    private final int[][] mUnnormalizedComponents;
    private final boolean mPlanes;
    private final boolean mTransparent;

    /**
     * Creates a new indexed color model from information of pixel indices to corresponding colors in a palette.
     *
     * @param pPalette source palette
     * @param pPlanes use a plane sample model with one band per bit of a pixel instead of packed pixels
     * @param pTransparent destination data has alpha value: white colors will be mapped to transparent
     */
    public PCLIndexedColorModel(PCLPalette pPalette, boolean pPlanes, boolean pTransparent) {
        // pixel_bits is the rounded index width, so 3 bits per index gives 4. The bits array has
        // one 8-bit entry per color component, plus one for alpha when transparent.
        super(roundBitsPerIndex(pPalette.getBitsPerIndex()), makeBits(pPalette.getColorSpace(), pTransparent),
                        pPalette.getColorSpace(), pTransparent, false, pTransparent ? Transparency.BITMASK : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

        // Fill the color model with the data of that palette
        mPlanes = pPlanes;
        mTransparent = pTransparent;
        int lSize = pPalette.getPaletteSize();
        int lNumComponents = getNumComponents(), lNumColorComponents = getNumColorComponents();
        mRGBs = new int[lSize];
        float[][] lColors = new float[lSize][];
        mUnnormalizedComponents = new int[lSize][lNumComponents];

        for (int i = 0; i < lSize; i++) {
            lColors[i] = pPalette.getColor(i).getColorComponents(null);
            // Pads with zero to leave room for the alpha slot.
            lColors[i] = Arrays.copyOf(lColors[i], lNumComponents);
            if (mTransparent)
                // Set alpha to 1 to obtain opaque colors
                lColors[i][lNumColorComponents] = 1;
        }
        // Unnormalize the color components and compute the RGB values
        for (int i = 0; i < lSize; i++) {
            for (int c = 0; c < lNumComponents; c++)
                mUnnormalizedComponents[i][c] = Math.round(lColors[i][c] * 255);
            float[] lRGBComponents = Arrays.copyOf(lColors[i], lNumColorComponents);
            lRGBComponents = pPalette.getColorSpace().toRGB(lRGBComponents);
            // Clamped so an out-of-range RGB conversion cannot spill into a neighbouring channel
            // when packed.
            int lRed = Math.max(0, Math.min(255, Math.round(lRGBComponents[0] * 255)));
            int lGreen = Math.max(0, Math.min(255, Math.round(lRGBComponents[1] * 255)));
            int lBlue = Math.max(0, Math.min(255, Math.round(lRGBComponents[2] * 255)));
            // 255 here, since alpha was set to 1 above.
            int lAlpha = mTransparent ? mUnnormalizedComponents[i][lNumColorComponents] : 255;

            int lRGB = (lAlpha << 24) | (lRed << 16) | (lGreen << 8) | lBlue;
            // Only exact opaque white turns transparent, and near-white stays opaque. Both tables
            // are updated so getRGB, getAlpha and getComponents agree.
            if (mTransparent && lRGB == 0xffffffff) {
                // Represent opaque white as transparent white
                mRGBs[i] = 0xffffff;

                // Set transparency in the unnormalized component
                mUnnormalizedComponents[i][lNumColorComponents] = 0;
            }
            else
                mRGBs[i] = lRGB;
        }
    }

    // Round the bits per index up to a power of 2 so that the elements pack cleanly into a byte
    private static int roundBitsPerIndex(int pBitsPerIndex) {
        if (pBitsPerIndex == 1)
            return 1;
        // Values below 1 also land here and give 2.
        if (pBitsPerIndex <= 2)
            return 2;
        if (pBitsPerIndex <= 4)
            return 4;
        if (pBitsPerIndex <= 8)
            return 8;
        throw new IllegalArgumentException("Bits per index > 8");
    }

    private static int[] makeBits(ColorSpace pColorSpace, boolean pTransparent) {
        int[] lResult = new int[pColorSpace.getNumComponents() + (pTransparent ? 1 : 0)];
        Arrays.fill(lResult, 8);
        return lResult;
    }

    @Override
    public int getRed(int pIndex) {
        return (mRGBs[pIndex] >>> 16) & 0xff;
    }

    @Override
    public int getGreen(int pIndex) {
        return (mRGBs[pIndex] >>> 8) & 0xff;
    }

    @Override
    public int getBlue(int pIndex) {
        return mRGBs[pIndex] & 0xff;
    }

    @Override
    public int getAlpha(int pIndex) {
        // Opaque models report 255 regardless of the stored RGB.
        if (mTransparent)
            return (mRGBs[pIndex] >>> 24) & 0xff;
        return 255;
    }

    @Override
    public int getRGB(int pIndex) {
        return mRGBs[pIndex];
    }

    @Override
    public int getRGB(Object pInData) {
        // Only the first byte is read as the index, so at most 256 entries are reachable this way.
        int lIndex = ((byte[]) pInData)[0] & 0xff;
        return getRGB(lIndex);
    }

    @Override
    public int[] getComponents(int pPixel, int[] pComponents, int pOffset) {
        int lNumComponents = getNumComponents();
        int[] lBuffer = pComponents;
        if (lBuffer == null)
            lBuffer = new int[pOffset + lNumComponents];

        // pPixel must be below the palette size, or the array access throws.
        System.arraycopy(mUnnormalizedComponents[pPixel], 0, lBuffer, pOffset, lNumComponents);
        return lBuffer;
    }

    @Override
    public int[] getComponents(Object pPixel, int[] pComponents, int pOffset) {
        int lIndex = ((byte[]) pPixel)[0] & 0xff;
        return getComponents(lIndex, pComponents, pOffset);
    }

    @Override
    public WritableRaster createCompatibleWritableRaster(int pWidth, int pHeight) {
        return Raster.createWritableRaster(createCompatibleSampleModel(pWidth, pHeight), null);
    }

    @Override
    public boolean isCompatibleRaster(Raster pRaster) {
        return isCompatibleSampleModel(pRaster.getSampleModel());
    }

    @Override
    public SampleModel createCompatibleSampleModel(int pWidth, int pHeight) {
        // The plane model uses one band per bit of pixel_bits. The packed model uses pixel_bits
        // per pixel, so 4 bits put two pixels in one byte.
        return mPlanes ? new PCLPlaneSampleModel(pWidth, pHeight, pixel_bits) : new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, pWidth, pHeight, pixel_bits);
    }

    @Override
    public boolean isCompatibleSampleModel(SampleModel pSamples) {
        // Must mirror createCompatibleSampleModel so the rasters it creates are accepted.
        if (mPlanes)
            return pSamples instanceof PCLPlaneSampleModel && pSamples.getNumBands() == pixel_bits;
        return pSamples instanceof MultiPixelPackedSampleModel && ((MultiPixelPackedSampleModel) pSamples).getPixelBitStride() == pixel_bits
                        && pSamples.getDataType() == DataBuffer.TYPE_BYTE && pSamples.getTransferType() == DataBuffer.TYPE_BYTE && pSamples.getNumBands() == 1;
    }
}
