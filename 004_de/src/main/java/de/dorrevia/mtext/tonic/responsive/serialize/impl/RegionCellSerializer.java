/*
 * Writes a RegionCell as a Cell element holding one Region child, which RegionCellDeserializer
 * reads back as the cell's region. The Factory returns a new serializer on each call, and the
 * namespace matches the other responsive serializers.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.RegionCell;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RegionCellSerializer extends AbstractSerializer<RegionCell>
{
   // =======================================================================
   
   public static class Factory implements AbstractSerializer.SerializerFactory<RegionCell>
   {
      public RegionCellSerializer createSerializer()
      {
         return new RegionCellSerializer();
      }
   }

   // =======================================================================

   public RegionCellSerializer()
   {
      super("Cell");
   }

   // =======================================================================

   @Override
   protected void serializeElements(RegionCell value, Output output, SerializerContext context) throws SerializationException
   {
      super.serializeElements(value, output, context);
      // The region is serialized as a nested element named Region, the name under which
      // RegionCellDeserializer registers its processor.
      serializeElement("Region", value.getRegion(), output, context);
   }

   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }

}
