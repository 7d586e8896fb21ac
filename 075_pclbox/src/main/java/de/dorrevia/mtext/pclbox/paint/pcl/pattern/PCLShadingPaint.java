package de.dorrevia.mtext.pclbox.paint.pcl.pattern;

import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.util.Objects;

/**
 * Class <code>PCLShadingPaint</code> describes the color modification for a certain shading pattern.
 */
public final class PCLShadingPaint implements PCLBoxPainter.PCLBoxPaint {
    private static final float[] WHITE_RGB_VALUE = { 1, 1, 1 };

    /**
     * {@link Color} instance to apply the modification onto.
     */
    public final Color mColor;
    /**
     * Pattern ID, shading percentage between 0 and 99; other values leave the color unmodified
     */
    public final int mPatternID;
    /**
     * Transparent shading ID with source overlay transparency mode, otherwise shading with source opaque mode
     */
    public final boolean mIsTransparent;

    /**
     * Creates a new shading paint description from the given parameters.
     *
     * @param pColor color to modify with the shading, color of black shading pattern object
     * @param pPatternID pattern ID
     * @param pIsTransparent flag indicating transparent shading
     */
    public PCLShadingPaint(Color pColor, int pPatternID, boolean pIsTransparent) {
        mColor = pColor;
        mPatternID = pPatternID;
        mIsTransparent = pIsTransparent;
    }

    @Override
    public Color getAWTPaint(double pUserUnitInPixels, RenderingHints pRenderingHints) {
        // IDs outside 0 to 99 skip shading and return the original color instance, so 100 never
        // yields a full-strength shade.
        if (mPatternID < 0 || mPatternID >= 100)
            return mColor;
        // The percentage becomes a 0..1 weight. For example, ID 25 gives 0.25 and ID 99 gives
        // 0.99.
        float lAlpha = mPatternID / 100.0f;
        if (mIsTransparent) {
            // Replace the alpha of the color by the shading percentage
            return makeTransparentColor(mColor, lAlpha);
        }
        else {
            // Blend the color progressively with white
            return blendColorWithWhite(mColor, lAlpha);
        }
    }

    // Progressively modify alpha starting from alpha = 0 to obtain the final color
    private PCLShadingAWTPaint makeTransparentColor(Color pColor, float pAlpha) {
        int lRGB = pColor.getRGB();
        // Keeps the low 24 RGB bits and drops the color's own alpha. For example, weight 0.25
        // gives round(63.75) = 64, so the top byte becomes 0x40. Weights up to 0.99 always fit in
        // one byte.
        lRGB = (lRGB & 0xffffff) | (Math.round(pAlpha * 255) << 24);
        return new PCLShadingAWTPaint(lRGB, true);
    }

    // Blend a color with white, shifting each color component linearly towards the white component
    private PCLShadingAWTPaint blendColorWithWhite(Color pColor, float pAlpha) {
        ColorSpace lRGBColorSpace = pColor.getColorSpace();
        // White is expressed in the color's own color space, so the blend runs component by
        // component there rather than in sRGB.
        float[] lRGBWhiteComponents = lRGBColorSpace.fromRGB(WHITE_RGB_VALUE);
        float lInvAlpha = 1 - pAlpha;
        float[] lColorComponents = pColor.getColorComponents(null);

        // Weight 0 yields pure white, and higher IDs stay closer to the color. For example, with
        // weight 0.25 a component of 0 becomes 0.75 * 1 + 0.25 * 0 = 0.75.
        for (int i = 0; i < lColorComponents.length; i++)
            lColorComponents[i] = lInvAlpha * lRGBWhiteComponents[i] + pAlpha * lColorComponents[i];

        // The blended result is always opaque, whatever alpha the source color had.
        return new PCLShadingAWTPaint(lRGBColorSpace, lColorComponents, 1);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int lResult = 1;
        lResult = prime * lResult + ((mColor == null) ? 0 : mColor.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false. The hash covers
        // the same three fields that equals compares.
        lResult = prime * lResult + (mIsTransparent ? 1231 : 1237);
        lResult = prime * lResult + mPatternID;
        return lResult;
    }

    @Override
    public boolean equals(Object pObject) {
        if (this == pObject)
            return true;
        if (pObject == null || getClass() != pObject.getClass())
            return false;
        PCLShadingPaint lOther = (PCLShadingPaint) pObject;
        return Objects.equals(mColor, lOther.mColor) && mPatternID == lOther.mPatternID && mIsTransparent == lOther.mIsTransparent;
    }

    @Override
    public String toString() {
        StringBuilder lBuilder = new StringBuilder();
        lBuilder.append("PCLShadingPaint [\n    color=");
        lBuilder.append(mColor);
        lBuilder.append(", \n    patternID=");
        lBuilder.append(mPatternID);
        lBuilder.append(", \n    isTransparent=");
        lBuilder.append(mIsTransparent);
        lBuilder.append("\n]");
        return lBuilder.toString();
    }

    /**
     * Class {@code PCLShadingAWTPaint} decorates AWT {@link java.awt.Paint} instances obtained by shading the original color with a pattern. The instances are instances of AWT {@link Color} class and can be safely used
     * by the rendering process.
     */
    public final class PCLShadingAWTPaint extends Color {
        /**
         * Creates a new instance from the provided sRGB input with the provided alpha.
         *
         * @param pRGB sRGB values
         * @param pHasAlpha flag indicating usage of alpha
         */
        private PCLShadingAWTPaint(int pRGB, boolean pHasAlpha) {
            super(pRGB, pHasAlpha);
        }

        /**
         * Creates a new instance for the provided color components, on the given color space with the provided alpha.
         *
         * @param pColorSpace {@link ColorSpace} on which the values are defined
         * @param pComponents values of the color on the chosen {@link ColorSpace}
         * @param pAlpha alpha value
         */
        private PCLShadingAWTPaint(ColorSpace pColorSpace, float[] pComponents, float pAlpha) {
            super(pColorSpace, pComponents, pAlpha);
        }

        /**
         * Getter for the {@link PCLShadingPaint} leading to this instance.
         *
         * @return {@link PCLShadingPaint} leading to this instance
         */
        public PCLShadingPaint getPCLShadingPaint() {
            // The paint is a non-static inner class, so every derived color carries a reference to
            // the description that produced it.
            return PCLShadingPaint.this;
        }

    }
}
