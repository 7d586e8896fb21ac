/*
 * Singleton sRGB-profile color space whose RGB conversions return their input array as is; it is a
 * separate type from the device RGB space, which uses the same profile.
 */
package de.dorrevia.mtext.pclbox.paint.color;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

public final class PCLColorSpaceSRGB extends ICC_ColorSpace
{
    private static final long serialVersionUID = 1L;

    public static final PCLColorSpaceSRGB INSTANCE = new PCLColorSpaceSRGB();

    private PCLColorSpaceSRGB()
    {
        super(ICC_Profile.getInstance(ColorSpace.CS_sRGB));
    }

    /**
     * Deserializing resolves to the shared INSTANCE rather than a second object.
     */
    private Object readResolve()
    {
        return INSTANCE;
    }

    @Override
    public float[] fromRGB(float[] value)
    {
        return value;
    }

    @Override
    public float[] toRGB(float[] value)
    {
        // Identity mapping that hands back the caller's own array.
        return value;
    }

    @Override
    public String toString()
    {
        return "PCL sRGB";
    }
}
