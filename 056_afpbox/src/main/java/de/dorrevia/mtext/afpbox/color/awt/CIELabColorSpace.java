/*
 * Converts between normalized CIELAB components (L, a and b each in 0..1, with 0.5 meaning zero
 * for a and b) and CIE XYZ relative to a D50 white point. sRGB conversion passes through XYZ via
 * the platform sRGB space. The f and fInv pair form the Lab transfer function and its inverse,
 * each switching to a linear branch near zero.
 */
package de.dorrevia.mtext.afpbox.color.awt;

import java.awt.color.ColorSpace;

public final class CIELabColorSpace extends ColorSpace {

    private static final long serialVersionUID = 1L;

    public static final ColorSpace INSTANCE = new CIELabColorSpace();

    private static final ColorSpace COLOR_SPACE_sRGB = ColorSpace.getInstance( ColorSpace.CS_sRGB );
    private static final float[] WHITEPOINT_D50 = new float[] { 0.9642f, 1.0f, 0.8249f };

    private CIELabColorSpace() {

        super( ColorSpace.TYPE_Lab, 3 );
    }

    @Override
    public float[] toRGB(float[] colorvalue) {

        return COLOR_SPACE_sRGB.fromCIEXYZ( toCIEXYZ( colorvalue ) );
    }

    @Override
    public float[] fromRGB(float[] rgbvalue) {

        return fromCIEXYZ( COLOR_SPACE_sRGB.toCIEXYZ( rgbvalue ) );
    }

    @Override
    public float[] toCIEXYZ(float[] colorvalue) {

        // Denormalize components: L in 0..100, a and b in -127.5..127.5
        float l = colorvalue[0] * 100;
        // Maps 0..1 to -127.5..127.5, so a normalized 0.5 gives a = 0, a neutral axis value.
        float a = (colorvalue[1] - 0.5f) * 255;
        float b = (colorvalue[2] - 0.5f) * 255;

        // Example: normalized L of 1.0 gives l = 100 and lightTerm = 1, so y = 1 * fInv(1) = 1,
        // the white point's Y.
        float lightTerm = 1 / 116.0f * (l + 16);
        float x = WHITEPOINT_D50[0] * fInv( lightTerm + 0.002f * a );
        float y = WHITEPOINT_D50[1] * fInv( lightTerm );
        float z = WHITEPOINT_D50[2] * fInv( lightTerm - 0.005f * b );

        return new float[] { x, y, z };
    }

    @Override
    public float[] fromCIEXYZ(float[] colorvalue) {

        // Relative to D50 white point:
        float x = colorvalue[0] / WHITEPOINT_D50[0];
        float y = colorvalue[1] / WHITEPOINT_D50[1];
        float z = colorvalue[2] / WHITEPOINT_D50[2];

        float fx = f( x );
        float fy = f( y );
        float fz = f( z );

        float l = 116.0f * fy - 16.0f;
        float a = 500.0f * (fx - fy);
        float b = 200.0f * (fy - fz);

        // Normalize components:
        return new float[] { l / 100, a / 255 + 0.5f, b / 255 + 0.5f };
    }

    @Override
    public String toString() {

        return "CIE-Lab";
    }

    static float f(float t) {

        // Above (6/29)^3 (about 0.008856) the cube root applies. Below it, a linear segment keeps
        // the curve continuous with a finite slope at zero.
        if( t > Math.pow( 6 / 29.0, 3 ) ) {
            return (float)Math.pow( t, 1 / 3.0 );
        } else {
            // t / (3 * (6/29)^2) + 4/29
            return 7.7870374f * t + 4 / 29.0f;
        }
    }

    static float fInv(float t) {

        // The threshold 6/29 is the value f reaches at its own split point, so each branch here
        // inverts the matching branch of f.
        if( t > 6 / 29.0 ) {
            return t * t * t;
        } else {
            return 3 * (6 / 29.0f) * (6 / 29.0f) * (t - 4 / 29.0f);
        }
    }
}
