/*
 * Base for deserializers of text value formats. After the common value-format attributes are read,
 * it stores the "text-prefix" and "text-suffix" attributes as the TextPrefix and TextSuffix props,
 * which a subclass's createDeserializedObject can read. The names match what
 * AbstractTextValueFormatSerializer writes.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.AbstractTextValueFormat;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AbstractTextValueFormatDeserializer<T extends AbstractTextValueFormat<?>>
    extends AbstractValueFormatDeserializer<T> {
  protected AbstractTextValueFormatDeserializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    setProp("TextPrefix", input.getAttributeValue("text-prefix"));
    setProp("TextSuffix", input.getAttributeValue("text-suffix"));
  }
}
