/*
 * Writes an OptionalContainerStyle as an "OptionalContainerStyle" element in the dom namespace.
 * The base style serializer writes the shared elements first. Then comes a "Variants" wrapper
 * holding the variants, and finally the nested child element styles. These are the element names
 * OptionalContainerStyleDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class OptionalContainerStyleSerializer
  extends AbstractStyleSerializer<OptionalContainerStyle> {

  public static class Factory
    implements AbstractSerializer.SerializerFactory<OptionalContainerStyle> {

    @Override
    public OptionalContainerStyleSerializer createSerializer() {
      return new OptionalContainerStyleSerializer();
    }
  }

  public OptionalContainerStyleSerializer() {
    super("OptionalContainerStyle");
  }

  @Override
  protected void serializeElements(OptionalContainerStyle value, Output output,
    SerializerContext context) throws SerializationException {
    super.serializeElements(value, output, context);

    // The "Variants" wrapper name must match the WrapperChildElementProcessor registered in the
    // deserializer, or the variants would not be read back.
    serializeIterable("Variants", value.getVariants(), output, context);

    // Serialize additional child element definitions
    serializeChildrenIterable(value.getChildElementsStyles(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
