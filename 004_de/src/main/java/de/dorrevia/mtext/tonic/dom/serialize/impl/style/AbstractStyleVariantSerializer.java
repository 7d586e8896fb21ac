/*
 * Base for style variant serializers. The constructor sets mDelegate to a
 * StyleVariantPropertiesSerializer, and serializeElements appends the variant's media query as a
 * "MediaQuery" child after the inherited elements. Subclasses supply the element name.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.StyleVariantPropertiesSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractStyleVariantSerializer<T extends AbstractStyleVariant> extends AbstractSerializer<T>
{
   protected AbstractStyleVariantSerializer(String serializedClassName)
   {
      super(serializedClassName);
      mDelegate = new StyleVariantPropertiesSerializer<T>();
   }

   protected void serializeElements(T value, Output output, SerializerContext context)
         throws SerializationException
   {
      super.serializeElements(value, output, context);
      // Written after the super call, so MediaQuery follows the base elements.
      serializeElement("MediaQuery", value.getMediaQuery(), output, context);
   }

   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
