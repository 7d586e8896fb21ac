/*
 * Stands in for a UnitValue by name: it is a UnitValue subtype that holds a constant name and
 * prints through Constants.constantToString. Unlike its sibling constant values, it lets a caller
 * replace the converter it hands out through setSpecialConverter.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;

import java.util.Objects;

public class UnitValueConstantValue extends UnitValue implements Constants.ConverterBasedSupportsConstants<UnitValue>
{
    private String mName;
    /**
     * Stays null until setSpecialConverter is called; passing null again restores the default
     * converter.
     */
    private Converter<UnitValue> m_specialConverter = null;

    public UnitValueConstantValue(String name)
    {
        mName = name;
    }

    @Override
    public void setSpecialConverter(Converter<UnitValue> specialConverter)
    {
        m_specialConverter = specialConverter;
    }

    @Override
    public Converter<UnitValue> getValueConverter()
    {
        // A set special converter is returned as the same instance every time; otherwise each call
        // builds a new UnitValueConverter.
        return m_specialConverter != null ? m_specialConverter : new UnitValueConverter();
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
        if (!(obj instanceof UnitValueConstantValue)) return false;

        // Only the name decides equality, so the chosen converter plays no part and a null name
        // matches nothing.
        return mName != null && mName.equals(((UnitValueConstantValue)obj).getConstantName());
    }

    @Override
    public int hashCode()
    {
        int prime = 31;
        int result = super.hashCode();
        // With inherited hash h and name hash n this gives 31*h + n, where n is 0 for a null name;
        // the special converter is not included.
        result = prime * result + Objects.hashCode(mName);
        return result;
    }
}
