package org.apache.xmlgraphics.java2d.color;

import java.awt.color.ColorSpace;

/**
 * This class represents a color space where the color is given as gray value.
 */
public class DeviceGrayColorSpace extends ColorSpace {
    /**
     * Singleton: the constructor is private, so every caller shares this one instance.
     */
    private static final DeviceGrayColorSpace INSTANCE = new DeviceGrayColorSpace();

    private static final ColorSpace mCIEXYZ = ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);

    /**
     * @return the only instance.
     */
    public static final DeviceGrayColorSpace getInstance() {
        return INSTANCE;
    }

    /**
     * Standard constructor. Creates a color space with exactly one component
     * and the type {@link ColorSpace#TYPE_GRAY}.
     */
    private DeviceGrayColorSpace() {
        super(ColorSpace.TYPE_GRAY, 1);
    }

    @Override
    public float[] toRGB(float[] colorvalue) {
        // Make sure we are within limits
        float v = Math.min(1f, colorvalue[0]);
        // Only the upper bound is enforced, so values below 0 pass through unchanged.
        return new float[] { v, v, v };
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Note: Because of the restriction on the gray level it is impossible to
     * differentiate between a gray color of the RGB color space and a gray
     * color from this device color space.
     */
    @Override
    public float[] fromRGB(float[] rgbvalue) {
        // The weights sum to 1, so white maps to 1.0 and any gray (v, v, v) maps back to v.
        return new float[] { fromRGB(rgbvalue[0], rgbvalue[1], rgbvalue[2]) };
    }

    @Override
    public float[] toCIEXYZ(float[] colorvalue) {
        // XYZ is reached through RGB: the gray value is expanded to RGB, then the CIEXYZ space
        // converts that RGB into XYZ.
        return mCIEXYZ.fromRGB(toRGB(colorvalue));
    }

    @Override
    public float[] fromCIEXYZ(float[] colorvalue) {
        // This is the reverse path: XYZ goes to RGB and then to gray through the luma weights.
        return fromRGB(mCIEXYZ.toRGB(colorvalue));
    }

    /**
     * Convenience method for converting from RGB to this grey color space.
     *
     * @param r
     *            the red-value of the color
     * @param g
     *            the green-value of the color
     * @param b
     *            the blue-value of the color
     * @return the grey-value
     */
    public static float fromRGB(float r, float g, float b) {

        // RGB --> Gray
        // 0.299R + 0.587G + 0.114B = Gray
        return 0.299f * r + 0.587f * g + 0.114f * b;
    }

}
