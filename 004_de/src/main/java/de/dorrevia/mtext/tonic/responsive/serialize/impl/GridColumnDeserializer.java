/*
 * Reads a Column element into a GridColumn, starting each read from a new GridColumn.Builder and
 * relying on the grid item base class for the rest of the element handling. Its nested Factory
 * returns a new instance on each call.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class GridColumnDeserializer extends AbstractGridItemDeserializer<GridColumn, GridColumn.Builder>
{
   // =======================================================================

   public static class Factory implements AbstractDeserializer.DeserializerFactory<GridColumn>
   {
      public GridColumnDeserializer createDeserializer()
      {
         return new GridColumnDeserializer();
      }
   }

   // =======================================================================

   public GridColumnDeserializer()
   {
      super("Column");
   }

   // =======================================================================

   @Override
   protected GridColumn.Builder createBuilder(Object parent)
   {
      return GridColumn.builder();
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      // No parent class is named and the check below accepts any parent, so neither hook ties a
      // Column element to one enclosing object.
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }

}
