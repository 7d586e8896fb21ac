/*
 * Writes a RegionRow as a Row element whose children are its cells, which RegionRowDeserializer
 * reads back as Cell elements. The Factory returns a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.RegionRow;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RegionRowSerializer extends AbstractSerializer<RegionRow>
{
   // =======================================================================
   
   public static class Factory implements AbstractSerializer.SerializerFactory<RegionRow>
   {
      public RegionRowSerializer createSerializer()
      {
         return new RegionRowSerializer();
      }
   }

   // =======================================================================

   public RegionRowSerializer()
   {
      super("Row");
   }

   // =======================================================================

   @Override
   protected void serializeElements(RegionRow value, Output output, SerializerContext context) throws SerializationException
   {
      super.serializeElements(value, output, context);
      // Cells are written directly as children, without a wrapper element, unlike the grid's
      // Columns, Rows and Regions lists. This matches the deserializer, which registers Cell
      // directly under Row.
      serializeChildrenIterable(value.getCells(), output, context);
   }

   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }

}
