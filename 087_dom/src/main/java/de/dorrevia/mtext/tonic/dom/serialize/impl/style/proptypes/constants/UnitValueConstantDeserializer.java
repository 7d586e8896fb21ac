/*
 * Rebuilds a UnitValueConstant from its stored Name and RawValue, using the same type name that
 * UnitValueConstantSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class UnitValueConstantDeserializer extends AbstractConstantDeserializer<UnitValueConstant> {

  public UnitValueConstantDeserializer() {
    // Matches the name UnitValueConstantSerializer passes, so change both together.
    super("UnitValueConstant");
  }

  public static class Factory implements AbstractDeserializer.DeserializerFactory<UnitValueConstant> {
    public UnitValueConstantDeserializer createDeserializer() {
      // A new deserializer is made per call, so no state carries over.
      return new UnitValueConstantDeserializer();
    }
  }

  @Override
  protected UnitValueConstant createDeserializedObject() {
    // The String casts throw ClassCastException on other types, while a null prop reaches the
    // constructor as null.
    return new UnitValueConstant((String) getProp("Name"), (String) getProp("RawValue"));
  }

}
