/*
 * Rebuilds an ElementSizeConstant from its stored Name and RawValue, using the same type name that
 * ElementSizeConstantSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ElementSizeConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ElementSizeConstantDeserializer extends AbstractConstantDeserializer<ElementSizeConstant> {

  public ElementSizeConstantDeserializer() {
    // Matches the name ElementSizeConstantSerializer passes to its superclass, so change both
    // together.
    super("ElementSizeConstant");
  }

  public static class Factory implements AbstractDeserializer.DeserializerFactory<ElementSizeConstant> {
    public ElementSizeConstantDeserializer createDeserializer() {
      // A fresh deserializer is created for every call.
      return new ElementSizeConstantDeserializer();
    }
  }

  @Override
  protected ElementSizeConstant createDeserializedObject() {
    // The String casts throw ClassCastException on other types, while a null prop passes through
    // to the constructor.
    return new ElementSizeConstant((String) getProp("Name"), (String) getProp("RawValue"));
  }

}
