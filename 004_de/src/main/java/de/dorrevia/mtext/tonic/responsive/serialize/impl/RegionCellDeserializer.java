/*
 * Reads a Cell element into a RegionCell. A new RegionCell.Builder is created for each read, and
 * the single Region child is deserialized as a ResponsiveRegion and set on the builder. The parent
 * hooks impose no restrictions, and the Factory returns a new instance on each call.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.RegionCell;
import de.dorrevia.mtext.tonic.responsive.ResponsiveRegion;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RegionCellDeserializer extends AbstractBuilderDeserializer<RegionCell, RegionCell.Builder>
{
   // =======================================================================

   public static class Factory implements AbstractDeserializer.DeserializerFactory<RegionCell>
   {
      public RegionCellDeserializer createDeserializer()
      {
         return new RegionCellDeserializer();
      }
   }

   // =======================================================================

   public RegionCellDeserializer()
   {
      super("Cell");
   }

   // =======================================================================

   @Override
   protected void initChildElementProcessors()
   {
      super.initChildElementProcessors();

      // Unlike the pixel value processors, this one does not override createDeserializer, so the
      // deserializer for ResponsiveRegion.class is left to the base processor.
      // DeserializerRegistrar registers a factory for that class.
      registerChildElementProcessor(new ChildElementProcessor<ResponsiveRegion>("Region", ResponsiveRegion.class)
      {
         @Override
         public void processDeserializedChild(ResponsiveRegion child) throws SerializationException
         {
            mBuilder.setRegion(child);
         }
      });
   }

   @Override
   protected RegionCell.Builder createBuilder(Object parent)
   {
      return RegionCell.builder();
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      // No parent type is named and no parent is rejected.
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }

}
