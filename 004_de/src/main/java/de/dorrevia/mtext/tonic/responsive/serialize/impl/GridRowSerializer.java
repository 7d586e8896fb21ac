/*
 * Serializes GridRow items under the element name "Row". Apart from that name and the item type,
 * it is the same as GridColumnSerializer.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Writes a GridRow as a "Row" element, the name GridRowDeserializer reads.
 */
public class GridRowSerializer extends AbstractGridItemSerializer<GridRow>
{
   // =======================================================================

   public static class Factory implements AbstractSerializer.SerializerFactory<GridRow>
   {
      public GridRowSerializer createSerializer()
      {
         // Each call returns a new serializer, so no instance is shared between callers.
         return new GridRowSerializer();
      }
   }

   // =======================================================================

   public GridRowSerializer()
   {
      super("Row");
   }

}
