/*
 * Maps interleaved byte pixels in a given color space to colors, treating pure white as fully
 * transparent and any other color as opaque. Color decoding and raster and sample model creation
 * are handed to an internal opaque ComponentColorModel, so rasters carry only color bands and
 * alpha is derived from the color instead of stored. Packed int pixels are first split into a byte
 * array and then take the same path as byte data.
 */
package de.dorrevia.mtext.pclbox.paint.raster;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Class <code>PCLDirectColorModelTransparent</code> specifies how pixel values are translated into alpha, red, green, and blue color components of the color and if an alpha component is present.
 * <p>
 * Contrary to <code>DirectColorModel</code>, this color model encodes pixels as interleaved bytes.
 * </p>
 */
public class PCLDirectColorModelTransparent extends ColorModel {
    /**
     * Opaque model on the same color space; it decodes color bytes and defines the raster layout
     * used by this model.
     */
    private final ComponentColorModel mOpaqueColorModel;

    /**
     * Creates a new direct color model on the given color space - this color model also supports transparency.
     *
     * @param pColorSpace chosen color space
     */
    public PCLDirectColorModelTransparent(ColorSpace pColorSpace) {
        // Declares an 8-bit alpha next to 8 bits per color component with BITMASK transparency, so
        // consumers see each pixel as either fully transparent or fully opaque.
        super(8, makeBits(pColorSpace), pColorSpace, true, false, Transparency.BITMASK, DataBuffer.TYPE_BYTE);
        mOpaqueColorModel = new ComponentColorModel(pColorSpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    }

    private static int[] makeBits(ColorSpace pColorSpace) {
        // One extra entry for alpha, e.g. an RGB space with 3 components yields {8, 8, 8, 8}.
        int[] lResult = new int[pColorSpace.getNumComponents() + 1];
        Arrays.fill(lResult, 8);
        return lResult;
    }

    private static Object asObject(int pPixel) {
        // Splits a packed ARGB int into color bytes followed by alpha, e.g. 0x80FF0000 becomes
        // {0xFF, 0x00, 0x00, 0x80}; the opaque model reads only the leading color bytes.
        return new byte[] { (byte) ((pPixel >>> 16) & 0xff), (byte) ((pPixel >>> 8) & 0xff), (byte) (pPixel & 0xff), (byte) (pPixel >>> 24 & 0xff) };
    }

    @Override
    public int getRed(int pPixel) {
        return getRed(asObject(pPixel));
    }

    @Override
    public int getGreen(int pPixel) {
        return getGreen(asObject(pPixel));
    }

    @Override
    public int getBlue(int pPixel) {
        return getBlue(asObject(pPixel));
    }

    @Override
    public int getAlpha(int pPixel) {
        return getAlpha(asObject(pPixel));
    }

    @Override
    public int getRGB(int pPixel) {
        return getRGB(asObject(pPixel));
    }

    @Override
    public int getRed(Object pInData) {
        return mOpaqueColorModel.getRed(pInData);
    }

    @Override
    public int getGreen(Object pInData) {
        return mOpaqueColorModel.getGreen(pInData);
    }

    @Override
    public int getBlue(Object pInData) {
        return mOpaqueColorModel.getBlue(pInData);
    }

    @Override
    public int getAlpha(Object pInData) {
        // Make white pixels in memory transparent
        if (getRed(pInData) == 255 && getGreen(pInData) == 255 && getBlue(pInData) == 255)
            return 0;
        // Any stored alpha is ignored: every color other than exact white is opaque, e.g. {0xFF,
        // 0xFF, 0xFE} gives 255.
        return 255;
    }

    @Override
    public int getRGB(Object pInData) {
        int lRGB = mOpaqueColorModel.getRGB(pInData);
        // The opaque model always reports alpha 255, so exact white is turned into 0x00FFFFFF to
        // agree with the zero alpha from getAlpha.
        if (lRGB == 0xffffffff)
            return 0xffffff;
        else
            return lRGB;
    }

    @Override
    public int[] getComponents(int pPixel, int[] pComponents, int pOffset) {
        int lNumComponents = getNumComponents();
        int[] lBuffer = pComponents;
        if (lBuffer == null)
            lBuffer = new int[pOffset + lNumComponents];

        lBuffer[pOffset] = (pPixel >>> 16) & 0xff;
        lBuffer[pOffset + 1] = (pPixel >>> 8) & 0xff;
        lBuffer[pOffset + 2] = pPixel & 0xff;
        // Alpha is recomputed from the color through getAlpha, so the pixel's top byte has no
        // effect here.
        lBuffer[pOffset + 3] = getAlpha(pPixel);

        return lBuffer;
    }

    @Override
    public int[] getComponents(Object pPixel, int[] pComponents, int pOffset) {
        int lNumComponents = getNumComponents();
        int[] lBuffer = pComponents;
        if (lBuffer == null)
            lBuffer = new int[pOffset + lNumComponents];

        // Only the first three bytes are read as color; alpha again comes from getAlpha, not from
        // a fourth byte.
        byte[] lData = (byte[]) pPixel;
        lBuffer[pOffset] = lData[0] & 0xff;
        lBuffer[pOffset + 1] = lData[1] & 0xff;
        lBuffer[pOffset + 2] = lData[2] & 0xff;
        lBuffer[pOffset + 3] = getAlpha(pPixel);

        return lBuffer;
    }

    @Override
    public WritableRaster createCompatibleWritableRaster(int pWidth, int pHeight) {
        // Rasters hold only color bands as the opaque model lays them out; transparency exists
        // solely through getAlpha and getRGB.
        return mOpaqueColorModel.createCompatibleWritableRaster(pWidth, pHeight);
    }

    @Override
    public SampleModel createCompatibleSampleModel(int pWidth, int pHeight) {
        return mOpaqueColorModel.createCompatibleSampleModel(pWidth, pHeight);
    }

    @Override
    public boolean isCompatibleSampleModel(SampleModel pSampleModel) {
        return mOpaqueColorModel.isCompatibleSampleModel(pSampleModel);
    }

    @Override
    public boolean isCompatibleRaster(Raster pRaster) {
        return mOpaqueColorModel.isCompatibleRaster(pRaster);
    }

}
