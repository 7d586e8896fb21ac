/*
 * Converts a DataType to its toString text in lower case, and back by upper-casing the text and
 * looking up the enum constant. Locale.ROOT keeps the case mapping independent of the default
 * locale. Null reads back as null, and an unknown name becomes a SerializationException.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class DataTypeConverter implements Converter<DataType> {
    public String convert(DataType value) throws SerializationException {
        return value.toString().toLowerCase(Locale.ROOT);
    }

    public DataType deconvert(String convertedValue) throws SerializationException {
        try {
            return convertedValue == null ? null : DataType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new SerializationException("Invalid data type: " + convertedValue);
        }
    }
}
