/*
 * Converts NumberValueFormat.CurrencyFormatType constants to and from their lower-case names using
 * the root locale. A null constant becomes null, and empty or null text becomes null again.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Locale;

public class CurrencyFormatTypeConverter
    implements Converter<NumberValueFormat.CurrencyFormatType> {
  @Override
  public String convert(NumberValueFormat.CurrencyFormatType value) throws SerializationException {
    return value == null ? null : value.name().toLowerCase(Locale.ROOT);
  }

  @Override
  public NumberValueFormat.CurrencyFormatType deconvert(String convertedValue)
      throws SerializationException {
    // For example, a constant FOO is written as "foo", and "foo" is upper-cased back to FOO. Text
    // that names no constant makes valueOf throw IllegalArgumentException rather than
    // SerializationException.
    return Utils.isEmpty(convertedValue) ?
        null :
        NumberValueFormat.CurrencyFormatType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
  }
}
