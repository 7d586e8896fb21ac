/*
 * Writes a CellStyleVariant as a CellStyleVariant element in the dom namespace. Every element it
 * writes comes from the variant base serializer; this class only fixes the element name and
 * namespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.CellStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class CellStyleVariantSerializer extends AbstractStyleVariantSerializer<CellStyleVariant>
{
  /**
   * Factory
   */
  public static class Factory implements AbstractSerializer.SerializerFactory<CellStyleVariant>
  {
    @Override
    public CellStyleVariantSerializer createSerializer()
    {
      return new CellStyleVariantSerializer();
    }
  }
  
  // construction -------------------------

  public CellStyleVariantSerializer()
  {
    super("CellStyleVariant");
  }

  @Override
  protected String getNamespace()
  {
    // This is the same namespace CellStyleSerializer uses, so a style and its variants are written
    // in one namespace.
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
