/*
 * Converts between Double and its text form. convert uses Double.toString and passes null through.
 * deconvert turns text that Utils.isEmpty reports as empty into null and wraps parse failures in a
 * SerializationException.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class DoubleConverter implements Converter<Double>
{
    @Override
    public String convert(final Double value) throws SerializationException
    {
        return value == null ? null : value.toString();
    }

    @Override
    public Double deconvert(final String convertedValue) throws SerializationException
    {
        try
        {
            return Utils.isEmpty(convertedValue) ? null : Double.valueOf(convertedValue);
        }
        catch (NumberFormatException e)
        {
            throw new SerializationException("Expected a double but got \"" + convertedValue + "\"");
        }
    }
}
