/*
 * Rebuilds a ColumnWidthConstant from its stored Name and RawValue, using the same type name that
 * ColumnWidthConstantSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColumnWidthConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ColumnWidthConstantDeserializer extends AbstractConstantDeserializer<ColumnWidthConstant> {

  public ColumnWidthConstantDeserializer() {
    // Matches the name ColumnWidthConstantSerializer passes to its superclass, so change both
    // together.
    super("ColumnWidthConstant");
  }

  public static class Factory implements AbstractDeserializer.DeserializerFactory<ColumnWidthConstant> {
    public ColumnWidthConstantDeserializer createDeserializer() {
      // Each call builds a fresh deserializer, so no instance is shared.
      return new ColumnWidthConstantDeserializer();
    }
  }

  @Override
  protected ColumnWidthConstant createDeserializedObject() {
    // A non-String prop makes the cast throw ClassCastException, while a null one is passed to the
    // constructor unchanged.
    return new ColumnWidthConstant((String) getProp("Name"), (String) getProp("RawValue"));
  }

}
