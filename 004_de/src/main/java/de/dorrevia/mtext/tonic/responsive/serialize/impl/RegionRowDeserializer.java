/*
 * Reads a Row element into a RegionRow from a fresh RegionRow.Builder, adding each Cell child as a
 * RegionCell. GridDeserializer asks for RegionRow for the Row children of its Regions wrapper,
 * where Row means a region row rather than a grid row.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.RegionCell;
import de.dorrevia.mtext.tonic.responsive.RegionRow;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RegionRowDeserializer extends AbstractBuilderDeserializer<RegionRow, RegionRow.Builder>
{
   // =======================================================================

   public static class Factory implements AbstractDeserializer.DeserializerFactory<RegionRow>
   {
      public RegionRowDeserializer createDeserializer()
      {
         return new RegionRowDeserializer();
      }
   }

   // =======================================================================

   public RegionRowDeserializer()
   {
      super("Row");
   }

   // =======================================================================

   @Override
   protected void initChildElementProcessors()
   {
      super.initChildElementProcessors();

      // Cells are appended with addCell in the order they are read, so a row with cells A, B and C
      // yields three addCell calls in that sequence.
      registerChildElementProcessor(new ChildElementProcessor<RegionCell>("Cell", RegionCell.class)
      {
         @Override
         public void processDeserializedChild(RegionCell child) throws SerializationException
         {
            mBuilder.addCell(child);
         }
      });
   }

   @Override
   protected RegionRow.Builder createBuilder(Object parent)
   {
      return RegionRow.builder();
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      // Any parent is accepted; no class is required.
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }
}
