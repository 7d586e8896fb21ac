/*
 * Reads unit values from text: a constant reference becomes a placeholder to be resolved later,
 * and other text goes to the inherited parsing.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class UnitValueConverter extends AbstractUnitValueConverter<UnitValue> implements
        Converter<UnitValue>
{
    @Override
    protected UnitValue create(double value, UnitValue.Unit unit)
    {
        // valueOf returns the shared zero instance for a zero value.
        return UnitValue.valueOf(value, unit);
    }
    
    public UnitValue deconvert(String convertedValue) throws SerializationException
    {
        final String constantName = Constants.parseConstantName(convertedValue);
        // Constant references are checked first, so they never reach the numeric parsing.
        if (constantName != null)
        {
            return new UnitValueConstantValue(constantName);
        }
        return super.deconvert(convertedValue);
    }
}
