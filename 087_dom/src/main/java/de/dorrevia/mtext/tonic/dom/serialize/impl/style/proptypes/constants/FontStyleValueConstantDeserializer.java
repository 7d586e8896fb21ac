/*
 * Rebuilds a FontStyleValueConstant from its stored Name and RawValue, using the same type name
 * that FontStyleValueConstantSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class FontStyleValueConstantDeserializer extends AbstractConstantDeserializer<FontStyleValueConstant> {

  public FontStyleValueConstantDeserializer() {
    // Matches the name FontStyleValueConstantSerializer passes to its superclass, so change both
    // together.
    super("FontStyleValueConstant");
  }

  public static class Factory implements AbstractDeserializer.DeserializerFactory<FontStyleValueConstant> {
    public FontStyleValueConstantDeserializer createDeserializer() {
      // Each call builds a fresh deserializer, so no instance is shared between callers.
      return new FontStyleValueConstantDeserializer();
    }
  }

  @Override
  protected FontStyleValueConstant createDeserializedObject() {
    // The casts throw ClassCastException for a non-String prop, while a null prop passes through
    // unchanged.
    return new FontStyleValueConstant((String) getProp("Name"), (String) getProp("RawValue"));
  }

}
