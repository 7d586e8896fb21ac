/*
 * Color model in which each color component, plus an optional trailing alpha, is one bit of the
 * pixel, the first component in the highest bit. The constructor enumerates every bit pattern,
 * converts the color bits to an RGB table and takes alpha from the lowest bit, so the RGB getters
 * are lookups. getComponents and getDataElement translate between pixel and bits directly, and
 * writing an RGB value thresholds its color-space components into bits.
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
 * Model for bi-level or multi-component threshold images.
 */
public final class ThresholdColorModel extends ColorModel {
	private static int[] makeBits(ColorSpace colorSpace, boolean hasAlpha) {
		final int numBits = makeNumBits(colorSpace, hasAlpha);
		final int[] result = new int[numBits];
		Arrays.fill(result, 1);
		return result;
	}

	private static int makeNumBits(ColorSpace colorSpace, boolean hasAlpha) {
		// One bit per color component plus one for alpha, e.g. 4 for a four-component space
		// without alpha.
		return colorSpace.getNumComponents() + (hasAlpha ? 1 : 0);
	}

	private final int mPixelMask;

	/**
	 * Contains RGB values as 0xAARRGGBB.
	 * LUT with 2^n values is created where n = {@link #pixel_bits}.
	 */
	private final int[] mRGBs;

	/**
	 * Auxiliary member for converting pixel value to components in this
	 * class' own decomposition (as opposed to {@link #mRGBs}).
	 */
	private final int[][] mUnnormalizedComponents;

	/**
	 * @param colorSpace color space; number of components determine number of pixel bits while
	 *   each component represents one bit
	 */
	public ThresholdColorModel(ColorSpace colorSpace, boolean hasAlpha) {
		// Alpha is either fully on or off, hence BITMASK transparency when it is present.
		super(makeNumBits(colorSpace, hasAlpha), makeBits(colorSpace, hasAlpha), colorSpace, hasAlpha, false, hasAlpha ? BITMASK : OPAQUE, DataBuffer.TYPE_BYTE);

		final int mLUTSize = 1 << pixel_bits;
		mPixelMask = mLUTSize - 1;

		final int numColorComponents = getNumColorComponents();
		mRGBs = new int[mLUTSize];
		mUnnormalizedComponents = new int[mLUTSize][pixel_bits];
		final float[] normalizedComponents = new float[pixel_bits];

		for (int pixel = 0; pixel < mLUTSize; ++pixel) {
			// Component i gets bit 1 << (pixel_bits - 1 - i); with 4 bits, pixel 10 (binary 1010)
			// gives components 1, 0, 1, 0.
			int i = pixel_bits - 1;
			for (int bit = 1; i >= 0; --i, bit <<= 1) {
				mUnnormalizedComponents[pixel][i] = (pixel & bit) != 0 ? 1 : 0;
				normalizedComponents[i] = mUnnormalizedComponents[pixel][i];
			}

			// Drops the alpha slot, because the color space takes only its color components.
			final float[] rgb = colorSpace.toRGB(Arrays.copyOf(normalizedComponents, numColorComponents));
			final int r = Math.max(0, Math.min(0xFF, Math.round(rgb[0] * 0xFF)));
			final int g = Math.max(0, Math.min(0xFF, Math.round(rgb[1] * 0xFF)));
			final int b = Math.max(0, Math.min(0xFF, Math.round(rgb[2] * 0xFF)));
			// With alpha, pixel bit 0 decides it: set gives 255, clear gives fully transparent.
			final int a = hasAlpha ? mUnnormalizedComponents[pixel][pixel_bits - 1] * 0xFF : 0xFF;
			mRGBs[pixel] = a << 24 | r << 16 | g << 8 | b;
		}
	}

	@Override
	public int getRed(int pixel) {
		return (mRGBs[pixel & mPixelMask] >>> 16) & 0xff;
	}

	@Override
	public int getGreen(int pixel) {
		return (mRGBs[pixel & mPixelMask] >>> 8) & 0xff;
	}

	@Override
	public int getBlue(int pixel) {
		return mRGBs[pixel & mPixelMask] & 0xff;
	}

	@Override
	public int getAlpha(int pixel) {
		return (mRGBs[pixel & mPixelMask] >>> 24) & 0xff;
	}

	@Override
	public int getRGB(int pixel) {
		return mRGBs[pixel & mPixelMask];
	}

	@Override
	public int getRGB(Object inData) {
		return getRGB(ByteArrayUtil.getByte((byte[])inData, 0));
	}

	@Override
	public Object getDataElements(int rgb, Object pixel) {
		final float[] rgbFloats = { ((rgb >>> 16) & 0xff) / 255f, ((rgb >>> 8) & 0xff) / 255f, (rgb & 0xff) / 255f };
		final float[] normalizedColorComponents = getColorSpace().fromRGB(rgbFloats);
		// copyOf pads the color components with a zero alpha slot, filled from the RGB alpha when
		// present; the base-class float overload then scales each value to its 1-bit range before
		// getDataElement.
		final float[] normalizedComponents = Arrays.copyOf(normalizedColorComponents, pixel_bits);
		if (hasAlpha()) {
			final float alpha = ((rgb >>> 24) & 0xff) / 255f;
			normalizedComponents[pixel_bits - 1] = alpha;
		}
		return getDataElements(normalizedComponents, 0, pixel);
	}

	@Override
	public int[] getComponents(int pixel, int[] components, int offset) {
		if (components == null)
			components = new int[offset + getNumComponents()];

		int i = pixel_bits - 1;
		for (int bit = 1; i >= 0; --i, bit <<= 1)
			components[offset + i] = (pixel & bit) != 0 ? 1 : 0;

		return components;
	}

	@Override
	public int[] getComponents(Object pixel, int[] components, int offset) {
		// Sign extension does not matter, as getComponents(int, ...) tests only the low pixel_bits
		// bits.
		final int pixelInt = ((byte[]) pixel)[0];
		return getComponents(pixelInt, components, offset);
	}

	@Override
	public int getDataElement(int[] components, int offset) {
		int result = 0;

		int i = pixel_bits - 1;
		for (int bit = 1; i >= 0; --i, bit <<= 1) {
			// Any positive component sets its bit, so values above 1 still count as one bit.
			if (components[offset + i] > 0)
				result |= bit;
		}

		return result;
	}

	@Override
	public Object getDataElements(int[] components, int offset, Object data) {
		if (data == null)
			data = new byte[1];

		((byte[]) data)[0] = (byte) getDataElement(components, offset);
		return data;
	}

	@Override
	public WritableRaster createCompatibleWritableRaster(int w, int h) {
		return Raster.createWritableRaster(createCompatibleSampleModel(w, h), null);
	}

	@Override
	public boolean isCompatibleRaster(Raster raster) {
		return isCompatibleSampleModel(raster.getSampleModel());
	}

	/**
	 * Rounds the pixel size up to a packed sample size, e.g. 3 bits use 4-bit samples; 5 to 8 bits
	 * take a whole byte per pixel.
	 */
	@Override
	public SampleModel createCompatibleSampleModel(int w, int h) {
		// bi-level or n bits per pixel
		if (pixel_bits <= 1)
            return new MultiPixelPackedSampleModel( DataBuffer.TYPE_BYTE, w, h, 1);
		else if (pixel_bits <= 2)
            return new MultiPixelPackedSampleModel( DataBuffer.TYPE_BYTE, w, h, 2);
		else if (pixel_bits <= 4)
            return new MultiPixelPackedSampleModel( DataBuffer.TYPE_BYTE, w, h, 4);
		else if (pixel_bits <= 8)
            return new ComponentSampleModel(DataBuffer.TYPE_BYTE, w, h, 1, w, new int[1]);
        else
            throw new UnsupportedOperationException( "This method is not supported for pixel bits > 8");
	}

	@Override
	public boolean isCompatibleSampleModel(SampleModel sm) {
		// Accepts any one-band byte layout whose samples hold at least pixel_bits bits, which
		// covers both shapes createCompatibleSampleModel produces.
		return (sm instanceof ComponentSampleModel || sm instanceof MultiPixelPackedSampleModel) &&
			sm.getTransferType() == transferType && sm.getNumBands() == 1 && sm.getSampleSize(0) >= pixel_bits;
	}
}
