/*
 * Represents a color either as three RGB components from 0 to 255 or as four CMYK components, each
 * stored as an integer scaled by 100000, plus an integer alpha where 0 is transparent and 255 is
 * opaque. Static factories choose which form is stored. The length of the component array, 3 or 4,
 * is the only marker of that form, and every getter branches on it to return stored values or
 * convert them on the fly. Equality and hashing compare the raw array and alpha, so an RGB color
 * and a CMYK color that look alike are never equal.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.Arrays;

public class Color implements SourceTrackPrimitiveValue {
    private static final int RGB_MAX = 0xff;

    public static final int ALPHA_TRANSPARENT = 0;
    public static final int ALPHA_OPAQUE = 0xff;

    /**
     * Scale for stored CMYK components: a fraction of 0.5 is kept as 50000, and the getters divide
     * by this value to return fractions again.
     */
    private static final float PERCENT_MAX = 100000.0f;
    /**
     * A 0–1 float alpha is multiplied by this value, so 0.5 becomes Math.round(127.5) = 128.
     */
    private static final float ALPHA_PRECISION = 0xff;

    private static final int RGB_COMPONENT_NUMBER = 3;
    private static final int CMYK_COMPONENT_NUMBER = 4;

    /**
     * Length 3 means RGB in r, g, b order; length 4 means CMYK in c, m, y, k order, each scaled by
     * PERCENT_MAX.
     */
    private final int[] mComponents;
    private final int mAlpha;

    /**
     * fromRGBA and fromRGBAInternal hand out this shared instance for opaque black instead of a
     * new object.
     */
    private static final Color BLACK_RGB = new Color(0, 0, 0, ALPHA_OPAQUE);
    /**
     * Transparent white. toString prints "none" only for this exact instance, so an equal color
     * built elsewhere prints as rgb(...).
     */
    public static final Color NONE = new Color(RGB_MAX, RGB_MAX, RGB_MAX, ALPHA_TRANSPARENT);

    /**
     * Arguments are stored as given, with no clamping to 0–255.
     */
    public static Color fromRGBA(int r, int g, int b, int alpha) {
        if (BLACK_RGB.equals(r, g, b, alpha)) {
            return BLACK_RGB;
        }

        return new Color(r, g, b, alpha);
    }

    public static Color fromRGBAInternal(int r, int g, int b, int alpha) {
        if (BLACK_RGB.equals(r, g, b, alpha)) {
            return BLACK_RGB;
        }

        return new Color(r, g, b, alpha);
    }

    public static Color fromCMYKInternal(int c, int m, int y, int k, int alpha) {
        return new Color(c, m, y, k, alpha);
    }

    /**
     * Each CMYK fraction is scaled and rounded, so c = 0.333333 gives 33333. Alpha is taken as an
     * integer already scaled to 0–255.
     */
    public static Color fromCMYKFloatIntAlpha(float c, float m, float y, float k, int alpha) {
        int cc = Math.round(c * PERCENT_MAX);
        int mm = Math.round(m * PERCENT_MAX);
        int yy = Math.round(y * PERCENT_MAX);
        int kk = Math.round(k * PERCENT_MAX);

        return new Color(cc, mm, yy, kk, alpha);
    }

    /**
     * Alpha here is a 0–1 fraction and is converted to 0–255 before delegating.
     */
    public static Color fromCMYKFloat(float c, float m, float y, float k, float alpha) {
        int aa = Math.round(alpha * ALPHA_PRECISION);

        return fromCMYKFloatIntAlpha(c, m, y, k, aa);
    }

    private Color(int r, int g, int b, int alpha) {
        mComponents = new int[RGB_COMPONENT_NUMBER];
        mComponents[0] = r;
        mComponents[1] = g;
        mComponents[2] = b;
        mAlpha = alpha;
    }

    private Color(int c, int m, int y, int k, int alpha) {
        mComponents = new int[CMYK_COMPONENT_NUMBER];
        mComponents[0] = c;
        mComponents[1] = m;
        mComponents[2] = y;
        mComponents[3] = k;
        mAlpha = alpha;
    }

    /**
     * Chains to the four-int, three-component constructor, so the result is RGB black with alpha
     * 0. Only subclasses can call it.
     */
    protected Color() {
        this(ALPHA_TRANSPARENT, ALPHA_TRANSPARENT, ALPHA_TRANSPARENT, ALPHA_TRANSPARENT);
    }

    /**
     * Matches only RGB colors. A CMYK color returns false even if its values coincide, so the
     * black shortcut never replaces CMYK input.
     */
    private boolean equals(int r, int g, int b, int alpha) {
        if (mComponents.length != RGB_COMPONENT_NUMBER) return false;
        return mComponents[0] == r && mComponents[1] == g && mComponents[2] == b && mAlpha == alpha;
    }

    public int getAlpha() {
        return mAlpha;
    }

    /**
     * Converts one scaled CMYK channel to 0–255: c = 50000 and k = 0 give round(255 × 0.5 × 1) =
     * round(127.5) = 128.
     */
    private int cmykToRgb(int color, int k) {
        return Math.round(RGB_MAX * (1.0f - color / PERCENT_MAX) * (1.0f - k / PERCENT_MAX));
    }

    /**
     * Uses the same formula as cmykToRgb but without the 255 factor or rounding, giving a value
     * from 0 to 1.
     */
    private float cmykToRgbFloat(int color, int k) {
        return (1.0f - color / PERCENT_MAX) * (1.0f - k / PERCENT_MAX);
    }

    public int getR() {
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            return mComponents[0];
        }

        return cmykToRgb(mComponents[0], mComponents[3]);
    }

    public int getG() {
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            return mComponents[1];
        }

        return cmykToRgb(mComponents[1], mComponents[3]);
    }

    public int getB() {
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            return mComponents[2];
        }

        return cmykToRgb(mComponents[2], mComponents[3]);
    }

    /**
     * RGB values are divided by 255. CMYK colors are converted straight to a 0–1 fraction, so no
     * 0–255 rounding is applied.
     */
    public float getRfloat() {
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            return mComponents[0] / 255.0f;
        }
        return cmykToRgbFloat(mComponents[0], mComponents[3]);
    }

    public float getGfloat() {
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            return mComponents[1] / 255.0f;
        }
        return cmykToRgbFloat(mComponents[1], mComponents[3]);
    }

    public float getBfloat() {
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            return mComponents[2] / 255.0f;
        }
        return cmykToRgbFloat(mComponents[2], mComponents[3]);
    }

    /**
     * Derives one CMY fraction from an RGB channel and K. When K is 1 (pure black) the divisor
     * would be zero, so 0 is returned instead.
     */
    private float rgbToCmyk(int color, float k) {
        if (k == 1.0f) {
            return 0.0f;
        }
        return (1.0f - color / (float) RGB_MAX - k) / (1.0f - k);
    }

    /**
     * For rgb(255,0,0): K = 1 − 255/255 = 0, so C = (1 − 1 − 0)/1 = 0, while getM gives (1 − 0 −
     * 0)/1 = 1.
     */
    public float getC() {
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            return rgbToCmyk(mComponents[0], getK());
        }

        return mComponents[0] / PERCENT_MAX;
    }

    public float getM() {
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            return rgbToCmyk(mComponents[1], getK());
        }
        return mComponents[1] / PERCENT_MAX;
    }

    public float getY() {
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            return rgbToCmyk(mComponents[2], getK());
        }
        return mComponents[2] / PERCENT_MAX;
    }

    /**
     * For RGB, K is one minus the largest channel divided by 255, so rgb(0,0,0) gives 1 and any
     * color with a 255 channel gives 0.
     */
    public float getK() {
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            return 1.0f - (Math.max(mComponents[0], Math.max(mComponents[1], mComponents[2]))) / (float) RGB_MAX;
        }

        return mComponents[3] / PERCENT_MAX;
    }

    /**
     * Combines alpha with the component array, matching what equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mAlpha;
        result = prime * result + Arrays.hashCode(mComponents);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires an exact class match, so a subclass instance never equals a plain Color with
        // the same values.
        if (getClass() != obj.getClass()) return false;
        Color other = (Color) obj;
        if (mAlpha != other.mAlpha) return false;
        if (!Arrays.equals(mComponents, other.mComponents)) return false;
        return true;
    }

    /**
     * Prints the stored components as they are, so CMYK shows scaled integers such as
     * cmyk(50000,0,0,0). Alpha is appended only when requested and not opaque, e.g.
     * rgb(10,20,30,128).
     */
    public String toString(boolean withAplha) {
        if (this == NONE) {
            return "none";
        }

        StringBuilder builder = new StringBuilder();
        if (mComponents.length == RGB_COMPONENT_NUMBER) {
            builder.append("rgb(");
        }
        else {
            builder.append("cmyk(");
        }
        for (int i = 0; i < mComponents.length; i++) {
            if (i > 0) builder.append(",");
            builder.append(mComponents[i]);
        }

        if (withAplha && mAlpha != ALPHA_OPAQUE) {
            builder.append(",");
            builder.append(mAlpha);
        }

        builder.append(")");
        return builder.toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Always prints RGB, converting CMYK through getR, getG and getB, and leaves alpha out.
     */
    public String toRGBString() {
        StringBuilder builder = new StringBuilder();
        builder.append("rgb(");
        builder.append(getR());
        builder.append(",");
        builder.append(getG());
        builder.append(",");
        builder.append(getB());
        builder.append(")");
        return builder.toString();
    }

    public boolean isRGB() {
        return mComponents.length == RGB_COMPONENT_NUMBER;
    }

    /**
     * Opaque white, built fresh on each call because it does not match the black shortcut.
     */
    public static Color getDefaultInstance() {
        return Color.fromRGBA(255, 255, 255, 255);
    }

    /**
     * RGB colors return the stored component array itself. CMYK goes through
     * ColorSpaceApproximateDeviceCMYK with 0–1 fractions, and the int casts truncate, so 0.999 ×
     * 255 = 254.7 becomes 254.
     */
    public int[] toScreenRGB() {
        if (isRGB()) {
            return mComponents;
        }
        float[] rgb = ColorSpaceApproximateDeviceCMYK.toRGB(new float[] {getC(), getM(), getY(), getK() });
        return new int[] { (int) (255 * rgb[0]), (int) (255 * rgb[1]), (int) (255 * rgb[2]) };
    }

}
