/*
 * Singleton color space built on the sRGB ICC profile whose fromRGB and toRGB pass values through
 * unchanged, labelled as PCL device RGB.
 */
package de.dorrevia.mtext.pclbox.paint.color;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

public final class PCLColorSpaceDeviceRGB extends ICC_ColorSpace
{
    private static final long serialVersionUID = 1L;

    public static final PCLColorSpaceDeviceRGB INSTANCE = new PCLColorSpaceDeviceRGB();

    private PCLColorSpaceDeviceRGB()
    {
        super(ICC_Profile.getInstance(ColorSpace.CS_sRGB));
    }

    /**
     * Deserialization yields the shared INSTANCE, keeping a single object.
     */
    private Object readResolve()
    {
        return INSTANCE;
    }

    @Override
    public float[] fromRGB(float[] value)
    {
        // Returns the same array, not a copy.
        return value;
    }

    @Override
    public float[] toRGB(float[] value)
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "PCL Device RGB";
    }
}
