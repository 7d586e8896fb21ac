/*
 * Rebuilds a FrozenValue from a "FrozenValue" element by gathering its parts as named props and
 * building the object only after all of them are read. The attributes give the key and the
 * collision flag, and the element text gives the value, which is parsed with FrozenValueConverter.
 * createDeserializedObject then reads the three props back. The attribute names match those that
 * FrozenValueSerializer writes.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValue;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class FrozenValueDeserializer extends AbstractPropDeserializer<FrozenValue> {
  public static class Factory implements DeserializerFactory<FrozenValue> {
    @Override
    public FrozenValueDeserializer createDeserializer() {
      return new FrozenValueDeserializer();
    }
  }

  public FrozenValueDeserializer() {
    super("FrozenValue");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    // The serializer writes "collision" only when the flag is true, so an element without this
    // attribute comes from a value whose collision flag was false.
    setProp("Collision", new BooleanConverter().deconvert(input.getAttributeValue("collision")));
    setProp("Key", input.getAttributeValue("key"));
  }

  @Override
  protected void deserializeElementText(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeElementText(input, context);

    setProp("Value", new FrozenValueConverter().deconvert(input.getElementText()));
  }

  @Override
  protected FrozenValue createDeserializedObject() {
    // The prop names here must match the ones set in deserializeAttributes and
    // deserializeElementText. The arguments follow the constructor's order: key, value, collision.
    return new FrozenValue(
        getProp("Key"),
        getProp("Value"),
        getProp("Collision"));
  }
}
