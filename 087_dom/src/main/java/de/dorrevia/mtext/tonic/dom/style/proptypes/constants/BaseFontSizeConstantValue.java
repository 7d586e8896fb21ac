/*
 * Stands in for a BaseFontSize by name: it is a BaseFontSize subtype that holds only a constant
 * name, prints through Constants.constantToString, and returns a new BaseFontSizeConverter on each
 * getValueConverter call.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSizeConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

public class BaseFontSizeConstantValue extends BaseFontSize implements Constants.ConverterBasedSupportsConstants<BaseFontSize>
{
    private String mName;

    public BaseFontSizeConstantValue(String name)
    {
        mName = name;
    }

    @Override
    public Converter<BaseFontSize> getValueConverter()
    {
        return new BaseFontSizeConverter();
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
    public boolean equals(Object obj)
    {
        if (!(obj instanceof BaseFontSizeConstantValue)) return false;

        // Equality looks only at the name, so two instances with the same name are equal; a null
        // name makes the value equal to nothing.
        return mName != null && mName.equals(((BaseFontSizeConstantValue)obj).getConstantName());
    }

    @Override
    public int hashCode()
    {
        int prime = 31;
        // With inherited hash h and name hash n the result is 31*h + n, where n is 0 for a null
        // name.
        int result = super.hashCode();
        result = prime * result + Objects.hashCode(mName);
        return result;
    }
}
