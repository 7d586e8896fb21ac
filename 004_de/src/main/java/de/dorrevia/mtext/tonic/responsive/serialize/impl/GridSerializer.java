/*
 * Writes a Grid as a Grid element whose children mirror what GridDeserializer reads: wrapper lists
 * for columns, rows and regions, and the two gaps as pixel text. Its Factory returns a new
 * serializer on each call.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.Grid;
import de.dorrevia.mtext.tonic.responsive.PixelValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class GridSerializer extends AbstractSerializer<Grid>
{
   // =======================================================================
   
   public static class Factory implements AbstractSerializer.SerializerFactory<Grid>
   {
      public GridSerializer createSerializer()
      {
         return new GridSerializer();
      }
   }
   
   // =======================================================================

   public GridSerializer()
   {
      super("Grid");
   }
   
   // =======================================================================

   @Override
   protected void serializeElements(Grid value, Output output, SerializerContext context) throws SerializationException
   {
      // The base elements come first. The order below (Columns, Rows, ColumnGap, RowGap, Regions)
      // matches the order in which GridDeserializer registers its processors.
      super.serializeElements(value, output, context);
      serializeIterable("Columns", value.getGridColumns(), output, context);
      serializeIterable("Rows", value.getGridRows(), output, context);
      // Each gap is converted to text with PixelValueConverter, the same converter the
      // deserializer uses to read it back.
      serializeElement("ColumnGap", new PixelValueConverter(), value.getColumnGap(), output, context);
      serializeElement("RowGap", new PixelValueConverter(), value.getRowGap(), output, context);
      serializeIterable("Regions", value.getGridRegions(), output, context);
   }
   
   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }
   
}
