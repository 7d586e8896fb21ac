/*
 * Base for serializers of constant values. Each constant is written with its name as the "name"
 * attribute and its raw value as element text. The context decides the final text through
 * getSerializedText. Subclasses supply only the serialized class name.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractConstantSerializer<T extends AbstractConstant> extends AbstractSerializer<T>
{
   protected AbstractConstantSerializer(String serializedClassName)
   {
      super(serializedClassName);
   }

   protected void serializeAttributes(T value, Output output, SerializerContext context)
         throws SerializationException
   {
      super.serializeAttributes(value, output, context);
      // Added after the inherited attributes.
      serializeAttribute("name", value.getName(), output);
   }

   @Override
   protected void serializeElementText(T value, Output output, SerializerContext context)
      throws SerializationException
   {
      super.serializeElementText(value, output, context);
      // The context receives both the constant and its raw value and returns the text that is
      // actually written.
      serializeText(context.getSerializedText(value, value.getRawValue()), output);
   }

   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
