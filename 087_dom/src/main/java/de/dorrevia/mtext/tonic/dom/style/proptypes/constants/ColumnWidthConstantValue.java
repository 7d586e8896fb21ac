/*
 * Stands in for a ColumnWidth by name: it is a ColumnWidth subtype that holds only a constant
 * name, prints through Constants.constantToString, and returns a new ColumnWidthConverter on each
 * getValueConverter call.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

public class ColumnWidthConstantValue extends ColumnWidth implements Constants.ConverterBasedSupportsConstants<ColumnWidth>
{
    private String mName;

    public ColumnWidthConstantValue(String name)
    {
        mName = name;
    }

    @Override
    public Converter<ColumnWidth> getValueConverter()
    {
        return new ColumnWidthConverter();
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
        if (!(obj instanceof ColumnWidthConstantValue)) return false;

        // Only the name decides equality, so two instances with the same name match; a null name
        // matches nothing.
        return mName != null && mName.equals(((ColumnWidthConstantValue)obj).getConstantName());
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
