/*
 * Converts DataNodeFieldType enum values to and from attribute text. Names are written in lower
 * case and read back by upper-casing before valueOf, with Locale.ROOT so the case mapping does not
 * follow the default locale.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Locale;

public class DataNodeFieldTypeConverter implements Converter<DataNodeValidation.DataNodeFieldType> {
  public String convert(DataNodeValidation.DataNodeFieldType value) throws SerializationException {
    return value.name().toLowerCase(Locale.ROOT);
  }

  public DataNodeValidation.DataNodeFieldType deconvert(String convertedValue) throws SerializationException {
    // Empty input, as judged by Utils.isEmpty, yields null; an unknown name makes valueOf throw
    // IllegalArgumentException, not SerializationException.
    return Utils.isEmpty(convertedValue)
        ? null
        : DataNodeValidation.DataNodeFieldType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
  }
}
