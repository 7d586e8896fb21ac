/*
 * Reads a Grid element into a Grid by feeding child elements into a Grid.Builder. Columns, Rows
 * and Regions are wrapper elements whose inner children are deserialized by type and appended to
 * the builder. ColumnGap and RowGap are single text values parsed with PixelValueConverter. The
 * child processors are registered once in initChildElementProcessors, and all of them write into
 * the same mBuilder.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.Grid;
import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.PixelValueConverter;
import de.dorrevia.mtext.tonic.responsive.RegionRow;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class GridDeserializer extends AbstractBuilderDeserializer<Grid, Grid.Builder>
{
   // =======================================================================

   public static class Factory implements AbstractDeserializer.DeserializerFactory<Grid>
   {
      public GridDeserializer createDeserializer()
      {
         return new GridDeserializer();
      }
   }

   // =======================================================================

   public GridDeserializer()
   {
      super("Grid");
   }

   // =======================================================================

   @Override
   protected void initChildElementProcessors()
   {
      // Calling super first keeps any processors the base class registers; dropping this call
      // would lose them.
      super.initChildElementProcessors();
      
      registerChildElementProcessor(new WrapperChildElementProcessor("Columns")
      {
         @Override
         protected void initChildElementProcessors()
         {
            // Inside Columns, each Column child becomes a GridColumn and is appended in the order
            // it is read; three Column elements give three addGridColumn calls in sequence.
            registerChildElementProcessor(new ChildElementProcessor<GridColumn>("Column", GridColumn.class)
            {
               @Override
               public void processDeserializedChild(GridColumn child) throws SerializationException
               {
                  mBuilder.addGridColumn(child);
               }
            });
         }
      });
      
      registerChildElementProcessor(new WrapperChildElementProcessor("Rows")
      {
         @Override
         protected void initChildElementProcessors()
         {
            // Here the element name Row maps to GridRow, while under Regions the same name maps to
            // RegionRow; the enclosing wrapper decides which type is built.
            registerChildElementProcessor(new ChildElementProcessor<GridRow>("Row", GridRow.class)
            {
               @Override
               public void processDeserializedChild(GridRow child) throws SerializationException
               {
                  mBuilder.addGridRow(child);
               }
            });
         }
      });
      
      // The gap is plain text rather than a nested object, so this processor supplies its own
      // ConverterDeserializer with a PixelValueConverter instead of a type lookup. GridSerializer
      // writes the gaps with the same converter, so the two sides stay symmetric.
      registerChildElementProcessor(new ChildElementProcessor<PixelValue>("ColumnGap", PixelValue.class)
      {
         @Override
         public void processDeserializedChild(PixelValue deserializedChild) throws SerializationException
         {
            mBuilder.setColumnGap(deserializedChild);
         }

         @Override
         public Deserializer<PixelValue> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<PixelValue>(new PixelValueConverter());
         }
      });

      // Mirrors ColumnGap, writing to setRowGap through its own converter deserializer.
      registerChildElementProcessor(new ChildElementProcessor<PixelValue>("RowGap", PixelValue.class)
      {
         @Override
         public void processDeserializedChild(PixelValue deserializedChild) throws SerializationException
         {
            mBuilder.setRowGap(deserializedChild);
         }

         @Override
         public Deserializer<PixelValue> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<PixelValue>(new PixelValueConverter());
         }
      });

      registerChildElementProcessor(new WrapperChildElementProcessor("Regions")
      {
         @Override
         protected void initChildElementProcessors()
         {
            // Each Row under Regions becomes a RegionRow and is added with addGridRegion in the
            // order it is read.
            registerChildElementProcessor(new ChildElementProcessor<RegionRow>("Row", RegionRow.class)
            {
               @Override
               public void processDeserializedChild(RegionRow child) throws SerializationException
               {
                  mBuilder.addGridRegion(child);
               }
            });
         }
      });
   }

   @Override
   protected Grid.Builder createBuilder(Object parent)
   {
      return Grid.builder();
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      // No parent class is required and the check below accepts any parent, so neither hook
      // restricts where a Grid element sits.
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }
}
