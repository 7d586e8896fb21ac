/*
 * Rebuilds a CharHeightConstant from its stored Name and RawValue, using the same type name that
 * CharHeightConstantSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.CharHeightConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class CharHeightConstantDeserializer extends AbstractConstantDeserializer<CharHeightConstant> {

  public CharHeightConstantDeserializer() {
    // Matches the name CharHeightConstantSerializer passes to its superclass, so change both
    // together.
    super("CharHeightConstant");
  }

  public static class Factory implements AbstractDeserializer.DeserializerFactory<CharHeightConstant> {
    public CharHeightConstantDeserializer createDeserializer() {
      // A new deserializer is made per call, so no state carries over between uses.
      return new CharHeightConstantDeserializer();
    }
  }

  @Override
  protected CharHeightConstant createDeserializedObject() {
    // The String casts throw ClassCastException on any other type, while a null prop reaches the
    // constructor as null.
    return new CharHeightConstant((String) getProp("Name"), (String) getProp("RawValue"));
  }

}
