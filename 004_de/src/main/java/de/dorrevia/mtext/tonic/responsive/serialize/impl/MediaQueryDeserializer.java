/*
 * Reads a MediaQuery element into a MediaQuery through a fresh MediaQuery.Builder. Beyond the base
 * class's child processors, it handles one child, MinMediaWidth, whose text is parsed into a
 * PixelValue and stored on the builder. The parent hooks place no limits on where the element
 * appears. The Factory returns a new deserializer on each call.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.PixelValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class MediaQueryDeserializer extends AbstractBuilderDeserializer<MediaQuery, MediaQuery.Builder>
{
   // =======================================================================

   public static class Factory implements AbstractDeserializer.DeserializerFactory<MediaQuery>
   {
      public MediaQueryDeserializer createDeserializer()
      {
         return new MediaQueryDeserializer();
      }
   }

   // =======================================================================

   public MediaQueryDeserializer()
   {
      super("MediaQuery");
   }

   // =======================================================================

   @Override
   protected void initChildElementProcessors()
   {
      // Calling super first keeps the base processors, so this override only adds to them.
      super.initChildElementProcessors();
      
      registerChildElementProcessor(new ChildElementProcessor<PixelValue>("MinMediaWidth", PixelValue.class)
      {
         @Override
         public void processDeserializedChild(PixelValue deserializedChild) throws SerializationException
         {
            mBuilder.setMinMediaWidth(deserializedChild);
         }

         @Override
         public Deserializer<PixelValue> createDeserializer(DeserializerContext context) throws SerializationException
         {
            // MinMediaWidth is plain text, so a converter deserializer is built here instead of a
            // type lookup. MediaQuerySerializer writes the value with the same
            // PixelValueConverter.
            return new ConverterDeserializer<PixelValue>(new PixelValueConverter());
         }  
      });
   }

   @Override
   protected MediaQuery.Builder createBuilder(Object parent)
   {
      return MediaQuery.builder();
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      // No parent type is named, and the check below accepts every parent.
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }

}
