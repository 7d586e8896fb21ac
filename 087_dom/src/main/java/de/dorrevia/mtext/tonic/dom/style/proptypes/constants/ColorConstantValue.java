/*
 * Stands in for a Color by name: it is a Color subtype that holds only a constant name, prints the
 * same text from both toString forms, and returns a new ColorConverter on each getValueConverter
 * call.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

public class ColorConstantValue extends Color implements Constants.ConverterBasedSupportsConstants<Color>
{
    private String mName;

    public ColorConstantValue(String name)
    {
        mName = name;
    }

    @Override
    public Converter<Color> getValueConverter()
    {
        return new ColorConverter();
    }

    @Override
    public String getConstantName()
    {
        return mName;
    }

    @Override
    public String toString()
    {
        return Constants.constantToString(mName);
    }

    @Override
    public String toString(boolean useAlpha)
    {
        // The alpha flag is ignored, so the constant prints identically with or without it.
        return Constants.constantToString(mName);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ColorConstantValue)) return false;

        // Only the name decides equality, so two instances with the same name match; a null name
        // matches nothing.
        return mName != null && mName.equals(((ColorConstantValue)obj).getConstantName());
    }

    @Override
    public int hashCode()
    {
        int prime = 31;
        int result = super.hashCode();
        // With inherited hash h and name hash n this gives 31*h + n, where n is 0 for a null name.
        result = prime * result + Objects.hashCode(mName);
        return result;
    }
}
