package org.apache.xmlgraphics.java2d.color;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * A color converter that converts Java2D {@link Color} between different RGB
 * spaces.
 */
public class ColorConverterICC implements ColorConverter {

    private final ColorSpace mColorSpace;

    /**
     * Creates a color converter that converts "non-standard" RGB colors to RGB
     * colors with the given color profile. If the color already has the same
     * number of components as the given color space, it is not converted.
     *
     * @param colorSpace
     *            the input profile
     */
    public ColorConverterICC(ColorSpace colorSpace) {
        this.mColorSpace = colorSpace;
    }

    /**
     * The profile is wrapped in an ICC_ColorSpace and used as the target space.
     */
    public ColorConverterICC(ICC_Profile colorProfile) {
        this(new ICC_ColorSpace(colorProfile));
    }

    @Override
    public Color convert(Color c) {
        // Convert if the number of components is different
        if (c.getColorSpace().getNumComponents() != mColorSpace.getNumComponents()) {
            // Color(ColorSpace, float[], float) takes alpha in 0..1, so the 0..255 alpha is
            // scaled, e.g. 128 becomes about 0.502.
            c = new Color(mColorSpace, c.getComponents(mColorSpace, null),
                    (float) c.getAlpha() / (float) 255.);
        }
        return c;
    }
}
