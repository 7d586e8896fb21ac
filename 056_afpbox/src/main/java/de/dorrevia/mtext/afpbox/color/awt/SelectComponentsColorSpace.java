/*
 * Exposes a chosen subset of another color space's components as a color space of its own.
 * Conversions to RGB or CIEXYZ fill the unselected components with fixed defaults and then
 * delegate, while conversions back delegate first and keep only the selected components.
 */
package de.dorrevia.mtext.afpbox.color.awt;

import java.awt.color.ColorSpace;

public final class SelectComponentsColorSpace extends ColorSpace {
	private static final long serialVersionUID = 1L;
	private final ColorSpace mColorSpace;
	private final int[] mSelectedComponents;
	/**
	 * Full value for the wrapped space, so it must have that space's component count; unselected
	 * components always take these values.
	 */
	private final float[] mDefaults;

	/**
	 * @param selectedComponents array with the same size as <code>getNumComponents</code> that defines which component of
	 *            <code>colorSpace</code> represents the nth selected component where n is the index in
	 *            <code>selectedComponents</code>
	 */
	public SelectComponentsColorSpace(ColorSpace colorSpace, int[] selectedComponents, float[] defaults) {
		// Only 1 to 4 selected components are accepted; guessType throws for any other count.
		super(guessType(selectedComponents.length), selectedComponents.length);
		mColorSpace = colorSpace;
		mSelectedComponents = selectedComponents;
		mDefaults = defaults;
	}

	@Override
	public float[] toRGB(float[] colorvalue) {
		final float[] fullValue = toFullValue(colorvalue);
		return mColorSpace.toRGB(fullValue);
	}

	@Override
	public float[] fromRGB(float[] rgbvalue) {
		final float[] fullValue = mColorSpace.fromRGB(rgbvalue);
		return fromFullValue(fullValue);
	}

	@Override
	public float[] toCIEXYZ(float[] colorvalue) {
		final float[] fullValue = toFullValue(colorvalue);
		return mColorSpace.toCIEXYZ(fullValue);
	}

	@Override
	public float[] fromCIEXYZ(float[] colorvalue) {
		final float[] fullValue = mColorSpace.fromCIEXYZ(colorvalue);
		return fromFullValue(fullValue);
	}

	/**
	 * Works on a clone so mDefaults stays unchanged, e.g. selection {3} with four defaults puts
	 * colorvalue[0] at position 3 and keeps the other three defaults.
	 */
	private float[] toFullValue(float[] colorvalue) {
		final float[] fullValue = mDefaults.clone();
		for (int i = 0; i < mSelectedComponents.length; ++i)
			fullValue[mSelectedComponents[i]] = colorvalue[i];
		return fullValue;
	}

	private float[] fromFullValue(float[] fullValue) {
		final float[] selectedValue = new float[getNumComponents()];
		for (int i = 0; i < mSelectedComponents.length; ++i)
			selectedValue[i] = fullValue[mSelectedComponents[i]];
		return selectedValue;
	}

	private static int guessType(int numComponents) {
		switch (numComponents) {
			case 1: return ColorSpace.TYPE_GRAY;
			case 2: return ColorSpace.TYPE_2CLR;
			case 3: return ColorSpace.TYPE_3CLR;
			case 4: return ColorSpace.TYPE_4CLR;
		}
		throw new IllegalArgumentException();
	}
}
