/*
 * Provides the one step that grid item deserializers share: once the base class has handled an
 * element's text, that text becomes a ResponsiveValue on the builder. Subclasses only pass their
 * serialized name to the constructor.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.AbstractGridItem;
import de.dorrevia.mtext.tonic.responsive.ResponsiveValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Base deserializer for grid items. It reads the responsive value from the element's text
 * content, as AbstractGridItemSerializer writes it.
 */
public abstract class AbstractGridItemDeserializer<T extends AbstractGridItem, B extends AbstractGridItem.Builder<T, B>>
   extends AbstractBuilderDeserializer<T, B>
{
   // =======================================================================

   protected AbstractGridItemDeserializer(String serializedClassName)
   {
      super(serializedClassName);
   }

   // =======================================================================

   @Override
   protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException
   {
      super.deserializeElementText(input, context);
      // The base handling runs first. Then a new ResponsiveValueConverter converts the raw element
      // text, and the result is stored through the builder held in mBuilder.
      mBuilder.setResponsiveValue(new ResponsiveValueConverter().deconvert(input.getElementText()));
   }

}
