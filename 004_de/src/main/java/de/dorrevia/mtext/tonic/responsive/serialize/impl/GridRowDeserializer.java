/*
 * Reads a grid Row element into a GridRow from a fresh GridRow.Builder and relies on the grid item
 * base class for the rest; its Factory returns a new deserializer on each call.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class GridRowDeserializer extends AbstractGridItemDeserializer<GridRow, GridRow.Builder>
{
   // =======================================================================

   public static class Factory implements AbstractDeserializer.DeserializerFactory<GridRow>
   {
      public GridRowDeserializer createDeserializer()
      {
         return new GridRowDeserializer();
      }
   }

   // =======================================================================

   public GridRowDeserializer()
   {
      super("Row");
   }

   // =======================================================================

   @Override
   protected GridRow.Builder createBuilder(Object parent)
   {
      return GridRow.builder();
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      // Neither hook restricts the parent: no class is named here, and the check below accepts any
      // parent.
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }

}
