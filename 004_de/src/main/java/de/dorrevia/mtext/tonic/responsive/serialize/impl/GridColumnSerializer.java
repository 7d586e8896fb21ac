/*
 * Serializes GridColumn items under the element name "Column". Apart from that name and the item
 * type, it is the same as GridRowSerializer.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Writes a GridColumn as a "Column" element, the name GridColumnDeserializer reads.
 */
public class GridColumnSerializer extends AbstractGridItemSerializer<GridColumn>
{
   // =======================================================================

   public static class Factory implements AbstractSerializer.SerializerFactory<GridColumn>
   {
      public GridColumnSerializer createSerializer()
      {
         // Each call returns a new serializer, so no instance is shared between callers.
         return new GridColumnSerializer();
      }
   }

   // =======================================================================

   public GridColumnSerializer()
   {
      super("Column");
   }

}
