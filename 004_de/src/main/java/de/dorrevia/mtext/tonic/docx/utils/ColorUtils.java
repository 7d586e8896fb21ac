/*
 * Mixes two colours: blend splits both ARGB values into channels, converts each colour channel to
 * linear light with gamma 2.2, premultiplies it by alpha, interpolates channel by channel by the
 * weight, then divides by the mixed alpha and converts back.
 */
package de.dorrevia.mtext.tonic.docx.utils;

import java.awt.Color;

public class ColorUtils {

    private ColorUtils() {}

    private static final Color COLOR_CLEAR = new Color(0x00000000, true);
    // use Gamma 2.2
    private static final double GAMMA = 2.2;
    private static final double GAMMA_INVERSE = 1 / GAMMA;
    private static final double ALPHA_THRESHOLD = 0.0001;

    /**
     * Blends two colors in linear light with a given blending weight.
     *
     * @param foreground The first color.
     * @param background The second color.
     * @param weight     The blending weight.
     * @return The mixed color.
     */
    public static Color blend(final Color foreground, final Color background, final double weight) {
        // Weights at or beyond the ends return an input unchanged, so weight 0 gives the
        // foreground and weight 1 the background.
        if (weight >= 1) {
            return background;
        } else if (weight <= 0) {
            return foreground;
        }
        final int rgb1 = foreground.getRGB();
        final int rgb2 = background.getRGB();
        final double a1 = ((rgb1 >> 24) & 0xff) / 255.f;
        double r1 = ((rgb1 >> 16) & 0xff) / 255.f;
        double g1 = ((rgb1 >> 8) & 0xff) / 255.f;
        double b1 = (rgb1 & 0xff) / 255.f;
        r1 = Math.pow(r1, GAMMA);
        g1 = Math.pow(g1, GAMMA);
        b1 = Math.pow(b1, GAMMA);
        // Premultiplying by alpha keeps a transparent colour from pulling the mix towards its
        // stored RGB values.
        r1 *= a1;
        g1 *= a1;
        b1 *= a1;
        final double a2 = ((rgb2 >> 24) & 0xff) / 255.f;
        double r2 = ((rgb2 >> 16) & 0xff) / 255.f;
        double g2 = ((rgb2 >> 8) & 0xff) / 255.f;
        double b2 = (rgb2 & 0xff) / 255.f;
        r2 = Math.pow(r2, GAMMA);
        g2 = Math.pow(g2, GAMMA);
        b2 = Math.pow(b2, GAMMA);
        r2 *= a2;
        g2 *= a2;
        b2 *= a2;
        // Example: weight 0.5 between opaque black and opaque white gives a=1 and linear
        // r=g=b=0.5, which after the inverse gamma is about 0.7297 and rounds to 186, an opaque
        // grey (186,186,186).
        double a = a1 + (a2 - a1) * weight;
        double r = r1 + (r2 - r1) * weight;
        double g = g1 + (g2 - g1) * weight;
        double b = b1 + (b2 - b1) * weight;
        final Color color;
        // At or below the threshold the mix counts as fully transparent and COLOR_CLEAR is
        // returned instead of dividing by a near-zero alpha.
        if (a > ALPHA_THRESHOLD) {
            // DUBIOUS 'a' can be close to 0 ... results in large error / distortion
            r /= a;
            g /= a;
            b /= a;
            r = Math.pow(r, GAMMA_INVERSE);
            g = Math.pow(g, GAMMA_INVERSE);
            b = Math.pow(b, GAMMA_INVERSE);
            a *= 255;
            r *= 255;
            g *= 255;
            b *= 255;
            a = Math.round(a);
            r = Math.round(r);
            g = Math.round(g);
            b = Math.round(b);
            final int rgb = ((int) a << 24) + ((int) r << 16) + ((int) g << 8) + (int) b;
            // hasalpha is passed only when alpha is below 255; for an opaque result the Color
            // constructor ignores the alpha byte and makes the colour fully opaque.
            color = new Color(rgb, a < 255);
        } else {
            color = COLOR_CLEAR;
        }
        return color;
    }

}
