/*
 * Writes a Column in the dom namespace. It adds no attributes of its own, only the VisibleIf
 * script and the Style as elements after the base content-element output.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer class for {@link Column}
 * 
 */
public class ColumnSerializer extends ContentElementSerializer<Column> {

  /**
   * Factory
   * 
   */
  static public class Factory implements AbstractSerializer.SerializerFactory<Column> {

    @Override
    public ColumnSerializer createSerializer() {
      return new ColumnSerializer();
    }
  }

  /**
   * Constructs a ColumnSerializer
   */
  public ColumnSerializer() {
    super("Column");
  }

  @Override
  protected void serializeElements(Column value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    // The visibility condition is written as an element, not as the visibleIf attribute that
    // ColumnDeserializer also reads.
    serializeElement("VisibleIf", value.getVisibleIfScript(), output, context);
    serializeElement("Style", value.getStyle(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
