/*
 * Writes a TableHeader as a "Header" element in the dom namespace, mirroring
 * TableHeaderDeserializer. Both overrides call super before adding their own output. As a result
 * the header's occurrence attribute, its Style element and then its children follow whatever the
 * base class writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrenceConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for table headers.
 * 
 */
public class TableHeaderSerializer extends NonLeafContentElementSerializer<TableHeader>
{

  @SuppressWarnings("javadoc")
  public static class Factory implements AbstractSerializer.SerializerFactory<TableHeader>
  {
    @Override
    public TableHeaderSerializer createSerializer()
    {
      return new TableHeaderSerializer();
    }
  }

  /**
   * Constructor.
   */
  public TableHeaderSerializer()
  {
    super("Header");
  }

  @Override
  protected void serializeAttributes(TableHeader value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeAttributes(value, output, context);

    // Only a non-ALL occurrence is written; for ALL the attribute is omitted from the output
    // entirely.
    if (value.getOccurrence() != TableHeaderOccurrence.ALL)
    {
      serializeAttribute("occurrence", new TableHeaderOccurrenceConverter(), value.getOccurrence(), output);
    }
  }

  @Override
  protected void serializeElements(TableHeader value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElements(value, output, context);

    serializeElement("Style", value.getStyle(), output, context);
    // The children come after Style and are written through serializeChildrenIterable, without a
    // wrapping name.
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
