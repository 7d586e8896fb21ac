/*
 * Writes InlinePushButtonStyleVariant objects under the element name given to the base serializer,
 * in the namespace returned below; the Factory yields a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class InlinePushButtonStyleVariantSerializer extends AbstractStyleVariantSerializer<InlinePushButtonStyleVariant>
{
  public InlinePushButtonStyleVariantSerializer()
  {
    super("InlinePushButtonStyleVariant");
  }

  @Override
  protected String getNamespace()
  {
    // A fixed URN string, so every variant this serializer writes carries the same namespace.
    return "urn:dorrevia:mtext:tonic:dom";
  }

  public static class Factory implements AbstractSerializer.SerializerFactory<InlinePushButtonStyleVariant>
  {
    @Override
    public InlinePushButtonStyleVariantSerializer createSerializer()
    {
      return new InlinePushButtonStyleVariantSerializer();
    }
  }
}
