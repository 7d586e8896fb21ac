/*
 * Converts between RGB and luma/chroma with the JFIF formulas, storing both chroma values shifted
 * by 0.5 into 0..1. The two shared instances differ only in which of positions 1 and 2 holds Cr.
 * CIEXYZ conversions go through sRGB.
 */
package de.dorrevia.mtext.afpbox.color.awt;

import java.awt.color.ColorSpace;

/**
 * YCrCb color space based on algorithm described in JPEG File Interchange Format.
 * Both chroma components are shifted by 0.5 so that they lie in the range 0 .. 1;
 * the component order is selected by {@link #YCrCb} or {@link #YCbCr}.
 */
public final class YCCColorSpace extends ColorSpace {
	private static final long serialVersionUID = 1L;

	public static final ColorSpace YCrCb = new YCCColorSpace(1, 2);

	public static final ColorSpace YCbCr = new YCCColorSpace(2, 1);

	private static final ColorSpace COLOR_SPACE_sRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

	private final int mIndexCr;
	private final int mIndexCb;

	private YCCColorSpace(int indexCr, int indexCb) {
		super(ColorSpace.TYPE_3CLR, 3);
		mIndexCr = indexCr;
		mIndexCb = indexCb;
	}

	@Override
	public float[] toRGB(float[] colorvalue) {
		float y = colorvalue[0];
		// Undoes the 0.5 shift, so y 0.5 with both stored chroma values at 0.5 gives gray 0.5;
		// results are not clamped here.
		float cr = colorvalue[mIndexCr] - 0.5f;
		float cb = colorvalue[mIndexCb] - 0.5f;

		float r = y + 1.402f * cr;
		float g = y - 0.34414f * cb - 0.71414f * cr;
		float b = y + 1.772f * cb;

		return new float[] { r, g, b };
	}

	@Override
	public float[] fromRGB(float[] rgbvalue) {
		float r = rgbvalue[0];
		float g = rgbvalue[1];
		float b = rgbvalue[2];

		float y  =  0.299f       * r +  0.587f       * g +  0.114f       * b;
		// For white, cr = 0.5 - 0.418688 - 0.081312 = 0, stored as 0.5.
		float cr =  0.5f         * r -  0.418688f    * g -  0.081312f    * b;
		float cb = -0.168736f    * r -  0.331264f    * g +  0.5f         * b;

		float[] result = new float[3];
		result[0] = y;
		result[mIndexCr] = cr + 0.5f;
		result[mIndexCb] = cb + 0.5f;
		return result;
	}

	@Override
	public float[] toCIEXYZ(float[] colorvalue) {
		return COLOR_SPACE_sRGB.toCIEXYZ(toRGB(colorvalue));
	}

	@Override
	public float[] fromCIEXYZ(float[] colorvalue) {
		return fromRGB(COLOR_SPACE_sRGB.fromCIEXYZ(colorvalue));
	}

	@Override
	public String toString() {
		String[] componentNames = new String[3];
		componentNames[0] = "Y";
		componentNames[mIndexCr] = "Cr";
		componentNames[mIndexCb] = "Cb";
		// Names the components in stored order, giving "YCrCb" or "YCbCr".
		return componentNames[0] + componentNames[1] + componentNames[2];
	}
}
