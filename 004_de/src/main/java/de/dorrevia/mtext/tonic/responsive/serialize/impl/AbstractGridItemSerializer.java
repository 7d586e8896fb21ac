/*
 * Shared serializer base for grid items: it writes an item's responsive value as the element's
 * text, after the text the parent serializer writes, under the common DOM namespace. Subclasses
 * supply only the element name passed to the constructor.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.AbstractGridItem;
import de.dorrevia.mtext.tonic.responsive.ResponsiveValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractGridItemSerializer<T extends AbstractGridItem> extends AbstractSerializer<T>
{
   // =======================================================================
   
   protected AbstractGridItemSerializer(String serializedClassName)
   {
      super(serializedClassName);
   }
   
   // =======================================================================
   
   @Override
   protected void serializeElementText(T value, Output output, SerializerContext context)
      throws SerializationException
   {
      super.serializeElementText(value, output, context);
      // The responsive value is turned into a string by the context using a fresh
      // ResponsiveValueConverter, and that string becomes the element's text.
      serializeText(context.getSerializedText(value, new ResponsiveValueConverter(), value.getResponsiveValue()), output);
   }
   
   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }
   
}
