/*
 * Base serializer for UI elements, with each subclass supplying its own name to the base class.
 * Every such element gets the optional and name attributes after whatever attributes the base
 * class writes, all in the UI namespace.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

public abstract class UIElementSerializer<T extends UIElement> extends AbstractSerializer<T>
{
   protected UIElementSerializer(String serializedClassName)
   {
      super(serializedClassName);
   }

   @Override
   protected void serializeAttributes(T value, Output output, SerializerContext serializerContext) throws SerializationException
   {
      super.serializeAttributes(value, output, serializerContext);

      // The optional flag is converted to text through a BooleanConverter, while the name is
      // written as a plain string.
      serializeAttribute("optional", new BooleanConverter(), value.getOptional(), output);
      serializeAttribute("name", value.getName(), output);
   }

   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:ui";
   }
}
