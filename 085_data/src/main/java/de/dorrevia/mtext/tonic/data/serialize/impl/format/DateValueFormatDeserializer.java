/*
 * Rebuilds a DateValueFormat from a "DateValueFormat" element. The inherited processor stores the
 * "Script" child as ScriptObject. This class turns four attributes into props: the pattern stays a
 * string, the style is parsed as an integer, the locale flag as a boolean, and the type through
 * DateValueTypeConverter. createDeserializedObject passes these props to the constructor.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DateValueFormatDeserializer extends AbstractValueFormatDeserializer<DateValueFormat> {
  public static class Factory implements DeserializerFactory<DateValueFormat> {
    @Override
    public DateValueFormatDeserializer createDeserializer() {
      return new DateValueFormatDeserializer();
    }
  }

  public DateValueFormatDeserializer() {
    super("DateValueFormat");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    setProp("DateFormat", input.getAttributeValue("date-format"));
    setProp("DateStyle", new IntegerConverter().deconvert(input.getAttributeValue("date-style")));
    // The attribute name "use-current-locale" differs from the prop name UseLocaleSettings. Both
    // this class and DateValueFormatSerializer must use the attribute name.
    setProp("UseLocaleSettings", new BooleanConverter().deconvert(input.getAttributeValue("use-current-locale")));
    setProp("Type", new DateValueTypeConverter().deconvert(input.getAttributeValue("date-type")));
  }

  @Override
  protected DateValueFormat createDeserializedObject() {
    // The argument order is script, pattern, style, type, locale flag. This differs from the order
    // in which the attributes are read, so the prop names carry the mapping.
    return new DateValueFormat(
        getProp("ScriptObject"),
        getProp("DateFormat"),
        getProp("DateStyle"),
        getProp("Type"),
        getProp("UseLocaleSettings"));
  }
}
