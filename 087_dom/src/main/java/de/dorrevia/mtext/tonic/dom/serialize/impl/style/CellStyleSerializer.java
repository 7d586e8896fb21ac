/*
 * Writes a CellStyle as a CellStyle element in the dom namespace. The style base class writes the
 * common elements, then this serializer adds the variant list under a Variants wrapper, followed
 * by the styles of child elements.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class CellStyleSerializer extends AbstractStyleSerializer<CellStyle>
{
  /**
   * Factory
   */
  public static class Factory implements AbstractSerializer.SerializerFactory<CellStyle>
  {
    @Override
    public CellStyleSerializer createSerializer()
    {
      return new CellStyleSerializer();
    }
  }
  
  // construction -------------------------

  public CellStyleSerializer()
  {
    super("CellStyle");
  }
  
  @Override
  protected void serializeElements(CellStyle value, Output output, SerializerContext context) throws SerializationException
  {
    // The inherited elements are written first, then Variants, then child element styles; this
    // call order is the order in which they reach the output.
    super.serializeElements(value, output, context);
    
    serializeIterable("Variants", value.getVariants(), output, context);
    
    serializeChildrenIterable(value.getChildElementsStyles(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
