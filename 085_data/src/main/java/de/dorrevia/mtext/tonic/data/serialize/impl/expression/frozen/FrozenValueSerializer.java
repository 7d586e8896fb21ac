/*
 * Writes a FrozenValue as a "FrozenValue" element in the tonic DOM namespace. The key, and the
 * collision flag when it is set, become attributes, and the value becomes the element text. The
 * text is produced through the serializer context with FrozenValueConverter.
 * FrozenValueDeserializer reads back the same attribute names and text.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValue;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FrozenValueSerializer extends AbstractSerializer<FrozenValue> {
  public static class Factory implements SerializerFactory<FrozenValue> {
    @Override
    public FrozenValueSerializer createSerializer() {
      return new FrozenValueSerializer();
    }
  }

  public FrozenValueSerializer() {
    super("FrozenValue");
  }

  @Override
  protected void serializeAttributes(FrozenValue frozenValue, Output output,
      SerializerContext context) throws SerializationException {
    super.serializeAttributes(frozenValue, output, context);

    // A false flag writes nothing, so a value without a collision produces no "collision"
    // attribute at all. The reader must treat an absent attribute as false.
    if (frozenValue.isCollision()) {
      serializeAttribute("collision", new BooleanConverter(), frozenValue.isCollision(), output);
    }

    serializeAttribute("key", frozenValue.getKey(), output);
  }

  @Override
  protected void serializeElementText(FrozenValue frozenValue, Output output,
      SerializerContext context) throws SerializationException {
    super.serializeElementText(frozenValue, output, context);

    // The owning FrozenValue is passed to the context together with the converter and the raw
    // value, so the context decides the final text instead of this class converting the value
    // directly.
    serializeText(
        context.getSerializedText(frozenValue, new FrozenValueConverter(), frozenValue.getValue()),
        output);
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
