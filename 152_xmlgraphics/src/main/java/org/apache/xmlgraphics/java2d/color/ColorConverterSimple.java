package org.apache.xmlgraphics.java2d.color;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * A color converter that converts Java2D {@link Color} between RGB and
 * CMYK/DeviceCMYK.
 *
 *
 * <p>
 * This converter probably does not make any sense to use and is not very
 * accurate. See {@link ColorConverterICC} for better conversions.
 * </p>
 */
public class ColorConverterSimple implements ColorConverter {

    private final ColorSpace   mColorSpace;

    private final int           mNumColors;

    /**
     * Creates a color converter that can converts between two profiles. Two
     * different kind of profiles can be set:
     * <ul>
     * <li>If the new profile is a CMYK profile, as defined for instance by
     * {@link ICC_Profile#CLASS_OUTPUT}, RGB colors are converted to it.
     * </ul>
     * <ul>
     * <li>If the new profile is an RGB profile, CMYK colors are converted to
     * it.</li>
     * </ul>
     * Other colors are returned unchanged.
     *
     * @param colorSpace
     *            CMYK or RGB color profile
     */
    public ColorConverterSimple(ColorSpace colorSpace) {
        this.mColorSpace = colorSpace;
        // The component count of the target decides the direction: 3 means CMYK to RGB and 4 means
        // RGB to CMYK.
        this.mNumColors = colorSpace.getNumComponents();
    }

    public ColorConverterSimple(ICC_Profile colorProfile) {
        this(new ICC_ColorSpace(colorProfile));
    }

    /**
     * Expects at least four components in C, M, Y, K order, each 0..1. Each channel is (1 - ink) *
     * (1 - K), e.g. C=0.2, K=0.5 gives R=0.4.
     */
    private float[] cmyk2rgb(float[] comps) {
        float[] rgb = new float[3];

        rgb[0] = (1.0f - comps[0]) * (1.0f - comps[3]);
        rgb[1] = (1.0f - comps[1]) * (1.0f - comps[3]);
        rgb[2] = (1.0f - comps[2]) * (1.0f - comps[3]);

        return rgb;
    }

    /**
     * K is 1 minus the largest channel, and each ink is (1 - channel - K) / (1 - K). For example,
     * RGB (1, 0.5, 0) gives K=0 and C, M, Y = 0, 0.5, 1.
     */
    protected float[] rgb2cmyk(float[] rgb) {
        float[] cmyk = new float[4];

        // Getting maximum RGB value
        float maxRGB = rgb[0];
        if (rgb[1] > maxRGB) {
            maxRGB = rgb[1];
        }
        if (rgb[2] > maxRGB) {
            maxRGB = rgb[2];
        }

        // Getting black value
        float k = 1 - maxRGB;
        cmyk[3] = k;

        // Getting cyan value
        if (maxRGB == 0.0f) {
            cmyk[0] = 0.0f;
            cmyk[1] = 0.0f;
            cmyk[2] = 0.0f;
        } else {
            cmyk[0] = (1 - rgb[0] - k) / maxRGB;

            // Getting magenta value
            cmyk[1] = (1 - rgb[1] - k) / maxRGB;

            // Getting yellow value
            cmyk[2] = (1 - rgb[2] - k) / maxRGB;

        }

        return cmyk;
    }

    @Override
    public Color convert(Color c) {
        // CMYK to RGB
        if (mNumColors == 3 && c.getColorSpace().getNumComponents() == 4) {
            // Alpha is kept by scaling it from 0..255 to 0..1.
            c = new Color(mColorSpace, cmyk2rgb(c.getColorComponents(null)),
                    (float) c.getAlpha() / (float) 255.);
            // RGB to CMYK
        } else if (mNumColors == 4 && c.getColorSpace().getNumComponents() == 3) {
            // Any other pairing of component counts falls through and is returned unchanged.
            return new Color(mColorSpace, rgb2cmyk(c.getColorComponents(null)),
                    (float) c.getAlpha() / (float) 255.);
        }
        return c;
    }
}
