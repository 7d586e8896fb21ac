/*
 * Writes a Cell in the dom namespace. headerCellIds is added as a single converted attribute. Then
 * come the ColSpan and RowSpan scripts and the style as elements, and finally the cell's nested
 * children. CellDeserializer accepts these names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.StringArrayConverter;

/**
 * Serializer class for {@link Cell}
 * 
 */
public class CellSerializer extends NonLeafContentElementSerializer<Cell> {

  /**
   * Factory
   * 
   */
  static public class Factory implements AbstractSerializer.SerializerFactory<Cell> {

    @Override
    public CellSerializer createSerializer() {
      return new CellSerializer();
    }
  }

  /**
   * Constructs a CellSerializer
   */
  public CellSerializer() {
    super("Cell");
  }

  @Override
  protected void serializeAttributes(Cell value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    // StringArrayConverter joins the id array into one attribute value, and CellDeserializer
    // splits it back with the same converter.
    serializeAttribute("headerCellIds", new StringArrayConverter(), value
        .getHeaderCellIds(), output);
  }

  @Override
  protected void serializeElements(Cell value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    // Spans are always written as elements, never as the colSpan and rowSpan attributes that the
    // deserializer also accepts.
    serializeElement("ColSpan", value.getColSpanScript(), output, context);
    serializeElement("RowSpan", value.getRowSpanScript(), output, context);
    serializeElement("Style", value.getStyle(), output, context);
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
