/*
 * Rebuilds a FontSizeConstant from its stored Name and RawValue, using the same type name that
 * FontSizeConstantSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class FontSizeConstantDeserializer extends AbstractConstantDeserializer<FontSizeConstant> {

  public FontSizeConstantDeserializer() {
    // Matches the name FontSizeConstantSerializer passes, so change both together.
    super("FontSizeConstant");
  }

  public static class Factory implements AbstractDeserializer.DeserializerFactory<FontSizeConstant> {
    public FontSizeConstantDeserializer createDeserializer() {
      // Returns a new deserializer per call, so no state carries over between uses.
      return new FontSizeConstantDeserializer();
    }
  }

  @Override
  protected FontSizeConstant createDeserializedObject() {
    // A non-String prop makes the cast throw ClassCastException, while a null one reaches the
    // constructor as null.
    return new FontSizeConstant((String) getProp("Name"), (String) getProp("RawValue"));
  }

}
