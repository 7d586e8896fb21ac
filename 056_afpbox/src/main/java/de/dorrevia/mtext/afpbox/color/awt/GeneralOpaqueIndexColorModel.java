/*
 * Maps pixel indices to colors through a fixed palette whose entries are component tuples in any
 * ColorSpace, each component 8 bits wide. The constructor checks the palette against the pixel
 * size and converts each entry once into an opaque 0xAARRGGBB value, so every RGB getter is a
 * masked table lookup. Writing goes the other way: an RGB value is converted into the color space,
 * scaled to unnormalized components by the base class, and mapped to the palette entry with the
 * nearest luma-weighted RGB distance.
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
 * A color model that serves as replacement for {@link IndexColorModel} to support
 * arbitrary {@link ColorSpace}s instead of supporting RGB only.
 * 
 */
public final class GeneralOpaqueIndexColorModel extends ColorModel {
	/**
	 * Folds any pixel value into the palette range, e.g. bits 4 gives 15, so pixel 0x13 reads
	 * entry 3; with 8 bits it also turns a sign-extended byte such as -16 back into 240.
	 */
	private final int mPixelMask;

	/** contains RGB values as 0xAARRGGBB */
	private final int mRGBs[];
	/**
	 * Kept as given, not copied, so later changes by the caller show up in getComponents but not
	 * in mRGBs, which is filled only once.
	 */
	private final int mUnnormalizedComponents[][];

	public GeneralOpaqueIndexColorModel(ColorSpace colorSpace, int bits, int[][] unnormalizedComponents) {
		super(bits, makeBits(colorSpace), colorSpace, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);

		final int lutSize = 1 << bits;
		mPixelMask = lutSize - 1;

		// The palette needs exactly 2^bits rows, e.g. 16 for 4-bit pixels, so each masked pixel
		// value has an entry.
		if (unnormalizedComponents.length != lutSize)
			throw new IllegalArgumentException(String.format("Number of colors in palette (%s) does not match pixel size (%s).", unnormalizedComponents.length, bits));

		mUnnormalizedComponents = unnormalizedComponents;

		final int numColorComponents = getNumColorComponents();
		mRGBs = new int[lutSize];

		for (int index = 0; index < lutSize; ++index) {
			if (unnormalizedComponents[index].length != numColorComponents)
				throw new IllegalArgumentException(String.format("Invalid number of components for index %s. Expected %s components but %s found.", index,
						numColorComponents, unnormalizedComponents[index].length));

			mRGBs[index] = unnormalizedComponentsToRGB(mUnnormalizedComponents[index]);
		}
	}

	private static int[] makeBits(ColorSpace colorSpace) {
		final int numComponents = colorSpace.getNumComponents();
		final int[] result = new int[numComponents];
		Arrays.fill(result, 8);
		return result;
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
		// Alpha is ignored; the normalized result goes to the base-class float overload, which
		// scales it to 0..255 components and ends in getDataElements(int[], int, Object) below.
		final float[] rgbFloats = { ((rgb >>> 16) & 0xff) / 255f, ((rgb >>> 8) & 0xff) / 255f, (rgb & 0xff) / 255f };
		final float[] normalizedColorComponents = getColorSpace().fromRGB(rgbFloats);
		return getDataElements(normalizedColorComponents, 0, pixel);
	}

	@Override
	public int[] getComponents(int pixel, int[] components, int offset) {
		final int numComponents = getNumComponents();
		if (components == null)
			components = new int[offset + numComponents];

		// palette entries hold the unnormalized components
		System.arraycopy(mUnnormalizedComponents[pixel & mPixelMask], 0, components, offset, numComponents);
		return components;
	}

	@Override
	public int[] getComponents(Object pixel, int[] components, int offset) {
		// The byte is sign-extended here; the mask in getComponents(int, ...) restores the
		// unsigned index.
		final int pixelInt = ((byte[]) pixel)[0];
		return getComponents(pixelInt, components, offset);
	}

	@Override
	public int getDataElement(int[] components, int offset) {
		// due to the small size of the palette, search takes a reasonable amount of time

		final int rgb = unnormalizedComponentsToRGB(components);
		final int r = (rgb >> 16) & 0xFF;
		final int g = (rgb >>  8) & 0xFF;
		final int b = (rgb >>  0) & 0xFF;

		int nearestIndex = 0;
		int nearestDistance2 = Integer.MAX_VALUE;

		for (int index = 0; index < mUnnormalizedComponents.length; ++index) {
			final int lutRGB = mRGBs[index];
			final int lutR = (lutRGB >> 16) & 0xFF;
			final int lutG = (lutRGB >>  8) & 0xFF;
			final int lutB = (lutRGB >>  0) & 0xFF;

			final int diffR = r - lutR;
			final int diffG = g - lutG;
			final int diffB = b - lutB;

			// Squared distance weighted by the luma coefficients 0.299, 0.587 and 0.114 times
			// 1000; the largest value, 1000 * 255 * 255 = 65,025,000, fits in an int.
			final int distance2 = 299 * diffR * diffR + 587 * diffG * diffG + 114 * diffB * diffB;

			// Strict comparison keeps the lowest index among equally near entries; an exact match
			// gives distance 0.
			if (distance2 < nearestDistance2) {
				nearestIndex = index;
				nearestDistance2 = distance2;
			}
		}
		return nearestIndex;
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
		return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, pixel_bits);
	}

	@Override
	public boolean isCompatibleSampleModel(SampleModel sm) {
		// Accepts packed and one-byte-per-pixel layouts alike, as long as there is a single byte
		// band; the sample size is not checked.
		return (sm instanceof ComponentSampleModel || sm instanceof MultiPixelPackedSampleModel) && sm.getTransferType() == transferType && sm.getNumBands() == 1;
	}

	/**
	 * Converts unnormalized components to RGB value.
	 * @param components unnormalized components
	 * @return RGB value as 0xAARRGGBB
	 */
	private int unnormalizedComponentsToRGB(int[] components) {
		// Divides by 255 to match the 8 bits per component declared through makeBits.
		final float[] normalizedComponents = new float[components.length];

		for (int i = 0; i < components.length; ++i)
			normalizedComponents[i] = components[i] / 255f;

		final float[] rgbFloatArray = getColorSpace().toRGB(normalizedComponents);
		// toRGB may return values outside 0..1, so each channel is rounded and clamped, e.g. 1.02
		// gives 260 and then 255.
		final int r = Math.max(0, Math.min(0xFF, Math.round(rgbFloatArray[0] * 0xFF)));
		final int g = Math.max(0, Math.min(0xFF, Math.round(rgbFloatArray[1] * 0xFF)));
		final int b = Math.max(0, Math.min(0xFF, Math.round(rgbFloatArray[2] * 0xFF)));
		final int a = 0xFF;
		return a << 24 | r << 16 | g << 8 | b;
	}
}
