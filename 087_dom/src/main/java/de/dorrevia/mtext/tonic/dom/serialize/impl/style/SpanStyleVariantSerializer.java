/*
 * Writes SpanStyleVariant objects under the same SpanStyleVariant name the deserializer uses and
 * supplies the tonic DOM namespace URN. The Factory hands out a fresh serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.SpanStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class SpanStyleVariantSerializer extends AbstractStyleVariantSerializer<SpanStyleVariant> {
  /**
   * Returns a new serializer on every call rather than sharing one instance.
   */
  public static class Factory implements AbstractSerializer.SerializerFactory<SpanStyleVariant> {
    @Override
    public SpanStyleVariantSerializer createSerializer() {
      return new SpanStyleVariantSerializer();
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // constructors
  //
  ///////////////////////////////////////////////////////////////////////////

  public SpanStyleVariantSerializer() {
    super("SpanStyleVariant");
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
