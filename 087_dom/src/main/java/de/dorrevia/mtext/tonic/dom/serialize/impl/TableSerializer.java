/*
 * Writes a Table as a "Table" element in the dom namespace. serializeElements first lets the base
 * class write inherited elements. It then writes the header list, the footer list, the column
 * list, the style and finally the content children, one after another to the same Output.
 * Reordering these calls changes the order of the written document.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for tables.
 * 
 */
public class TableSerializer extends NonLeafContentElementSerializer<Table>
{

  @SuppressWarnings("javadoc")
  public static class Factory implements AbstractSerializer.SerializerFactory<Table>
  {
    @Override
    public TableSerializer createSerializer()
    {
      return new TableSerializer();
    }
  }

  /**
   * Constructor.
   */
  public TableSerializer()
  {
    super("Table");
  }

  @Override
  protected void serializeElements(Table value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElements(value, output, context);

    // The three collections each go through serializeIterable with their own name, unlike the
    // content children, which use serializeChildrenIterable with no name.
    serializeIterable("Headers", value.getHeaders(), output, context);
    serializeIterable("Footers", value.getFooters(), output, context);
    serializeIterable("Columns", value.getColumns(), output, context);

    serializeElement("Style", value.getStyle(), output, context);
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
