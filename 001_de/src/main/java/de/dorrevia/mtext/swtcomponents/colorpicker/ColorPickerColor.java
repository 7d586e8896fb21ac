package de.dorrevia.mtext.swtcomponents.colorpicker;

import java.awt.Color;

/**
 * Holds one color in RGB, CMYK and HSB at the same time. mType records the space it was built
 * from, and toString uses it to decide what to print. Alpha is stored exactly as passed, without
 * clamping.
 */
public class ColorPickerColor {

	public enum ReturnType {
		RGB, CMYK, HSB, DEFAULT, NONE
	}

	private String mName;
	private int[] mRgbArray;
	private float[] mCmykArray;
	private float[] mHsbArray;
	private ReturnType mType;
	private Integer mAlpha;

	public ColorPickerColor(int red, int green, int blue) {
		this(red, green, blue, 255);
	}

	/**
	 * Instantiates a new customized color model in RGB (Red, Green, Blue) color
	 * space
	 * 
	 * @param red
	 *            from 0 to 255
	 * @param green
	 *            from 0 to 255
	 * @param blue
	 *            from 0 to 255
	 * @param alpha
	 *            from 0 to 255
	 */
	public ColorPickerColor(int red, int green, int blue, int alpha) {

		mRgbArray = new int[3];
		mType = ReturnType.RGB;
		mAlpha = alpha;

		// Clamp values to the valid range
		mRgbArray[0] = Math.max(0, Math.min(255, red));
		mRgbArray[1] = Math.max(0, Math.min(255, green));
		mRgbArray[2] = Math.max(0, Math.min(255, blue));

		// CMYK and HSB are both derived from the clamped RGB values, so the three arrays always
		// describe the same color.
		mCmykArray = fromRgbToCmyk(mRgbArray);
		mHsbArray = java.awt.Color.RGBtoHSB(mRgbArray[0], mRgbArray[1],
				mRgbArray[2], null);
	}

	public ColorPickerColor(float cyan, float magenta, float yellow, float black) {
		this(cyan, magenta, yellow, black, 255);
	}

	/**
	 * Creates a new customized color model in CMYK (Cyan, Magenta, Yellow,
	 * Black) color space
	 * 
	 * @param cyan
	 *            from 0.0f to 1.0f
	 * @param magenta
	 *            from 0.0f to 1.0f
	 * @param yellow
	 *            from 0.0f to 1.0f
	 * @param black
	 *            from 0.0f to 1.0f
	 * @param alpha
	 *            from 0 to 255
	 */
	public ColorPickerColor(float cyan, float magenta, float yellow,
			float black, int alpha) {

		mCmykArray = new float[4];
		mType = ReturnType.CMYK;
		mAlpha = alpha;

		// Clamp values to the valid range
		mCmykArray[0] = Math.max(0f, Math.min(1f, cyan));
		mCmykArray[1] = Math.max(0f, Math.min(1f, magenta));
		mCmykArray[2] = Math.max(0f, Math.min(1f, yellow));
		mCmykArray[3] = Math.max(0f, Math.min(1f, black));

		// Converting to RGB truncates. For example, C=0.5 with K=0 gives 127.5, which becomes 127.
		mRgbArray = fromCmykToRgb(mCmykArray);
		mHsbArray = java.awt.Color.RGBtoHSB(mRgbArray[0], mRgbArray[1],
				mRgbArray[2], null);
	}

	public ColorPickerColor(float hue, float saturation, float brightness) {
		this(hue, saturation, brightness, 255);
	}

	/**
	 * Creates a new customized color model in HSB (Hue, Saturation,
	 * Brightness/Lightness) color space
	 * 
	 * @param hue
	 *            from 0.0f to 1.0f
	 * @param saturation
	 *            from 0.0f to 1.0f
	 * @param brightness
	 *            or lightness from 0.0f to 1.0f
	 * @param alpha
	 *            from 0 to 255
	 */
	public ColorPickerColor(float hue, float saturation, float brightness, int alpha) {

		mHsbArray = new float[4];
		mType = ReturnType.HSB;
		mAlpha = alpha;

		// Clamp values to the valid range
		mHsbArray[0] = Math.max(0f, Math.min(1f, hue));
		mHsbArray[1] = Math.max(0f, Math.min(1f, saturation));
		mHsbArray[2] = Math.max(0f, Math.min(1f, brightness));

		Color color = Color.getHSBColor(mHsbArray[0], mHsbArray[1], mHsbArray[2]);

		// RGB comes from AWT's HSB conversion, and CMYK is then derived from that RGB.
		mRgbArray = new int[3];
		mRgbArray[0] = color.getRed();
		mRgbArray[1] = color.getGreen();
		mRgbArray[2] = color.getBlue();

		mCmykArray = fromRgbToCmyk(mRgbArray);
	}

	public ColorPickerColor(ColorPickerColor cloneModel) {
		this(cloneModel, cloneModel.mAlpha);
	}

	/**
	 * Rebuilds the color from the source's own space, chosen by its return type. A CMYK copy
	 * therefore keeps its CMYK values instead of round-tripping through RGB. The name is not
	 * copied.
	 */
	public ColorPickerColor(ColorPickerColor cloneModel, int alpha) {
		if (cloneModel.getReturnType() == ReturnType.RGB) {
			mRgbArray = new int[3];
			mType = ReturnType.RGB;

			// Clamp values to the valid range
			mRgbArray[0] = Math.max(0, Math.min(255, cloneModel.getRgb()[0]));
			mRgbArray[1] = Math.max(0, Math.min(255, cloneModel.getRgb()[1]));
			mRgbArray[2] = Math.max(0, Math.min(255, cloneModel.getRgb()[2]));

			mCmykArray = fromRgbToCmyk(mRgbArray);
			mHsbArray = java.awt.Color.RGBtoHSB(mRgbArray[0], mRgbArray[1],
					mRgbArray[2], null);
			mAlpha = alpha;
		} else if (cloneModel.getReturnType() == ReturnType.CMYK) {
			mCmykArray = new float[4];
			mType = ReturnType.CMYK;

			// Clamp values to the valid range
			mCmykArray[0] = Math.max(0f, Math.min(1f, cloneModel.getCmyk()[0]));
			mCmykArray[1] = Math.max(0f, Math.min(1f, cloneModel.getCmyk()[1]));
			mCmykArray[2] = Math.max(0f, Math.min(1f, cloneModel.getCmyk()[2]));
			mCmykArray[3] = Math.max(0f, Math.min(1f, cloneModel.getCmyk()[3]));

			mRgbArray = fromCmykToRgb(mCmykArray);
			mHsbArray = java.awt.Color.RGBtoHSB(mRgbArray[0], mRgbArray[1],
					mRgbArray[2], null);
			mAlpha = alpha;
		} else if (cloneModel.getReturnType() == ReturnType.HSB) {
			mHsbArray = new float[4];
			mType = ReturnType.HSB;

			// Clamp values to the valid range
			mHsbArray[0] = Math.max(0f, Math.min(1f, cloneModel.getHsb()[0]));
			mHsbArray[1] = Math.max(0f, Math.min(1f, cloneModel.getHsb()[1]));
			mHsbArray[2] = Math.max(0f, Math.min(1f, cloneModel.getHsb()[2]));

			Color color = Color.getHSBColor(mHsbArray[0], mHsbArray[1], mHsbArray[2]);

			mRgbArray = new int[3];
			mRgbArray[0] = color.getRed();
			mRgbArray[1] = color.getGreen();
			mRgbArray[2] = color.getBlue();

			mCmykArray = fromRgbToCmyk(mRgbArray);
			mAlpha = alpha;
		} else if (cloneModel.getReturnType() == ReturnType.NONE
				|| cloneModel.getReturnType() == ReturnType.DEFAULT) {
			mRgbArray = new int[3];
			mType = cloneModel.getReturnType();

			// Clamp values to the valid range
			mRgbArray[0] = Math.max(0, Math.min(255, cloneModel.getRgb()[0]));
			mRgbArray[1] = Math.max(0, Math.min(255, cloneModel.getRgb()[1]));
			mRgbArray[2] = Math.max(0, Math.min(255, cloneModel.getRgb()[2]));

			mCmykArray = fromRgbToCmyk(mRgbArray);
			mHsbArray = java.awt.Color.RGBtoHSB(mRgbArray[0], mRgbArray[1],
					mRgbArray[2], null);
			mAlpha = alpha;
		}
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * Changes only the label. The arrays stay as they are, so a NONE or DEFAULT color still
	 * reports its RGB values.
	 */
	public void setReturnType(ReturnType type) {
		mType = type;
	}

	public ReturnType getReturnType() {
		return mType;
	}

	/**
	 * Returns the internal array. Writing to it changes this color without updating the CMYK or
	 * HSB arrays.
	 */
	public int[] getRgb() {
		return mRgbArray;
	}

	public float[] getCmyk() {
		return mCmykArray;
	}

	public float[] getHsb() {
		return mHsbArray;
	}

	public int getAlpha() {
		return mAlpha;
	}

	/**
	 * Each channel is 255*(1-ink)*(1-K), truncated. For example, C=0 with K=0.5 gives 127.
	 */
	private static int[] fromCmykToRgb(float[] cmyk) {
		return new int[] {
				(int) ((255 * (1f - cmyk[0])) * (1f - cmyk[3])),
				(int) ((255 * (1f - cmyk[1])) * (1f - cmyk[3])),
				(int) ((255 * (1f - cmyk[2])) * (1f - cmyk[3])) };
	}

	private static float[] fromRgbToCmyk(int[] rgb) {
		float rR = rgb[0] / 255f;
		float rG = rgb[1] / 255f;
		float rB = rgb[2] / 255f;

		// Pure black is handled separately because k would be 1, and 1-k would then divide by
		// zero.
		if (rR == 0 && rG == 0 && rB == 0)
			return new float[] { 0, 0, 0, 1 };

		// For RGB(255,128,0), k=0, c=0, m≈0.498 and y=1.
		float k = 1f - Math.max(Math.max(rR, rG), rB);
		float c = (1f - rR - k) / (1f - k);
		float m = (1f - rG - k) / (1f - k);
		float y = (1f - rB - k) / (1f - k);

		return new float[] { c, m, y, k };
	}

	/**
	 * RGB and CMYK print a prefixed form. HSB, DEFAULT and NONE fall through to the bare
	 * "r,g,b,alpha" form.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (mType == ReturnType.RGB) {
			sb.append("RGB(");
			sb.append(mRgbArray[0]);
			sb.append(",");
			sb.append(mRgbArray[1]);
			sb.append(",");
			sb.append(mRgbArray[2]);
			sb.append(",");
			sb.append(mAlpha);
			sb.append(")");
			return sb.toString();
		} else if (mType == ReturnType.CMYK) {
			sb.append("CMYK(");
			sb.append(mCmykArray[0]);
			sb.append(",");
			sb.append(mCmykArray[1]);
			sb.append(",");
			sb.append(mCmykArray[2]);
			sb.append(",");
			sb.append(mCmykArray[3]);
			sb.append(",");
			sb.append(mAlpha);
			sb.append(")");
			return sb.toString();
		} else {
			sb.append(mRgbArray[0]);
			sb.append(",");
			sb.append(mRgbArray[1]);
			sb.append(",");
			sb.append(mRgbArray[2]);
			sb.append(",");
			sb.append(mAlpha);
			return sb.toString();
		}
	}

	/**
	 * Black at alpha 255, labelled NONE.
	 */
	public static ColorPickerColor createNoneColor() {
		ColorPickerColor none = new ColorPickerColor(0, 0, 0);
		none.setReturnType(ColorPickerColor.ReturnType.NONE);
		return none;
	}
}
