/*
 * Converts ValidationOperator values to lower-case names and back. Null or empty text is treated
 * as ANY, and an unknown name is reported as SerializationException.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ValidationOperatorConverter implements Converter<DataNodeValidation.ValidationOperator> {
  public String convert(DataNodeValidation.ValidationOperator value) throws SerializationException {
    // Uses default-locale case mapping, unlike DataNodeFieldTypeConverter, which uses Locale.ROOT.
    return value.name().toLowerCase();
  }

  public DataNodeValidation.ValidationOperator deconvert(String convertedValue) throws SerializationException {
    if (convertedValue == null || convertedValue.length() == 0) {
      return DataNodeValidation.ValidationOperator.ANY;
    }

    try {
      // Input is upper-cased first, so "any", "Any" and "ANY" all give ANY.
      return DataNodeValidation.ValidationOperator.valueOf(convertedValue.toUpperCase());
    } catch (IllegalArgumentException ignored) {
      throw new SerializationException("Invalid ValidationOperator value '" + convertedValue + "'");
    }
  }
}
