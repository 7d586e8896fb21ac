/*
 * Base serializer for text value formats. After the common value-format attributes, it writes the
 * text prefix and suffix as "text-prefix" and "text-suffix" attributes in the tonic DOM namespace.
 * Subclasses pass the element name through the constructor.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.AbstractTextValueFormat;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractTextValueFormatSerializer<T extends AbstractTextValueFormat>
    extends AbstractValueFormatSerializer<T> {
  protected AbstractTextValueFormatSerializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void serializeAttributes(T valueFormat, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(valueFormat, output, context);

    // These attribute names must stay in step with AbstractTextValueFormatDeserializer, which
    // reads them back under the same names.
    serializeAttribute("text-prefix", valueFormat.getTextPrefix(), output);
    serializeAttribute("text-suffix", valueFormat.getTextSuffix(), output);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
