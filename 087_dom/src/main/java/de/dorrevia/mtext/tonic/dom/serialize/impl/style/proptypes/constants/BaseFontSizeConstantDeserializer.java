/*
 * Rebuilds a BaseFontSizeConstant from its stored Name and RawValue, using the same type name that
 * BaseFontSizeConstantSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.BaseFontSizeConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class BaseFontSizeConstantDeserializer extends AbstractConstantDeserializer<BaseFontSizeConstant> {

  public BaseFontSizeConstantDeserializer() {
    // This name matches the one BaseFontSizeConstantSerializer passes to its superclass, so change
    // both together.
    super("BaseFontSizeConstant");
  }

  public static class Factory implements AbstractDeserializer.DeserializerFactory<BaseFontSizeConstant> {
    public BaseFontSizeConstantDeserializer createDeserializer() {
      // Each call builds a fresh deserializer, so no instance is shared between callers.
      return new BaseFontSizeConstantDeserializer();
    }
  }

  @Override
  protected BaseFontSizeConstant createDeserializedObject() {
    // Both props are cast to String: a non-String value throws ClassCastException, while null
    // passes through to the constructor.
    return new BaseFontSizeConstant((String) getProp("Name"), (String) getProp("RawValue"));
  }

}
