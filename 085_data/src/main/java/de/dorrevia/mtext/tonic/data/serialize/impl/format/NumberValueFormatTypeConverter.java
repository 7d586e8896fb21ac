/*
 * Turns a NumberValueFormatType into its lower-case constant name for an attribute and back; for
 * example NUMBER is written as "number", and "number" is read back as NUMBER.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class NumberValueFormatTypeConverter implements Converter<NumberValueFormat.NumberValueFormatType> {

    public String convert(final NumberValueFormat.NumberValueFormatType value) throws SerializationException {
        return value == null ? null : value.name().toLowerCase();
    }

    public NumberValueFormat.NumberValueFormatType deconvert(final String convertedValue)
            throws SerializationException {
        // Input that Utils.isEmpty reports as empty gives null. Other text is upper-cased and
        // matched with valueOf, which throws IllegalArgumentException when no constant has that
        // name.
        return Utils.isEmpty(convertedValue) ? null
                : NumberValueFormat.NumberValueFormatType.valueOf(convertedValue.toUpperCase());
    }
}
