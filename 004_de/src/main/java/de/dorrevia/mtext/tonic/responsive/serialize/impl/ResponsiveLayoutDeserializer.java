/*
 * Reads a ResponsiveLayout element into a ResponsiveLayout by collecting two children, a
 * MediaQuery and a Grid, into a fresh ResponsiveLayout.Builder, each deserialized as its own type.
 * The layout sits above the MediaQuery and Grid deserializers in this package, which in turn read
 * widths, columns, rows and regions. The parent hooks accept any parent, and the Factory returns a
 * new instance on each call.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.Grid;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ResponsiveLayoutDeserializer extends AbstractBuilderDeserializer<ResponsiveLayout, ResponsiveLayout.Builder>
{
   // =======================================================================

   public static class Factory implements AbstractDeserializer.DeserializerFactory<ResponsiveLayout>
   {
      public ResponsiveLayoutDeserializer createDeserializer()
      {
         return new ResponsiveLayoutDeserializer();
      }
   }

   // =======================================================================

   public ResponsiveLayoutDeserializer()
   {
      super("ResponsiveLayout");
   }

   // =======================================================================

   @Override
   protected void initChildElementProcessors()
   {
      super.initChildElementProcessors();

      // Neither processor overrides createDeserializer, so unlike the pixel values, these children
      // are not parsed here; they are left to the base processor for MediaQuery.class and
      // Grid.class.
      registerChildElementProcessor(new ChildElementProcessor<MediaQuery>("MediaQuery", MediaQuery.class)
      {
         @Override
         public void processDeserializedChild(MediaQuery child) throws SerializationException
         {
            mBuilder.setMediaQuery(child);
         }
      });

      registerChildElementProcessor(new ChildElementProcessor<Grid>("Grid", Grid.class)
      {
         @Override
         public void processDeserializedChild(Grid child) throws SerializationException
         {
            // Grid is the second child the serializer writes, after MediaQuery.
            mBuilder.setGrid(child);
         }
      });
   }

   @Override
   protected ResponsiveLayout.Builder createBuilder(Object parent)
   {
      return ResponsiveLayout.builder();
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }

}
