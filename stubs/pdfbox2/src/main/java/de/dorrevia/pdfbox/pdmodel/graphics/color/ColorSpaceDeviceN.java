package de.dorrevia.pdfbox.pdmodel.graphics.color;

import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceN;

/**
 * The AWT colour space of a PDF DeviceN colour space: colours keep their tint values, and
 * {@link #evaluateTintValue(float[])} turns them into components of the alternate colour space
 * through the DeviceN tint transform.
 */
public class ColorSpaceDeviceN extends ColorSpace
{
    private static final long serialVersionUID = 1L;

    private final transient PDDeviceN deviceN;
    private final ColorSpace alternateColorSpace;

    /**
     * @param deviceN the PDF colour space
     * @param alternateColorSpace the AWT colour space of its alternate colour space
     */
    public ColorSpaceDeviceN(PDDeviceN deviceN, ColorSpace alternateColorSpace)
    {
        super(typeOf(deviceN.getNumberOfComponents()), deviceN.getNumberOfComponents());
        this.deviceN = deviceN;
        this.alternateColorSpace = alternateColorSpace;
    }

    private static int typeOf(int components)
    {
        // TYPE_2CLR to TYPE_FCLR are the generic types of 2 to 15 components
        return components == 1 ? TYPE_GRAY : TYPE_2CLR + Math.min(components, 15) - 2;
    }

    /** @return the alternate colour space that the tint values are turned into */
    public ColorSpace getAlternateColorSpace()
    {
        return alternateColorSpace;
    }

    /**
     * @param tintValue the tint values of a colour (extra trailing values, e.g. alpha, are ignored)
     * @return the components in the alternate colour space
     */
    public float[] evaluateTintValue(float[] tintValue) throws IOException
    {
        float[] tints = new float[getNumComponents()];
        System.arraycopy(tintValue, 0, tints, 0, tints.length);
        return deviceN.getTintTransform().eval(tints);
    }

    @Override
    public float[] toRGB(float[] colorvalue)
    {
        try
        {
            return alternateColorSpace.toRGB(evaluateTintValue(colorvalue));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public float[] fromRGB(float[] rgbvalue)
    {
        throw new UnsupportedOperationException("DeviceN colours can't be made from RGB");
    }

    @Override
    public float[] toCIEXYZ(float[] colorvalue)
    {
        return getInstance(CS_sRGB).toCIEXYZ(toRGB(colorvalue));
    }

    @Override
    public float[] fromCIEXYZ(float[] colorvalue)
    {
        throw new UnsupportedOperationException("DeviceN colours can't be made from CIEXYZ");
    }
}
