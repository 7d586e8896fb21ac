/*
 * Stands in for a FontStyleValue by name: it is a FontStyleValue subtype that holds only a
 * constant name, prints through Constants.constantToString, and returns a new FontStyleConverter
 * on each getValueConverter call.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

public class FontStyleValueConstantValue extends FontStyleValue
        implements Constants.ConverterBasedSupportsConstants<FontStyleValue>
{
    private String mName;

    public FontStyleValueConstantValue(String name)
    {
        mName = name;
    }

    @Override
    public Converter<FontStyleValue> getValueConverter()
    {
        return new FontStyleConverter();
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
        if (!(obj instanceof FontStyleValueConstantValue)) return false;

        // Only the name decides equality, so two instances with the same name match; a null name
        // matches nothing.
        return mName != null && mName.equals(((FontStyleValueConstantValue)obj).getConstantName());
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
