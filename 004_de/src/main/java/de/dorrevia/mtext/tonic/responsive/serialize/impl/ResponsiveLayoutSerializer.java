/*
 * Writes a ResponsiveLayout as a ResponsiveLayout element with a MediaQuery child and a Grid
 * child, as the counterpart of ResponsiveLayoutDeserializer. The Factory returns a new serializer
 * on each call, and getNamespace returns the DOM namespace the other serializers here use.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ResponsiveLayoutSerializer extends AbstractSerializer<ResponsiveLayout>
{
   // =======================================================================
   
   public static class Factory implements AbstractSerializer.SerializerFactory<ResponsiveLayout>
   {
      public ResponsiveLayoutSerializer createSerializer()
      {
         return new ResponsiveLayoutSerializer();
      }
   }

   // =======================================================================

   public ResponsiveLayoutSerializer()
   {
      super("ResponsiveLayout");
   }

   // =======================================================================

   @Override
   protected void serializeElements(ResponsiveLayout value, Output output, SerializerContext context) throws SerializationException
   {
      super.serializeElements(value, output, context);
      // The media query comes first, then the grid. Both are serialized as nested elements whose
      // names match the deserializer's processors.
      serializeElement("MediaQuery", value.getMediaQuery(), output, context);
      serializeElement("Grid", value.getGrid(), output, context);
   }

   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }

}
