/*
 * Singleton one-component gray ColorSpace. Gray maps to RGB by copying the value into all three
 * channels, RGB maps back with luma weights 0.299/0.587/0.114, and CIEXYZ conversions pass through
 * RGB using the built-in CIEXYZ space.
 */
package de.dorrevia.imagedebugger;

import java.awt.color.ColorSpace;

/**
 * Helper class which maps a non-profile based gray channel to the
 * sRGB color space.
 */
public class ColorSpaceDeviceGray extends ColorSpace {
	final private static ColorSpaceDeviceGray INSTANCE = new ColorSpaceDeviceGray();
	final private static ColorSpace mCIEXYZ = getInstance(CS_CIEXYZ);

	public static final ColorSpaceDeviceGray getInstance() {
		return INSTANCE;
	}

	private ColorSpaceDeviceGray() {
		super(TYPE_GRAY, 1);
	}

	@Override
	public float[] toRGB(float[] colorvalue) {
		// Only the top is clamped: 1.5 becomes 1.0, but a negative value passes through unchanged.
		float v = Math.min(1.0f, colorvalue[0]);
		return new float[] { v, v, v };
	}

	@Override
	public float[] fromRGB(float[] rgbvalue) {
		return new float[] { rgbvalue[0] * 0.299f + rgbvalue[1] * 0.587f + rgbvalue[2] * 0.114f };
	}

	@Override
	public float[] toCIEXYZ(float[] colorvalue) {
		return mCIEXYZ.fromRGB(toRGB(colorvalue));
	}

	@Override
	public float[] fromCIEXYZ(float[] colorvalue) {
		return fromRGB(mCIEXYZ.toRGB(colorvalue));
	}
}
