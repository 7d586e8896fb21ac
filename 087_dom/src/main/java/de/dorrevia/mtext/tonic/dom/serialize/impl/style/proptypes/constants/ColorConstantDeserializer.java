/*
 * Rebuilds a ColorConstant from its stored Name and RawValue, using the same type name that
 * ColorConstantSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ColorConstantDeserializer extends AbstractConstantDeserializer<ColorConstant> {

  public ColorConstantDeserializer() {
    // Matches the name ColorConstantSerializer passes, so change both together.
    super("ColorConstant");
  }

  public static class Factory implements AbstractDeserializer.DeserializerFactory<ColorConstant> {
    public ColorConstantDeserializer createDeserializer() {
      // Each call returns a new deserializer, so none is reused.
      return new ColorConstantDeserializer();
    }
  }

  @Override
  protected ColorConstant createDeserializedObject() {
    // The casts throw ClassCastException for a non-String prop, while a null prop passes through
    // as null.
    return new ColorConstant((String) getProp("Name"), (String) getProp("RawValue"));
  }

}
