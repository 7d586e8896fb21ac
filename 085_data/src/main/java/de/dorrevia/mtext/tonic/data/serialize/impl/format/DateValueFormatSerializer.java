/*
 * Writes a DateValueFormat as a "DateValueFormat" element in the tonic DOM namespace. The
 * superclass adds the Script child. This class writes the pattern, the style, the locale flag and
 * the date type as attributes, using the integer, boolean and DateValueTypeConverter converters
 * where the value is not a string. DateValueFormatDeserializer reads back the same attribute names
 * with the same converters.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DateValueFormatSerializer extends AbstractValueFormatSerializer<DateValueFormat> {
  public static class Factory implements SerializerFactory<DateValueFormat> {
    @Override
    public DateValueFormatSerializer createSerializer() {
      return new DateValueFormatSerializer();
    }
  }

  public DateValueFormatSerializer() {
    super("DateValueFormat");
  }

  @Override
  protected void serializeAttributes(DateValueFormat valueFormat, Output output,
      SerializerContext context) throws SerializationException {
    super.serializeAttributes(valueFormat, output, context);

    serializeAttribute("date-format", valueFormat.getDateFormat(), output);
    serializeAttribute("date-style", new IntegerConverter(), valueFormat.getDateStyle(), output);
    // The getter isUseLocaleSettings is written under "use-current-locale", the name the
    // deserializer expects.
    serializeAttribute("use-current-locale", new BooleanConverter(), valueFormat.isUseLocaleSettings(), output);
    serializeAttribute("date-type", new DateValueTypeConverter(), valueFormat.getType(), output);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
