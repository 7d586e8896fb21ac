/*
 * Models a single gray or bi-level component stored as 1, 2, 4 or 8 bits per pixel, packed several
 * to a byte. The pixel value is itself the unnormalized component, so getComponents and
 * getDataElement only mask it. The constructor converts each possible value once into an opaque
 * 0xAARRGGBB entry that backs every RGB getter.
 */
package de.dorrevia.mtext.afpbox.color.awt;

import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Replaces {@link IndexColorModel} for the case 1/2/4/8 bits per pixel with a single (gray/bi-level) component.
 */
public final class MultiPixelPackedSingleComponentColorModel extends ColorModel {
	private final int mPixelMask;
	private final int[] mRGBs;

	/**
	 * @param colorSpace color space of a singleton component
	 * @param numBitsPerPixel number of bits per pixel; must be a divisor of 8
	 */
	public MultiPixelPackedSingleComponentColorModel(ColorSpace colorSpace, int numBitsPerPixel) {
		super(numBitsPerPixel, new int[] { numBitsPerPixel }, colorSpace, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);

		// Only 1, 2, 4 and 8 pass, so a pixel never straddles a byte; 3 or 5 are rejected.
		if (8 % numBitsPerPixel != 0)
			throw new IllegalArgumentException(String.format("Invalid bits per pixel in %s (%s).", MultiPixelPackedSingleComponentColorModel.class.getSimpleName(), numBitsPerPixel));

		final int lutSize = 1 << numBitsPerPixel;
		mPixelMask = lutSize - 1;
		mRGBs = new int[lutSize];

		final int[] unnormalizedComponents = new int[1];
		final float[] normalizedComponents = new float[1];

		for (int pixel = 0; pixel < lutSize; ++pixel) {
			unnormalizedComponents[0] = pixel;

			// Spreads the levels evenly over 0..1, e.g. with 2 bits pixel 2 becomes 2/3, while 0
			// and the top value give the ends.
			normalizedComponents[0] = (float) unnormalizedComponents[0] / mPixelMask;
			final float[] rgb = colorSpace.toRGB(normalizedComponents);
			// Rounded and clamped because toRGB may return values slightly outside 0..1.
			final int r = Math.max(0, Math.min(0xFF, Math.round(rgb[0] * 0xFF)));
			final int g = Math.max(0, Math.min(0xFF, Math.round(rgb[1] * 0xFF)));
			final int b = Math.max(0, Math.min(0xFF, Math.round(rgb[2] * 0xFF)));
			final int a = 0xFF;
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
		// The base-class float overload scales the normalized value by 2^bits - 1 and ends in
		// getDataElement, which masks it into range.
		final float[] rgbFloats = { ((rgb >>> 16) & 0xff) / 255f, ((rgb >>> 8) & 0xff) / 255f, (rgb & 0xff) / 255f };
		final float[] normalizedColorComponents = getColorSpace().fromRGB(rgbFloats);
		return getDataElements(normalizedColorComponents, 0, pixel);
	}

	@Override
	public int[] getComponents(int pixel, int[] components, int offset) {
		if (components == null)
			components = new int[offset + 1];

		// index values represent the unnormalized component itself
		components[offset] = pixel & mPixelMask;
		return components;
	}

	@Override
	public int[] getComponents(Object pixel, int[] components, int offset) {
		// A sign-extended byte is harmless since the mask keeps only the low pixel_bits bits, e.g.
		// -1 with 2 bits gives 3.
		final int pixelInt = ((byte[]) pixel)[0];
		return getComponents(pixelInt, components, offset);
	}

	@Override
	public int getDataElement(int[] components, int offset) {
		// index values represent the unnormalized component itself
		return components[offset] & mPixelMask;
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

	@Override
	public SampleModel createCompatibleSampleModel(int w, int h) {
		// Packs pixel_bits per sample, e.g. eight 1-bit pixels per byte.
		return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, pixel_bits);
	}

	/**
	 * Requires the exact sample size, so a raster with wider samples is refused.
	 */
	@Override
	public boolean isCompatibleSampleModel(SampleModel sm) {
		return sm instanceof MultiPixelPackedSampleModel && sm.getTransferType() == transferType &&
			sm.getNumBands() == 1 && sm.getSampleSize(0) == pixel_bits;
	}
}
