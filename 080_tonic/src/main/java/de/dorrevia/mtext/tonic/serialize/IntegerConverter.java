/*
 * Converts between Integer and decimal text. null passes through convert, and text that
 * Utils.isEmpty reports as empty becomes null. Text such as "12a", or a number beyond int range,
 * raises a SerializationException.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class IntegerConverter implements Converter<Integer>
{
    @Override
    public String convert(final Integer value) throws SerializationException
    {
        return value == null ? null : value.toString();
    }

    @Override
    public Integer deconvert(final String convertedValue) throws SerializationException
    {
        try
        {
            return Utils.isEmpty(convertedValue) ? null : Integer.valueOf(convertedValue);
        }
        catch (NumberFormatException e)
        {
            throw new SerializationException("Expected an integer but got \"" + convertedValue + "\"");
        }
    }
}
