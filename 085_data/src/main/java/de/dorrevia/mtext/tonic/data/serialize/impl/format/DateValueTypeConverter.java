/*
 * Converts DateValueFormat.DateValueType constants to and from their lower-case names using the
 * root locale. A null constant becomes null, and empty or null text becomes null.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Locale;

public class DateValueTypeConverter
    implements Converter<DateValueFormat.DateValueType> {
  @Override
  public String convert(DateValueFormat.DateValueType value) throws SerializationException {
    return value == null ? null : value.name().toLowerCase(Locale.ROOT);
  }

  @Override
  public DateValueFormat.DateValueType deconvert(String convertedValue)
      throws SerializationException {
    // For example, a constant BAR round-trips as "bar". Text that names no constant makes valueOf
    // throw IllegalArgumentException.
    return Utils.isEmpty(convertedValue) ?
        null :
        DateValueFormat.DateValueType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
  }
}
