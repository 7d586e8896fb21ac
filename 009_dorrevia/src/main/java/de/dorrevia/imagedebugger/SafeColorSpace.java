/*
 * Wraps another ColorSpace with the same component count but always reports TYPE_XYZ as its type,
 * while conversions to and from RGB and CIE-XYZ go to the wrapped space. ImageUtil wraps a source
 * image's space in it before Java2D draws that image.
 */
package de.dorrevia.imagedebugger;

import java.awt.color.ColorSpace;

public class SafeColorSpace extends ColorSpace {
    // decorates a given color space and delegates the conversions to it

    private ColorSpace mColorSpace = null;

    public SafeColorSpace(ColorSpace colorSpace) {
        super(TYPE_XYZ, colorSpace.getNumComponents());

        mColorSpace = colorSpace;
    }

    @Override
    public float[] toRGB(float[] colorvalue) {
        return mColorSpace.toRGB(colorvalue);
    }

    @Override
    public float[] fromRGB(float[] rgbvalue) {
        return mColorSpace.fromRGB(rgbvalue);
    }

    @Override
    public float[] toCIEXYZ(float[] colorvalue) {
        return mColorSpace.toCIEXYZ(colorvalue);
    }

    @Override
    public float[] fromCIEXYZ(float[] colorvalue) {
        return mColorSpace.fromCIEXYZ(colorvalue);
    }

    public ColorSpace getColorSpace() {
        return mColorSpace;
    }
}
