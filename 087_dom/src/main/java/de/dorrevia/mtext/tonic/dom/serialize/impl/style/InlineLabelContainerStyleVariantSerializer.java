/*
 * Writes an inline label container style variant, adding only its element name and namespace to
 * the style variant serialization in its superclass. The name string matches the one the
 * deserializer uses.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Serializer for {@link InlineLabelContainerStyleVariant} objects.
 */
public class InlineLabelContainerStyleVariantSerializer
  extends
    AbstractStyleVariantSerializer<InlineLabelContainerStyleVariant> {

  /**
   * Returns a new serializer instance on every call.
   */
  public static class Factory implements AbstractSerializer.SerializerFactory<InlineLabelContainerStyleVariant> {

    @Override
    public InlineLabelContainerStyleVariantSerializer createSerializer() {
      return new InlineLabelContainerStyleVariantSerializer();
    }
  }

  public InlineLabelContainerStyleVariantSerializer() {
    super("InlineLabelContainerStyleVariant");
  }

  @Override
  protected String getNamespace() {
    // Returns a fixed namespace URN for the serialized form of this variant.
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
