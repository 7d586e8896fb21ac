/*
 * A color model for byte images in which every color component, and alpha if present, takes
 * exactly one bit of the pixel value. The constructor expands every possible pixel value into a
 * lookup table of packed ARGB colors, and the color getters only mask the pixel and read that
 * table. The component conversion methods pack and unpack bits so that component 0 sits in the
 * highest pixel bit and the last component, alpha when present, in bit 0. Sample models are chosen
 * from the pixel width: packed for up to 4 bits, one byte per pixel up to 8.
 */
package de.dorrevia.mtext.afpbox.color.awt;

import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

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
 * A very simple color model for bit threshold images. Each source component is assumed to represent a color component, except
 * if the color model has alpha, the last bit is an alpha value.
 */
@SuppressWarnings("javadoc")
public final class ThresholdColorModel extends ColorModel {
    /**
     * Equals table size minus one, so any pixel value indexes the table; with 3 bits the mask is 7
     * and pixel 9 reads entry 1.
     */
    private final int mPixelMask;

    /**
     * Packed ARGB color for every pixel value, indexed by that value.
     */
    private final int mRGBs[];
    /**
     * For every pixel value, each component as 0 or 1 in component order.
     */
    private final int mUnnormalizedComponents[][];

    public ThresholdColorModel(ColorSpace colorSpace, boolean hasAlpha) {
        super(makeNumBits(colorSpace, hasAlpha), makeBits(colorSpace, hasAlpha), colorSpace, hasAlpha, false, hasAlpha ? BITMASK
            : OPAQUE, DataBuffer.TYPE_BYTE);
        // One table entry per pixel value, e.g. 8 entries for a 3-component space without alpha.
        int mLUTSize = 1 << pixel_bits;
        mPixelMask = mLUTSize - 1;
        int numColorComponents = getNumColorComponents();
        mRGBs = new int[mLUTSize];
        mUnnormalizedComponents = new int[mLUTSize][pixel_bits];
        float normalizedComponents[] = new float[pixel_bits];
        for (int pixel = 0; pixel < mLUTSize; pixel++) {
            // Walks components from last to first while the bit mask grows, so for 3 bits pixel 4
            // (binary 100) sets only component 0.
            int i = pixel_bits - 1;
            int bit = 1;
            while (i >= 0) {
                mUnnormalizedComponents[pixel][i] = (pixel & bit) != 0 ? 1 : 0;
                normalizedComponents[i] = mUnnormalizedComponents[pixel][i];
                i--;
                bit <<= 1;
            }
            // convert normalized components to colors
            float[] rgb = colorSpace.toRGB(Arrays.copyOf(normalizedComponents, numColorComponents));
            // toRGB gives floats; scaling by 255, rounding and clamping keeps each channel within
            // 0..255.
            int r = Math.max(0, Math.min(255, Math.round(rgb[0] * 255)));
            int g = Math.max(0, Math.min(255, Math.round(rgb[1] * 255)));
            int b = Math.max(0, Math.min(255, Math.round(rgb[2] * 255)));
            // Alpha is the last component, i.e. bit 0; a set bit gives 255, a clear bit 0.
            int a = hasAlpha ? mUnnormalizedComponents[pixel][pixel_bits - 1] * 255 : 255;
            this.mRGBs[pixel] = a << 24 | r << 16 | g << 8 | b;
        }
    }

    /**
     * Static because the superclass constructor needs the per-component sizes before any field
     * exists; every component gets exactly one bit.
     */
    private static int[] makeBits(ColorSpace colorSpace, boolean hasAlpha) {
        int numBits = makeNumBits(colorSpace, hasAlpha);
        int[] result = new int[numBits];
        Arrays.fill(result, 1);
        return result;
    }

    /**
     * Pixel width equals the color space's component count plus one bit for alpha.
     */
    private static int makeNumBits(ColorSpace colorSpace, boolean hasAlpha) {
        return colorSpace.getNumComponents() + (hasAlpha ? 1 : 0);
    }

    @Override
    public int getRed(int pixel) {
        return this.mRGBs[pixel & mPixelMask] >>> 16 & 0xFF;
    }

    @Override
    public int getGreen(int pixel) {
        return this.mRGBs[pixel & mPixelMask] >>> 8 & 0xFF;
    }

    @Override
    public int getBlue(int pixel) {
        return this.mRGBs[pixel & mPixelMask] & 0xFF;
    }

    @Override
    public int getAlpha(int pixel) {
        return this.mRGBs[pixel & mPixelMask] >>> 24 & 0xFF;
    }

    @Override
    public int getRGB(int pixel) {
        return this.mRGBs[pixel & mPixelMask];
    }

    @Override
    public int getRGB(Object inData) {
        return getRGB(ByteArrayUtil.getByte((byte[]) inData, 0));
    }

    @Override
    public Object getDataElements(int rgb, Object pixel) {
        // Channels are normalized to 0..1 and mapped into the color space; copyOf pads with zeros
        // up to pixel_bits so the alpha slot exists.
        float[] rgbFloats = new float[] { (rgb >>> 16 & 0xFF) / 255.0f, (rgb >>> 8 & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f };
        float[] normalizedColorComponents = getColorSpace().fromRGB(rgbFloats);
        float[] normalizedComponents = Arrays.copyOf(normalizedColorComponents, pixel_bits);
        if (hasAlpha()) {
            float alpha = (rgb >>> 24 & 0xFF) / 255.0f;
            normalizedComponents[pixel_bits - 1] = alpha;
        }
        // The inherited float overload turns the normalized values into integer components and
        // passes them to getDataElements(int[], int, Object), which sets a bit only for values
        // above zero.
        return getDataElements(normalizedComponents, 0, pixel);
    }

    /*
     * @see java.awt.image.ColorModel#getComponents(int, int[], int)
     */
    @Override
    public int[] getComponents(int pixel, int[] components, int offset) {
        // A null array is allocated just large enough for offset plus all components.
        if (components == null) {
            components = new int[offset + getNumComponents()];
        }
        int i = pixel_bits - 1;
        int bit = 1;
        while (i >= 0) {
            components[offset + i] = (pixel & bit) != 0 ? 1 : 0;
            i--;
            bit <<= 1;
        }
        return components;
    }

    /*
     * @see java.awt.image.ColorModel#getComponents(java.lang.Object, int[], int)
     */
    @Override
    public int[] getComponents(Object pixel, int[] components, int offset) {
        // The byte is sign-extended, but only the lowest pixel_bits bits are read afterwards, so
        // the extra high bits have no effect.
        int pixelInt = ((byte[]) pixel)[0];
        return getComponents(pixelInt, components, offset);
    }

    /*
     * @see java.awt.image.ColorModel#getDataElement(int[], int)
     */
    @Override
    public int getDataElement(int[] components, int offset) {
        int result = 0;
        int i = pixel_bits - 1;
        int bit = 1;
        while (i >= 0) {
            // Any positive component sets its bit; zero or negative leaves it clear.
            if (components[offset + i] > 0) {
                result |= bit;
            }
            i--;
            bit <<= 1;
        }
        return result;
    }

    /*
     * @see java.awt.image.ColorModel#getDataElements(int[], int, java.lang.Object)
     */
    @Override
    public Object getDataElements(int[] components, int offset, Object obj) {
        if (obj == null) {
            obj = new byte[1];
        }
        ((byte[]) obj)[0] = (byte) getDataElement(components, offset);
        return obj;
    }

    @Override
    public WritableRaster createCompatibleWritableRaster(int w, int h) {
        return Raster.createWritableRaster(createCompatibleSampleModel(w, h), null);
    }

    @Override
    public boolean isCompatibleRaster(Raster raster) {
        return isCompatibleSampleModel(raster.getSampleModel());
    }

    /*
     * @see java.awt.image.ColorModel#createCompatibleSampleModel(int, int)
     */
    @Override
    public SampleModel createCompatibleSampleModel(int w, int h) {
        // The pixel width is rounded up to a packable size, e.g. 3 bits use 4-bit packing and 5
        // bits a whole byte per pixel.
        if (pixel_bits <= 1) {
            return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, 1);
        }
        else if (pixel_bits <= 2) {
            return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, 2);
        }
        else if (pixel_bits <= 4) {
            return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, 4);
        }
        else if (pixel_bits <= 8) {
            return new ComponentSampleModel(DataBuffer.TYPE_BYTE, w, h, 1, w, new int[1]);
        }
        throw new UnsupportedOperationException("This method is not supported for pixel bits > 8");
    }

    /*
     * @see java.awt.image.ColorModel#isCompatibleSampleModel(java.awt.image.SampleModel)
     */
    @Override
    public boolean isCompatibleSampleModel(SampleModel sm) {
        // accept any sample model that has TransferType==DataBuffer.TYPE_BYTE and has 1 band with a sample size >= pixel_bits
        if (((sm instanceof ComponentSampleModel) || (sm instanceof MultiPixelPackedSampleModel)) && sm.getTransferType() == transferType
            && sm.getNumBands() == 1 && sm.getSampleSize(0) >= pixel_bits) {
            return true;
        }
        else {
            return false;
        }
    }
}
