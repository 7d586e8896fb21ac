/*
 * Converts DataNodeValueChanged values to and from the attribute text stored for them.
 * Deconversion accepts a null attribute, one of the enum's own attribute values, or a boolean
 * string, where true becomes MANUALLY.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataNodeValueChangedConverter implements Converter<DataNodeValueChanged>
{
    @Override
    public String convert(DataNodeValueChanged value) throws SerializationException
    {
        // Returns the value to be stored in the attribute
        return value.getAttributeValue();
    }

    @Override
    public DataNodeValueChanged deconvert(String convertedValue) throws SerializationException
    {
        // A missing attribute deconverts to NOT_CHANGED instead of failing.
        if (convertedValue == null)
        {
            return DataNodeValueChanged.NOT_CHANGED;
        }
        else
        {
            // A null result means the text matched none of the attribute values, so the boolean
            // form is tried next.
            DataNodeValueChanged result = DataNodeValueChanged.valueOfAttributeValue(convertedValue);
            if (result == null)
            {
                // Fall back to a boolean value: true means MANUALLY, anything else NOT_CHANGED
                BooleanConverter booleanConverter = new BooleanConverter();
                Boolean booleanResult = booleanConverter.deconvert(convertedValue);
                // Comparing through Boolean.TRUE.equals keeps a null booleanResult from being
                // unboxed.
                if (Boolean.TRUE.equals(booleanResult))
                    result = DataNodeValueChanged.MANUALLY;
                else
                {
                    result = DataNodeValueChanged.NOT_CHANGED;
                }
            }
            return result;
        }
    }
}
