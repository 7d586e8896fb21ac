/*
 * Base for style serializers. The constructor installs a StylePropertiesSerializer as mDelegate,
 * and serializeAttributes writes the shared style attributes after the inherited ones. Subclasses
 * pass the element name and add their own parts.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.StylePropertiesSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractStyleSerializer<T extends AbstractStyle> extends AbstractSerializer<T>
{
   protected AbstractStyleSerializer(String serializedClassName)
   {
      super(serializedClassName);
      // Assigned in the constructor, so the delegate is in place before any serialize call on the
      // instance.
      mDelegate = new StylePropertiesSerializer<T>();
   }

   protected void serializeAttributes(T value, Output output, SerializerContext context)
         throws SerializationException
   {
      super.serializeAttributes(value, output, context);
      serializeAttribute("name", value.getName(), output);
      // The title is localizable and written as a multi-attribute through LocalizableConverter.
      serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
      serializeAttribute("parentName", value.getParentName(), output);
      // hideInEditor goes through BooleanConverter rather than being written as plain attribute
      // text.
      serializeAttribute("hideInEditor", new BooleanConverter(), value.getHideInEditor(), output);
   }

   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
