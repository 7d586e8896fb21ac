/*
 * Writes a MediaQuery as a MediaQuery element in the shared DOM namespace, adding the minimum
 * media width after the base elements. The Factory creates a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class MediaQuerySerializer extends AbstractSerializer<MediaQuery>
{
   // =======================================================================
   
   public static class Factory implements AbstractSerializer.SerializerFactory<MediaQuery>
   {
      public MediaQuerySerializer createSerializer()
      {
         return new MediaQuerySerializer();
      }
   }
   
   // =======================================================================

   public MediaQuerySerializer()
   {
      super("MediaQuery");
   }
   
   // =======================================================================

   @Override
   protected void serializeElements(MediaQuery value, Output output, SerializerContext context) throws SerializationException
   {
      super.serializeElements(value, output, context);
      // The width is written as text through PixelValueConverter under the name MinMediaWidth, the
      // name and converter that MediaQueryDeserializer registers. A change on either side must be
      // made on the other as well.
      serializeElement("MinMediaWidth", new PixelValueConverter(), value.getMinMediaWidth(), output, context);
   }
   
   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }
   
}
