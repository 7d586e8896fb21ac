/*
 * Writes a TableFooter as a "Footer" element in the dom namespace, the counterpart of
 * TableFooterDeserializer. The base serializer calls serializeAttributes and serializeElements.
 * Each of them calls super first, so inherited content comes before the footer's own. The footer
 * then adds its occurrence, its style element and its children, in that order.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrenceConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for table footers.
 * 
 */
public class TableFooterSerializer extends NonLeafContentElementSerializer<TableFooter>
{

  @SuppressWarnings("javadoc")
  public static class Factory implements AbstractSerializer.SerializerFactory<TableFooter>
  {
    @Override
    public TableFooterSerializer createSerializer()
    {
      return new TableFooterSerializer();
    }
  }

  /**
   * Constructor.
   */
  public TableFooterSerializer()
  {
    super("Footer");
  }

  @Override
  protected void serializeAttributes(TableFooter value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeAttributes(value, output, context);

    // ALL is left unwritten, so a footer set to ALL produces no occurrence attribute. Any other
    // value is encoded with the same converter type the deserializer decodes with.
    if (value.getOccurrence() != TableFooterOccurrence.ALL)
    {
      serializeAttribute("occurrence", new TableFooterOccurrenceConverter(), value.getOccurrence(), output);
    }
  }

  @Override
  protected void serializeElements(TableFooter value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElements(value, output, context);

    serializeElement("Style", value.getStyle(), output, context);
    // The children are written after the Style element, to the same Output.
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
